/*
 * Stores a credential from a save request into the encrypted vault. Holding the shared store lock,
 * it decrypts the vault and looks for an entry with the same scope and username. It creates one if
 * none is found, writes the password and scope fields, then re-seals and persists the vault,
 * refreshes an open session and finally deletes the request file.
 */
package com.talvevex.boveda;

import android.content.Context;

import java.net.URI;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VaultSaver {
  public static void save(Context context, JSONObject request, String password) throws Exception {
    VaultStore store = new VaultStore(context);
    synchronized (VaultStore.LOCK) {
      JSONObject vault = VaultCrypto.open(store.read("vault.json").getJSONObject("envelope"), password);
      JSONArray entries = vault.getJSONArray("entries");
      String pkg = request.getString("pkg"), cert = request.getString("cert"),
          domain = request.getString("domain"), name = request.optString("username");
      JSONObject found = null;
      for (int index = 0; index < entries.length(); index++) {
        JSONObject entry = entries.getJSONObject(index);
        boolean sameScope;
        // An empty domain means an app credential, matched by package name and certificate.
        if (domain.isEmpty()) {
          sameScope = entry.optString("androidPackage").equals(pkg)
              && entry.optString("androidCertificate").equals(cert);
        } else {
          // Only plain https URLs on the default port for exactly this host match.
          try {
            URI uri = new URI(entry.optString("url"));
            sameScope = "https".equalsIgnoreCase(uri.getScheme()) && domain.equalsIgnoreCase(uri.getHost())
                && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getUserInfo() == null;
          } catch (Exception e) {
            sameScope = false;
          }
        }
        // The username is compared exactly; a missing name counts as the empty string on both
        // sides.
        if (sameScope && entry.optString("username").equals(name)) { found = entry; break; }
      }
      if (found == null) {
        found = new JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("title", domain.isEmpty() ? pkg : domain)
            .put("username", name);
        entries.put(found);
      }
      found.put("password", request.getString("password"));
      if (domain.isEmpty()) found.put("androidPackage", pkg).put("androidCertificate", cert);
      else found.put("url", "https://" + domain);
      store.save(vault, password);
      if (Session.password() != null) Session.refreshIfOpen(password, vault);
      // The request file is deleted last, so if any earlier step throws it stays on disk.
      store.file("save-" + request.getString("id") + ".json").delete();
    }
  }
}
