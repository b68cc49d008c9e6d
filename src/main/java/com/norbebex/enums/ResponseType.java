/*
 * Four output kinds; ResponseTypeHolder.getView uses them to choose the middle segment of a view
 * name.
 */
package com.norbebex.enums;

public enum ResponseType {

    PAGE,
    COMPONENT,
    JSON,
    CSV
}
