/*
 * Makes random passwords from the 62 ASCII letters and digits, using a SecureRandom.
 */
package com.norbebex.utils;

import java.security.SecureRandom;

/**
 * Random passwords of letters and digits.
 */
public class PasswordGenerator {

    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    public static String getPassword(int length) {
        // A length of 0 gives ""; a negative length throws NegativeArraySizeException here.
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // nextInt(62) picks each index 0 to 61 with equal chance.
            sb.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
        }
        return sb.toString();
    }
}
