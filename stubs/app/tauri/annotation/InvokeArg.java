// Stand-in for the Tauri runtime.
package app.tauri.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a class that an Invoke's arguments are parsed into. */
@Retention(RetentionPolicy.RUNTIME)
public @interface InvokeArg {}
