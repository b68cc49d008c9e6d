/*
 * User service contract typed by the user class and a matching view class. It loads users by ouid,
 * builds typed or JSON views of one or several users, optionally as seen by a requesting user, and
 * counts all users.
 */
package com.norbebex.service;

import com.norbebex.entity.User;
import com.norbebex.entity.view.UserView;

import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public interface UserService<U extends User, V extends UserView<U>> extends EntityService<U> {

	U loadByOUID(String ouid);

	void setOrder(List<Class> order);

	V getView(U user, Class<V> viewClass);

	V getView(String key, Class<V> viewClass);

	V getView(User requesting, U requested, Class<V> viewClass);
	
	Collection<V> getView(User requesting, List<U> requested, Class<V> viewClass);
	
	JSONObject getJSONView(U user, Class<V> viewClass);
	
	JSONObject getJSONView(User requesting, U user, Class<V> viewClass);
	
	JSONObject getJSONView(String key, Class<V> viewClass);
	
	JSONArray getJSONViews(User requesting, List<U> users, Class<V> viewClass);

	int countAll();
}
