/*
 * Registers one KeyStore service of type ZKKS, whose SPI stores each secret key as a JSON node in
 * ZooKeeper. Nothing is cached: every getKey, contains or size call reads ZooKeeper again. Setting
 * a key writes at once, and store is a no-op. Load only ensures the parent path exists. Every
 * KeyStore built from this provider shares the same SPI instance and so the same ZooKeeper path.
 */
package com.ixsadex.apollo.security.keys;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.utils.ZKPaths;
import org.apache.zookeeper.KeeperException;

/**
 * Security provider of the key store type "ZKKS": secret keys kept in ZooKeeper, one JSON node per alias under
 * the given absolute path. A key stored with a password is wrapped with AES/GCM under a key derived from the
 * password (PBKDF2); a key stored without one is kept as it is. Certificates are not supported.
 */
public class ZooKeeperKeyStoreProvider extends Provider {

    /**
     * The type name passed to KeyStore.getInstance to select this store.
     */
    public static final String TYPE = "ZKKS";

    public ZooKeeperKeyStoreProvider(CuratorFramework curator, ObjectMapper mapper, String keysPath) {
        super("ZooKeeperKeyStore", "1.0", "Key store of secret keys kept in ZooKeeper");
        // The Curator namespace is cleared so keysPath is taken from the ZooKeeper root. makePath
        // adds a leading slash, so "keys" and "/keys" name the same node.
        ZooKeeperKeyStore spi = new ZooKeeperKeyStore(curator.usingNamespace(null), mapper, ZKPaths.makePath("/", keysPath));
        putService(new Service(this, "KeyStore", TYPE, ZooKeeperKeyStore.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                // Returns the one SPI built in the constructor, not a new instance per key store.
                return spi;
            }
        });
    }

    static class ZooKeeperKeyStore extends KeyStoreSpi {
        /**
         * PBKDF2 iteration count. Changing it makes every stored password-protected key
         * unreadable.
         */
        private static final int ITERATIONS = 65536;
        private final CuratorFramework curator;
        private final ObjectMapper mapper;
        private final String path;
        private final SecureRandom random = new SecureRandom();

        ZooKeeperKeyStore(CuratorFramework curator, ObjectMapper mapper, String path) {
            this.curator = curator;
            this.mapper = mapper;
            this.path = path;
        }

        private ObjectNode read(String alias) {
            try {
                // The node is assumed to hold a JSON object. A node holding another JSON value
                // fails the cast and surfaces as IllegalStateException.
                return (ObjectNode) mapper.readTree(curator.getData().forPath(ZKPaths.makePath(path, alias)));
            } catch (KeeperException.NoNodeException e) {
                // A missing node means a missing alias; callers treat null as "no such key".
                return null;
            } catch (Exception e) {
                throw new IllegalStateException("Could not read key " + alias + " from ZooKeeper", e);
            }
        }

        private static SecretKey wrappingKey(char[] password, byte[] salt) throws GeneralSecurityException {
            // Derives a 256-bit AES key from the password and the per-entry salt. The same
            // password and salt always give the same key, which is what makes unwrapping possible.
            byte[] bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password, salt, ITERATIONS, 256)).getEncoded();
            return new SecretKeySpec(bytes, "AES");
        }

        @Override
        public Key engineGetKey(String alias, char[] password) throws UnrecoverableKeyException {
            ObjectNode node = read(alias);
            if (node == null) return null;
            // Holds the raw key bytes when the entry has no salt, or the wrapped bytes when it
            // does.
            byte[] keyBytes = Base64.getDecoder().decode(node.get("key").asText());
            // The presence of a salt marks an entry written with a password. Entries without a
            // salt are returned as they are, whatever password is passed.
            if (node.has("salt")) {
                if (password == null) throw new UnrecoverableKeyException("Key " + alias + " needs a password");
                try {
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, wrappingKey(password, Base64.getDecoder().decode(node.get("salt").asText())),
                        new GCMParameterSpec(128, Base64.getDecoder().decode(node.get("iv").asText())));
                    keyBytes = cipher.doFinal(keyBytes);
                } catch (GeneralSecurityException e) {
                    // A bad GCM tag from a wrong password is reported as
                    // UnrecoverableKeyException, without the cause.
                    throw new UnrecoverableKeyException("Wrong password for key " + alias);
                }
            }
            // The stored algorithm name is reapplied, so an HmacSHA256 key comes back as
            // HmacSHA256 and an AES key as AES.
            return new SecretKeySpec(keyBytes, node.get("algorithm").asText());
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            ObjectNode node = mapper.createObjectNode();
            node.put("algorithm", key.getAlgorithm());
            // The creation time is stored in epoch milliseconds, and engineGetCreationDate reads
            // it. It is reset whenever the alias is overwritten.
            node.put("created", System.currentTimeMillis());
            byte[] keyBytes = key.getEncoded();
            try {
                if (password != null) {
                    // A 16-byte salt and a 12-byte GCM IV are drawn fresh for every write, so
                    // rewriting the same key with the same password gives different stored bytes.
                    byte[] salt = new byte[16];
                    byte[] iv = new byte[12];
                    random.nextBytes(salt);
                    random.nextBytes(iv);
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(Cipher.ENCRYPT_MODE, wrappingKey(password, salt), new GCMParameterSpec(128, iv));
                    // The output includes the 128-bit tag, so the stored wrapped key is 16 bytes
                    // longer than the key. A 32-byte AES key becomes 48 bytes.
                    keyBytes = cipher.doFinal(keyBytes);
                    node.put("salt", Base64.getEncoder().encodeToString(salt));
                    node.put("iv", Base64.getEncoder().encodeToString(iv));
                }
                node.put("key", Base64.getEncoder().encodeToString(keyBytes));
                byte[] data = mapper.writeValueAsBytes(node);
                String keyPath = ZKPaths.makePath(path, alias);
                try {
                    // Creates the node on first write. If the alias already exists, the create
                    // fails and the data is overwritten instead.
                    curator.create().creatingParentsIfNeeded().forPath(keyPath, data);
                } catch (KeeperException.NodeExistsException e) {
                    curator.setData().forPath(keyPath, data);
                }
            } catch (Exception e) {
                // Every failure, including a password the cipher rejects, is reported as
                // KeyStoreException.
                throw new KeyStoreException("Could not store key " + alias + " in ZooKeeper", e);
            }
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            // Only Key objects can be stored; already-encoded protected entries are refused.
            throw new KeyStoreException("Protected key entries are not supported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("Certificates are not supported");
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
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            ObjectNode node = read(alias);
            // Returns null when the alias is missing.
            return node == null ? null : new Date(node.get("created").asLong());
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            try {
                // Deleting a missing alias is silently accepted.
                curator.delete().forPath(ZKPaths.makePath(path, alias));
            } catch (KeeperException.NoNodeException e) {
                // nothing to delete
            } catch (Exception e) {
                throw new KeyStoreException("Could not delete key " + alias + " from ZooKeeper", e);
            }
        }

        private List<String> list() {
            try {
                // Aliases are the child node names under the key path.
                return curator.getChildren().forPath(path);
            } catch (KeeperException.NoNodeException e) {
                // Before the path is created, the store is empty rather than failing.
                return Collections.emptyList();
            } catch (Exception e) {
                throw new IllegalStateException("Could not list keys in ZooKeeper", e);
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            // The alias list is a snapshot read from ZooKeeper at call time.
            return Collections.enumeration(list());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return read(alias) != null;
        }

        @Override
        public int engineSize() {
            // Reads all child names to count them; this costs a ZooKeeper round trip per call.
            return list().size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            // Every entry is a key entry, because certificates cannot be stored.
            return engineContainsAlias(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        /**
         * Every entry is written to ZooKeeper when it is set: nothing is left to store
         */
        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) throws java.io.IOException {
            try {
                // Load reads nothing; it only ensures the base path exists so that later listing
                // and writes find it.
                curator.create().creatingParentsIfNeeded().forPath(path);
            } catch (KeeperException.NodeExistsException e) {
                // already there
            } catch (Exception e) {
                throw new java.io.IOException("Could not create key store path " + path + " in ZooKeeper", e);
            }
        }
    }
}
