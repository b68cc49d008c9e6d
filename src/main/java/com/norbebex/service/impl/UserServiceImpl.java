/*
 * Adds to the generic entity operations a lookup of users by OUID and the building of user views,
 * which merge a stored user with profile JSON fetched by UserHolder.retrieve. Fetched JSON is
 * cached in the default memcache under the OUID for a day, so later views skip the remote call. A
 * returned register date that differs from the stored one is written back, and both save overrides
 * first delete the cached JSON of the saved users. setOrder decides which class wins when several
 * users share an OUID.
 */
package com.norbebex.service.impl;

import com.google.appengine.api.memcache.Expiration;
import com.google.appengine.api.memcache.MemcacheService;
import com.google.appengine.api.memcache.MemcacheServiceFactory;
import com.googlecode.objectify.Key;
import com.norbebex.entity.User;
import com.norbebex.entity.view.UserView;
import com.norbebex.enums.UserField;
import com.norbebex.helper.UserHolder;
import com.norbebex.service.UserService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserServiceImpl<U extends User, V extends UserView<U>> extends EntityServiceImpl<U> implements UserService<U, V> {

    /**
     * 24 * 60 * 60 seconds, the lifetime of each cached view in memcache.
     */
    private final static int ONE_DAY_IN_SECONDS = 86400;
    private final static Logger logger = Logger.getLogger(UserServiceImpl.class.getName());

    /**
     * Classes in order of preference for getUser; when null the first user found is taken.
     */
    private List<Class> order;

    @Override
    public int countAll() {
	return dao.count();
    }

    private U getUser(List<U> users) {
	// Checks classes in preference order and returns the first user that is an instance of the
	// current one; e.g. with order [S, User], S extending User, the list [plain, s] yields s. A
	// set order with no match returns null.
	if (order != null) {
	    for (Class c : order) {
		for (U user : users) {
		    if (c.isAssignableFrom(user.getClass())) {
			return user;
		    }
		}
	    }
	}
	else if (users != null && users.size() > 0) {
	    // Without an order the first user wins; null or empty gives null.
	    return users.get(0);
	}
	return null;
    }

    @Override
    public U loadByOUID(String ouid) {
	// Fetches users sharing this OUID, with 0 and 100 as the paging bounds, and lets getUser
	// choose one.
	return getUser(dao.getListByProperty(User.Field.OUID, ouid, 0, 100));
    }

    @Override
    public void setOrder(List<Class> order) {
	this.order = order;
    }

    @Override
    public JSONObject getJSONView(String uk, Class<V> cV) {
	return getJSONView(load(uk), cV);
    }

    @Override
    public JSONObject getJSONView(U u, Class<V> cV) {
	return getJSONView(u, u, cV);
    }

    @Override
    public JSONObject getJSONView(User requester, U user, Class<V> cV) {

	List<U> users = new ArrayList<U>();
	users.add(user);
	// optJSONObject(0) yields null when no view could be built for the user.
	return getJSONViews(requester, users, cV).optJSONObject(0);
    }

    @Override
    public JSONArray getJSONViews(User requester, List<U> users, Class<V> cV) {
	// views gathers raw JSON, finalViews the built results, array the OUIDs to fetch, and map
	// joins each JSON back to its user.
	JSONArray views = new JSONArray();
	JSONArray finalViews = new JSONArray();

	JSONArray array = new JSONArray();
	Map<String, U> map = new HashMap<String, U>();

	// Views come from the default cache, the one that save clears, where possible. All misses are
	// fetched in one UserHolder.retrieve call.
	MemcacheService viewCache = MemcacheServiceFactory.getMemcacheService();
	for (U u : users) {
	    // A cached string is reparsed and stamped with the OUID so the last loop finds its user;
	    // an unreadable entry is fetched remotely instead.
	    if (viewCache != null && viewCache.contains(u.getOuid())) {
		try {
		    JSONObject jp = new JSONObject(viewCache.get(u.getOuid()).toString());
		    jp.put(UserField.OUID.getName(), u.getOuid());
		    views.put(jp);
		    map.put(u.getOuid(), u);
		}
		catch (Exception ex) {
		    logger.log(Level.WARNING, "Error al recuperar del memcache", ex);
		    array.put(u.getOuid());
		    map.put(u.getOuid(), u);
		}
	    }
	    else {
		if (u.getOuid() != null) {
		    array.put(u.getOuid());
		    map.put(u.getOuid(), u);
		}
		else {
		    logger.log(Level.WARNING, "{0} TIENE OUID NULL", u.getKey());
		}
	    }
	}

	if (array.length() > 0) {
	    try {
		JSONArray resp = UserHolder.retrieve(requester, array);
		if (resp != null && resp.length() > 0) {
		    List<U> toSave = new ArrayList<U>();
		    for (int i = 0; i < resp.length(); i++) {
			try {
			    JSONObject jp = resp.getJSONObject(i);
			    String ouid = jp.getString(UserField.OUID.getName());
			    U u = map.get(ouid);
			    // The register date comes as epoch milliseconds; the user is queued for saving
			    // only if its stored date is null or different.
			    if (jp.has(UserField.REGISTERDATE.getName())) {
				Date d = new Date(jp.getLong(UserField.REGISTERDATE.getName()));
				if (u.getRegisterDate() == null || !d.equals(u.getRegisterDate())) {
				    u.setRegisterDate(d);
				    toSave.add(u);
				}
			    }
			    views.put(jp);
			    // ADD_ONLY_IF_NOT_PRESENT leaves in place an entry another request cached first;
			    // the JSON is stored as received.
			    viewCache.put(ouid, jp.toString(), Expiration.byDeltaSeconds(ONE_DAY_IN_SECONDS), 
				    MemcacheService.SetPolicy.ADD_ONLY_IF_NOT_PRESENT);
			    jp.put(UserField.OUID.getName(), u.getOuid());
			}
			catch (JSONException ex) {
			    logger.log(Level.WARNING, "Error al construir la vista del Usuario", ex);
			}
			catch (Exception ex) {
			    logger.log(Level.WARNING, "No se pudo crear una nueva instancia del objecto view", ex);
			}
		    }
		    // One batch save for all changed users runs after the loop, and save(List) then
		    // deletes the cache entries of those users' OUIDs.
		    if (!toSave.isEmpty()) {
			save(toSave);
		    }
		}
	    }
	    catch (Exception ex) {
		logger.log(Level.WARNING, "Error al realizar la búsqueda de datos en externo", ex);
	    }
	}

	// Each JSON becomes a fresh V joined to its user; a failure for one user is logged and
	// skipped, so the result can be shorter than the input, cached users first.
	for (int i = 0; i < views.length(); i++) {
	    try {
		JSONObject jp = views.getJSONObject(i);
		String ouid = jp.getString(UserField.OUID.getName());
		U u = map.get(ouid);
		V view = cV.newInstance();
		logger.log(Level.INFO, "Armando vista completa para ouid: {0} usuario {1}\n \n{2}", new Object[] { ouid, u, jp.toString() });
		view.setFromJSON(jp);
		view.setUser(u);
		logger.log(Level.INFO, "User View: \n{1}\n Final View: \n{0}", new Object[] { u.getJSON(), view.getJSON() });
		finalViews.put(view.getJSON());
	    }
	    catch (Exception ex) {
		logger.log(Level.WARNING, "Error al generar la vista completa del usuario", ex);
	    }
	}

	return finalViews;
    }

    @Override
    public V getView(User requester, U u, Class<V> cV) {

	V view = null;
	JSONArray array = new JSONArray();
	JSONArray resp = null;

	array.put(u.getOuid());
	MemcacheService viewCache = MemcacheServiceFactory.getMemcacheService();

	// A cache hit returns at once with the JSON as cached; an unreadable entry is logged and falls
	// through to the remote fetch.
	if (viewCache != null && viewCache.contains(u.getOuid())) {
	    try {
		JSONObject jp = new JSONObject(viewCache.get(u.getOuid()).toString());
		view = cV.newInstance();
		view.setFromJSON(jp);
		view.setUser(u);
		return view;
	    }
	    catch (Exception ex) {
		logger.log(Level.WARNING, "Error al obtener del memcache la vista", ex);
	    }
	}

	// Not inside a try here, so an exception from this call reaches the caller.
	resp = UserHolder.retrieve(requester, array);
	if (resp != null && resp.length() > 0) {
	    try {
		JSONObject jp = resp.getJSONObject(0);
		// The entity key string is added before caching, so the cached JSON carries it.
		jp.put(UserField.KEY.getName(), u.getKey().getString());
		if (jp.has(UserField.REGISTERDATE.getName())) {
		    Date d = new Date(jp.getLong(UserField.REGISTERDATE.getName()));
		    if (u.getRegisterDate() == null || !d.equals(u.getRegisterDate())) {
			u.setRegisterDate(d);
			// Saved at once; save clears this OUID's cache entry before the put below runs.
			save(u);
		    }
		}
		view = cV.newInstance();
		view.setFromJSON(jp);
		view.setUser(u);
		viewCache.put(u.getOuid(), jp.toString(), Expiration.byDeltaSeconds(ONE_DAY_IN_SECONDS), 
			MemcacheService.SetPolicy.ADD_ONLY_IF_NOT_PRESENT);
	    }
	    catch (JSONException ex) {
		logger.log(Level.WARNING, "Error al construir la vista del Usuario", ex);
	    }
	    catch (Exception ex) {
		logger.log(Level.WARNING, "No se pudo crear una nueva instancia del objecto view", ex);
	    }
	}
	else {
	    logger.log(Level.WARNING, "Error al recuperar información del usuario");
	}

	return view;
    }

    @Override
    public V getView(U u, Class<V> cV) {
	return getView(u, u, cV);
    }

    @Override
    public V getView(String uk, Class<V> cv) {
	return getView(load(uk), cv);
    }

    @Override
    public Map<Key<U>, U> save(List<U> entity) {
	// Cached views of users with an OUID are deleted before the batch write; a memcache failure is
	// only logged and the write still happens.
	try {
	    MemcacheService viewCache = MemcacheServiceFactory.getMemcacheService();
	    for (U u : entity) {
		if (u.getOuid() != null) {
		    // The second argument is millisNoReAdd: for 60 * 1000 ms memcache refuses add-only
		    // puts of this key, including the ADD_ONLY_IF_NOT_PRESENT puts in this class.
		    viewCache.delete(u.getOuid(), 60 * 1000);
		}
	    }
	}
	catch (Exception ex) {
	    logger.log(Level.WARNING, "Error al realizar el guardado", ex);
	}
	return super.save(entity);
    }

    @Override
    public Key<U> save(U entity) {
	try {
	    if (entity != null && entity.getOuid() != null) {
		MemcacheService viewCache = MemcacheServiceFactory.getMemcacheService();
		viewCache.delete(entity.getOuid(), 60 * 1000);
	    }
	}
	catch (Exception ex) {
	    logger.log(Level.WARNING, "Error al realizar el guardado", ex);
	}
	return super.save(entity);
    }


    /**
     * Builds V objects the way getJSONViews builds JSON: cache hits first, then one UserHolder
     * call for the misses, with changed register dates saved in a batch.
     */
    @Override
    public Collection<V> getView(User requester, List<U> users, Class<V> cV) {
	List<V> views = new ArrayList<V>();
	JSONArray array = new JSONArray();
	Map<String, U> map = new HashMap<String, U>();

	MemcacheService viewCache = MemcacheServiceFactory.getMemcacheService();
	users.stream().forEach(u -> {
	    if (viewCache != null && viewCache.contains(u.getOuid())) {
		try {
		    JSONObject jp = new JSONObject(viewCache.get(u.getOuid()).toString());
		    V view = cV.newInstance();
		    view.setFromJSON(jp);
		    view.setUser(u);
		    views.add(view);
		}
		catch (Exception ex) {
		    logger.log(Level.WARNING, "Error al recuperar del memcache", ex);
		    array.put(u.getOuid());
		    map.put(u.getOuid(), u);
		}
	    }
	    else {
		if (u.getOuid() != null) {
		    array.put(u.getOuid());
		    map.put(u.getOuid(), u);
		}
		else {
		    logger.log(Level.WARNING, "{0} TIENE OUID NULL", u.getKey());
		}
	    }
	});

	if (array.length() > 0) {
	    try {
		JSONArray resp = UserHolder.retrieve(requester, array);
		if (resp != null && resp.length() > 0) {
		    List<U> toSave = new ArrayList<U>();
		    for (int i = 0; i < resp.length(); i++) {
			try {
			    JSONObject jp = resp.getJSONObject(i);
			    String ouid = jp.getString(UserField.OUID.getName());
			    V view = cV.newInstance();
			    U u = map.get(ouid);
			    if (jp.has(UserField.REGISTERDATE.getName())) {
				Date d = new Date(jp.getLong(UserField.REGISTERDATE.getName()));
				if (u.getRegisterDate() == null || !d.equals(u.getRegisterDate())) {
				    u.setRegisterDate(d);
				    toSave.add(u);
				}
			    }
			    view.setFromJSON(jp);
			    view.setUser(u);
			    views.add(view);
			    viewCache.put(ouid, jp.toString(), Expiration.byDeltaSeconds(ONE_DAY_IN_SECONDS), 
				    MemcacheService.SetPolicy.ADD_ONLY_IF_NOT_PRESENT);
			}
			catch (JSONException ex) {
			    logger.log(Level.WARNING, "Error al construir la vista del Usuario", ex);
			}
			catch (Exception ex) {
			    logger.log(Level.WARNING, "No se pudo crear una nueva instancia del objecto view", ex);
			}
		    }
		    if (!toSave.isEmpty()) {
			save(toSave);
		    }

		    // Returns after a non-empty response; after an empty response or a failure only the
		    // views built from the cache are returned.
		    return views;
		}
	    }
	    catch (Exception ex) {
		logger.log(Level.WARNING, "Error al realizar la búsqueda de datos en externo", ex);
	    }
	}

	return views;
    }
}
