// Stand-in for the Tauri runtime.
package app.tauri.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a plug-in class and names the permissions it may ask for. */
@Retention(RetentionPolicy.RUNTIME)
public @interface TauriPlugin {
  Permission[] permissions() default {};
}
