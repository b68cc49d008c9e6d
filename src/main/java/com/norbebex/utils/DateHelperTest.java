/*
 * An empty class whose only member is a no-argument constructor that does nothing.
 */
package com.norbebex.utils;

public class DateHelperTest {

    public DateHelperTest() {
    }
}
