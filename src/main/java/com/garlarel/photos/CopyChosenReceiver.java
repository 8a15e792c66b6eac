package com.garlarel.photos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Told by the system chooser that a target for the shared copy was picked. */
public final class CopyChosenReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(final Context context, final Intent intent) {
    // Only raises the flag; shareAnswered reads it after its delay.
    PhotosPlugin.copyChosen = true;
  }
}
