/*
 * Static lookups that tolerate null: a null argument gives false or "" instead of an exception.
 */
package com.norbebex.utils;

import java.util.Collection;
import java.util.Map;

public class JstlUtils {

    public static boolean contains(Collection<? extends Object> list, Object object) {
        return list != null && object != null ? list.contains(object) : false;
    }

    public static Object mapExtract(Map<Object, Object> map, Object key) {
        // A key mapped to null returns null, because containsKey is true for it.
        return map != null && key != null && map.containsKey(key) ? map.get(key) : "";
    }
}
