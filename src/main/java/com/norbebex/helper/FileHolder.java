/*
 * Client for a remote file-manager service whose base URL comes from the shared Controls object.
 * Each remote call builds base/projectKey/ouid, adds an action segment (search, retrieve or
 * delete) and exchanges JSON through Fetcher. getUploadUrl only builds the base path and returns
 * it to the caller. search and deleteFile report failures as an error flag in JSON, while retrieve
 * logs them and rethrows.
 */
package com.norbebex.helper;

import com.norbebex.Controls;
import com.norbebex.ControlsFactory;
import com.norbebex.entity.User;
import com.norbebex.utils.Fetcher;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileHolder {

    private static final Logger logger = Logger.getLogger(FileHolder.class.getName());

    /**
     * A null user gives an empty string rather than a partial path. Otherwise, base B, key "p1"
     * and ouid "u9" give "B/p1/u9". The result is logged at INFO in both cases.
     */
    public static String getUploadUrl(String projectKey, User user) {
        StringBuilder sb = new StringBuilder("");
        if (user != null) {
            Controls controls = ControlsFactory.getControls();
            sb.append(controls.getModulueFileManager()).append("/").append(projectKey).append("/").append(user.getOuid());
        }
        logger.log(Level.INFO, "UploadUrl : {0}", sb);
        return sb.toString();
    }

    /**
     * Sends a GET to .../search?seed=<seed>, with the seed appended without URL encoding. Returns
     * the parsed reply, or {"error":false} when Fetcher returns null. Returns {"error":true} when
     * any step throws, including for a null user or a reply that is not a JSON object.
     */
    public static JSONObject search(User user, String projectKey, String seed) throws JSONException {
        JSONObject json = new JSONObject();
        boolean error = false;
        Map<String, String> headers = new HashMap<String, String>();
        try {
            Controls controls = ControlsFactory.getControls();
            headers.put("Content-transfer-encoding", "application/json");
            headers.put("Content-Type", "application/json;charset=UTF-8");
            StringBuilder url = new StringBuilder(controls.getModulueFileManager());
            url.append("/").append(projectKey).append("/").append(user.getOuid()).append("/search");
            url.append("?seed=").append(seed);
            String r = Fetcher.getFromUrl(headers, url.toString());
            if (r != null) {
                return new JSONObject(r);
            }
        } catch (Exception ex) {
            error = true;
            // All three remote calls log this same warning text.
            logger.log(Level.WARNING, "Error al agregar una dirección del usuario", ex);
        }
        json.put("error", error);
        return json;

    }

    /**
     * POSTs the options as the JSON body to .../retrieve and returns the reply parsed as an array;
     * a null reply gives an empty array. Unlike search, it logs any failure and rethrows it to the
     * caller, including a null user or null options.
     */
    public static JSONArray retrieve(User user, String projectKey, JSONObject retrieveOptions) throws JSONException, Exception {
        JSONArray json = new JSONArray();
        Map<String, String> headers = new HashMap<String, String>();
        try {
            Controls controls = ControlsFactory.getControls();
            headers.put("Content-transfer-encoding", "application/json");
            headers.put("Content-Type", "application/json;charset=UTF-8");
            StringBuilder url = new StringBuilder(controls.getModulueFileManager());
            url.append("/").append(projectKey).append("/").append(user.getOuid()).append("/retrieve");
            String r = Fetcher.postToUrl(headers, url.toString(), retrieveOptions.toString());
            if (r == null) {
                return json;
            } else {
                return new JSONArray(r);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Error al agregar una dirección del usuario", ex);
            throw ex;
        }

    }

    /**
     * POSTs {"fk": fileId} to .../delete and returns the raw reply text without parsing it. A null
     * reply gives {"error":false} and an exception gives {"error":true}, so the caller always
     * receives a string.
     */
    public static String deleteFile(String projectKey, User user, String fileId) throws JSONException {
        JSONObject json = new JSONObject();
        boolean error = false;
        Map<String, String> headers = new HashMap<String, String>();
        try {
            Controls controls = ControlsFactory.getControls();
            headers.put("Content-transfer-encoding", "application/json");
            headers.put("Content-Type", "application/json;charset=UTF-8");
            StringBuilder url = new StringBuilder(controls.getModulueFileManager());
            url.append("/").append(projectKey).append("/").append(user.getOuid()).append("/delete");
            JSONObject req = new JSONObject();
            req.put("fk", fileId);
            String r = Fetcher.postToUrl(headers, url.toString(), req.toString());
            if (r != null) {
                return r;
            }
        } catch (Exception ex) {
            error = true;
            logger.log(Level.WARNING, "Error al agregar una dirección del usuario", ex);
        }
        json.put("error", error);
        return json.toString();

    }
}
