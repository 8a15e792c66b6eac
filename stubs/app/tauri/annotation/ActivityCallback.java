// Stand-in for the Tauri runtime.
package app.tauri.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a method that gets the Invoke and the ActivityResult of an activity started for a result. */
@Retention(RetentionPolicy.RUNTIME)
public @interface ActivityCallback {}
