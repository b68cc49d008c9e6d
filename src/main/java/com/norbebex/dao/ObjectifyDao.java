/*
 * Generic data access over Objectify for a single entity class held in clazz, which sets the kind
 * of every key, query and count built here. Each method takes a command from ofy(), or from an
 * Objectify passed in by the caller, then chains ancestor, filter, order, offset and limit before
 * ending in list(), first().now() or count(). Overloads differ only in how filters arrive: String
 * or EntityField names, arrays or lists, or bean properties read by getPropertyValue from an
 * example object. Apart from clazz no state is shared, and each query method builds a new Query
 * per call.
 */
package com.norbebex.dao;

import static com.googlecode.objectify.ObjectifyService.ofy;

import com.google.appengine.api.datastore.Cursor;
import com.google.appengine.api.datastore.EntityNotFoundException;
import com.google.appengine.api.datastore.ReadPolicy;
import com.googlecode.objectify.Key;
import com.googlecode.objectify.Objectify;
import com.googlecode.objectify.Result;
import com.googlecode.objectify.cmd.Query;
import com.norbebex.interfaces.EntityField;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ObjectifyDao<T> {

    private static final Logger logger = Logger.getLogger(ObjectifyDao.class.getName());
    /**
     * Entity class fixed at construction; every key and every type(clazz) query in this class
     * targets its kind, and subclasses read it directly.
     */
    protected Class<T> clazz;

    public ObjectifyDao(Class<T> clazz) {
        this.clazz = clazz;
    }

    /**
     * Builds a key for clazz from a string name; a String and a Long id give different keys even
     * when they look alike, so "5" and 5L do not address the same entity.
     */
    public Key<T> getKey(String id) {
        return Key.create(clazz, id);
    }

    public Key<T> getKey(Long id) {
        return Key.create(clazz, id);
    }

    /**
     * Parent-scoped key: the same id under two different parents gives two different keys, so a
     * lookup must pass the parent that was used when the entity was saved.
     */
    public Key<T> getKey(Long id, Key<?> parent) {
        return Key.create(parent, clazz, id);
    }

    public Key<T> getKey(String id, Key<?> parent) {
        return Key.create(parent, clazz, id);
    }

    /**
     * Saves one entity and blocks on now() until the write completes, returning its key, which
     * carries any numeric id Objectify assigned during the save.
     */
    public Key<T> add(T entity) {
        Result<Key<T>> result = ofy().save().entity(entity);
        return result.now();
    }

    /**
     * Batch save; now() waits for the whole batch, and the returned map pairs each resulting key
     * with the entity saved under it.
     */
    public Map<Key<T>, T> add(List<T> entities) {
        Result<Map<Key<T>, T>> result = ofy().save().entities(entities);
        return result.now();
    }

    /**
     * Same save as add, but issued through an Objectify configured with strong consistency, then
     * waited on with now().
     */
    public Key<T> addHard(T entity) {
        Result<Key<T>> result = ofy().consistency(ReadPolicy.Consistency.STRONG).save()
                .entity(entity);
        return result.now();
    }

    /**
     * Empties the session cache of the current Objectify, so later loads in the same session stop
     * returning entities already held in memory.
     */
    public void cacheClear() {
        ofy().clear();
    }

    /**
     * Deletes by entity; Objectify derives the key from the entity's id and parent fields.
     */
    public void delete(T entity) {
        ofy().delete().entity(entity);
    }

    /**
     * Counts every entity of the kind, with no filter or ancestor.
     */
    public int count() {
        return ofy().load().type(clazz).count();
    }

    /**
     * Removes every key in the collection in a single batch call.
     */
    public void delete(Collection<Key<T>> entities) {
        ofy().delete().entities(entities);
    }

    public void delete(Key<T> entityKey) {
        ofy().delete().key(entityKey);
    }

    /**
     * Loads by key and waits; now() yields null when nothing is stored under the key.
     */
    public T get(Key<T> key) throws EntityNotFoundException {
        Result<T> result = ofy().load().key(key);
        return result.now();
    }

    /**
     * Entidad recuperada directamente del store, sin pasar por la caché.
     */
    public T getHard(Key<T> key) throws EntityNotFoundException {
        // cache(false) only turns off the global memcache layer, and the session cache is
        // separate, so this clear() is what makes the load below go past an entity already loaded
        // in this session.
        cacheClear();
        Result<T> result = ofy().cache(false).consistency(ReadPolicy.Consistency.STRONG)
                .load().key(key);
        return result.now();
    }

    /**
     * Batch load; keys with no stored entity are absent from the returned map instead of mapping
     * to null.
     */
    public Map<Key<T>, T> get(Collection<Key<T>> keys) {
        return ofy().load().keys(keys);
    }

    /**
     * Every entity of the kind under parentKey, including deeper descendants, since an ancestor
     * filter matches the whole subtree.
     */
    public List<T> getAllList(Key<?> parentKey) {
        Query<T> q = ofy().load().type(clazz).ancestor(parentKey);
        return q.list();
    }

    private void updateCursor(Cursor newCursor, StringBuilder cursor) {
        if (cursor != null) {
            try {
                logger.log(Level.INFO, "Obtenido el cursor {0}", newCursor);
                if (newCursor != null) {
                    String cursorWebSafe = newCursor.toWebSafeString();
                    logger.log(Level.INFO, "CursorWebSafe: {0}", cursorWebSafe);
                    cursor.replace(0, cursor.length(), "").append(cursorWebSafe);
                    logger.log(Level.INFO, "Nuevo cursor: {0}", cursor.toString());
                } else {
                    cursor.replace(0, cursor.length(), "");
                }
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Error al actualizar el cursor de la busqueda", ex);
            }
        }
    }

    /**
     * Pages over the whole kind: offset skips that many results and limit caps the page, so offset
     * 20 with limit 10 returns results 21 through 30. In an Objectify order string a leading "-"
     * sorts descending.
     */
    public List<T> getAllList(String order, int offset, int limit) {
        Query<T> q = ofy().load().type(clazz).offset(offset).limit(limit);

        // A null or whitespace-only order is skipped, so the query is sent without a property
        // sort.
        if (order != null && !order.trim().isEmpty()) {
            q = q.order(order);
        }
        return q.list();
    }

    /**
     * Same ancestor listing as getAllList(Key), but run through the caller's Objectify, so it
     * reads within that caller's transaction when one is open; the ancestor scope is what lets a
     * query run inside a datastore transaction.
     */
    public List<T> getAllList(Objectify transaction, Key<?> parentKey) {
        Query<T> q = transaction.load().type(clazz).ancestor(parentKey);
        return q.list();
    }

    public List<T> getAllList() {
        Query<T> q = ofy().load().type(clazz);
        return q.list();
    }

    /**
     * First entity under parentKey whose propName equals propValue, or null when none match; no
     * order is set, so with several matches the one returned is not chosen by any property.
     */
    public T getByProperty(Key<?> parentKey, String propName, Object propValue) {
        Query<T> q = ofy().load().type(clazz).ancestor(parentKey).filter(propName, propValue);
        return q.first().now();
    }

    /**
     * Paged listing limited to parentKey's subtree; offset 0 with limit 25 returns at most the
     * first 25 descendants in the given order.
     */
    public List<T> getList(Key<?> parentKey, String order,
                           int offset, int limit) {
        Query<T> q = ofy().load().type(clazz).offset(offset).limit(limit);
        q = q.ancestor(parentKey);
        if (order != null && !order.trim().isEmpty()) {
            q = q.order(order);
        }
        return q.list();
    }

    /**
     * Same lookup as the String overload; the EntityField only supplies the property name through
     * getName().
     */
    public T getByProperty(Key<?> parentKey, EntityField propName,
                           Object propValue) {
        Query<T> q = ofy().load().type(clazz).ancestor(parentKey)
                .filter(propName.getName(), propValue);
        return q.first().now();
    }

    /**
     * Transactional form of getByProperty: the caller's Objectify runs the query, and the ancestor
     * keeps it usable inside a transaction.
     */
    public T getByProperty(Objectify transaction, Key<?> parentKey,
                           String propName, Object propValue) {
        Query<T> q = transaction.load().type(clazz).ancestor(parentKey)
                .filter(propName, propValue);
        return q.first().now();
    }

    public T getByProperty(Objectify transaction, Key<?> parentKey,
                           EntityField propName, Object propValue) {
        Query<T> q = transaction.load().type(clazz).ancestor(parentKey).
                filter(propName.getName(), propValue);
        return q.first().now();
    }

    /**
     * Filtered and sorted list within parentKey through the caller's Objectify; order goes
     * straight to Query.order, without the blank check made by the paged getAllList.
     */
    public List<T> getListByProperty(Objectify transaction, Key<?> parentKey,
                                     String propName, Object propValue, String order) {
        Query<T> q = transaction.load().type(clazz).ancestor(parentKey)
                .filter(propName, propValue).order(order);

        return q.list();
    }

    public List<T> getListByProperty(Objectify transaction, Key<?> parentKey,
                                     EntityField propName, Object propValue, String order) {
        Query<T> q = transaction.load().type(clazz).ancestor(parentKey)
                .filter(propName.getName(), propValue).order(order);

        return q.list();
    }

    public List<T> getListByProperty(Objectify transaction, Key<?> parentKey,
                                     String propName, Object propValue) {
        Query<T> q = transaction.load().type(clazz).ancestor(parentKey)
                .filter(propName, propValue);
        return q.list();
    }

    public List<T> getListByProperty(Objectify transaction, Key<?> parentKey,
                                     EntityField propName, Object propValue) {
        Query<T> q = transaction.load().type(clazz).ancestor(parentKey)
                .filter(propName.getName(), propValue);
        return q.list();
    }

    /**
     * Here order is added before the filter; the query is the same as filtering first, since each
     * call only adds a constraint.
     */
    public List<T> getListByProperty(Key<?> parentKey, String propName,
                                     Object propValue, String order) {
        Query<T> q = ofy().load().type(clazz).ancestor(parentKey).order(order)
                .filter(propName, propValue);
        return q.list();
    }

    public List<T> getListByProperty(Key<?> parentKey, EntityField propName,
                                     Object propValue, String order) {
        Query<T> q = ofy().load().type(clazz).ancestor(parentKey).order(order)
                .filter(propName.getName(), propValue);
        return q.list();
    }

    public List<T> getListByProperty(Key<?> parentKey, String propName,
                                     Object propValue) {
        Query<T> q = ofy().load().type(clazz).ancestor(parentKey)
                .filter(propName, propValue);
        return q.list();
    }

    public List<T> getListByProperty(Key<?> parentKey, EntityField propName,
                                     Object propValue) {
        Query<T> q = ofy().load().type(clazz).ancestor(parentKey)
                .filter(propName.getName(), propValue);
        return q.list();
    }

    /**
     * Kind-wide equality filter with paging; offset and limit count only entities that pass the
     * filter.
     */
    public List<T> getListByProperty(String propName, Object propValue,
                                     int offset, int limit) {
        Query<T> q = ofy().load().type(clazz).offset(offset).limit(limit);
        q = q.filter(propName, propValue);
        return q.list();
    }

    public List<T> getListByProperty(EntityField propName, Object propValue,
                                     int offset, int limit) {
        Query<T> q = ofy().load().type(clazz).offset(offset).limit(limit)
                .filter(propName.getName(), propValue);
        return q.list();
    }

    /**
     * Adds one equality filter per index, pairing properties.get(i) with values.get(i). The loop
     * runs over properties, so a shorter values list throws IndexOutOfBoundsException and extra
     * values are ignored. An empty properties list adds no filter and returns the first entity of
     * the kind.
     */
    public T getByProperties(List<String> properties, List<Object> values) {
        Query<T> q = ofy().load().type(clazz);
        for (int i = 0; i < properties.size(); i++) {
            q = q.filter(properties.get(i), values.get(i));
        }

        return q.first().now();
    }

    public T getByProperties(Key<?> parentKey, List<String> properties,
                             List<Object> values) {
        Query<T> q = ofy().load().type(clazz).ancestor(parentKey);
        for (int i = 0; i < properties.size(); i++) {
            q = q.filter(properties.get(i), values.get(i));
        }

        return q.first().now();
    }

    public T getByProperty(String propName, Object propValue) {
        Query<T> q = ofy().load().type(clazz).filter(propName, propValue);
        return q.first().now();
    }

    public T getByProperty(EntityField propName, Object propValue) {
        Query<T> q = ofy().load().type(clazz).filter(propName.getName(),
                propValue);
        return q.first().now();
    }

    /**
     * Returns every descendant of parentKey; the same query as getAllList(Key).
     */
    public List<T> getByParentId(Key<?> parentKey) {
        return ofy().load().type(clazz).ancestor(parentKey).list();
    }

    public List<T> listByProperty(Key<?> parentKey, String propName,
                                  Object propValue) {
        return ofy().load().type(clazz).ancestor(parentKey).filter(propName, propValue).list();
    }

    public List<T> listByProperty(Key<?> parentKey, EntityField propName,
                                  Object propValue) {
        return ofy().load().type(clazz).ancestor(parentKey)
                .filter(propName.getName(), propValue).list();
    }

    /**
     * Ancestor-scoped list with one equality filter per list index, following the same pairing
     * rule as getByProperties(List, List).
     */
    public List<T> listByProperties(Key<?> parentKey, List<String> properties,
                                    List<Object> values) {
        Query<T> q = ofy().load().type(clazz).ancestor(parentKey);
        for (int i = 0; i < properties.size(); i++) {
            q = q.filter(properties.get(i), values.get(i));
        }
        return q.list();
    }

    public List<T> listByProperty(String propName, Object propValue) {
        Query<T> q = ofy().load().type(clazz).filter(propName, propValue);
        return q.list();
    }

    public List<T> listByProperty(EntityField propName, Object propValue) {
        Query<T> q = ofy().load().type(clazz).filter(propName.getName(),
                propValue);
        return q.list();
    }

    /**
     * For each name in matchProperties, reads that bean property from example through its getter
     * and adds it as an equality filter; {"status"} reads getStatus() and filters status to the
     * returned value. Here example need not be a T.
     */
    public List<T> getListByExample(Key<?> parentKey, Object example,
                                    String[] matchProperties) {
        Query<T> q = ofy().load().type(clazz).ancestor(parentKey);
        for (String propName : matchProperties) {
            Object propValue = getPropertyValue(example, propName);
            q = q.filter(propName, propValue);
        }
        return q.list();
    }

    public T getByExample(Key<?> parentKey, T example,
                          String[] matchProperties) {
        Query<T> q = ofy().load().type(clazz).ancestor(parentKey);
        for (String propName : matchProperties) {
            Object propValue = getPropertyValue(example, propName);
            q = q.filter(propName, propValue);
        }
        return q.first().now();
    }

    public T getByExample(T example, String[] matchProperties) {
        Query<T> q = ofy().load().type(clazz);
        for (String propName : matchProperties) {
            Object propValue = getPropertyValue(example, propName);
            q = q.filter(propName, propValue);
        }
        return q.first().now();
    }

    /**
     * Returns the built query without running it, so the caller can add order or limit, or iterate
     * it; no datastore call is made in this method.
     */
    public Query<T> listByExample(Key<?> parentKey, Object example,
                                  String[] matchProperties) {
        Query<T> q = ofy().load().type(clazz).ancestor(parentKey);
        for (String propName : matchProperties) {
            Object propValue = getPropertyValue(example, propName);
            q = q.filter(propName, propValue);
        }
        return q;
    }

    public Query<T> listByExample(T example, String[] matchProperties) {
        Query<T> q = ofy().load().type(clazz);
        for (String propName : matchProperties) {
            Object propValue = getPropertyValue(example, propName);
            q = q.filter(propName, propValue);
        }
        return q;
    }

    /**
     * The loop stops at the shorter array: with three names and two values only the first two
     * filters are applied and the third name is dropped.
     */
    public T getByProperties(Key<?> parentKey, String[] properties,
                             Object[] values) {
        Query<T> q = ofy().load().type(clazz).ancestor(parentKey);
        for (int i = 0; i < properties.length && i < values.length; i++) {
            q = q.filter(properties[i], values[i]);
        }
        return q.first().now();
    }

    public T getByProperties(Key<?> parentKey, EntityField[] properties,
                             Object[] values) {
        Query<T> q = ofy().load().type(clazz).ancestor(parentKey);
        for (int i = 0; i < properties.length && i < values.length; i++) {
            q = q.filter(properties[i].getName(), values[i]);
        }
        return q.first().now();
    }

    /**
     * Finds propertyName among the JavaBean properties of obj's runtime class and calls its
     * getter. Returns null when no property has that name, and callers then pass null as the
     * filter value. Introspection and invocation failures, including an exception thrown by the
     * getter itself, are rethrown wrapped in RuntimeException.
     */
    private Object getPropertyValue(Object obj, String propertyName) {
        BeanInfo beanInfo;
        try {
            // getBeanInfo on the runtime class also lists inherited properties and the "class"
            // property that comes from getClass().
            beanInfo = Introspector.getBeanInfo(obj.getClass());
        } catch (IntrospectionException e) {
            throw new RuntimeException(e);
        }
        PropertyDescriptor[] propertyDescriptors = beanInfo
                .getPropertyDescriptors();
        for (PropertyDescriptor propertyDescriptor : propertyDescriptors) {
            String propName = propertyDescriptor.getName();
            // Matching uses the exact bean name as decapitalized from the getter: getFirstName
            // maps to "firstName", so "FirstName" finds nothing.
            if (propName.equals(propertyName)) {
                Method readMethod = propertyDescriptor.getReadMethod();
                try {
                    return readMethod.invoke(obj);
                } catch (IllegalArgumentException e) {
                    throw new RuntimeException(e);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return null;
    }

    public List<T> getListByProperties(Key<?> parentKey, String[] properties,
                                       Object[] values) {
        Query<T> q = ofy().load().type(clazz).ancestor(parentKey);
        for (int i = 0; i < properties.length && i < values.length; i++) {
            q = q.filter(properties[i], values[i]);
        }
        return q.list();
    }

    public List<T> getListByProperties(Key<?> parentKey,
                                       EntityField[] properties, Object[] values) {
        Query<T> q = ofy().load().type(clazz).ancestor(parentKey);
        for (int i = 0; i < properties.length && i < values.length; i++) {
            q = q.filter(properties[i].getName(), values[i]);
        }
        return q.list();
    }

    public List<T> getListByProperties(Key<?> parentKey, String[] properties,
                                       Object[] values, String order) {
        Query<T> q = ofy().load().type(clazz).ancestor(parentKey).order(order);
        for (int i = 0; i < properties.length && i < values.length; i++) {
            q = q.filter(properties[i], values[i]);
        }
        return q.list();
    }

    public List<T> getListByProperties(Key<?> parentKey,
                                       EntityField[] properties, Object[] values, String order) {
        Query<T> q = ofy().load().type(clazz).ancestor(parentKey).order(order);
        for (int i = 0; i < properties.length && i < values.length; i++) {
            q = q.filter(properties[i].getName(), values[i]);
        }
        return q.list();
    }

    /**
     * limit and offset are set before the filters, but the datastore still filters first and then
     * skips offset results and returns up to limit of the rest.
     */
    public List<T> getListByProperties(Key<?> parentKey,
                                       EntityField[] properties, Object[] values, String order,
                                       int offset, int limit) {
        Query<T> q = ofy().load().type(clazz).ancestor(parentKey).order(order)
                .limit(limit).offset(offset);
        for (int i = 0; i < properties.length && i < values.length; i++) {
            q = q.filter(properties[i].getName(), values[i]);
        }
        return q.list();
    }

    /**
     * Counts matches within parentKey; count() runs the query and returns the number of results.
     */
    public int getCountByProperty(Key<?> parentKey, String property,
                                  Object value) {
        Query<T> q = ofy().load().type(clazz).ancestor(parentKey)
                .filter(property, value);
        return q.count();
    }

    /**
     * Counts every descendant of parentKey of this kind.
     */
    public int countByParent(Key<?> parentKey) {
        return ofy().load().type(clazz).ancestor(parentKey).count();
    }

    public int getCountByProperty(Key<?> parentKey, EntityField property,
                                  Object value) {
        Query<T> q = ofy().load().type(clazz).ancestor(parentKey)
                .filter(property.getName(), value);
        return q.count();
    }

    public int getCountByProperty(String property, Object value) {
        Query<T> q = ofy().load().type(clazz).filter(property, value);
        return q.count();
    }

    public int getCountByProperty(EntityField property, Object value) {
        Query<T> q = ofy().load().type(clazz).filter(property.getName(), value);
        return q.count();
    }

    /**
     * Pairs names and values under the shorter-array rule; empty arrays count every descendant of
     * parentKey.
     */
    public int getCountByProperties(Key<?> parentKey, String[] properties,
                                    Object[] values) {
        Query<T> q = ofy().load().type(clazz).ancestor(parentKey);
        for (int i = 0; i < properties.length && i < values.length; i++) {
            q = q.filter(properties[i], values[i]);
        }
        return q.count();
    }

    /**
     * Kind-wide count; empty arrays add no filter and give the same number as count().
     */
    public int getCountByProperties(String[] properties, Object[] values) {
        Query<T> q = ofy().load().type(clazz);
        for (int i = 0; i < properties.length && i < values.length; i++) {
            q = q.filter(properties[i], values[i]);
        }
        return q.count();
    }

    public int getCountByProperties(EntityField[] properties, Object[] values) {
        Query<T> q = ofy().load().type(clazz);
        for (int i = 0; i < properties.length && i < values.length; i++) {
            q = q.filter(properties[i].getName(), values[i]);
        }
        return q.count();
    }

    /**
     * Paged listing with no filter or order.
     */
    public List<T> getAllList(int offset, int limit) {
        Query<T> q = ofy().load().type(clazz).offset(offset).limit(limit);
        return q.list();
    }

    /**
     * A null order is skipped, but a blank one is still passed to order(), unlike
     * getAllList(String, int, int), which also skips blank strings. Filter pairing follows the
     * list rule, so values needs at least as many elements as properties.
     */
    public List<T> getListByProperties(List<String> properties,
                                       List<Object> values, int offset, int limit, String order) {
        Query<T> q = ofy().load().type(clazz).offset(offset).limit(limit);
        if (order != null) {
            q = q.order(order);
        }
        for (int i = 0; i < properties.size(); i++) {
            q = q.filter(properties.get(i), values.get(i));
        }
        return q.list();
    }

    /**
     * First kind-wide entity matching all the paired filters, or null.
     */
    public T getByProperties(String[] properties, Object[] values) {
        Query<T> q = ofy().load().type(clazz);
        for (int i = 0; i < properties.length && i < values.length; i++) {
            q = q.filter(properties[i], values[i]);
        }
        return q.first().now();
    }

    public T getByProperties(EntityField[] properties, Object[] values) {
        Query<T> q = ofy().load().type(clazz);
        for (int i = 0; i < properties.length && i < values.length; i++) {
            q = q.filter(properties[i].getName(), values[i]);
        }
        return q.first().now();
    }

    public List<T> getListByProperties(String[] properties, Object[] values) {
        Query<T> q = ofy().load().type(clazz);
        for (int i = 0; i < properties.length && i < values.length; i++) {
            q = q.filter(properties[i], values[i]);
        }
        return q.list();
    }

    public List<T> getListByProperties(EntityField[] properties,
                                       Object[] values) {
        Query<T> q = ofy().load().type(clazz);
        for (int i = 0; i < properties.length && i < values.length; i++) {
            q = q.filter(properties[i].getName(), values[i]);
        }
        return q.list();
    }

    public List<T> getListByProperties(List<String> properties,
                                       List<Object> values) {
        Query<T> q = ofy().load().type(clazz);
        for (int i = 0; i < properties.size(); i++) {
            q = q.filter(properties.get(i), values.get(i));
        }
        return q.list();
    }

    /**
     * order is passed as given, with no null or blank check.
     */
    public List<T> getListByProperties(String[] properties, Object[] values,
                                       String order) {
        Query<T> q = ofy().load().type(clazz).order(order);
        for (int i = 0; i < properties.length && i < values.length; i++) {
            q = q.filter(properties[i], values[i]);
        }
        return q.list();
    }

    public List<T> getListByProperties(EntityField[] properties,
                                       Object[] values, String order) {
        Query<T> q = ofy().load().type(clazz).order(order);
        for (int i = 0; i < properties.length && i < values.length; i++) {
            q = q.filter(properties[i].getName(), values[i]);
        }
        return q.list();
    }

    /**
     * Filters, sorts and then pages: offset 10 with limit 5 returns results 11 through 15 of the
     * filtered, ordered set.
     */
    public List<T> getListByProperties(String[] properties, Object[] values,
                                       String order, int offset, int limit) {
        Query<T> q = ofy().load().type(clazz).order(order).offset(offset)
                .limit(limit);
        for (int i = 0; i < properties.length && i < values.length; i++) {
            q = q.filter(properties[i], values[i]);
        }
        return q.list();
    }

    public List<T> getListByProperties(EntityField[] properties,
                                       Object[] values, String order, int offset, int limit) {
        Query<T> q = ofy().load().type(clazz).order(order).offset(offset)
                .limit(limit);
        for (int i = 0; i < properties.length && i < values.length; i++) {
            q = q.filter(properties[i].getName(), values[i]);
        }
        return q.list();
    }
}
