// Stand-in for Android's "AndroidKeyStore" security provider, which Robolectric lacks: a KeyStore
// holding secret keys and an AES KeyGenerator that stores each generated key under the alias of its
// KeyGenParameterSpec. Keys live in memory, or in the file named by the system property
// "aura.android-keystore.file" when set. Register it with AndroidKeyStoreProvider.install().
package standin.keystore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Registers the KeyStore "AndroidKeyStore" and KeyGenerator "AES" services over secret keys held
 * in memory, and also in a properties file as Base64 when the system property is set. Unlike
 * Android, whose keystore keys return null from getEncoded, every key here is a SecretKeySpec
 * whose raw bytes can be read.
 */
public final class AndroidKeyStoreProvider extends Provider {
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();
    private static boolean loaded;

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Stand-in for Android's keystore");
        put("KeyStore.AndroidKeyStore", KeyStoreImpl.class.getName());
        put("KeyGenerator.AES", AesKeyGenerator.class.getName());
    }

    /** Registers the provider once per JVM; later calls do nothing. */
    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    private static synchronized Map<String, SecretKey> storedKeys() {
        String path = System.getProperty("aura.android-keystore.file");
        if (!loaded && path != null && new File(path).isFile()) {
            Properties stored = new Properties();
            try (InputStream in = new FileInputStream(path)) {
                stored.load(in);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            for (String alias : stored.stringPropertyNames()) {
                KEYS.put(alias, new SecretKeySpec(Base64.getDecoder().decode(stored.getProperty(alias)), "AES"));
            }
        }
        loaded = true;
        return KEYS;
    }

    private static synchronized void save() {
        String path = System.getProperty("aura.android-keystore.file");
        if (path == null) return;
        Properties stored = new Properties();
        KEYS.forEach((alias, key) -> stored.setProperty(alias, Base64.getEncoder().encodeToString(key.getEncoded())));
        try (OutputStream out = new FileOutputStream(path)) {
            stored.store(out, null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final class KeyStoreImpl extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            return storedKeys().get(alias);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // Unlike Android, which returns the date the entry was created, this stub returns the
            // current time for any alias it holds.
            return storedKeys().containsKey(alias) ? new Date() : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            storedKeys().put(alias, new SecretKeySpec(key.getEncoded(), key.getAlgorithm()));
            save();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            storedKeys().remove(alias);
            save();
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(storedKeys().keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return storedKeys().containsKey(alias);
        }

        @Override
        public int engineSize() {
            return storedKeys().size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return storedKeys().containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        /**
         * Does nothing in this stub, while Android's keystore throws UnsupportedOperationException
         * when asked to store to a stream.
         */
        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        /**
         * Ignores its arguments in this stub, while Android's keystore rejects a non-null stream
         * with IllegalArgumentException, so load(null) is the only form that works on both.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    public static final class AesKeyGenerator extends KeyGeneratorSpi {
        private String alias;
        private int keySize = 256;
        private SecureRandom random = new SecureRandom();

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("A KeyGenParameterSpec is required");
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new IllegalStateException("A KeyGenParameterSpec is required");
        }

        // Read by reflection: Robolectric may load android.* classes in another class loader.
        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            try {
                alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
                int size = (Integer) params.getClass().getMethod("getKeySize").invoke(params);
                if (size > 0) keySize = size;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Not a KeyGenParameterSpec", e);
            }
            if (random != null) this.random = random;
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (alias == null) throw new IllegalStateException("Not initialized");
            byte[] bytes = new byte[keySize / 8];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            storedKeys().put(alias, key);
            save();
            return key;
        }
    }
}
