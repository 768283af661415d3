/*
 * Marker annotation for types only, readable through reflection at runtime; it declares no
 * elements.
 */
package cloud.fenlavo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface EnableJwt {

}
