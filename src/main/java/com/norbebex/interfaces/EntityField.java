/*
 * Declares one contract: an implementing field reports its name.
 */
package com.norbebex.interfaces;

public interface EntityField {

	public String getName();
	
}
