// Stand-in for the Tauri runtime.
package app.tauri.plugin;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSON object whose puts chain and throw no checked exception. */
public class JSObject extends JSONObject {
  public JSObject put(String key, String value) {
    return this.putValue(key, value);
  }

  @Override
  public JSObject put(String key, boolean value) {
    return this.putValue(key, value);
  }

  private JSObject putValue(String key, Object value) {
    try {
      super.put(key, value);
    } catch (JSONException ex) {
      // Throws here, whereas Tauri's JSObject ignores the JSONException and returns itself.
      throw new IllegalArgumentException(ex);
    }
    return this;
  }
}
