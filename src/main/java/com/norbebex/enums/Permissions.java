/*
 * Three plain constants, READ, DELETE and DOWNLOAD, that carry no data or behaviour.
 */
package com.norbebex.enums;

public enum Permissions {

    READ,
    DELETE,
    DOWNLOAD;
}
