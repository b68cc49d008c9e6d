/*
 * Static string helpers. They parse loose JSON, including brace-less and query-style text, and
 * prefix phone numbers. They also detect mobile user agents from fixed keywords plus a table
 * filled by the static block, build field:value search queries joined by AND, and list word
 * prefixes as tokens.
 */
package com.norbebex.utils;

import com.norbebex.interfaces.EntityField;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Utilities {

    private static final Logger LOG = Logger.getLogger(Utilities.class.getName());

    /**
     * Wraps the text in braces only when it neither starts with '{' nor ends with '}'. If '&' is
     * present, the text is treated as a query string, e.g. "a=1&b=2" becomes "{a:1,b:2}". '=' is
     * replaced only when '&' appears, so "a=1" stays "{a=1}". A null input throws
     * NullPointerException.
     */
    public static JSONObject asJSON(String jsonString) throws JSONException {

        if (!jsonString.startsWith("{") && !jsonString.endsWith("}")) {
            jsonString = new StringBuilder("{")
                    .append(jsonString)
                    .append("}")
                    .toString();
        }

        if (jsonString.contains("&")) {

            jsonString = jsonString.replace("&", ",");
            jsonString = jsonString.replace("=", ":");

        }

        return new JSONObject(jsonString);

    }

    /**
     * Prefixes +52 to a non-blank number without a leading '+', e.g. "5512345678" becomes
     * "+525512345678"; null, blank and '+'-prefixed input are returned unchanged.
     */
    public static final String internationalize(String number) {
        if (number != null && !number.trim().isEmpty() && !number.startsWith("+")) {
            number = "+52" + number;
        }

        return number;
    }

    /**
     * Keyword lists filled by the static block at class load; isMobileBrowser checks every list
     * after its fixed tests.
     */
    private static final Map<String, List<String>> mobileDevices = new HashMap<>();

    /**
     * Expects lower-case input, which isMobileBrowser supplies; called directly with "iPad", it
     * returns false.
     */
    public static final boolean isTabletBrowser(String userAgent) {
        return userAgent.contains("tablet") || userAgent.contains("ipad") || userAgent.contains("playbook") || userAgent.contains("silk");
    }

    public static final boolean isSmartphoneBrowser(String userAgent) {
        return userAgent.contains("avantgo") || userAgent.contains("bolt") || userAgent.contains("android") || userAgent.contains("mobile");
    }

    /**
     * Lower-cases first so that the case-sensitive contains checks match any casing; a null
     * userAgent throws NullPointerException.
     */
    public static final boolean isMobileBrowser(String userAgent) {

        userAgent = userAgent.toLowerCase();
        if (isSmartphoneBrowser(userAgent) || isTabletBrowser(userAgent)) {
            return true;
        }

        for (String key : mobileDevices.keySet()) {
            List<String> keys = mobileDevices.get(key);
            for (String keyWord : keys) {
                if (userAgent.contains(keyWord)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds one getName():value term per entry in the map's iteration order, e.g. fields n and a
     * with values x and 3 give "n:x AND a:3".
     */
    public static final String getDocumentQueryString(Map<EntityField, Object> search) {
        StringBuilder sb = new StringBuilder();
        for (EntityField field : search.keySet()) {
            // Terms are joined by " AND ". An empty map gives an empty string.
            if (sb.length() > 0) {
                sb.append(" AND ");
            }
            sb.append(field.getName()).append(":").append(search.get(field));
        }

        return sb.toString();
    }

    /**
     * Lists each proper prefix of the word, shortest first and followed by a space, then the whole
     * word. "abc" gives " a ab  abc", since the empty prefix at i = 0 adds a leading space. An
     * empty word gives " ".
     */
    public static String getTokens(String palabra) {

        StringBuilder tokens = new StringBuilder();

        int length = palabra.length();

        for (int i = 0; i < length; i++) {
            tokens.append(palabra.substring(0, i)).append(" ");
        }

        tokens.append(" ").append(palabra);

        return tokens.toString();
    }

    static {
        // Runs once at class load, before any method can read mobileDevices; each entry maps a
        // device name to its keyword list.
        String[] android = {"android"};
        String[] avantGo = {"avantgo"};
        String[] bolt = {"bolt"};

        mobileDevices.put("android", Arrays.asList(android));
        mobileDevices.put("avantgo", Arrays.asList(avantGo));
        mobileDevices.put("bolt", Arrays.asList(bolt));
    }
}
