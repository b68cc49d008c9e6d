package com.norbebex.security;

import java.util.Collection;
import java.util.logging.Logger;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * OC AUTHENTICATION TOKEN
 * 
 *
 */
public class OcAuthenticationToken extends UsernamePasswordAuthenticationToken {
	
	private String siteKey_;
	private boolean rememberme;
	
	private final static Logger logger = Logger.getLogger(OcAuthenticationToken.class.getName());

	/**
	 * Crear el token
	 * @param principal
	 * @param credentials
	 */
	public OcAuthenticationToken(Object principal, Object credentials) {
		this(principal, null, credentials, false);
	}

	/**
	 * Crear el token
	 * @param principal
	 * @param credentials
	 * @param authorities
	 */
	public OcAuthenticationToken(Object principal, Object credentials, Collection<GrantedAuthority> authorities) {
		this(principal, null, credentials, authorities);
	}
	
	/**
	 * Crear el token
	 * @param principal
	 * @param credentials
	 * @param siteKey_
	 * @param rememberMe
	 */
	public OcAuthenticationToken(Object principal, String siteKey_, Object credentials, boolean rememberMe) {
		super(principal, credentials);
		this.siteKey_ = siteKey_;
		this.rememberme = rememberMe;
	}

	/**
	 * Crear el token
	 * @param principal
	 * @param credentials
	 * @param siteKey_
	 * @param authorities
	 */
	public OcAuthenticationToken(Object principal, String siteKey_, Object credentials, Collection<GrantedAuthority> authorities) {
		super(principal, credentials, authorities);
		this.siteKey_ = siteKey_;
	}
	
	/**
	 * @param siteKey_ the siteKey_ to set
	 */
	public void setSiteKey_(String siteKey_) {
		this.siteKey_ = siteKey_;
	}

	/**
	 * @return the siteKey_
	 */
	public String getSiteKey_() {
		return siteKey_;
	}

	/**
	 * @param rememberme the rememberme to set
	 */
	public void setRememberme(boolean rememberme) {
		this.rememberme = rememberme;
	}

	/**
	 * @return the rememberme
	 */
	public boolean isRememberme() {
		return rememberme;
	}
}
