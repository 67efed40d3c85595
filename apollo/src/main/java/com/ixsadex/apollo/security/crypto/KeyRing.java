/*
 * Wraps a KeyStore that holds named secret keys. Callers create password-protected AES keys with
 * createKey. They then get encryptors and decryptors bound to one key, which is looked up once
 * when the encryptor or decryptor is built. The HMAC signing key is stored with a null password
 * and created lazily under a lock on the key store. Encrypted strings carry their own IV, so a
 * decryptor needs only the key id and password.
 */
package com.ixsadex.apollo.security.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * The named secret keys of a key store: AES keys for encrypting strings, and the HMAC key that signs tokens.
 * Strings are encrypted with AES/GCM; the cipher text is the base64 of the random IV followed by the encrypted bytes.
 */
public class KeyRing {
    /**
     * Every encryptor and decryptor uses this transformation; cipher text written under another
     * mode cannot be read back.
     */
    private static final String CIPHER = "AES/GCM/NoPadding";
    /**
     * The IV length is also the offset where the encrypted bytes start in the decoded cipher text.
     */
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    /**
     * The token signing key, kept without a password so that every service of the cluster can read it
     */
    static final String SIGNING_KEY_ID = "token-signing";

    private final KeyStore keyStore;
    /**
     * A single source of randomness is shared by key generation and every IV this ring creates.
     */
    private final SecureRandom random = new SecureRandom();

    public KeyRing(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    public List<String> listKeys() throws GeneralSecurityException {
        // Lists every alias in the store, including the signing key.
        return Collections.list(keyStore.aliases());
    }

    public void createKey(String keyId, String keyPassword) throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        // Creates a 256-bit AES key. The IV and tag sizes above do not depend on the key size.
        generator.init(256, random);
        // No certificate chain is stored, so the store needs only to accept a secret key entry.
        keyStore.setKeyEntry(keyId, generator.generateKey(), keyPassword.toCharArray(), null);
    }

    /**
     * The encoded bytes of the token signing key, created on first use
     */
    public byte[] getEncodedSigningKey() throws GeneralSecurityException {
        // Locking on the store makes check-then-create atomic within this JVM, so concurrent first
        // callers do not create two different signing keys.
        synchronized (keyStore) {
            Key key = keyStore.getKey(SIGNING_KEY_ID, null);
            if (key == null) {
                // A null password stores the entry unprotected, matching the null password used to
                // read it back.
                keyStore.setKeyEntry(SIGNING_KEY_ID, KeyGenerator.getInstance("HmacSHA256").generateKey(), null, null);
                // The key is read back rather than used directly, so callers get the stored bytes.
                key = keyStore.getKey(SIGNING_KEY_ID, null);
            }
            return key.getEncoded();
        }
    }

    public StringEncryptor newEncryptorForKey(String keyId, String keyPassword) {
        SecretKey key = getSecretKey(keyId, keyPassword);
        // Each call draws a fresh random IV. For example, "abc" gives 12 IV bytes + 3 cipher bytes
        // + 16 tag bytes = 31 bytes, which is 44 base64 characters.
        return plainText -> {
            try {
                byte[] iv = new byte[IV_LENGTH];
                // GCM needs a new IV for every encryption under the same key.
                random.nextBytes(iv);
                Cipher cipher = Cipher.getInstance(CIPHER);
                cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
                byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
                // The IV goes first and the cipher text follows with its tag, which is the layout
                // the decryptor splits at IV_LENGTH.
                return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length)
                    .put(iv).put(encrypted).array());
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("Could not encrypt with key " + keyId, e);
            }
        };
    }

    public StringDecryptor newDecryptorForKey(String keyId, String keyPassword) {
        SecretKey key = getSecretKey(keyId, keyPassword);
        return cipherText -> {
            try {
                // Malformed base64 throws IllegalArgumentException, which the catch below turns
                // into IllegalStateException.
                byte[] bytes = Base64.getDecoder().decode(cipherText);
                Cipher cipher = Cipher.getInstance(CIPHER);
                // Input shorter than the IV length makes this parameter spec throw
                // IllegalArgumentException.
                cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, bytes, 0, IV_LENGTH));
                // GCM checks the tag here. Tampered text or the wrong key fails with a
                // GeneralSecurityException instead of returning garbage.
                return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                throw new IllegalStateException("Could not decrypt with key " + keyId, e);
            }
        };
    }

    private SecretKey getSecretKey(String keyId, String keyPassword) {
        try {
            // A wrong password or a missing alias ends up as IllegalStateException: getKey returns
            // null for a missing alias, which fails the SecretKey test.
            Key key = keyStore.getKey(keyId, keyPassword.toCharArray());
            if (!(key instanceof SecretKey)) {
                throw new IllegalStateException("No secret key " + keyId + " in the key store");
            }
            return (SecretKey) key;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not read key " + keyId, e);
        }
    }
}
