/*
 * Entity service for SecureUrl whose behaviour all comes from EntityServiceImpl.
 */
package com.norbebex.service.impl;

import com.norbebex.entity.SecureUrl;
import com.norbebex.service.SecureUrlService;

public class SecureUrlServiceImpl extends EntityServiceImpl<SecureUrl> implements SecureUrlService {

}
