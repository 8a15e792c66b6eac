/*
 * Tests PhotosPlugin's commands with Robolectric's content resolver, media scanner and looper
 * shadows: asking for library access, saving a base64 photo, sharing a file through a chooser and
 * copying what a URI holds. Tests without @Config run at Robolectric's default level, which these
 * tests treat as Android 10 or later; there a save goes through a pending MediaStore row.
 * @Config(sdk = 28) runs below Android 10, where the plug-in needs WRITE_EXTERNAL_STORAGE and
 * writes the file itself. Permission and chooser answers only arrive when the test calls the
 * plug-in's onPermissionResult or onActivityResult.
 */
package com.garlarel.photos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import app.tauri.plugin.JSObject;

import com.garlarel.Call;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class PhotosPluginTest {
  /**
   * What saving "AQID" must write, and the content of every copy file, as the save and receive
   * tests assert.
   */
  private static final byte[] BYTES = { 1, 2, 3 };

  private final Activity activity = Call.activity();
  private final PhotosPlugin plugin = new PhotosPlugin(this.activity);
  private final Call call = new Call();

  private void save(final String data) {
    this.plugin.savePhotoToLibrary(this.call.invoke(new JSObject().put("data", data)));
  }

  @Test
  public void libraryIsGrantedFromAndroid10WithoutAsking() throws Exception {
    this.plugin.requestPhotoLibrary(this.call.invoke(new JSObject()));
    assertEquals("granted", this.call.data.getString("state"));
    // Resolves "granted" at once, and no permission request is made at all.
    assertNull(shadowOf(this.activity).getLastRequestedPermission());
  }

  @Test
  @Config(sdk = 28)
  public void libraryAsksForStorageBelowAndroid10() throws Exception {
    this.plugin.requestPhotoLibrary(this.call.invoke(new JSObject()));
    assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, shadowOf(this.activity).getLastRequestedPermission().requestedPermissions);
    // Nothing is answered until the permission callback runs.
    assertNull(this.call.data);
    this.plugin.onPermissionResult();
    // Robolectric grants nothing by default, so the first callback answers "denied". After
    // granting, a second callback answers the same waiting Invoke again, and Call keeps only that
    // newest answer.
    assertEquals("denied", this.call.data.getString("state"));

    shadowOf(this.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    this.plugin.onPermissionResult();
    assertEquals("granted", this.call.data.getString("state"));
  }

  @Test
  public void savesAPendingMediaStoreEntryThenPublishesIt() {
    final ShadowContentResolver resolver = shadowOf(this.activity.getContentResolver());
    final ByteArrayOutputStream written = new ByteArrayOutputStream();
    // Relies on the shadow resolver giving the first inserted row id 1, which the update URI check
    // below also expects.
    resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), written);
    this.save("AQID");

    // A successful save resolves with an empty object.
    assertEquals(0, this.call.data.length());
    final ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
    assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
    final ContentValues values = insert.getContentValues();
    assertTrue(values.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches("garlarel-\\d+\\.jpg"));
    assertEquals("image/jpeg", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
    // Pictures plus exactly one more folder level.
    assertTrue(values.getAsString(MediaStore.Images.Media.RELATIVE_PATH).matches(Environment.DIRECTORY_PICTURES + "/[^/]+"));
    // The row is inserted pending, with IS_PENDING set to 1, and the bytes are written to it. A
    // single update that changes only IS_PENDING to 0 on that same row then publishes it.
    assertEquals(1, (int) values.getAsInteger(MediaStore.Images.Media.IS_PENDING));
    assertArrayEquals(BYTES, written.toByteArray());
    final ShadowContentResolver.UpdateStatement update = resolver.getUpdateStatements().get(0);
    assertEquals(insert.getUri() + "/1", update.getUri().toString());
    assertEquals(1, update.getContentValues().size());
    assertEquals(0, (int) update.getContentValues().getAsInteger(MediaStore.Images.Media.IS_PENDING));
  }

  @Test
  public void malformedBase64AddsNothing() {
    this.save("A");
    assertEquals("photos_failed", this.call.code);
    // A lone base64 character cannot form a byte, so the save is rejected before any row is
    // inserted and nothing is left pending.
    assertTrue(shadowOf(this.activity.getContentResolver()).getInsertStatements().isEmpty());
  }

  @Test
  @Config(sdk = 28)
  public void savesAScannedFileBelowAndroid10OnlyWithThePermission() throws Exception {
    this.save("AQID");
    // Without the permission, a save below Android 10 rejects with photos_denied.
    assertEquals("photos_denied", this.call.code);

    shadowOf(this.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    this.save("AQID");
    assertEquals(0, this.call.data.length());
    // The path handed to the media scanner is the written file. It sits one folder below the
    // public Pictures directory.
    final File file = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
    assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), file.getParentFile().getParentFile());
    assertArrayEquals(BYTES, Files.readAllBytes(file.toPath()));
  }

  private File copy(final File dir) throws Exception {
    return Files.write(new File(dir, "copy.jpg").toPath(), BYTES).toFile();
  }

  private void share(final File file) {
    this.plugin.shareFile(this.call.invoke(new JSObject().put("path", file.getPath()).put("name", "Holiday")));
  }

  /** The chooser closes and the host hands back its result; the answer comes after 400 ms. */
  private boolean chosen() throws Exception {
    // Idling first delivers any fired chooser IntentSender before the activity result arrives.
    shadowOf(Looper.getMainLooper()).idle();
    this.plugin.onActivityResult(Activity.RESULT_OK, null);
    // The answer is posted 400 ms later, so the clock must move that far before data can be read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    return this.call.data.getBoolean("chosen");
  }

  @Test
  public void shareOffersACopyAndTellsWhetherATargetWasPicked() throws Exception {
    final File copy = this.copy(this.activity.getCacheDir());
    this.share(copy);
    final Intent chooser = shadowOf(this.activity).getNextStartedActivityForResult().intent;
    final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    // The shared stream is a content URI from the com.garlarel.copies provider, not a file path.
    assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).toString().startsWith("content://com.garlarel.copies/"));
    assertEquals("Holiday", send.getStringExtra(Intent.EXTRA_TITLE));
    // The name argument appears both as EXTRA_TITLE and as the ClipData label.
    assertEquals("Holiday", send.getClipData().getDescription().getLabel());
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    // Firing the result sender plays the user picking a target, so the first share answers chosen
    // true.
    chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER, IntentSender.class).sendIntent(this.activity, 0, null, null, null);
    assertTrue(this.chosen());

    this.share(copy);
    // The second share closes without the sender firing, so it answers false, and the earlier pick
    // is not carried over.
    assertFalse(this.chosen());
  }

  @Test
  public void shareFailsWithoutACopyOrOutsideTheProviderRoots() throws Exception {
    this.share(new File(this.activity.getCacheDir(), "none"));
    // A path with no file rejects with share_missing, while an existing file outside the provider
    // roots rejects with share_failed.
    assertEquals("share_missing", this.call.code);
    this.share(this.copy(Files.createTempDirectory("outside").toFile()));
    assertEquals("share_failed", this.call.code);
  }

  private void receive(final Uri uri) {
    this.plugin.receiveUri(this.call.invoke(new JSObject().put("uri", uri.toString())));
  }

  @Test
  public void receiveCopiesWhatTheUriHoldsIntoTheCache() throws Exception {
    final File copy = this.copy(this.activity.getCacheDir());
    this.receive(FileProvider.getUriForFile(this.activity, "com.garlarel.copies", copy));
    final File received = new File(this.call.data.getString("path"));
    assertEquals(this.activity.getCacheDir(), received.getParentFile());
    // The copy lands directly in the cache folder with a .garlarel suffix, and the answer reports
    // the provider's display name.
    assertTrue(received.getName().endsWith(".garlarel"));
    assertArrayEquals(BYTES, Files.readAllBytes(received.toPath()));
    assertEquals("copy.jpg", this.call.data.getString("name"));

    this.receive(Uri.fromFile(copy));
    // A file: URI answers the fixed name Garlarel-copia.garlarel instead of copy.jpg.
    assertEquals("Garlarel-copia.garlarel", this.call.data.getString("name"));

    this.receive(Uri.parse("content://nothing.here/x"));
    // An authority with no provider behind it rejects with receive_failed.
    assertEquals("receive_failed", this.call.code);
  }
}
