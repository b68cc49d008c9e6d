package com.norbebex.interfaces;

import java.util.List;

/**
 * TREE ABLE
 * 
 * Interfaz para la clase que genera un objeto tree.
 * 
 */
public interface Treeable {

	/**
	 * Retorna el ID que servirá como identificador en el tree.
	 * 
	 * @return	identificador (ID-WEBSAFE) 
	 */
	public String getUid();
	
	/**
	 * Retorna el NOMBRE visible que tendrá en el tree.
	 * 
	 * @return	etiqueta
	 */
	public String getName();
	
	/**
	 * Retorna la lista de los childs.
	 * 
	 * @return	Lista de <em>treeable</em> childs.
	 */
	public List<Treeable> getSub();
	
}
