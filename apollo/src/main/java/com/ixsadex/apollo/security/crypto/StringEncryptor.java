package com.ixsadex.apollo.security.crypto;

/**
 * Encrypts secret strings (passwords etc.) before they are stored
 */
public interface StringEncryptor {
    String encrypt(String plainText);
}
