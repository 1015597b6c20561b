/*
 * Stand-in for the sync server that the phone and the PC share: HTTPS on 127.0.0.1 with GET and
 * PUT /v1/vault behind a bearer link code, replying {"version", "document"}, and 409 when a PUT's
 * base is not the current version. The document is kept in memory. The key pair comes from the
 * build (target/sync-server.p12), which the test JVM trusts. Run alone, it prints its address and
 * link code; tests start it in-process.
 */
package com.talvevex.boveda.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class SyncServer {
  public final String token;
  public final String address;
  private final HttpsServer server;
  private long version;
  private JSONObject document;

  public SyncServer() throws Exception {
    byte[] code = new byte[32];
    new SecureRandom().nextBytes(code);
    token = Base64.getUrlEncoder().withoutPadding().encodeToString(code);
    char[] secret = "boveda".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream input = new FileInputStream(System.getProperty("sync.keystore", "target/sync-server.p12"))) { keys.load(input, secret); }
    KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
    managers.init(keys, secret);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/v1/vault", this::handle);
    server.start();
    address = "https://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() { server.stop(0); }

  public synchronized JSONObject current() throws Exception { return new JSONObject().put("version", version).put("document", document); }

  /** What another copy, the PC's, does: uploads a document against the current version. */
  public synchronized void put(JSONObject document) { this.document = document; version++; }

  private synchronized void handle(HttpExchange exchange) {
    try (exchange) {
      int code = 200;
      if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) code = 401;
      else if (exchange.getRequestMethod().equals("PUT")) {
        JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (body.getLong("base") != version) code = 409;
        else put(body.getJSONObject("document"));
      } else if (!exchange.getRequestMethod().equals("GET")) code = 405;
      byte[] reply = (code == 200 ? current().toString() : "{}").getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(code, reply.length);
      exchange.getResponseBody().write(reply);
    } catch (Exception error) {
      error.printStackTrace();
    }
  }

  public static void main(String[] args) throws Exception {
    SyncServer server = new SyncServer();
    System.out.println("Servidor: " + server.address);
    System.out.println("Código de vinculación: " + server.token);
  }
}
