/*
 * Unit checks of VaultCrypto.merge, VaultCrypto's seal and open, and Session's generation counter,
 * run directly without the UI.
 */
package com.talvevex.boveda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: the three-way merge, the envelope and the session's generations. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
  private static JSONObject entry(String id, String password) throws Exception {
    return new JSONObject().put("id", id).put("title", id).put("password", password);
  }

  private static JSONArray entries(JSONObject... values) { return new JSONArray(java.util.List.of(values)); }

  @Test public void mergeKeepsEachSidesChangesAndRemoteWinsConflicts() throws Exception {
    // Case by case: a is edited only locally, b deleted locally, c edited on both sides, d deleted
    // remotely but edited locally, e added remotely. Five entries remain: a, c, the copy of c, d
    // and e.
    JSONArray base = entries(entry("a", "1"), entry("b", "1"), entry("c", "1"), entry("d", "1"));
    // a: only local edits; b: local deletes; c: both edit; d: remote deletes, local edits; e: remote adds.
    JSONArray local = entries(entry("a", "2"), entry("c", "local"), entry("d", "2"));
    JSONArray remote = entries(entry("a", "1"), entry("b", "1"), entry("c", "remote"), entry("e", "1"));
    JSONArray merged = VaultCrypto.merge(base, local, remote);
    assertEquals(5, merged.length());
    // Index 2 puts the conflict copy right after a and c. It keeps the local password under a new
    // "conflict-" id, while c itself takes the remote value.
    JSONObject conflict = merged.getJSONObject(2);
    assertTrue(conflict.getString("id").startsWith("conflict-"));
    assertEquals("c (conflicto)", conflict.getString("title"));
    assertEquals("local", conflict.getString("password"));
    String text = VaultCrypto.canonical(merged);
    // The substrings assume that canonical writes id and then password for these entries. Their
    // presence shows that a's and d's local edits, c's remote value and e all survived.
    for (String kept : new String[]{"{\"id\":\"a\",\"password\":\"2\"", "{\"id\":\"c\",\"password\":\"remote\"", "{\"id\":\"d\",\"password\":\"2\"", "{\"id\":\"e\""})
      assertTrue(text, text.contains(kept));
    // No quoted "b" appears, so the locally deleted entry is not revived even though remote left
    // it unchanged.
    assertFalse(text.contains("\"b\""));
  }

  @Test public void envelopeOpensOnlyWithItsPasswordAndUntouched() throws Exception {
    JSONObject vault = new JSONObject().put("model", "pluma-vault-1").put("entries", entries(entry("a", "1")));
    JSONObject sealed = VaultCrypto.seal(vault, "maestra1");
    assertEquals(vault.toString(), VaultCrypto.open(sealed, "maestra1").toString());
    assertThrows(Exception.class, () -> VaultCrypto.open(sealed, "otra"));
    // Swapping in the cipher text from another seal must fail, even though the rest of the
    // envelope is intact.
    JSONObject tampered = new JSONObject(sealed.toString()).put("cipher", VaultCrypto.seal(vault, "otra").getString("cipher"));
    assertThrows(Exception.class, () -> VaultCrypto.open(tampered, "maestra1"));
    // A changed kdf field is refused with "Formato incompatible" instead of being tried.
    assertEquals("Formato incompatible", assertThrows(Exception.class,
        () -> VaultCrypto.open(new JSONObject(sealed.toString()).put("kdf", "pbkdf2"), "maestra1")).getMessage());
  }

  @Test public void aLockEndsTheGenerationThatWorkStartedIn() {
    Session.lock();
    long before = Session.generation();
    Session.lock();
    // The second lock ended the generation read before it, so unlocking with that generation is
    // refused.
    assertFalse(Session.unlockIfCurrent("maestra1", new JSONObject(), before));
    long now = Session.generation();
    assertTrue(Session.unlockIfCurrent("maestra1", new JSONObject(), now));
    JSONObject fresh = new JSONObject();
    // refreshIfOpen with the wrong password leaves the document alone.
    Session.refreshIfOpen("otra", fresh);
    assertFalse(Session.doc == fresh);
    Session.lock();
    // After a lock, a refresh from the old generation fails, and the document stays null.
    assertFalse(Session.refreshIfCurrent("maestra1", fresh, now));
    assertNull(Session.doc);
  }
}
