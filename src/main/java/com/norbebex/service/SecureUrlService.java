package com.norbebex.service;

import com.norbebex.entity.SecureUrl;

/**
 * Service for SecureUrl entities that uses only the generic entity operations.
 */
public interface SecureUrlService extends EntityService<SecureUrl> {

}
