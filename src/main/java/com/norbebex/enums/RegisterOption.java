/*
 * Three plain constants, APPEND, REPLACE and IGNORE, with no data or behaviour.
 */
package com.norbebex.enums;

public enum RegisterOption {

    APPEND,
    REPLACE,
    IGNORE;
}
