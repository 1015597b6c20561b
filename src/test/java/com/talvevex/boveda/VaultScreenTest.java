/*
 * Robolectric tests that use MainActivity like a user through Ui. Each starts with the stub key
 * store installed and a new vault unlocked with the master password, then adds, edits, searches or
 * locks entries, checking both the screen and vault.json decrypted with VaultCrypto.
 */
package com.talvevex.boveda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.talvevex.boveda.stubs.AndroidKeyStore;

import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VaultScreenTest {
  private MainActivity main;

  @Before public void openVault() {
    // Installed before the activity is built, so the key store calls made while unlocking find the
    // stub in this test's sandbox.
    AndroidKeyStore.install();
    Session.lock();
    main = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
    Ui.tap(main, "Crear / desbloquear");
    Ui.answer("maestra1");
    Ui.await(() -> Ui.screen(main).contains("0 cuentas guardadas"));
  }

  private void add(String... fields) {
    Ui.tap(main, "Nueva credencial");
    Ui.answer(fields);
  }

  private JSONArray stored() throws Exception {
    return VaultCrypto.open(new VaultStore(main).read("vault.json").getJSONObject("envelope"), "maestra1").getJSONArray("entries");
  }

  @Test public void firstUnlockCreatesAnEmptyVault() throws Exception {
    assertEquals("maestra1", Session.password());
    assertEquals(0, stored().length());
  }

  @Test public void newAndEditedCredentialsAreStoredAndListed() throws Exception {
    add("Correo", "ana@correo.es", "secreta1", "https://correo.es");
    Ui.await(() -> Ui.screen(main).contains("1 cuentas guardadas"));
    add("Banco", "ana", "secreta2", "https://banco.es");
    Ui.await(() -> Ui.screen(main).contains("2 cuentas guardadas"));
    ArrayList<View> cards = new ArrayList<>();
    // findViewsWithText matches any content description containing the text, ignoring case, so the
    // card is found by its description rather than its shown text.
    main.getWindow().getDecorView().findViewsWithText(cards, "Editar Banco", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    cards.get(0).performClick();
    Ui.answer("Banco", "ana.g", "secreta3", "https://banco.es");
    Ui.await(() -> Ui.screen(main).contains("ana.g"));
    JSONArray entries = stored();
    // Still two entries, Banco at index 1: the edit replaced the entry in place rather than adding
    // one.
    assertEquals(2, entries.length());
    assertEquals("ana.g", entries.getJSONObject(1).getString("username"));
    assertEquals("secreta3", entries.getJSONObject(1).getString("password"));
    // The saved list must equal the one held in Session.doc, so memory and file agree after the
    // save.
    assertEquals(entries.toString(), Session.doc.getJSONArray("entries").toString());
  }

  @Test public void searchFiltersByTitleUsernameAndUrl() {
    add("Correo", "ana@correo.es", "secreta1", "https://correo.es");
    add("Banco", "pedro", "secreta2", "https://banco.es");
    Ui.await(() -> Ui.screen(main).contains("2 cuentas guardadas"));
    EditText search = Ui.field(main.getWindow().getDecorView());
    // Each query hits Banco through a different field: title in upper case, username and URL,
    // which shows the filter ignores case; no await is needed because the list updates on setText.
    for (String query : new String[]{"BANCO", "pedro", "banco.es"}) {
      search.setText(query);
      assertTrue(Ui.screen(main).contains("Banco"));
      assertFalse(Ui.screen(main).contains("Correo"));
    }
    search.setText("nada");
    assertTrue(Ui.screen(main).contains("Sin coincidencias"));
  }

  @Test public void lockNowThenWrongAndRightPassword() {
    add("Correo", "ana@correo.es", "secreta1", "https://correo.es");
    Ui.await(() -> Ui.screen(main).contains("1 cuentas guardadas"));
    Ui.tap(main, "Ajustes");
    Ui.tap(main, "Bloquear ahora");
    assertNull(Session.password());
    Ui.tap(main, "Desbloquear Bóveda");
    Ui.answer("incorrecta");
    // The wrong password must leave the session locked and show the error before the right one is
    // tried.
    Ui.await(() -> Ui.screen(main).contains("No se pudo desbloquear. Revisa tu contraseña."));
    assertNull(Session.password());
    Ui.tap(main, "Desbloquear Bóveda");
    Ui.answer("maestra1");
    Ui.await(() -> Session.password() != null);
    // Back on the vault tab, the entry saved before locking is listed again.
    Ui.tap(main, "Bóveda");
    assertTrue(Ui.screen(main).contains("ana@correo.es"));
  }
}
