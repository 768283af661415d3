/*
 * Runtime annotation holding a list of strings that defaults to the single entry "*".
 */
package cloud.fenlavo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Cors {
    String[] value() default "*";
}
