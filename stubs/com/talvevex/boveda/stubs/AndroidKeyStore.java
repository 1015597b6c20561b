/*
 * Stand-in for the device's AndroidKeyStore, which Robolectric lacks: a JCA provider under that
 * name with the KeyStore and the AES KeyGenerator that VaultStore calls. Keys are plain AES keys
 * kept in memory for the life of the process. Tests and the start call install(); main code never
 * does.
 */
package com.talvevex.boveda.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStore extends Provider {
  static final ConcurrentHashMap<String, SecretKey> KEYS = new ConcurrentHashMap<>();

  public AndroidKeyStore() {
    super("AndroidKeyStore", "1.0", "In-memory stand-in for AndroidKeyStore");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
  }

  /** Registers the provider again, so it belongs to the current Robolectric sandbox. */
  public static void install() {
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStore());
  }

  public static final class Generator extends KeyGeneratorSpi {
    private String alias;
    @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) { alias = ((KeyGenParameterSpec) spec).getKeystoreAlias(); }
    @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException(); }
    @Override protected void engineInit(int size, SecureRandom random) { throw new UnsupportedOperationException(); }
    @Override protected SecretKey engineGenerateKey() {
      try {
        KeyGenerator aes = KeyGenerator.getInstance("AES", "SunJCE");
        // Only the spec's alias is read: every key is 256-bit AES whatever size, purposes or block
        // modes the spec asks for, whereas the real AndroidKeyStore applies those settings.
        aes.init(256);
        // A SunJCE key exposes its bytes through getEncoded, unlike keys from the real
        // AndroidKeyStore, which keep their material hidden.
        SecretKey key = aes.generateKey();
        KEYS.put(alias, key);
        return key;
      } catch (Exception error) { throw new IllegalStateException(error); }
    }
  }

  public static final class Store extends KeyStoreSpi {
    @Override public void engineLoad(InputStream stream, char[] password) { }
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
  }
}
