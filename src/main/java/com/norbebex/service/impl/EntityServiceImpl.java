/*
 * Generic CRUD and listing layer for the entity services here, forwarding every call to the
 * ObjectifyDao given through setObjectifyDao, which has to happen before use. The hardRequired
 * flag switches single loads and single saves to getHard and addHard; the other methods ignore it.
 */
package com.norbebex.service.impl;

import com.googlecode.objectify.Key;
import com.norbebex.dao.ObjectifyDao;
import com.norbebex.interfaces.Keyable;
import com.norbebex.service.EntityService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public abstract class EntityServiceImpl<T> implements EntityService<T> {

    protected ObjectifyDao<T> dao;

    protected boolean hardRequired = false;

    @Override
    public boolean isHardRequired() {
	return hardRequired;
    }

    @Override
    public void setHardRequired(boolean hardRequired) {
	this.hardRequired = hardRequired;
    }

    @Override
    public void setObjectifyDao(ObjectifyDao<T> objectifyDao) {
	dao = objectifyDao;
    }

    @Override
    public T load(Key<T> key) {
	try {
	    // Every dao exception becomes null, so callers cannot tell a failure from a missing
	    // entity.
	    return isHardRequired() ? dao.getHard(key) : dao.get(key);
	}
	catch (Exception e) {
	    return null;
	}
    }

    @Override
    public T load(String keyString) {
	// Blank or null strings return null without parsing.
	if (keyString == null || keyString.trim().isEmpty())
	    return null;
	Key<T> key = Key.create(keyString);
	return load(key);
    }

    @Override
    public Map<Key<T>, T> load(Collection<Key<T>> keys) {
	return dao.get(keys);
    }

    @Override
    public Key<T> save(T entity) {
	return isHardRequired() ? dao.addHard(entity) : dao.add(entity);
    }
    
    @Override
    public Map<Key<T>, T> save(List<T> entity) {
	 // Always dao.add, whatever hardRequired says.
	 return dao.add(entity);
    }

    @Override
    public void delete(Key<T> key) {
	dao.delete(key);
    }

    @Override
    public void deleteEntities(List<Keyable<T>> objects) {
	List<Key<T>> keys = new ArrayList<Key<T>>(objects.size());

	// Keys are gathered so the dao deletes them all in one call.
	for (Keyable<T> o : objects)
	    keys.add(o.getKey());

	dao.delete(keys);
    }

    @Override
    public void delete(List<Key<T>> keys) {
	dao.delete(keys);
    }

    @Override
    public List<T> list(Key<?> parentKey) {
	// A null parent lists all entities without paging; otherwise the dao's by-parent query is
	// used.
	if (parentKey != null) {
	    return dao.getByParentId(parentKey);
	}

	return dao.getAllList();
    }

    @Override
    public List<T> list(Key<?> parentKey, int limit, int offset) {
	return list(parentKey, null, limit, offset);
    }

    @Override
    public List<T> list(Key<?> parentKey, String order, int limit, int offset) {
	if (parentKey != null) {
	    // The dao takes offset before limit, the reverse of this method's parameter order.
	    return dao.getList(parentKey, order, offset, limit);
	}

	return dao.getAllList(order, offset, limit);
    }

    @Override
    public List<T> list() {
	return dao.getAllList();
    }

    @Override
    public List<T> list(int limit, int offset) {
	// Passes an empty order string, while the parent-key overload passes null.
	return list("", limit, offset);
    }

    @Override
    public List<T> list(String order, int limit, int offset) {
	return dao.getAllList(order, offset, limit);
    }
}
