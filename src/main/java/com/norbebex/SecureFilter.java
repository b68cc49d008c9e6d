package com.norbebex;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** 
 * Forza el protocolo seguro https. Si la aplicación se está ejecutando sin
 * ningún protocolo seguro, la dirige al https correspondiente.
 * 
 */
public class SecureFilter implements Filter {
    /** Manejador de las bitácoras el identificador de la clase*/
    private static final Logger logger = Logger.getLogger(SecureFilter.class.getName());

    /**	
	 * Lista de prefijos de rutas o de hosts
	 * que no se redirigen de manera segura
	 */
	private String[] exceptions = null;
	
	private String ignore;
	
	public SecureFilter(){
	}
	
	public SecureFilter(String ignore){
		setIgnore(ignore);
	}
	
	/**
	 * Recibe el ignore en forma de cadena. Lo parsea en el arreglo dentro del filtro.
	 * @param ignore excepciones separadas por comas
	 */
	public void setIgnore(String ignore){
		this.ignore = ignore;
		// Blank or null input keeps the previous exceptions. Entries are not trimmed, so a space
		// after a comma stays part of the prefix.
		if(ignore != null && !ignore.trim().isEmpty()){
			this.exceptions = ignore.split(",");
		}
	}
	
	/**
	 * Regresa el ignore en forma de cadena. 
	 * @return excepciones separadas por comas
	 */
	public String getIgnore(){
		return this.ignore;
	}
    
	/**
	 * Constructor con la lista de excepciones
	 */
	public SecureFilter(String[] exceptions){
		this.exceptions = exceptions; 
	}

	/**
	 * Establece las excepciones (prefijos de rutas o de hosts) que no se redirigen
	 * @param exceptions
	 */
	public void setExceptions(String[] exceptions) {
		this.exceptions = exceptions;
	}

	/**
	 * Regresa la lista de excepciones registradas
	 * @return
	 */
	public String[] getExceptions() {
		return exceptions;
	}
	
	/**
	 * Indica si la ruta o el host comienza con alguna de las excepciones
	 * @param path Uri del recurso o nombre del host
	 * @return true en caso de comenzar con alguna excepción
	 */
	private boolean inExceptions(String path){
		boolean found = false;
		if(exceptions != null && exceptions.length > 0){
			for(String ex : exceptions){
				// Plain case-sensitive prefix test, used for both servlet paths and host names.
				if(path.startsWith(ex)){
					found = true;
					break;
				}
			}
		}
		return found;
	}
	
	@Override
	public void destroy() {

	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp,
			FilterChain chain) throws IOException, ServletException {
		try{
			boolean redirected = false;
			if(req instanceof HttpServletRequest && resp instanceof HttpServletResponse){
			    HttpServletRequest sreq = (HttpServletRequest) req;
			    HttpServletResponse sresp = (HttpServletResponse) resp;
			    // Requests already on https, listed paths or hosts, and any host containing
			    // "localhost" are not redirected.
			    if(!sreq.getScheme().startsWith("https") && !inExceptions(sreq.getServletPath()) &&
			    		!inExceptions(req.getServerName()) && !sreq.getServerName().contains("localhost")){
			    	try{
				    	String url = "https://" + sreq.getServerName() + sreq.getContextPath() + sreq.getServletPath();
					    if (sreq.getPathInfo() != null){
					        url += sreq.getPathInfo();
					    }
					    if(sreq.getQueryString() != null){
					    	url += "?" + sreq.getQueryString();
					    }
					    // A 307 makes the client repeat the same method and body on the new URL.
					    sresp.setStatus(HttpServletResponse.SC_TEMPORARY_REDIRECT);
					    sresp.setHeader("Location", url);
					    redirected = true;
			    	}catch(Exception ex){
			    		logger.log(Level.WARNING, "Error al redirigir al sitio seguro", ex);
			    	}
			    }
			}
			// A redirected request never reaches the chain, and the response carries only the
			// status and Location.
			if(chain != null && !redirected){
				// Errors from later filters are logged here and rethrown to the container.
				try{
					chain.doFilter(req, resp);
				}catch(Exception e){
					logger.log(Level.WARNING, "Error al invocar la cadena de filtros", e);
					throw e;
				}
			}
		}catch(Exception ex){
			logger.log(Level.WARNING, "Error al realizar el filtro de seguridad", ex);
			throw ex;
		}
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// A missing init parameter keeps any exceptions given to a constructor.
		String ignore = filterConfig.getInitParameter("ignore");
		if(ignore != null){
			setIgnore(ignore);
		}
	}

}
