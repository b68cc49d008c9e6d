/*
 * Puts Document entities into the App Engine Search API index and finds them again, by text query
 * or by stored properties. Query hits are turned from index ids into Objectify keys and
 * batch-loaded through the inherited dao, while property retrieval goes to the dao directly.
 */
package com.norbebex.service.impl;

import com.google.appengine.api.search.Index;
import com.google.appengine.api.search.Results;
import com.google.appengine.api.search.ScoredDocument;
import com.googlecode.objectify.Key;
import com.norbebex.entity.Document;
import com.norbebex.interfaces.EntityField;
import com.norbebex.service.DocumentService;
import com.norbebex.utils.Utilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DocumentServiceImpl extends EntityServiceImpl<Document> implements DocumentService {

    private final static Logger logger = Logger.getLogger(DocumentServiceImpl.class.getName());

    @Override
    public void document(Document doc) {
	Index index = Document.getIndex();
	index.put(doc.getDocumentBuilder().build());
    }

    @Override
    public Collection<Document> search(Map<EntityField, Object> search) {
	String queryString = Utilities.getDocumentQueryString(search);
	return search(queryString);
    }

    @Override
    public Collection<Document> search(String queryString) {
	// A TreeSet orders results by Document's natural ordering, not by search score, and keeps only
	// one of any results that compare equal.
	Set<Document> documents = new TreeSet<Document>();

	try {
	    Results<ScoredDocument> results = Document.getIndex().search(queryString);

	    List<Key<Document>> keys = new ArrayList<Key<Document>>(results.getNumberReturned());

	    for (ScoredDocument document : results) {
		// Each hit's id has to parse as an entity key string.
		Key<Document> dk = Key.create(document.getId());
		keys.add(dk);
	    }

	    documents.addAll(dao.get(keys).values());

	}
	catch (Exception ex) {
	    // Any failure is logged rather than thrown, and the caller gets the set as filled so far.
	    logger.log(Level.WARNING, "Error al realizar la búsqueda", ex);
	}

	return documents;
    }

    @Override
    public Collection<Document> retrieve(Collection<EntityField> fields, Collection<Object> values) {
	return dao.getListByProperties(fields.toArray(new EntityField[0]), values.toArray());
    }

    @Override
    public Collection<Document> retrieve(Map<EntityField, Object> search) {

	List<EntityField> fields = new ArrayList<EntityField>();
	List<Object> values = new ArrayList<Object>();

	// Values are read by key so both lists stay aligned by index, as the positional retrieve
	// needs.
	for (EntityField field : search.keySet()) {
	    fields.add(field);
	    values.add(search.get(field));
	}

	return retrieve(fields, values);
    }

}
