/*
 * Wraps two JCA lookups against one named security provider: one generates a 1024-bit RSA key
 * pair, the other prepares an RSA cipher from a pair. Both calls depend on that provider being
 * registered in the JVM.
 */
package com.norbebex.helper;

import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public class CipherUtils {

    public CipherUtils() {
    }

    /**
     * Returns null instead of throwing when the provider or algorithm is unavailable, so callers
     * have to check for null.
     */
    public KeyPair generateRSAKey() {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "FlexiCore");
            kpg.initialize(1024);
            return kpg.generateKeyPair();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Initialises the cipher in ENCRYPT_MODE with the pair's public key. Lookup and key errors are
     * thrown to the caller.
     */
    public Cipher descipherRSA(KeyPair keyPair) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
        Cipher cipher;
        cipher = Cipher.getInstance("RSA", "FlexiCore");
        cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
        return cipher;
    }
}
