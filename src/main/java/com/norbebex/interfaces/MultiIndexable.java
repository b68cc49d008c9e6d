/*
 * Lets one indexable object supply several search document builders, not just one.
 */
package com.norbebex.interfaces;

import com.google.appengine.api.search.Document;

import java.util.List;

public interface MultiIndexable extends Indexable {

	public List<Document.Builder> getBuilders();
	
}
