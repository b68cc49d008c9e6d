/*
 * Two fixed values, MALE and FEMALE, that carry no data or behaviour.
 */
package com.norbebex.enums;

public enum Genre {

    MALE,
    FEMALE
}
