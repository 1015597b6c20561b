/*
 * Runs MainActivity against a local SyncServer, linking, unlocking, editing and syncing through
 * taps and dialog answers. The server's document is then opened with "maestra1" to see what was
 * uploaded. Each test starts locked with the AndroidKeyStore from the stubs package, and the
 * server is stopped afterwards.
 */
package com.talvevex.boveda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;

import com.talvevex.boveda.stubs.AndroidKeyStore;
import com.talvevex.boveda.stubs.SyncServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
  private SyncServer server;
  private MainActivity main;
  private VaultStore store;

  @Before public void start() throws Exception {
    AndroidKeyStore.install();
    Session.lock();
    server = new SyncServer();
    main = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
    store = new VaultStore(main);
  }

  @After public void stop() { server.stop(); }

  /**
   * The pairing dialog takes the server address first and the code second.
   */
  private void link(String token) {
    Ui.tap(main, "Vincular con el ordenador");
    Ui.answer(server.address, token);
  }

  /**
   * There is no vault.json yet, so the first unlock creates an empty vault under "maestra1".
   * Linking and adding one entry follow, and the last wait ensures the save has finished.
   */
  private void unlockLinkedAndAdd(String title) {
    Ui.tap(main, "Crear / desbloquear");
    Ui.answer("maestra1");
    Ui.await(() -> Session.password() != null);
    Ui.tap(main, "Sincronización");
    link(server.token);
    Ui.await(() -> Ui.screen(main).contains("Vinculado"));
    Ui.tap(main, "Bóveda");
    Ui.tap(main, "Nueva credencial");
    Ui.answer(title, "ana", "secreta", "https://" + title + ".es");
    Ui.await(() -> Ui.screen(main).contains("1 cuentas guardadas"));
  }

  private JSONArray remoteEntries() throws Exception {
    return VaultCrypto.open(server.current().getJSONObject("document").getJSONObject("envelope"), "maestra1").getJSONArray("entries");
  }

  private void syncNow(String done) {
    Ui.tap(main, "Sincronización");
    Ui.tap(main, "Sincronizar ahora");
    Ui.await(() -> Ui.screen(main).contains(done));
  }

  /**
   * A short code is refused locally. A 43-character code reaches the server and gets HTTP 401.
   * Neither attempt leaves a sync.json.
   */
  @Test public void badCodesAreRefused() {
    link("corto");
    Ui.await(() -> Ui.screen(main).contains("Código de vinculación inválido"));
    link("A".repeat(43));
    Ui.await(() -> Ui.screen(main).contains("Sincronización HTTP 401"));
    assertFalse(store.file("sync.json").exists());
  }

  @Test public void linkingAdoptsTheRemoteVault() throws Exception {
    JSONObject vault = new JSONObject().put("model", "pluma-vault-1")
        .put("entries", new JSONArray().put(new JSONObject().put("id", "1").put("title", "Correo").put("username", "ana@pc.es")));
    // Before linking, the server holds a vault sealed under "del-pc" with its own vault id.
    // Unlocking with "del-pc" and seeing the remote entry shows that linking adopted it.
    server.put(store.container(vault, "del-pc", "boveda-pc"));
    link(server.token);
    Ui.await(() -> Ui.screen(main).contains("Vinculado"));
    // Job id 1 is the recurring sync that linking schedules.
    JobInfo recurring = main.getSystemService(JobScheduler.class).getPendingJob(1);
    assertTrue(recurring.isPeriodic() && recurring.getNetworkType() == JobInfo.NETWORK_TYPE_ANY);
    Ui.tap(main, "Bóveda");
    Ui.tap(main, "Crear / desbloquear");
    Ui.answer("del-pc");
    Ui.await(() -> Ui.screen(main).contains("ana@pc.es"));
  }

  @Test public void syncNowUploadsAndMergesRemoteChanges() throws Exception {
    unlockLinkedAndAdd("Correo");
    syncNow("Sincronización terminada");
    assertEquals("Correo", remoteEntries().getJSONObject(0).getString("title"));
    // Another copy, the PC's, adds an entry on the server.
    JSONObject pc = new JSONObject().put("model", "pluma-vault-1").put("entries", remoteEntries().put(new JSONObject().put("id", "pc").put("title", "Banco")));
    // Reusing the local vaultId makes the server copy count as the same vault, so the sync merges
    // in the added entry.
    server.put(store.container(pc, "maestra1", store.read("vault.json").getString("vaultId")));
    syncNow("Sincronización terminada");
    Ui.tap(main, "Bóveda");
    assertTrue(Ui.screen(main).contains("2 cuentas guardadas"));
  }

  @Test public void syncNowWhileLockedMovesTheWholeVault() throws Exception {
    unlockLinkedAndAdd("Correo");
    syncNow("Sincronización terminada");
    Ui.tap(main, "Bóveda");
    Ui.tap(main, "Nueva credencial");
    Ui.answer("Banco", "ana", "secreta", "https://banco.es");
    Ui.await(() -> Ui.screen(main).contains("2 cuentas guardadas"));
    Session.lock();
    // Locked, the sync has no password, yet the server ends up with both entries and the session
    // stays locked.
    syncNow("Sincronización terminada");
    assertNull(Session.password());
    assertEquals(2, remoteEntries().length());
  }

  @Test public void anotherVaultIsNeverMixed() throws Exception {
    unlockLinkedAndAdd("Correo");
    // A vault with a different id on the server is refused with one message when unlocked and
    // another when locked. The server keeps "otra" either way.
    server.put(store.container(new JSONObject().put("model", "pluma-vault-1").put("entries", new JSONArray()), "maestra1", "otra"));
    syncNow("Esta vinculación pertenece a otra bóveda");
    Session.lock();
    syncNow("Vinculación de otra bóveda");
    assertEquals("otra", server.current().getJSONObject("document").getString("vaultId"));
  }

  @Test public void scheduledJobSyncsAfterASave() throws Exception {
    unlockLinkedAndAdd("Correo");
    // Job id 2 is the one-time sync asked for after a save.
    assertFalse(main.getSystemService(JobScheduler.class).getPendingJob(2).isPeriodic());
    SyncJob job = Robolectric.setupService(SyncJob.class);
    // onStartJob returns true because the sync runs on its own thread. The wait then lasts until
    // that thread calls jobFinished.
    assertTrue(job.onStartJob(null));
    Ui.await(() -> shadowOf(job).getIsJobFinished());
    assertEquals("Correo", remoteEntries().getJSONObject(0).getString("title"));
  }
}
