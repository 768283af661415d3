/*
 * Parameter annotation naming a value, with required defaulting to true; both stay readable
 * through reflection at runtime.
 */
package cloud.fenlavo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface Param {
    String value();
    boolean required() default true;
}
