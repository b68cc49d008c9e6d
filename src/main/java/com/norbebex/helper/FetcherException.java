/*
 * Checked exception that carries a numeric code along with its message.
 */
package com.norbebex.helper;

public class FetcherException extends Exception {

    /**
     * Stays 0 when the no-argument constructor is used.
     */
    private int code;
    private String mesage;

    public FetcherException() {
    }

    public FetcherException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
