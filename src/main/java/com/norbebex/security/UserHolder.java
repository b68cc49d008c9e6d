/*
 * Client-side calls to a set of remote user services whose URLs come from Controls.Service.
 * Registration, login and password-reset requests get a Comunicator from
 * Fetcher.generateSecureConnect, pass their body through its encriptAES and read the reply through
 * decritpAES. login returns the Comunicator's AES key inside its result. edit, the address calls
 * and retrieve instead build a Comunicator from a User's stored key and send that user's token as
 * the AuthCode header. Failures are logged and turned into null or empty results, with the
 * exceptions noted below.
 */
package com.norbebex.security;

import com.norbebex.Controls;
import com.norbebex.entity.User;
import com.norbebex.enums.RegisterOption;
import com.norbebex.enums.UserField;
import com.norbebex.utils.Base64Coder;
import com.norbebex.utils.Comunicator;
import com.norbebex.utils.Fetcher;
import com.norbebex.utils.PasswordGenerator;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserHolder {

    private static final Logger logger = Logger.getLogger(UserHolder.class.getName());

    /**
     * Sends mail, password, roles and registration option as one encrypted JSON body and returns
     * the decrypted reply as JSON. Returns null on a null or blank reply, or when any step throws,
     * since every exception here, JSON parsing included, is caught and logged.
     */
    public static JSONObject register(String pk, String mail, String password, String roles, RegisterOption registerOption) throws JSONException {
        Map<String, String> headers = new HashMap();
        String response = "";
        JSONObject auth = new JSONObject();
        try {
            headers.put("pk", pk);
            Comunicator c = Fetcher.generateSecureConnect(headers, Controls.Service.PUBLIC_KEY.getUrl(), Controls.Service.PRIVATE_KEY.getUrl(), null);
            auth.put(UserField.MAIL.getName(), mail);
            auth.put(UserField.USERPASS.getName(), password);
            auth.put(UserField.ROL.getName(), roles);
            auth.put(UserField.REGISTER_OPTION.getName(), registerOption);
            response = Fetcher.postToUrl(headers, Controls.Service.REGISTER.getUrl(), c.encriptAES(auth.toString()));
            if (response != null && !response.trim().isEmpty()) {
                return new JSONObject(c.decritpAES(response));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Error al registrar al usuario", ex);
        }
        return null;
    }

    public static JSONObject checkMail(String pk, String mail, String rol, String fields) {
        Map<String, String> headers = new HashMap();
        String response = "";
        StringBuilder sb = new StringBuilder(Controls.Service.CHECK_MAIL.getUrl());
        try {
            headers.put("pk", pk);
            sb.append("?m=");
            sb.append(mail);
            if (rol != null) {
                sb.append("&r=");
                sb.append(rol);
            }
            if (fields != null) {
                sb.append("&f=");
                sb.append(fields);
            }
            response = Fetcher.getFromUrl(headers, sb.toString());
            if (response != null && !response.trim().isEmpty()) {
                return new JSONObject(response);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Error al registrar al usuario", ex);
        }
        return null;
    }

    /**
     * Writes the password, role and option into the caller's own auth object, so that instance is
     * changed after the call. Reply handling matches the mail-and-password form: decrypted JSON,
     * or null on a blank reply or any exception.
     */
    public static JSONObject register(String pk, JSONObject auth, String roles, RegisterOption registerOption) throws JSONException {
        Map<String, String> headers = new HashMap();
        String response = "";
        try {
            headers.put("pk", pk);
            Comunicator c = Fetcher.generateSecureConnect(headers, Controls.Service.PUBLIC_KEY.getUrl(), Controls.Service.PRIVATE_KEY.getUrl(), null);
            // A password already in auth is kept. Only when the key is absent is one made with
            // PasswordGenerator.getPassword(8), and the log records that this happened but not the
            // value.
            if (!auth.has(UserField.USERPASS.getName())) {
                String password = PasswordGenerator.getPassword(8);
                auth.put(UserField.USERPASS.getName(), password);
                logger.log(Level.INFO, "generatedPassword");
            }
            auth.put(UserField.ROL.getName(), roles);
            auth.put(UserField.REGISTER_OPTION.getName(), registerOption);
            response = Fetcher.postToUrl(headers, Controls.Service.REGISTER.getUrl(), c.encriptAES(auth.toString()));
            if (response != null && !response.trim().isEmpty()) {
                return new JSONObject(c.decritpAES(response));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Error al registrar al usuario", ex);
        }
        return null;
    }

    /**
     * Posts the ouid and bk pair as JSON encoded with Base64Coder rather than through a
     * Comunicator, which matches the base64 and text/plain headers. Returns the raw reply, or null
     * if the post throws, since response starts as null.
     */
    public static String postPic(String pk, String ouid, String bk) {
        Map<String, String> headers = new HashMap();
        String response = null;
        try {
            headers.put("pk", pk);
            headers.put("Content-transfer-encoding", "base64");
            headers.put("Content-Type", "text/plain;charset=UTF-8");

            JSONObject req = new JSONObject();
            req.put("ouid", ouid);
            req.put("bk", bk);
            response = Fetcher.postToUrl(headers, Controls.Service.POST_PIC.getUrl(), Base64Coder.encodeString(req.toString()));

        } catch (Exception ex) {
            logger.log(Level.WARNING, "Error al solicitar la URL de Carga de pic");
        }
        return response;
    }

    /**
     * Passes the user's ouid as the uk query parameter. Unlike postPic, a failure leaves an empty
     * string, not null.
     */
    public static String getUploadPicUrl(String pk, User request) {
        Map<String, String> headers = new HashMap();
        String response = "";
        try {
            headers.put("pk", pk);

            response = Fetcher.getFromUrl(headers, Controls.Service.GET_PIC_URL.getUrl() + "?uk=" + request.getOuid());
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Error al solicitar la URL de Carga de pic");
        }
        return response;
    }

    /**
     * Sends mail and password encrypted. A non-blank reply comes back as decrypted JSON with the
     * Comunicator's AES key added under the AES_KEY field name. Returns null on a blank reply or
     * any exception.
     */
    public static JSONObject login(String pk, String mail, String password) throws JSONException {
        Map<String, String> headers = new HashMap();
        String response = "";
        JSONObject auth = new JSONObject();
        try {
            headers.put("pk", pk);
            Comunicator c = Fetcher.generateSecureConnect(headers, Controls.Service.PUBLIC_KEY.getUrl(), Controls.Service.PRIVATE_KEY.getUrl(), null);
            auth.put(UserField.MAIL.getName(), mail);
            auth.put(UserField.USERPASS.getName(), password);
            response = Fetcher.postToUrl(headers, Controls.Service.LOGIN.getUrl(), c.encriptAES(auth.toString()));
            logger.log(Level.INFO, "\nLogin Response: {0}", response);
            if (response != null && !response.trim().isEmpty()) {
                JSONObject json = new JSONObject(c.decritpAES(response));
                // Returning the key lets the caller keep it, since edit, the address methods and
                // retrieve do not call generateSecureConnect and build their Comunicator from a
                // User's getAesKey() instead.
                json.put(UserField.AES_KEY.getName(), c.getAesKey());
                return json;
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Error al iniciar sesión al usuario", ex);
        }
        return null;
    }

    /**
     * Sends only the mail string, encrypted. Unlike register and login, the JSON is parsed after
     * the try block, so a reply that is not valid JSON throws JSONException to the caller instead
     * of giving null.
     */
    public static JSONObject getResetPasswordRequest(String pk, String mail) throws JSONException {
        Map<String, String> headers = new HashMap();
        String response = "";
        try {
            headers.put("pk", pk);
            Comunicator c = Fetcher.generateSecureConnect(headers, Controls.Service.PUBLIC_KEY.getUrl(), Controls.Service.PRIVATE_KEY.getUrl(), null);
            headers.put("Content-transfer-encoding", "base64");
            headers.put("Content-Type", "text/plain;charset=UTF-8");
            response = Fetcher.postToUrl(headers, Controls.Service.RESET_PASSWORD_REQUEST.getUrl(), c.encriptAES(mail));
            // If the post throws, response stays empty and null is returned. If decryption throws,
            // response still holds the encrypted reply, and that reply reaches the parse below.
            response = c.decritpAES(response);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Error al iniciar sesión al usuario", ex);
        }

        if (response != null && !response.trim().isEmpty()) {
            return new JSONObject(response);
        }
        return null;
    }

    /**
     * Posts the user's ouid with the new password, encrypted. As in getResetPasswordRequest,
     * parsing happens outside the try, so an unparseable reply surfaces as JSONException.
     */
    public static JSONObject sendNewPassword(String pk, User user, String password) throws JSONException {
        Map<String, String> headers = new HashMap();
        String response = "";
        try {
            headers.put("pk", pk);
            headers.put("Content-transfer-encoding", "base64");
            headers.put("Content-Type", "text/plain;charset=UTF-8");

            Comunicator c = Fetcher.generateSecureConnect(headers, Controls.Service.PUBLIC_KEY.getUrl(), Controls.Service.PRIVATE_KEY.getUrl(), null);

            JSONObject req = new JSONObject();
            req.put(UserField.OUID.getName(), user.getOuid());
            req.put(UserField.USERPASS.getName(), password);
            response = Fetcher.postToUrl(headers, Controls.Service.RESET_PASSWORD.getUrl(), c.encriptAES(req.toString()));
            response = c.decritpAES(response);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Error al iniciar sesión al usuario", ex);
        }

        if (response != null && !response.trim().isEmpty()) {
            return new JSONObject(response);
        }
        return null;
    }

    /**
     * Encrypts userData with the user's stored AES key and authenticates with the user's token in
     * the AuthCode header. The reply is parsed outside the try: a failed post returns null, but a
     * non-JSON reply throws JSONException.
     */
    public static JSONObject edit(String pk, User user, JSONObject userData) throws JSONException {
        Map<String, String> headers = new HashMap();

        String response = "";
        try {
            logger.log(Level.INFO, "Se realizará una petición de edición");
            headers.put("AuthCode", user.getToken());
            headers.put("Content-transfer-encoding", "base64");
            headers.put("Content-Type", "text/plain;charset=UTF-8");
            Comunicator c = new Comunicator();
            c.initAESCipher(user.getAesKey());
            response = Fetcher.postToUrl(headers, Controls.Service.EDIT.getUrl(), c.encriptAES(userData.toString()));
            response = c.decritpAES(response);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Error al iniciar sesión al usuario", ex);
        }

        if (response != null && !response.trim().isEmpty()) {
            return new JSONObject(response);
        }

        return null;
    }

    /**
     * The user acts on their own behalf, so the same User is passed as both responsible and
     * target.
     */
    public static JSONObject registerAddress(String pk, User user, JSONObject address) throws JSONException {
        return registerAddress(pk, user, user, address);
    }

    /**
     * The responsible user's token and key authenticate and encrypt the call, while the target's
     * ouid is appended to the path, so ouid abc123 gives the ADD_ADDRESS URL plus /abc123. A blank
     * reply or any exception returns an empty JSONObject, never null.
     */
    public static JSONObject registerAddress(String pk, User responsible, User user, JSONObject address) throws JSONException {
        JSONObject response = new JSONObject();
        boolean error = false;

        Map<String, String> headers = new HashMap();
        try {
            headers.put("AuthCode", responsible.getToken());
            headers.put("Content-transfer-encoding", "base64");
            headers.put("Content-Type", "text/plain;charset=UTF-8");
            Comunicator c = new Comunicator();
            c.initAESCipher(responsible.getAesKey());
            String r = Fetcher.postToUrl(headers, Controls.Service.ADD_ADDRESS.getUrl() + "/" + user.getOuid(), c.encriptAES(address.toString()));
            if (r != null && !r.trim().isEmpty()) {
                response = new JSONObject(c.decritpAES(r));
            }
        } catch (Exception ex) {
            error = true;
            logger.log(Level.WARNING, "Error al agregar una dirección del usuario", ex);
        }
        return response;
    }

    /**
     * Reads the user's own addresses, using the same User as holder and target.
     */
    public static JSONArray retrieveAddress(User user) throws JSONException {
        return retrieveAddress(user, user);
    }

    /**
     * GETs from the same ADD_ADDRESS path used for adding, with the target's ouid appended and the
     * holder's token and key. The result stays an empty JSONArray on a blank reply or any
     * exception.
     */
    public static JSONArray retrieveAddress(User holder, User user) throws JSONException {
        JSONArray response = new JSONArray();
        boolean error = false;

        Map<String, String> headers = new HashMap();
        try {
            headers.put("AuthCode", holder.getToken());
            headers.put("Content-transfer-encoding", "base64");
            headers.put("Content-Type", "text/plain;charset=UTF-8");
            Comunicator c = new Comunicator();
            c.initAESCipher(holder.getAesKey());
            String r = Fetcher.getFromUrl(headers, Controls.Service.ADD_ADDRESS.getUrl() + "/" + user.getOuid());
            if (r != null && !r.trim().isEmpty()) {
                response = new JSONArray(c.decritpAES(r));
            }
        } catch (Exception ex) {
            error = true;
            logger.log(Level.WARNING, "Error al consultar las direcciones del usuario", ex);
        }

        return response;
    }
    
    /**
     * Posts the array encrypted with the requiring user's key and token and returns the decrypted
     * reply as a JSONArray. Any exception is swallowed, leaving null rather than an empty array.
     */
    public static JSONArray retrieve(User requiring, JSONArray array) {
    	JSONArray resp=null;
    	try {
    		Map<String, String> headers = new HashMap();
    		Comunicator c = new Comunicator();  
    		c.initAESCipher(requiring.getAesKey());
    		headers.put("AuthCode", requiring.getToken());
            headers.put("Content-transfer-encoding", "base64");
            headers.put("Content-Type", "text/plain;charset=UTF-8");
    		
    		String response = Fetcher.postToUrl(headers, Controls.Service.RETRIEVE.getUrl(), 
    				c.encriptAES(array.toString()));
    		if(response != null && !response.trim().isEmpty()) {
    			resp = new JSONArray(c.decritpAES(response));
    		}
    	} catch(Exception e) {}
    	return resp;
    }
}
