package com.norbebex.interfaces;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;

/**
 * Interfaz a implementar por el procesador de archivos
 * necesario para el funcionamiento de la carga masiva de archivos.
 * 
 *
 */
public interface FileProcessor {

	/**
	 * Esté método recibe el uid de un archivo en el Blob store
	 * y se encarga de procesarlo.
	 * 
	 * @param blobString	Identificador del archivo que está en Blob store
	 */
	public void process(String blobString, HttpServletRequest req, HttpServletResponse response);
	
	/**
	 * Retorna un JSONArray de JSONObject con los siguientes atributos:
	 * 		description (string), 
	 * 		reasons ( [` e.getMessage() `, ...] ), 
	 * 		line (array) [ cadena original /optional/, número de linea]
	 * ojo: 
	 * 	Si viene el descripción, entonces el `reasons` viene con las lineas 
	 * 	en caso contrario, entonces cada objeto de `reasons` trae la descripción
	 * 	del error y con `line` se recupera la linea del archivo.
	 * 
	 * =====================================================
	 * Ejemplo de JSONArray...
	 * [
	 * 		{
	 * 			"description" : "Numero de columnas menor a las esperadas",
	 * 			"reasons" [ "654345;Perenejo;ninguna", "7675443;Andres;9" ]
	 * 		},
	 * 		{
	 * 			"reasons": [ " * ... * ", " * ... * " ],
	 * 			"line": ["paco;Felipe;5", 2]
	 * 		}
	 * ]
	 * =====================================================
	 * 
	 * @return Lista de javascript objects con los errores 
	 */
	public JSONArray list(String blobString, HttpServletRequest req, HttpServletResponse response);
}
