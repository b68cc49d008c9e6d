package com.norbebex.interfaces;

import com.googlecode.objectify.Key;

/**
 * KEY-ABLE
 * 
 * Clase que permitirá que un objeto retorne a su padre
 * (jerarquicamente a su padre).
 * 
 * @param <T>	Tipo de parent (puede ser RootEntity o ChildEntity
 */
public interface Keyable<T> {

	/**
	 * Retorna el key de a clase <T> que es el padre de <em>this</em>.
	 * 
	 * @return 	key del objeto de la clase paramétrica
	 */
	public Key<T> getKey();
	
}
