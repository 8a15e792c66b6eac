/*
 * Keeps the last answer an Invoke gave in public fields, so that tests can assert on data after a
 * resolve, or on message and code after a reject. Every answer overwrites all three fields, so a
 * later resolve clears an earlier code.
 */
package com.garlarel;

import android.app.Activity;

import androidx.core.content.FileProvider;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.Robolectric;

/** One call through the stand-in's Invoke, keeping its answer. */
public final class Call implements Invoke.Answer {
  public JSObject data;
  public String message;
  public String code;

  /** A new activity; FileProvider's roots, cached from an earlier test's folders, are dropped. */
  public static Activity activity() {
    try {
      final Field cache = FileProvider.class.getDeclaredField("sCache");
      cache.setAccessible(true);
      ((Map<?, ?>) cache.get(null)).clear();
    } catch (final ReflectiveOperationException ex) {
      // A missing field or denied access turns into a test failure instead of a checked exception.
      throw new AssertionError(ex);
    }
    return Robolectric.buildActivity(Activity.class).setup().get();
  }

  public Invoke invoke(final JSObject args) {
    return new Invoke(args.toString(), this);
  }

  @Override
  public void answer(final JSObject data, final String message, final String code) {
    this.data = data;
    this.message = message;
    this.code = code;
  }
}
