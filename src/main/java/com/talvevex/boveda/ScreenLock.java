package com.talvevex.boveda;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Locks the session when the screen turns off; BovedaApplication registers it for ACTION_SCREEN_OFF. */
public final class ScreenLock extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) { Session.lock(); }
}
