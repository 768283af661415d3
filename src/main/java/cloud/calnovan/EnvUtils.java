/*
 * Returns the value of a process environment variable, or null when it is unset.
 */
package cloud.calnovan;

public class EnvUtils {
    public static String getEnv(String key) {
        return System.getenv(key);
    }
}
