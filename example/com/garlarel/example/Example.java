/*
 * Runs as a JUnit test so that Robolectric can supply a real-looking Activity, and main exits with
 * 0 or 1 depending on whether that test passed. The loop reads lines until input ends and finds
 * each command by reflection across both plug-ins. After each call it answers whatever the call
 * left waiting, such as a settings page, a chooser or a new permission request, as the system
 * would. It then lets the main looper run for 400 ms so that answers posted later still get
 * printed before the next line is read.
 */
package com.garlarel.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Looper;
import android.provider.Settings;

import app.tauri.annotation.Command;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.Plugin;

import com.garlarel.install.InstallPlugin;
import com.garlarel.photos.PhotosPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Does the host's part under Robolectric: reads calls from standard input, one a line (a command's
 * name, then its JSON arguments), runs each on the plug-in that has it, plays the system where a
 * command waits on it, and prints each answer.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
  public static void main(final String[] args) {
    final Result result = JUnitCore.runClasses(Example.class);
    result.getFailures().forEach(System.err::println);
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final ShadowActivity shadow = shadowOf(activity);
    final Plugin[] plugins = { new InstallPlugin(activity), new PhotosPlugin(activity) };
    ShadowActivity.PermissionsRequest asked = null;
    final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null;) {
      // The split keeps at most two parts, so JSON containing spaces stays whole: "install
      // {"path": "/a.apk"}" gives "install" and "{"path": "/a.apk"}".
      final String[] call = line.trim().split("\\s+", 2);
      final JSONObject json = new JSONObject(call.length > 1 ? call[1] : "{}");
      // A file outside the app's folders is first copied where the app keeps the files it hands on.
      final File file = new File(json.optString("path"));
      // Canonical paths resolve links and ".." steps, so a path counts as inside the data folder
      // only if it really is. The copy keeps the file's name and replaces an earlier copy of the
      // same name.
      if (file.isFile() && !file.getCanonicalPath().startsWith(activity.getDataDir().getCanonicalPath())) {
        final File copy = new File(activity.getCacheDir(), file.getName());
        Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        json.put("path", copy.getPath());
      }
      // A resolved call prints its JSON data. A rejected one prints "code: message", for example
      // "install_missing: ..." when the package file is absent.
      final Invoke invoke = new Invoke(json.toString(), (data, message, code) -> System.out.println(data != null ? data : code + ": " + message));
      for (final Plugin plugin : plugins) {
        for (final Method method : plugin.getClass().getMethods()) {
          // getMethods also lists inherited public methods. The @Command check keeps only
          // commands, and a name declared on both plug-ins would run on both.
          if (!method.getName().equals(call[0]) || !method.isAnnotationPresent(Command.class)) {
            continue;
          }
          method.invoke(plugin, invoke);
          final Intent started = shadow.getNextStartedActivity();
          final String action = started == null ? "" : started.getAction();
          if (action.equals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)) {
            shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
          } else if (action.equals(Intent.ACTION_CHOOSER)) {
            // Firing the chooser's result IntentSender plays the user picking a target. Idling
            // delivers it before the plug-in's activity callback gets RESULT_OK.
            started.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER, IntentSender.class).sendIntent(activity, 0, null, null, null);
            shadowOf(Looper.getMainLooper()).idle();
            plugin.onActivityResult(Activity.RESULT_OK, null);
          }
          // The request is compared by reference, and asked starts null, so each new request
          // object is granted only once. A request that differs from asked is never null here,
          // which is what the next two lines need.
          if (shadow.getLastRequestedPermission() != asked) {
            asked = shadow.getLastRequestedPermission();
            shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
            plugin.onPermissionResult();
          }
          // Gives answers posted with a delay, such as share's 400 ms, time to print.
          shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        }
      }
    }
  }
}
