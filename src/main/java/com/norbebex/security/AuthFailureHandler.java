/*
 * Listens for Spring Security failures caused by bad credentials and logs, at INFO level, the
 * failed authentication's name and its principal. Nothing is stored or returned; the event only
 * reaches the log.
 */
package com.norbebex.security;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.context.ApplicationListener;
import org.springframework.security.authentication.event.AuthenticationFailureBadCredentialsEvent;
import org.springframework.stereotype.Component;

/**
 * Registra los intentos de login fallidos por credenciales incorrectas.
 * 
 */
@Component
public class AuthFailureHandler implements ApplicationListener<AuthenticationFailureBadCredentialsEvent> {

	private static final String LAST_USER_NAME = "lastUserName";
	private static final Logger logger = Logger.getLogger(AuthFailureHandler.class.getName());

	@Override
	public void onApplicationEvent(AuthenticationFailureBadCredentialsEvent event) {
		String userName = event.getAuthentication().getName();
		// The principal is cast to String, so any event whose principal is another type throws
		// ClassCastException here.
		String principal = (String) event.getAuthentication().getPrincipal();  
		logger.log(Level.INFO, "UserName: {0}", userName);
		logger.log(Level.INFO, "Principal: {0}", principal);
	} // method

} // class
