package com.norbebex.interfaces;

import com.google.appengine.api.search.Document;

/**
 * OBJETOS INDEXABLES
 * 
 * Para las entidades que se requiere que se almacene la información
 * en el motor de búsqueda que provee Google Apps.
 * 
 *
 */
public interface Indexable {

	/**
	 * Retorna el nombre del indice que se utilizará para indexar los objetos
	 * 
	 * @return Nombre del índice para los objetos de <em>this</em> clase
	 */
	public String getIndexName();
	
	/**
	 * Retorna el builder del documento que representa a la clase <em>this</em>
	 * con los subtemas que se necesitan cargar.
	 * 
	 * @return El builder de Document para indexar el objeto
	 */
	public Document.Builder getDocumentBuilder();
	
}
