// Stand-in for the Tauri runtime.
package app.tauri.plugin;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;

/** One call of a command: its JSON arguments, and the answer handed back to the host. */
public class Invoke {
  /** How the host hears the answer: data on success, else a message and a code. */
  public interface Answer {
    void answer(JSObject data, String message, String code);
  }

  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final String args;
  private final Answer answer;

  /**
   * Built straight from JSON and an Answer, unlike Tauri's, which the runtime builds with callback
   * ids.
   */
  public Invoke(String args, Answer answer) {
    this.args = args;
    this.answer = answer;
  }

  public <T> T parseArgs(Class<T> type) {
    try {
      return MAPPER.readValue(this.args, type);
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  public void resolve() {
    this.resolve(new JSObject());
  }

  public void resolve(JSObject data) {
    this.answer.answer(data, null, null);
  }

  public void reject(String message, String code) {
    this.answer.answer(null, message, code);
  }
}
