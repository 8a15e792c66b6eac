// Stand-in for the Tauri runtime.
package app.tauri;

/** How a permission alias stands: granted, or denied for anything else. */
public enum PermissionState {
  /**
   * Tauri also has PROMPT and PROMPT_WITH_RATIONALE.
   */
  GRANTED,
  DENIED
}
