package com.garlarel.install;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import java.io.File;

/**
 * Hands a downloaded update package to the system installer.
 *
 * <ul>
 *   <li><b>install_missing</b> — the package is not there.
 *   <li>state <b>allow</b> — this app may not yet install packages; the settings page where that is allowed has been opened.
 *   <li>state <b>handed</b> — the package went to the system installer.
 *   <li><b>install_failed</b> — the installer could not be opened.
 * </ul>
 */
@TauriPlugin
public final class InstallPlugin extends Plugin {

  public final Activity activity;

  public InstallPlugin(final Activity activity) {
    super(activity);
    this.activity = activity;
  }

  @Command
  public void install(final Invoke invoke) {
    final InstallArgs args = invoke.parseArgs(InstallArgs.class);
    final File file = new File(args.getPath());
    // A directory or a path that does not exist both count as missing.
    if (!file.isFile()) {
      invoke.reject("The package is not there.", "install_missing");
      return;
    }

    // Without leave to install packages, open the page where it can be given.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !this.activity.getPackageManager().canRequestPackageInstalls()) {
      // The page opens for this package only. The call answers allow at once, and the caller must
      // try again once leave is given.
      this.activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + this.activity.getPackageName())));
      invoke.resolve(new JSObject().put("state", "allow"));
      return;
    }

    try {
      // The installer gets read access to this one file through the updates provider.
      final Uri uri = FileProvider.getUriForFile(this.activity, this.activity.getPackageName() + ".updates", file);
      // NEW_TASK starts the installer in its own task; the read grant reaches only this content
      // URI.
      final Intent intent = new Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, "application/vnd.android.package-archive")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
      this.activity.startActivity(intent);
      invoke.resolve(new JSObject().put("state", "handed"));
    } catch (final Exception ex) {
      // An intent that nothing can handle also lands here; the exception's own message is
      // preferred.
      final String message = ex.getMessage();
      invoke.reject(message != null ? message : "The installer could not be opened.", "install_failed");
    }
  }
}
