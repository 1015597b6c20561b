/*
 * The unlocked session, shared by the whole process: the master password and the decrypted vault.
 * Every lock starts a new generation, so work that read the generation before a slow step can
 * tell that a lock came meanwhile. The session locks itself 5 minutes after unlock.
 */
package com.talvevex.boveda;

import android.os.SystemClock;

import org.json.JSONObject;

public final class Session {
  private static final long TIMEOUT = 5 * 60_000;
  private static String password;
  private static long generation, openedAt;
  public static volatile JSONObject doc;

  public static synchronized void lock() { password = null; doc = null; generation++; }
  public static synchronized long generation() { return generation; }

  public static synchronized String password() {
    if (password != null && SystemClock.elapsedRealtime() - openedAt >= TIMEOUT) lock();
    return password;
  }

  public static synchronized boolean unlockIfCurrent(String password, JSONObject doc, long generation) {
    if (generation != Session.generation) return false;
    Session.password = password; Session.doc = doc; openedAt = SystemClock.elapsedRealtime();
    return true;
  }

  public static synchronized boolean refreshIfCurrent(String password, JSONObject doc, long generation) {
    if (generation != Session.generation || !password.equals(password())) return false;
    Session.doc = doc;
    return true;
  }

  public static synchronized void refreshIfOpen(String password, JSONObject doc) {
    if (password.equals(password())) Session.doc = doc;
  }
}
