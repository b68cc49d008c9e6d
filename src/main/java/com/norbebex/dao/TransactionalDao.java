/*
 * Adds nothing to ObjectifyDao; it only forwards the entity class to its constructor.
 */
package com.norbebex.dao;

public class TransactionalDao<T> extends ObjectifyDao<T> {

	public TransactionalDao(Class<T> clazz) {
		super(clazz);
	}

}
