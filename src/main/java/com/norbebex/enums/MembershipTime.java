/*
 * Two billing periods, MONTHLY and YEARLY, as plain constants with no data.
 */
package com.norbebex.enums;

public enum MembershipTime {

    MONTHLY,
    YEARLY
}
