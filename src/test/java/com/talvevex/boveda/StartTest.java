/*
 * Checks how the app starts from its manifest: the application class, the autofill service that
 * resolves, and MainActivity's tabs. It also checks the two ways the session locks itself. Session
 * is static and outlives each test, so every test starts locked.
 */
package com.talvevex.boveda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.service.autofill.AutofillService;

import com.talvevex.boveda.stubs.AndroidKeyStore;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** The start: the application from the manifest, then MainActivity. Run alone, it is the app's start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Before public void keystore() { AndroidKeyStore.install(); Session.lock(); }

  @Test public void startsOnTheLockedVaultAndSwitchesTabs() {
    assertTrue(RuntimeEnvironment.getApplication() instanceof BovedaApplication);
    // Resolving the autofill service action within this package shows that the manifest declares
    // BovedaAutofillService for it.
    Intent autofill = new Intent(AutofillService.SERVICE_INTERFACE).setPackage("com.talvevex.boveda");
    assertEquals(BovedaAutofillService.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveService(autofill, 0).serviceInfo.name);
    MainActivity main = Robolectric.setupActivity(MainActivity.class);
    String vault = Ui.screen(main);
    assertTrue(vault, vault.contains("Crear / desbloquear") && vault.contains("Vincular con el ordenador") && vault.contains("Bóveda bloqueada"));
    Ui.tap(main, "Sincronización");
    assertTrue(Ui.screen(main).contains("Sincronizar ahora"));
    Ui.tap(main, "Ajustes");
    assertTrue(Ui.screen(main).contains("Activar autorrellenado de Android"));
    Ui.tap(main, "Bóveda");
    assertTrue(Ui.screen(main).contains("Crear / desbloquear"));
  }

  @Test public void screenOffAndFiveMinutesLock() throws Exception {
    JSONObject empty = new JSONObject();
    assertTrue(Session.unlockIfCurrent("clave", empty, Session.generation()));
    // ScreenLock is reached only through this system broadcast. Ui.idle lets the receiver run
    // before the check.
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    Ui.idle();
    assertNull(Session.password());

    MainActivity main = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
    Session.unlockIfCurrent("clave", new JSONObject().put("entries", new JSONArray()), Session.generation());
    main.show();
    assertTrue(Ui.screen(main).contains("0 cuentas guardadas"));
    // Four minutes is under the 5-minute timeout, so the password is still there. One more minute
    // reaches exactly 5, and since the check is ">=", the session locks; the screen falls back to
    // unlocking.
    ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
    Ui.idle();
    assertEquals("clave", Session.password());
    ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
    Ui.idle();
    assertNull(Session.password());
    assertTrue(Ui.screen(main).contains("Crear / desbloquear"));
  }
}
