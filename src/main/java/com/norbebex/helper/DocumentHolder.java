/*
 * Declares two abstract upload-URL hooks for subclasses; it has no state or logic of its own.
 */
package com.norbebex.helper;

public abstract class DocumentHolder {

    protected abstract void getUploadUrl();

    protected abstract String getRemoteUploadUrl();
}
