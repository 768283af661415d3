/*
 * Marker annotation kept at runtime; without @Target it can annotate any declaration.
 */
package cloud.fenlavo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Body {
}
