/*
 * Unchecked exception that keeps its message and always reports status code 400.
 */
package cloud.jalrinor;

public class BusinessException extends RuntimeException {
    private static final int STATUS_CODE = 400;
    private final String message;

    public BusinessException(String message) {
        super(message);
        this.message = message;
    }

    public int getStatusCode() {
        return STATUS_CODE;
    }

    /**
     * Returns the message stored at construction, the same one handed to super.
     */
    @Override
    public String getMessage() {
        return message;
    }
}
