/*
 * Generic persistence contract for entities of type T addressed by Objectify keys and backed by a
 * settable ObjectifyDao. It covers single and batch load, save and delete, and listing under an
 * optional parent key with limit and offset paging.
 */
package com.norbebex.service;

import com.googlecode.objectify.Key;
import com.norbebex.dao.ObjectifyDao;
import com.norbebex.interfaces.Keyable;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface EntityService<T> {

    void setObjectifyDao(ObjectifyDao<T> dao);

    T load(Key<T> key);

    T load(String entityKey);

    Map<Key<T>, T> load(Collection<Key<T>> collection);

    Key<T> save(T entity);

    Map<Key<T>, T> save(List<T> entities);
    
    void delete(Key<T> key);
    
    /**
     * Takes Keyable wrappers, while delete(List) takes keys directly.
     */
    void deleteEntities(List<Keyable<T>> list);
    
    void delete(List<Key<T>> keys);

    List<T> list(Key<?> parent);

    List<T> list(Key<?> parent, String startSecKey, int limit, int offset);

    List<T> list(Key<?> parent, int limit, int offset);

    List<T> list();

    List<T> list(int limit, int offset);

    List<T> list(String cloudSQL, int limit, int offset);

    boolean isHardRequired();

    void setHardRequired(boolean isHardRequired);
}
