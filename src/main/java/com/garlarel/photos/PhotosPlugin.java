package com.garlarel.photos;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import app.tauri.PermissionState;
import app.tauri.annotation.ActivityCallback;
import app.tauri.annotation.Command;
import app.tauri.annotation.Permission;
import app.tauri.annotation.PermissionCallback;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saves photographs to the pictures library, shares copies with other applications and reads files handed to the app.
 *
 * <p>
 * Failures are answered by name:
 * <ul>
 *   <li><b>photos_denied</b> — the app may not add photographs.
 *   <li><b>photos_failed</b> — the photograph was not added.
 *   <li><b>share_missing</b> — there was no copy to give.
 *   <li><b>share_failed</b> — the copy could not be shared.
 *   <li><b>receive_failed</b> — an incoming file could not be read.
 * </ul>
 */
@TauriPlugin(
  permissions = @Permission(
    alias = "storage",
    strings = { Manifest.permission.WRITE_EXTERNAL_STORAGE }
  )
)
public final class PhotosPlugin extends Plugin {

  /**
   * Set by {@link CopyChosenReceiver} when the chooser reports a picked target; written and read on different threads, hence volatile.
   */
  public static volatile boolean copyChosen = false;

  public final Activity activity;

  public PhotosPlugin(final Activity activity) {
    super(activity);
    this.activity = activity;
  }

  // Runs when the chooser closes. A pick whose broadcast arrives later than 400 ms is answered as
  // chosen false.
  @ActivityCallback
  private void shareAnswered(final Invoke invoke, final ActivityResult result) {
    // The chooser's broadcast may arrive after the result; wait briefly before answering.
    new Handler(Looper.getMainLooper()).postDelayed(() -> invoke.resolve(new JSObject().put("chosen", PhotosPlugin.copyChosen)), 400L);
  }

  /** Whether the app may add a photograph to the library, asking for the permission if needed. */
  @Command
  public void requestPhotoLibrary(final Invoke invoke) {
    // On Android 10 and up, or with the permission already held, answer without asking.
    if (this.isStorageGranted()) {
      invoke.resolve(new JSObject().put("state", this.isStorageGranted() ? "granted" : "denied"));
      return;
    }

    // The answer arrives in storageAnswered.
    this.requestPermissionForAliases(new String[] { "storage" }, invoke, "storageAnswered");
  }

  @PermissionCallback
  private void storageAnswered(final Invoke invoke) {
    invoke.resolve(new JSObject().put("state", this.isStorageGranted() ? "granted" : "denied"));
  }

