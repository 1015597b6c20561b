/*
 * Keeps the app's state in private storage in three forms: plain JSON files written atomically,
 * JSON encrypted with an AES key held in Android Keystore, and the vault container that wraps a
 * sealed envelope with a stable vault id. save re-seals the vault, keeps the existing id and
 * schedules a background sync. LOCK is the shared monitor that callers hold around
 * read-modify-write of vault and sync files.
 */
package com.talvevex.boveda;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

public final class VaultStore {
  /**
   * Static, so every instance and caller shares one monitor; holding it serializes changes to
   * vault.json and base.json.
   */
  public static final Object LOCK = new Object();
  public final Context context;
  public VaultStore(Context context) { this.context = context.getApplicationContext(); }
  public File file(String name) { return new File(context.getFilesDir(), name); }

  public JSONObject read(String name) throws Exception {
    File target = file(name);
    // A missing file gives null, which callers treat as no state yet.
    if (!target.exists()) return null;
    // The 4 MiB (4,194,304-byte) limit is checked before the file is read into memory.
    if (target.length() > (1L << 22)) throw new IOException("Archivo demasiado grande");
    return new JSONObject(new String(new AtomicFile(target).readFully(), StandardCharsets.UTF_8));
  }

  public void write(String name, JSONObject data) throws Exception {
    AtomicFile atomic = new AtomicFile(file(name));
    // AtomicFile writes to a new file: finishWrite commits it and failWrite discards it, so a
    // failed write leaves the previous content readable.
    FileOutputStream writer = atomic.startWrite();
    try {
      writer.write(data.toString().getBytes(StandardCharsets.UTF_8));
      atomic.finishWrite(writer);
    } catch (Exception error) {
      atomic.failWrite(writer);
      throw error;
    }
  }

  private SecretKey deviceKey() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    // The key is created once, on first use, under a fixed alias; later calls load the same key.
    if (!store.containsAlias("boveda-local")) {
      KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      generator.init(new KeyGenParameterSpec.Builder("boveda-local",
          KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
      generator.generateKey();
    }
    return (SecretKey) store.getKey("boveda-local", null);
  }

  public void privateWrite(String name, JSONObject data) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is supplied, so the cipher picks one; it is stored beside the ciphertext for
    // privateRead.
    cipher.init(Cipher.ENCRYPT_MODE, deviceKey());
    write(name, new JSONObject()
        .put("iv", Base64.getEncoder().encodeToString(cipher.getIV()))
        .put("cipher", Base64.getEncoder().encodeToString(
            cipher.doFinal(data.toString().getBytes(StandardCharsets.UTF_8)))));
  }

  public JSONObject privateRead(String name) throws Exception {
    JSONObject envelope = read(name);
    if (envelope == null) return null;
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // Uses a 128-bit tag; a changed file or a different key makes doFinal throw.
    cipher.init(Cipher.DECRYPT_MODE, deviceKey(), new GCMParameterSpec(128,
        Base64.getDecoder().decode(envelope.getString("iv"))));
    return new JSONObject(new String(cipher.doFinal(
        Base64.getDecoder().decode(envelope.getString("cipher"))), StandardCharsets.UTF_8));
  }

  public JSONObject container(JSONObject vault, String password, String vaultId) throws Exception {
    return new JSONObject().put("model", "pluma-vault-container-1")
        .put("vaultId", vaultId).put("envelope", VaultCrypto.seal(vault, password));
  }

  public void save(JSONObject vault, String password) throws Exception {
    JSONObject current = read("vault.json");
    write("vault.json", container(vault, password,
        current == null ? UUID.randomUUID().toString() : current.getString("vaultId")));
    // Every save schedules a sync.
    SyncJob.schedule(context, false);
  }
}
