/*
 * Holds one user's key and the set of permissions that user has on a document, and converts both
 * to and from JSON. The set is a TreeSet, so values stay in the enum's declaration order and
 * duplicates collapse.
 */
package com.norbebex.entity;

import com.googlecode.objectify.Key;
import com.norbebex.enums.Permissions;
import com.norbebex.interfaces.EntityField;

import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Objeto de reglas de privilegios sobre un documento
 */
public abstract class DocumentPermissions {

    private static enum Field implements EntityField {
        PERMISSIONS("permissions"),
        USER("user");

        private String name;

        Field(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

    };

    private static final Logger logger = Logger.getLogger(DocumentPermissions.class.getName());

    private Set<Permissions> permissions;
    private Key<User> user;

    public DocumentPermissions() {
        permissions = new TreeSet();
    }

    /**
     * Reads the user from a web-safe key string and the permissions from an array of enum names.
     * Names are added in order; an unknown name throws and is logged, which leaves only the names
     * read before it. No error escapes the constructor.
     */
    public DocumentPermissions(JSONObject json) {
        this();
        try {
            if (json.has(Field.USER.getName())) {
                user = Key.create(json.getString(Field.USER.getName()));
            }
            if (json.has(Field.PERMISSIONS.getName())) {
                permissions.clear();
                JSONArray arr = json.getJSONArray(Field.PERMISSIONS.getName());
                for (int i = 0; i < arr.length(); i++) {
                    permissions.add(Permissions.valueOf(arr.getString(i)));
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Error al crear el objeto desde JSON", ex);
        }
    }

    /**
     * Errors are logged and the JSON built so far is returned; a null user leaves its key out.
     */
    public JSONObject getJSON() {
        JSONObject json = new JSONObject();

        try {
            if (user != null) {
                json.put(Field.USER.getName(), user.getString());
            }
            if (permissions != null) {
                for (Permissions p : permissions) {
                    // append always writes an array, also for one permission. An empty set leaves
                    // the key out.
                    json.append(Field.PERMISSIONS.getName(), p);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Error al crear el JSON del objeto", ex);
        }

        return json;
    }

    public Set<Permissions> getPermissions() {
        return permissions;
    }

    public void setPermissions(Set<Permissions> permissions) {
        this.permissions = permissions;
    }

    public Key<User> getUser() {
        return user;
    }

    public void setUser(Key<User> user) {
        this.user = user;
    }
}
