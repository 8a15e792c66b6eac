// Stand-in for the Tauri runtime.
package app.tauri.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a method that gets the Invoke once a permission request is answered. */
@Retention(RetentionPolicy.RUNTIME)
public @interface PermissionCallback {}
