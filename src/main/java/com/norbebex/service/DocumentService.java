/*
 * Extends the generic entity contract for Document with search by field criteria or by a key
 * string, and retrieval by constraints given as a map or as parallel field and value collections.
 */
package com.norbebex.service;

import com.norbebex.entity.Document;
import com.norbebex.interfaces.EntityField;

import java.util.Collection;
import java.util.Map;

public interface DocumentService extends EntityService<Document> {

    void document(Document document);

    Collection<Document> search(Map<EntityField, Object> searchCriteria);

    Collection<Document> search(String key);

    Collection<Document> retrieve(Map<EntityField, Object> constraints);

    Collection<Document> retrieve(Collection<EntityField> constraints, Collection<Object> values);
}
