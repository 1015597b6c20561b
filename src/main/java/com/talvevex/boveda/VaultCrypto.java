/*
 * Turns a JSON vault into a self-describing encrypted envelope and back, and merges entry lists
 * from two replicas. seal serializes the vault, checks its size, deflates it, derives a key with
 * scrypt from a fresh salt and encrypts with AES-GCM under a fresh nonce. open reverses each step
 * and checks the format tags, the sizes and the shape of the decoded document. canonical, quote
 * and digest give a stable text form and hash for entries. index uses them to assign missing ids
 * and detect clashes, and merge uses them to compare the base, local and remote copies of each id.
 */
package com.talvevex.boveda;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.generators.SCrypt;
import org.json.JSONArray;
import org.json.JSONObject;

public final class VaultCrypto {
  /**
   * Upper bound in bytes (2 MiB) for the uncompressed UTF-8 vault text; open lets the ciphertext
   * run up to 64 KiB past it.
   */
  public static final int LIMIT = 2_097_152;

  public static byte[] key(String password, byte[] salt) {
    // The length is counted in UTF-16 chars, not bytes; the salt must be exactly 16 bytes,
    // matching what seal generates and open checks.
    if (password.length() < 1 || password.length() > 512 || salt.length != 16)
      throw new IllegalArgumentException("Contraseña o sal inválida");
    byte[] raw = password.getBytes(StandardCharsets.UTF_8);
    try {
      // scrypt with N=32768, r=8, p=1 and a 32-byte output gives an AES-256 key; these values must
      // stay in step with the kdf tag that seal writes and open requires.
      return SCrypt.generate(raw, salt, 32768, 8, 1, 32);
    } finally {
      // The encoded password copy is wiped even when scrypt throws.
      java.util.Arrays.fill(raw, (byte) 0);
    }
  }

