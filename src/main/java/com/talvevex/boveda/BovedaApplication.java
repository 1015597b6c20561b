/*
 * Registers a ScreenLock receiver for screen-off broadcasts when the process starts, declared not
 * exported on Android 13 and later.
 */
package com.talvevex.boveda;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public final class BovedaApplication extends Application {
  @Override public void onCreate() {
    super.onCreate();
    ScreenLock receiver = new ScreenLock();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receiver, new IntentFilter(Intent.ACTION_SCREEN_OFF), RECEIVER_NOT_EXPORTED);
    else registerReceiver(receiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
  }
}
