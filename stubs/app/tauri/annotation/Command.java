// Stand-in for the Tauri runtime.
package app.tauri.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a plug-in method that the front end can call. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Command {}
