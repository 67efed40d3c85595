package com.ixsadex.apollo.security.crypto;

/**
 * Decrypts strings written by a {@link StringEncryptor} over the same key
 */
public interface StringDecryptor {
    String decrypt(String cipherText);
}
