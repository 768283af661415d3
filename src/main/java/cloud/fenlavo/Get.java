/*
 * Its value plus the controller prefix becomes a GET route pattern; RouteRegistry also sends
 * unrecognized verbs to these routes.
 */
package cloud.fenlavo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Get {
    String value();
}
