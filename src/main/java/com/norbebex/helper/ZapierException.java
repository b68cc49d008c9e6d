/*
 * Checked exception with no message, thrown by ZapierHolder after a rejected post.
 */
package com.norbebex.helper;

public class ZapierException extends Exception {
	private static final long serialVersionUID = 1L;
}