  /**
   * From Android 10 on, adding to the library needs no permission; below it, the storage permission must have been granted.
   */
  public boolean isStorageGranted() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      return true;
    }
    return this.getPermissionStates().get("storage") == PermissionState.GRANTED;
  }

  /** Writes one base64-encoded JPEG into the pictures library. */
  @Command
  public void savePhotoToLibrary(final Invoke invoke) {
    final Context context = this.activity;
    final SaveArgs args = invoke.parseArgs(SaveArgs.class);
    // Checked before decoding, so a denied call never touches the data.
    if (!this.isStorageGranted()) {
      invoke.reject("Noësia may not add photographs.", "photos_denied");
      return;
    }

    // Millisecond clock in the name, e.g. a reading of 123 gives garlarel-123.jpg.
    final String name = "garlarel-" + System.currentTimeMillis() + ".jpg";
    // Holds the entry only between insert and publish, so the catch deletes nothing that was made
    // visible.
    Uri inserted = null;
    try {
      // Malformed base64 throws IllegalArgumentException and ends as photos_failed.
      final byte[] bytes = Base64.decode(args.getData(), Base64.DEFAULT);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        final ContentResolver resolver = context.getContentResolver();
        final ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // Pending until the bytes are written, so nothing reads the entry half-made.
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Noësia");
        values.put(MediaStore.Images.Media.IS_PENDING, 1);

        final Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
          throw new IllegalStateException("The pictures refused the photograph.");
        }
        inserted = uri;
        final OutputStream stream = resolver.openOutputStream(uri);
        if (stream == null) {
          throw new IllegalStateException("The pictures gave nowhere to write.");
        }
        try (final OutputStream out = stream) {
          out.write(bytes);
        }
        values.clear();
        // values is cleared first so this update touches only IS_PENDING; setting it to 0 makes
        // the photograph visible.
        values.put(MediaStore.Images.Media.IS_PENDING, 0);
        resolver.update(uri, values, null, null);
        // Published now, so a later failure must not delete it.
        inserted = null;
      } else {
        // Below Android 10 the file is written straight into the public pictures folder.
        final File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Noësia");
        // An existing folder skips mkdirs; mkdirs returning false with no folder there is a
        // failure.
        if (!dir.isDirectory() && !dir.mkdirs()) {
          throw new IllegalStateException("The folder for the photographs could not be made.");
        }
        final File file = new File(dir, name);
        try (final FileOutputStream out = new FileOutputStream(file)) {
          out.write(bytes);
        }
        // Let the media scanner index the new file.
        MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, new String[] { "image/jpeg" }, null);
      }

      invoke.resolve();
    } catch (final Exception ex) {
      // Non-null only on Android 10 and up, after insert and before publish.
      if (inserted != null) {
        // Remove the half-made library entry.
        context.getContentResolver().delete(inserted, null, null);
      }
      final String message = ex.getMessage();
      invoke.reject(message != null ? message : "The photograph was not added.", "photos_failed");
    }
  }

  /**
   * Shares a copy through the system chooser; {@link CopyChosenReceiver} learns whether a target was picked.
   */
  @Command
  public void shareFile(final Invoke invoke) {
    final ShareArgs args = invoke.parseArgs(ShareArgs.class);
    final File file = new File(args.getPath());
    if (!file.isFile()) {
      invoke.reject("The copy is not there.", "share_missing");
      return;
    }

    try {
      // Offer the copy through the copies provider.
      final Uri uri = FileProvider.getUriForFile(this.activity, this.activity.getPackageName() + ".copies", file);

      // The generic type lets any target that accepts files appear; name becomes the title.
      final Intent send = new Intent(Intent.ACTION_SEND)
        .setType("application/octet-stream")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .putExtra(Intent.EXTRA_TITLE, args.getName())
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // The ClipData carries the read grant to the chosen target.
      send.setClipData(ClipData.newRawUri(args.getName(), uri));

      // Reset before each share so a pick from an earlier chooser is not reported again.
      PhotosPlugin.copyChosen = false;

      // From Android 12 a PendingIntent must declare its mutability; mutable lets the chooser add
      // the picked component to the broadcast.
      int flags = PendingIntent.FLAG_UPDATE_CURRENT;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        flags |= PendingIntent.FLAG_MUTABLE;
      }
      // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every share.
      final PendingIntent chosenBroadcast = PendingIntent.getBroadcast(this.activity, 0, new Intent(this.activity, CopyChosenReceiver.class), flags);
      final Intent chooser = Intent.createChooser(send, null, chosenBroadcast.getIntentSender());
      this.startActivityForResult(invoke, chooser, "shareAnswered");
    } catch (final Exception ex) {
      final String message = ex.getMessage();
      invoke.reject(message != null ? message : "The copy could not be shared.", "share_failed");
    }
  }

  /**
   * Copies the file behind a content URI into the cache directory and reports its path and display name.
   */
  @Command
  public void receiveUri(final Invoke invoke) {
    final Context context = this.activity;
    final ReceiveArgs args = invoke.parseArgs(ReceiveArgs.class);
    try {
      final Uri uri = Uri.parse(args.getUri());

      // Used when the provider returns no row or a null display name.
      String name = "Garlarel-copia.garlarel";
      // A null cursor is skipped and not closed.
      try (Cursor cursor = context.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
        if (cursor != null && cursor.moveToFirst()) {
          final String displayName = cursor.getString(0);
          if (displayName != null) {
            name = displayName;
          }
        }
      }

      // Copy into the app's cache under a fresh name.
      final File destination = new File(context.getCacheDir(), "garlarel-aberta-" + System.currentTimeMillis() + ".garlarel");
      // A null stream is turned into a failure so it ends as receive_failed.
      try (InputStream input = context.getContentResolver().openInputStream(uri)) {
        if (input == null) {
          throw new IllegalStateException("The file could not be read.");
        }
        try (FileOutputStream output = new FileOutputStream(destination)) {
          // Copied in 8 KiB pieces so large files are never held whole in memory.
          byte[] buffer = new byte[8192];
          int read;
          // read returns -1 only at end of stream; a zero-length read keeps looping.
          while ((read = input.read(buffer)) >= 0) {
            output.write(buffer, 0, read);
          }
        }
      }
      // The cache file always ends in .garlarel, whatever the display name says.
      invoke.resolve(new JSObject().put("path", destination.getAbsolutePath()).put("name", name));
    } catch (final Exception ex) {
      final String message = ex.getMessage();
      invoke.reject(message != null ? message : "The file could not be read.", "receive_failed");
    }
  }
}
