package com.norbebex.entity;

import com.googlecode.objectify.Key;
import com.googlecode.objectify.annotation.Entity;
import com.googlecode.objectify.annotation.Id;

/**
 * One-time link for a password reset: its page shows the form on the first visit only, and the
 * link is deleted once its password is set. Its key string is the rk of the link.
 */
@Entity
public class SecureUrl {

	@Id private Long id;
	private Key<? extends User> userKey;
	private String mail;
	private boolean visited = false;

	public SecureUrl() {}

	public SecureUrl(Key<? extends User> userKey, String mail) {
		this.userKey = userKey;
		this.mail = mail;
	}

	public Key<? extends User> getUserKey() {
		return userKey;
	}

	public String getMail() {
		return mail;
	}

	public boolean isValid() {
		return !visited;
	}

	public void setVisited() {
		this.visited = true;
	}
}
