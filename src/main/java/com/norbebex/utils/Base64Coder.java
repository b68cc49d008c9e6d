package com.norbebex.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 with the standard alphabet and padding, as the accounts service exchanges it.
 */
public class Base64Coder {

    public static String encode(byte[] in) {
        return Base64.getEncoder().encodeToString(in);
    }

    public static byte[] decode(String s) {
        return Base64.getDecoder().decode(s);
    }

    /**
     * Encodes the UTF-8 bytes of the text.
     */
    public static String encodeString(String s) {
        return encode(s.getBytes(StandardCharsets.UTF_8));
    }
}
