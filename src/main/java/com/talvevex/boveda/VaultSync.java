/*
 * Talks to a sync server over HTTPS and reconciles the local vault with the remote copy. call
 * sends one authenticated request and returns the parsed JSON reply; configure checks the link
 * token and server, stores the settings with the device key and may adopt the remote vault. sync
 * runs under the store lock. Without a password it only moves whole containers or parks the remote
 * copy in pending-cloud.json. With one, it decrypts base, local and remote, merges entries three
 * ways, and either adopts the remote unchanged or uploads a new container against the remote
 * version, retrying after conflicts. base.json holds the last agreed version and document.
 */
package com.talvevex.boveda;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VaultSync {
  public static final String DEFAULT_SERVER = "https://vault-sync.example";
  /**
   * Thrown for HTTP 409 so sync can tell a lost version race from other failures.
   */
  public static class Conflict extends IOException { }

  public static JSONObject call(JSONObject config, String method, JSONObject body) throws Exception {
    String root = config.getString("server");
    URL origin = new URL(root);
    // Only an https origin with no path beyond "/" and no user info is accepted.
    if (!origin.getProtocol().equals("https") || (!origin.getPath().isEmpty() && !origin.getPath().equals("/")) ||
        origin.getUserInfo() != null)
      throw new IOException("Servidor HTTPS inválido");
    // One trailing slash is stripped before the fixed endpoint path is appended.
    java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new URL(root.replaceAll("/$", "")
        + "/v1/vault").openConnection();
    // Redirects are not followed, so a 3xx reply counts as an error below and the bearer token is
    // sent only to the configured origin.
    connection.setInstanceFollowRedirects(false);
    connection.setRequestMethod(method);
    connection.setConnectTimeout(15000);
    connection.setReadTimeout(25000);
    connection.setRequestProperty("Authorization", "Bearer " + config.getString("token"));
    try {
      if (body != null) {
        byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        // The body length is declared up front, so the request is sent with a fixed
        // Content-Length.
        connection.setFixedLengthStreamingMode(data.length);
        try (OutputStream output = connection.getOutputStream()) { output.write(data); }
      }
      int code = connection.getResponseCode();
      if (code == 409) throw new Conflict();
      if (code != 200) throw new IOException("Sincronización HTTP " + code);
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      try (InputStream input = connection.getInputStream()) {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) > 0) {
          // The response is capped at 4 MiB while it is read.
          if (output.size() + read > 1 << 22) throw new IOException("Respuesta demasiado grande");
          output.write(buffer, 0, read);
        }
      }
      return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
    } finally { connection.disconnect(); }
  }

  public static void configure(Context context, String server, String token) throws Exception {
    // The token is checked before any network use: exactly 43 characters from letters, digits,
    // underscore and hyphen.
    if (!token.matches("[A-Za-z0-9_-]{43}")) throw new IOException("Código de vinculación inválido");
    VaultStore store = new VaultStore(context);
    JSONObject pending = new JSONObject().put("server", server).put("token", token);
    // The GET proves that server and token work before the settings are saved; if it fails, no
    // sync.json is written.
    JSONObject remote = call(pending, "GET", null);
    store.privateWrite("sync.json", pending);
    synchronized (VaultStore.LOCK) {
      // The remote vault is adopted only when no local vault exists, and the whole response is
      // kept as the base.
      if (store.read("vault.json") == null && remote.optJSONObject("document") != null) {
        store.write("vault.json", remote.getJSONObject("document"));
        store.write("base.json", remote);
      }
    }
    SyncJob.schedule(context, true);
  }

  public static JSONObject sync(Context context, String password) throws Exception {
    VaultStore store = new VaultStore(context);
    JSONObject config = store.privateRead("sync.json");
    if (config == null) return null;
    synchronized (VaultStore.LOCK) {
      // Each pass fetches the remote again; a Conflict from the upload starts a new pass, and the
      // third one is rethrown.
      for (int attempt = 0; attempt < 3; attempt++) {
        JSONObject remote = call(config, "GET", null);
        JSONObject localDoc = store.read("vault.json");
        JSONObject remoteDoc = remote.optJSONObject("document");
        // Without the password only whole documents can be moved; merging is left for later.
        if (password == null) {
          JSONObject baseState = store.read("base.json");
          // Containers with different vault ids are never mixed.
          if (remoteDoc != null && localDoc != null &&
              !remoteDoc.getString("vaultId").equals(localDoc.getString("vaultId")))
            throw new IOException("Vinculación de otra bóveda");
          if (localDoc == null && remoteDoc != null) {
            store.write("vault.json", remoteDoc);
            store.write("base.json", remote);
          } else if (baseState == null || localDoc == null || baseState.optJSONObject("document") == null) {
            store.write("pending-cloud.json", remote);
          } else if (VaultCrypto.canonical(localDoc).equals(
              VaultCrypto.canonical(baseState.getJSONObject("document"))) && remoteDoc != null) {
            store.write("pending-cloud.json", remote);
          } else if (remote.getLong("version") == baseState.getLong("version")) {
            JSONObject saved = call(config, "PUT", new JSONObject()
                .put("base", remote.getLong("version")).put("document", localDoc));
            store.write("base.json", new JSONObject().put("version", saved.getLong("version")).put("document", localDoc));
          } else {
            // Both sides changed, and merging them needs the password.
            store.write("pending-cloud.json", remote);
          }
          return null;
        }
        if (localDoc == null) {
          if (remoteDoc != null) {
            // The remote is decrypted before anything is written, so a wrong password throws and
            // leaves local files untouched.
            JSONObject vault = VaultCrypto.open(remoteDoc.getJSONObject("envelope"), password);
            store.write("vault.json", remoteDoc);
            store.write("base.json", remote);
            return vault;
          }
          return null;
        }
        if (remoteDoc != null && !remoteDoc.getString("vaultId").equals(localDoc.getString("vaultId")))
          throw new IOException("Esta vinculación pertenece a otra bóveda. Conserva ambas; no se sobrescriben.");
        JSONObject local = VaultCrypto.open(localDoc.getJSONObject("envelope"), password);
        JSONArray localEntries = new JSONArray();
        // Local entries pass through index, gaining ids and id order before the merge.
        for (JSONObject entry : VaultCrypto.index(local.getJSONArray("entries")).values())
          localEntries.put(entry);
        JSONObject state = store.read("base.json");
        // With no base, every id present on both sides with different content becomes a conflict.
        JSONArray baseEntries = state == null || state.optJSONObject("document") == null ? new JSONArray() :
            VaultCrypto.open(state.getJSONObject("document").getJSONObject("envelope"), password)
                .getJSONArray("entries");
        JSONArray remoteEntries = remoteDoc == null ? new JSONArray() :
            VaultCrypto.open(remoteDoc.getJSONObject("envelope"), password).getJSONArray("entries");
        JSONArray mergedEntries = VaultCrypto.merge(baseEntries, localEntries, remoteEntries);
        JSONObject mergedVault = new JSONObject().put("model", "pluma-vault-1").put("entries", mergedEntries);
        // If the merge yields exactly the remote entries, the remote container is adopted as
        // stored and nothing is uploaded.
        if (remoteDoc != null && VaultCrypto.canonical(mergedEntries).equals(VaultCrypto.canonical(remoteEntries))) {
          store.write("vault.json", remoteDoc);
          store.write("base.json", remote);
          return mergedVault;
        }
        // Sealed again with a fresh salt and nonce under the local vault id.
        JSONObject container = store.container(mergedVault, password, localDoc.getString("vaultId"));
        try {
          JSONObject saved = call(config, "PUT", new JSONObject()
              .put("base", remote.getLong("version")).put("document", container));
          store.write("vault.json", container);
          store.write("base.json", new JSONObject().put("version", saved.getLong("version")).put("document", container));
          // A successful upload supersedes any parked remote copy.
          store.file("pending-cloud.json").delete();
          return mergedVault;
        } catch (Conflict conflict) {
          if (attempt == 2) throw conflict;
        }
      }
      return null;
    }
  }
}
