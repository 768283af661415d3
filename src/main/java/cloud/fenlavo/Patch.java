/*
 * Its value plus the controller prefix becomes a PATCH route pattern registered by RouteRegistry.
 */
package cloud.fenlavo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Patch {
    String value();
}
