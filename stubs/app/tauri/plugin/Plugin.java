// Stand-in for the Tauri runtime.
package app.tauri.plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResult;

import app.tauri.PermissionState;
import app.tauri.annotation.Permission;
import app.tauri.annotation.TauriPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of a plug-in, built with the app's Activity. A permission request or an activity started for
 * a result keeps its Invoke and callback name until the host hands the answer back.
 */
public class Plugin {
  private final Activity activity;
  private final Permission[] permissions;
  private Invoke waiting;
  private String callbackName;

  public Plugin(Activity activity) {
    this.activity = activity;
    this.permissions = this.getClass().getAnnotation(TauriPlugin.class).permissions();
  }

  /** Each alias is granted when the activity holds all of its permissions. */
  public Map<String, PermissionState> getPermissionStates() {
    final Map<String, PermissionState> states = new HashMap<>();
    for (final Permission permission : this.permissions) {
      states.put(permission.alias(), PermissionState.GRANTED);
      for (final String name : permission.strings()) {
        if (this.activity.checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED) {
          // Any permission not granted gives DENIED here; Tauri reports a prompt state for ones
          // not yet refused.
          states.put(permission.alias(), PermissionState.DENIED);
        }
      }
    }
    return states;
  }

  public void requestPermissionForAliases(String[] aliases, Invoke invoke, String callbackName) {
    final List<String> names = new ArrayList<>();
    for (final Permission permission : this.permissions) {
      if (List.of(aliases).contains(permission.alias())) {
        names.addAll(List.of(permission.strings()));
      }
    }
    this.waiting = invoke;
    this.callbackName = callbackName;
    // Only records the request. Nothing runs the callback until the host calls onPermissionResult,
    // whereas Tauri runs it when the system answers.
    this.activity.requestPermissions(names.toArray(new String[0]), 1);
  }

  public void startActivityForResult(Invoke invoke, Intent intent, String callbackName) {
    this.waiting = invoke;
    this.callbackName = callbackName;
    this.activity.startActivityForResult(intent, 1);
  }

  /** The host hands back the answer to a permission request: the @PermissionCallback runs. */
  public void onPermissionResult() throws ReflectiveOperationException {
    this.callBack(new Class<?>[] { Invoke.class }, this.waiting);
  }

  /** The host hands back an activity's result: the @ActivityCallback runs. */
  public void onActivityResult(int resultCode, Intent data) throws ReflectiveOperationException {
    this.callBack(new Class<?>[] { Invoke.class, ActivityResult.class }, this.waiting, new ActivityResult(resultCode, data));
  }

  private void callBack(Class<?>[] types, Object... args) throws ReflectiveOperationException {
    final Method method = this.getClass().getDeclaredMethod(this.callbackName, types);
    method.setAccessible(true);
    method.invoke(this, args);
  }
}
