/*
 * Runtime parameter annotation whose value names a path parameter, matching RouteRegistry's {name}
 * placeholders turned into named regex groups.
 */
package cloud.fenlavo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Path {
    String value(); // The name of the path parameter
}