  public static byte[] crypt(byte[] key, byte[] nonce, byte[] data, boolean encrypt) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
        new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
    // The format tag is authenticated as associated data, so an envelope decrypts only under the
    // same tag; a wrong key or nonce, or altered data, makes doFinal throw instead of returning
    // bytes.
    cipher.updateAAD("pluma-encrypted-1".getBytes(StandardCharsets.UTF_8));
    return cipher.doFinal(data);
  }

  public static JSONObject seal(JSONObject vault, String password) throws Exception {
    // Salt and nonce are fresh on every call, so each seal uses a new key and nonce pair and the
    // output differs even for identical input.
    byte[] salt = new byte[16], nonce = new byte[12];
    SecureRandom rng = new SecureRandom();
    rng.nextBytes(salt);
    rng.nextBytes(nonce);
    byte[] plain = vault.toString().getBytes(StandardCharsets.UTF_8);
    // The limit applies to the raw text, before compression.
    if (plain.length > LIMIT) throw new IOException("Bóveda demasiado grande");
    ByteArrayOutputStream compressed = new ByteArrayOutputStream();
    // Closing the deflater stream finishes it, so the compressed bytes are complete before
    // toByteArray reads them below.
    try (DeflaterOutputStream out = new DeflaterOutputStream(compressed)) {
      out.write(plain);
    }
    byte[] derived = key(password, salt);
    try {
      return new JSONObject()
          .put("format", "pluma-encrypted-1")
          .put("kdf", "scrypt-32768-8-1")
          .put("salt", Base64.getEncoder().encodeToString(salt))
          .put("nonce", Base64.getEncoder().encodeToString(nonce))
          .put("cipher", Base64.getEncoder().encodeToString(
              crypt(derived, nonce, compressed.toByteArray(), true)));
    } finally {
      // Runs whether encryption succeeds or throws.
      java.util.Arrays.fill(derived, (byte) 0);
      java.util.Arrays.fill(plain, (byte) 0);
    }
  }

  public static JSONObject open(JSONObject envelope, String password) throws Exception {
    // A missing field throws from getString before any key is derived.
    if (!envelope.getString("format").equals("pluma-encrypted-1") ||
        !envelope.getString("kdf").equals("scrypt-32768-8-1"))
      throw new IOException("Formato incompatible");
    byte[] salt = Base64.getDecoder().decode(envelope.getString("salt"));
    byte[] nonce = Base64.getDecoder().decode(envelope.getString("nonce"));
    byte[] encrypted = Base64.getDecoder().decode(envelope.getString("cipher"));
    // Malformed envelopes are rejected before the costly scrypt run.
    if (salt.length != 16 || nonce.length != 12 || encrypted.length > LIMIT + 65536)
      throw new IOException("Sobre inválido");
    byte[] derived = key(password, salt);
    byte[] compressed;
    try {
      compressed = crypt(derived, nonce, encrypted, false);
    } finally {
      java.util.Arrays.fill(derived, (byte) 0);
    }
    ByteArrayOutputStream plain = new ByteArrayOutputStream();
    Inflater inflater = new Inflater();
    try {
      inflater.setInput(compressed);
      byte[] buffer = new byte[8192];
      while (!inflater.finished()) {
        int read = inflater.inflate(buffer);
        // A zero-byte step before the stream end means the input ran out or needs a dictionary, so
        // truncated data fails instead of looping forever.
        if (read == 0) throw new IOException("Cifrado incompleto");
        // Checked before each write, so the output never grows past LIMIT.
        if (plain.size() + read > LIMIT) throw new IOException("Bóveda demasiado grande");
        plain.write(buffer, 0, read);
      }
      // Bytes left over after the deflate stream's end are rejected.
      if (inflater.getRemaining() != 0) throw new IOException("Datos sobrantes");
      JSONObject vault = new JSONObject(new String(plain.toByteArray(), StandardCharsets.UTF_8));
      if (!vault.optString("model").equals("pluma-vault-1") || !(vault.opt("entries") instanceof JSONArray))
        throw new IOException("Documento inválido");
      return vault;
    } finally {
      inflater.end();
      java.util.Arrays.fill(compressed, (byte) 0);
    }
  }

  public static String quote(String value) {
    StringBuilder out = new StringBuilder("\"");
    for (int index = 0; index < value.length(); index++) {
      char current = value.charAt(index);
      out.append(switch (current) {
        case '"' -> "\\\"";
        case '\\' -> "\\\\";
        case '\b' -> "\\b";
        case '\f' -> "\\f";
        case '\n' -> "\\n";
        case '\r' -> "\\r";
        case '\t' -> "\\t";
        default -> current < 0x20 ? String.format("\\u%04x", (int) current) : String.valueOf(current);
      });
    }
    return out.append('"').toString();
  }

  // Serializes with sorted object keys so equal documents compare equal.
  public static String canonical(Object value) throws Exception {
    // Java null and JSONObject.NULL both give "null", which lets merge compare a missing entry
    // with a present one.
    if (value == null || value == JSONObject.NULL) return "null";
    if (value instanceof JSONObject object) {
      TreeSet<String> names = new TreeSet<>();
      object.keys().forEachRemaining(names::add);
      StringJoiner joiner = new StringJoiner(",", "{", "}");
      for (String name : names) joiner.add(quote(name) + ":" + canonical(object.get(name)));
      return joiner.toString();
    }
    if (value instanceof JSONArray array) {
      StringJoiner joiner = new StringJoiner(",", "[", "]");
      for (int index = 0; index < array.length(); index++) joiner.add(canonical(array.get(index)));
      return joiner.toString();
    }
    // Numbers and booleans fall back to toString.
    return value instanceof String text ? quote(text) : value.toString();
  }

  public static String digest(String value) throws Exception {
    byte[] hash = java.security.MessageDigest.getInstance("SHA-256")
        .digest(value.getBytes(StandardCharsets.UTF_8));
    StringBuilder output = new StringBuilder();
    // Masking with 255 maps a negative byte into 0..255, so -1 gives 255 and "ff"; the result is
    // always 64 lowercase hex chars.
    for (byte item : hash) output.append(String.format("%02x", item & 255));
    return output.toString();
  }

  public static TreeMap<String, JSONObject> index(JSONArray array) throws Exception {
    TreeMap<String, JSONObject> output = new TreeMap<>();
    for (int index = 0; index < array.length(); index++) {
      // Each entry is copied through its text form, so assigning ids never alters the caller's
      // array.
      JSONObject entry = new JSONObject(array.getJSONObject(index).toString());
      String id = entry.optString("id");
      if (id.isEmpty()) {
        // An entry without an id gets a deterministic one, "entry-" plus the first 32 hex chars of
        // the hash of its canonical form, so the same entry gets the same id on every replica.
        id = "entry-" + digest(canonical(entry)).substring(0, 32);
        entry.put("id", id);
      }
      JSONObject current = output.get(id);
      // A repeated id with identical content collapses into one entry; different content under one
      // id throws.
      if (current != null && !canonical(current).equals(canonical(entry)))
        throw new IOException("Identificadores duplicados");
      output.put(id, entry);
    }
    return output;
  }

  // Three-way merge by entry id; when both sides changed, the remote wins and the local copy is kept as a conflict entry.
  public static JSONArray merge(JSONArray base, JSONArray local, JSONArray remote) throws Exception {
    TreeMap<String, JSONObject> baseEntries = index(base);
    TreeMap<String, JSONObject> localEntries = index(local);
    TreeMap<String, JSONObject> remoteEntries = index(remote);
    TreeMap<String, JSONObject> merged = new TreeMap<>();
    TreeSet<String> ids = new TreeSet<>();
    ids.addAll(baseEntries.keySet());
    ids.addAll(localEntries.keySet());
    ids.addAll(remoteEntries.keySet());
    for (String id : ids) {
      JSONObject baseEntry = baseEntries.get(id), localEntry = localEntries.get(id), remoteEntry = remoteEntries.get(id);
      JSONObject selected;
      // Sides are compared by canonical text, where "null" stands for absent. For example, if base
      // has X, local removed it and remote left it unchanged: local and remote differ, local and
      // base differ, remote equals base, so selected is the local entry, which is null, and X is
      // dropped.
      if (canonical(localEntry).equals(canonical(remoteEntry))) selected = localEntry;
      else if (canonical(localEntry).equals(canonical(baseEntry))) selected = remoteEntry;
      else if (canonical(remoteEntry).equals(canonical(baseEntry))) selected = localEntry;
      else {
        // Both sides differ from base and from each other. If remote deleted the entry and local
        // edited it, remoteEntry is null and the local copy survives with no conflict copy. If both
        // edited it, remote wins.
        selected = remoteEntry != null ? remoteEntry : localEntry;
        if (localEntry != null && remoteEntry != null) {
          JSONObject conflict = new JSONObject(localEntry.toString());
          // The conflict id is derived from the original id and the local content, so the same
          // divergence yields the same conflict id on repeated merges.
          String conflictId = "conflict-" + digest(id + canonical(localEntry)).substring(0, 32);
          conflict.put("id", conflictId).put("title", localEntry.optString("title") + " (conflicto)");
          merged.put(conflictId, conflict);
        }
      }
      // A null selection means the entry is deleted.
      if (selected != null) merged.put(id, selected);
    }
    JSONArray result = new JSONArray();
    // Results come out ordered by id because merged is a TreeMap.
    for (JSONObject entry : merged.values()) result.put(entry);
    return result;
  }
}
