package com.garlarel.install;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import app.tauri.plugin.Invoke;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstallPluginTest {
  @Test
  public void missingPackage() {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final String[] code = new String[1];
    new InstallPlugin(activity).install(new Invoke("{\"path\":\"/no/such.apk\"}", (data, message, c) -> code[0] = c));
    assertEquals("install_missing", code[0]);
  }
}
