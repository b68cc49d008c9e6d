package com.norbebex.security;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * OC USER DETAILS
 * 
 * Clase que define al detalles necesarios para las autenticación 
 * para interceptor y verificador jerarquico de controllers, acciones... 
 * 
 *
 */
public class OcUserDetailsService implements UserDetailsService, Serializable {

	private final static Logger logger = Logger.getLogger(OcUserDetailsService.class.getName());

	@Override
	public UserDetails loadUserByUsername(String userName) throws UsernameNotFoundException {
		logger.log(Level.INFO, "Se solicita información del usuario {0}", new Object[] {userName});
		UserDetails userDetails = null;
		
		return userDetails;
	}

}
