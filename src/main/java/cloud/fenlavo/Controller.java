/*
 * Its value is the path prefix that RouteRegistry prepends to each annotated method's route.
 */
package cloud.fenlavo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Controller {
    String value();
}
