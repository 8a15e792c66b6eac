/*
 * Tests InstallPlugin.install through Call. Each test writes a three-byte update.apk and then
 * checks either the reject code or the answered state and the intent that was started. Leave to
 * install unknown apps starts off, so the tests that expect a hand-off grant it first through the
 * package manager shadow.
 */
package com.garlarel.install;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import app.tauri.plugin.JSObject;

import com.garlarel.Call;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstallPluginTest {
  /**
   * Field initializers run again for each test, so every test gets a fresh activity, with
   * FileProvider's cache cleared, and an empty Call.
   */
  private final Activity activity = Call.activity();
  private final Call call = new Call();

  private void install(final File file) {
    new InstallPlugin(this.activity).install(this.call.invoke(new JSObject().put("path", file.getPath())));
  }

  private File update(final File dir) throws Exception {
    return Files.write(new File(dir, "update.apk").toPath(), new byte[] { 1, 2, 3 }).toFile();
  }

  @Test
  public void missingPackage() {
    // The cache folder exists but is a directory, not a file, so it is treated as a missing
    // package.
    this.install(this.activity.getCacheDir());
    assertEquals("install_missing", this.call.code);
  }

  @Test
  public void withoutLeaveOpensTheSettingsPage() throws Exception {
    this.install(this.update(this.activity.getCacheDir()));
    // Without leave the call still resolves, with state "allow", and opens the settings page
    // scoped to this app's package.
    assertEquals("allow", this.call.data.getString("state"));
    final Intent started = shadowOf(this.activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.getAction());
    assertEquals("package:com.garlarel", started.getDataString());
  }

  @Test
  public void withLeaveHandsThePackageToTheInstaller() throws Exception {
    shadowOf(this.activity.getPackageManager()).setCanRequestPackageInstalls(true);
    this.install(this.update(this.activity.getCacheDir()));
    assertEquals("handed", this.call.data.getString("state"));
    final Intent started = shadowOf(this.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    // The com.garlarel.updates provider must serve the file. Reading the URI back below proves it
    // resolves to the same three bytes.
    assertTrue(started.getDataString().startsWith("content://com.garlarel.updates/"));
    assertEquals("application/vnd.android.package-archive", started.getType());
    // The flags must be exactly these two, with no others set.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, started.getFlags());
    try (InputStream in = this.activity.getContentResolver().openInputStream(started.getData())) {
      assertArrayEquals(new byte[] { 1, 2, 3 }, in.readAllBytes());
    }
  }

  @Test
  public void packageOutsideTheProviderRootsFails() throws Exception {
    shadowOf(this.activity.getPackageManager()).setCanRequestPackageInstalls(true);
    final File outside = this.update(Files.createTempDirectory("outside").toFile());
    this.install(outside);
    // FileProvider's own message is passed through as the reject message, naming the file's
    // canonical path.
    assertEquals("install_failed", this.call.code);
    assertEquals("Failed to find configured root that contains " + outside.getCanonicalPath(), this.call.message);
  }
}
