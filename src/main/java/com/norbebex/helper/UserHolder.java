/*
 * Client wrapper for a remote user service. Each static method builds a header map, calls Fetcher
 * to GET or POST to a Service URL, and turns the reply into JSON, a string or an array. Register,
 * login and the password-reset calls first run Fetcher.generateSecureConnect with the pk header,
 * which yields a Comunicator that AES-encrypts the body and decrypts the reply. The edit, address
 * and retrieve calls instead build a Comunicator from a User's stored AES key and send that user's
 * token as AuthCode. Login caches replies in the "tokens" memcache namespace under a hash of the
 * credentials. Most failures are logged and reported as {"error": true} or another fallback value
 * rather than thrown.
 */
package com.norbebex.helper;

import com.google.appengine.api.memcache.MemcacheService;
import com.google.appengine.api.memcache.MemcacheServiceFactory;
import com.norbebex.Controls.Service;
import com.norbebex.entity.User;
import com.norbebex.enums.RegisterOption;
import com.norbebex.enums.UserField;
import com.norbebex.utils.Base64Coder;
import com.norbebex.utils.Comunicator;
import com.norbebex.utils.Fetcher;
import com.norbebex.utils.PasswordGenerator;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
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
	 * Puts mail, password, roles and registerOption into one JSON object, AES-encrypts it with the
	 * session from the key exchange, and decrypts the reply into the result. Any exception yields
	 * {"error": true}.
	 */
	public static JSONObject register(String pk, String mail, String password, String roles, RegisterOption registerOption) throws JSONException{
		Map<String, String> headers = new HashMap<>();
		String response = "";
		JSONObject auth = new JSONObject();
		try {

			headers.put("pk", pk);
			
			// The reply is decrypted with the same Comunicator that encrypted the request, so both
			// steps depend on this one exchange.
			Comunicator c = Fetcher.generateSecureConnect(headers, Service.PUBLIC_KEY.getUrl(),
					Service.PRIVATE_KEY.getUrl(), null);

			auth.put(UserField.MAIL.getName(), mail);
			auth.put(UserField.USERPASS.getName(), password);
			auth.put(UserField.ROL.getName(), roles);
			auth.put(UserField.REGISTER_OPTION.getName(), registerOption);
			
			response = Fetcher.postToUrl(headers, Service.REGISTER.getUrl(), c.encriptAES(auth.toString()));

			// A null or blank reply counts as failure and falls through to the error object.
			if(response != null && !response.trim().isEmpty()){
				return new JSONObject(c.decritpAES(response));
			}
			
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Error al registrar al usuario", ex);
		}
		return new JSONObject().put("error", true);
	}
	
	/**
	 * Queries by GET with an m parameter, plus r and f when given. The reply is parsed as plain
	 * JSON with no decryption, so no key exchange runs here.
	 */
	public static JSONObject checkMail(String pk, String mail, String rol, String fields) throws JSONException{
		Map<String, String> headers = new HashMap<>();
		String response = "";
		StringBuilder sb = new StringBuilder(Service.CHECK_MAIL.getUrl());
		try {

			headers.put("pk", pk);
			
			sb.append("?m=").append(URLEncoder.encode(mail, "UTF-8"));
			if(rol != null){
				sb.append("&r=").append(rol);
			}
			if(fields != null){
				sb.append("&f=").append(fields);
			}

			
			response = Fetcher.getFromUrl(headers, sb.toString());

			if(response != null && !response.trim().isEmpty()){
				return new JSONObject(response);
			}
			
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Error al registrar al usuario", ex);
		}
		return new JSONObject().put("error", true);
	}
	
	/**
	 * This variant writes ROL, REGISTER_OPTION and possibly USERPASS into the caller's own
	 * JSONObject, so the caller sees these additions after the call returns.
	 */
	public static JSONObject register(String pk, JSONObject auth, String roles, RegisterOption registerOption) throws JSONException{
		Map<String, String> headers = new HashMap<>();
		String response = "";
		try {

			headers.put("pk", pk);
			
			Comunicator c = Fetcher.generateSecureConnect(headers, Service.PUBLIC_KEY.getUrl(),
					Service.PRIVATE_KEY.getUrl(), null);

			// When no password is supplied, an 8-character one from PasswordGenerator is stored.
			// Only a fixed marker is logged, never the value.
			if(!auth.has(UserField.USERPASS.getName())){
				String password = PasswordGenerator.getPassword(8);
				auth.put(UserField.USERPASS.getName(), password);
				logger.log(Level.INFO, "generatedPassword");	
			}
			auth.put(UserField.ROL.getName(), roles);
			auth.put(UserField.REGISTER_OPTION.getName(), registerOption);
			
			response = Fetcher.postToUrl(headers, Service.REGISTER.getUrl(), c.encriptAES(auth.toString()));

			if(response != null && !response.trim().isEmpty()){
				return new JSONObject(c.decritpAES(response));
			}
			
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Error al registrar al usuario", ex);
		}
		return new JSONObject().put("error", true);
		
	}
	
	/**
	 * Sends ouid and bk as Base64-encoded JSON with no AES and returns the raw reply. When the
	 * post throws it returns null, whereas getUploadPicUrl returns an empty string.
	 */
	public static String postPic(String pk, String ouid, String bk){
		Map<String, String> headers = new HashMap<>();
		String response = null;
		
		try{
			headers.put("pk", pk);
			headers.put("Content-transfer-encoding", "base64");
			headers.put("Content-Type", "text/plain;charset=UTF-8");
			
			JSONObject req = new JSONObject();
			req.put("ouid", ouid);
			req.put("bk", bk);
			
			response = Fetcher.postToUrl(headers, Service.POST_PIC.getUrl(), Base64Coder.encodeString(req.toString()));
			
		}catch(Exception ex){
			logger.log(Level.WARNING, "Error al solicitar la URL de Carga de pic");
		}
		
		return response;
	}
	
	public static String getUploadPicUrl(String pk, User request){
		Map<String, String> headers = new HashMap<>();
		String response = "";
		
		try {

			headers.put("pk", pk);
			// The user's ouid goes into the uk query parameter without encoding.
			response = Fetcher.getFromUrl(headers, Service.GET_PIC_URL.getUrl() + "?uk=" + request.getOuid());
			
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Error al solicitar la URL de Carga de pic");
		}
		return response;
		
	}
	
	/**
	 * Checks the tokens cache before any network call. On a miss it exchanges keys, posts the
	 * encrypted mail and password, and adds the Comunicator's AES key to the decrypted reply under
	 * AES_KEY.
	 */
	public static JSONObject login(String pk, String mail, String password) throws JSONException{
		
		Map<String, String> headers = new HashMap<>();
		String response = "";
		JSONObject auth = new JSONObject();

		MemcacheService tokensCache = MemcacheServiceFactory.getMemcacheService("tokens");
		String hash = credentialsCacheKey(mail, password);
		
		//Primero lo buscamos en la cache
		try{
			// Cache errors are logged and fall through to a live login instead of failing it.
			if(tokensCache.contains(hash)){
				response = tokensCache.get(hash).toString();
				return new JSONObject(response);
			}
		}catch (Exception ex) {
			logger.log(Level.WARNING, "Error al obtener información del usuario", ex);
		}
		
		try {
			
			headers.put("pk", pk);
			Comunicator c = Fetcher.generateSecureConnect(headers, Service.PUBLIC_KEY.getUrl(),
					Service.PRIVATE_KEY.getUrl(), null);

			auth.put(UserField.MAIL.getName(), mail.replace(" ", "+"));
			auth.put(UserField.USERPASS.getName(), password);

			response = Fetcher.postToUrl(headers, Service.LOGIN.getUrl(), c.encriptAES(auth.toString()));
			
			logger.log(Level.INFO, "\nLogin Response: {0}", response);
			if(response != null && !response.trim().isEmpty()){
				JSONObject json = new JSONObject(c.decritpAES(response));
				json.put(UserField.AES_KEY.getName(), c.getAesKey());
				
				// The entry is stored only after the reply has decrypted and parsed, so a login
				// that throws before this point is not cached.
				tokensCache.put(hash, response.toString());
				
				return json;
			}
			
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Error al iniciar sesión al usuario", ex);
		}
		return new JSONObject().put("error", true);
	}
	
	/**
	 * Builds the cache key as the lowercase hex SHA-256 of mail, a zero byte, then password,
	 * giving 64 characters. The zero byte keeps ("ab","c") and ("a","bc") from feeding the same
	 * bytes. SHA-256 must exist on every Java platform, so the checked exception is rethrown
	 * unchecked.
	 */
	private static String credentialsCacheKey(String mail, String password) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(mail.getBytes(StandardCharsets.UTF_8));
			md.update((byte) 0);
			md.update(password.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest()) {
				// Masking with 0xff turns byte -1 into 255, which prints as ff, keeping each byte
				// to exactly two digits.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex);
		}
	}
	
	/**
	 * Sends only the AES-encrypted mail and decrypts the reply. Parsing happens outside the try,
	 * so a decrypted reply that is not valid JSON reaches the caller as a JSONException.
	 */
	public static JSONObject getResetPasswordRequest(String pk, String mail) throws JSONException {
		
		Map<String, String> headers = new HashMap<>();
		String response = "";
		
		try {
			
			headers.put("pk", pk);
			
			Comunicator c = Fetcher.generateSecureConnect(headers, Service.PUBLIC_KEY.getUrl(),
					Service.PRIVATE_KEY.getUrl(), null);

			// These headers are added after generateSecureConnect has run, so that call received a
			// map holding only pk.
			headers.put("Content-transfer-encoding", "base64");
			headers.put("Content-Type", "text/plain;charset=UTF-8");
			
			response = Fetcher.postToUrl(headers, Service.RESET_PASSWORD_REQUEST.getUrl(), c.encriptAES(mail));
			response = c.decritpAES(response);
			
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Error al iniciar sesión al usuario", ex);
		}
		if(response != null && !response.trim().isEmpty()){
			return new JSONObject(response);
		}
		return new JSONObject().put("error", true);
	}
	
	/**
	 * Posts the user's ouid with the new password under a fresh key exchange. Unlike
	 * getResetPasswordRequest, the Base64 headers are set before the exchange call.
	 */
	public static JSONObject sendNewPassword(String pk, User user, String password) throws JSONException {
		
		Map<String, String> headers = new HashMap<>();
		String response = "";
		
		try {
			
			headers.put("pk", pk);
			headers.put("Content-transfer-encoding", "base64");
			headers.put("Content-Type", "text/plain;charset=UTF-8");
			
			Comunicator c = Fetcher.generateSecureConnect(headers, Service.PUBLIC_KEY.getUrl(),
					Service.PRIVATE_KEY.getUrl(), null);
			

			JSONObject req = new JSONObject();
			req.put(UserField.OUID.getName(), user.getOuid());
			req.put(UserField.USERPASS.getName(), password);
			
			response = Fetcher.postToUrl(headers, Service.RESET_PASSWORD.getUrl(), c.encriptAES(req.toString()));
			
			response = c.decritpAES(response);
			
			
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Error al iniciar sesión al usuario", ex);
		}
		if(response != null && !response.trim().isEmpty()){
			return new JSONObject(response);
		}
		return new JSONObject().put("error", true);
		
	}
	
	
	/**
	 * Skips the key exchange and uses the session the user already holds: AuthCode carries the
	 * user's token and the cipher uses the user's AES key. Both must therefore be set on the user
	 * before the call.
	 */
	public static JSONObject edit(String pk, User user, JSONObject userData) throws JSONException{
		Map<String, String> headers = new HashMap<>();
		String response = "";
		try {
			logger.log(Level.INFO, "Se realizará una petición de edición");
			headers.put("AuthCode", user.getToken());
			headers.put("Content-transfer-encoding", "base64");
			headers.put("Content-Type", "text/plain;charset=UTF-8");
			Comunicator c = new Comunicator();
			c.initAESCipher(user.getAesKey());
			
			response = Fetcher.postToUrl(headers, Service.EDIT.getUrl(), c.encriptAES(userData.toString()));

			response = c.decritpAES(response);
			
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Error al iniciar sesión al usuario", ex);
		}
		if(response != null && !response.trim().isEmpty()){
			return new JSONObject(response);
		}
		return new JSONObject().put("error", true);
	}
	
	/**
	 * Shorthand for a user who is the responsible party for their own address.
	 */
	public static JSONObject registerAddress(String pk, User user, JSONObject address) throws JSONException{
		return registerAddress(pk, user, user, address);
	}
	
	/**
	 * The responsible user's token and key authenticate and encrypt the request, while the target
	 * user's ouid is appended to the ADD_ADDRESS path. A null user or address skips the call and
	 * returns an empty object. Only an exception sets error to true.
	 */
	public static JSONObject registerAddress(String pk, User responsible, User user, JSONObject address) throws JSONException{
		JSONObject response  = new JSONObject();
		boolean error = false;
		Map<String, String> headers = new HashMap<>();
		try {
			logger.log(Level.INFO, "Registrando dirección {1} para usuario {0}", new Object[]{user, address});
			if(user != null && address != null){
				headers.put("AuthCode", responsible.getToken());
				headers.put("Content-transfer-encoding", "base64");
				headers.put("Content-Type", "text/plain;charset=UTF-8");
				Comunicator c = new Comunicator();
				c.initAESCipher(responsible.getAesKey());
				
				String r = Fetcher.postToUrl(headers, Service.ADD_ADDRESS.getUrl() + "/" + user.getOuid(), c.encriptAES(address.toString()));

				if(r != null && !r.trim().isEmpty()){
					response = new JSONObject(c.decritpAES(r));
				}
			}
		} catch (Exception ex) {
			error = true;
			response.put("error", error);
			logger.log(Level.WARNING, "Error al agregar una dirección del usuario", ex);
		}
		return response;
	}
	
	
	/**
	 * Shorthand for a user reading their own addresses.
	 */
	public static JSONArray retrieveAddress(User user) throws JSONException{
		return retrieveAddress(user, user);
	}
	
	
	/**
	 * Reads by GET from the same ADD_ADDRESS/ouid path used for registering, authenticated by the
	 * holder. Any failure or blank reply gives an empty array, so callers cannot tell an error
	 * from a user with no addresses.
	 */
	public static JSONArray retrieveAddress(User holder, User user) throws JSONException{
		JSONArray response  = new JSONArray();
		boolean error = false;
		Map<String, String> headers = new HashMap<>();
		try {

			headers.put("AuthCode", holder.getToken());
			headers.put("Content-transfer-encoding", "base64");
			headers.put("Content-Type", "text/plain;charset=UTF-8");
			Comunicator c = new Comunicator();
			c.initAESCipher(holder.getAesKey());
			
			String r = Fetcher.getFromUrl(headers, Service.ADD_ADDRESS.getUrl() + "/" + user.getOuid());

			if(r != null && !r.trim().isEmpty()){
				response = new JSONArray(c.decritpAES(r));
			}
		} catch (Exception ex) {
			error = true;
			logger.log(Level.WARNING, "Error al consultar las direcciones del usuario", ex);
		}
		return response;
	}
	
	
	
	/**
	 * Posts the encrypted array to RETRIEVE using the requiring user's token and key, and decrypts
	 * the reply into a JSONArray. Errors are logged and an empty array is returned.
	 */
	public static JSONArray retrieve(User requiring, JSONArray array) {
		
		JSONArray resp = new JSONArray();
		
		try {
			
			Map<String, String> headers = new HashMap<>();
			Comunicator c = new Comunicator();
			c.initAESCipher(requiring.getAesKey());
			headers.put("AuthCode", requiring.getToken());
			headers.put("Content-transfer-encoding", "base64");
			headers.put("Content-Type", "text/plain;charset=UTF-8");
			String response = Fetcher.postToUrl(headers, Service.RETRIEVE.getUrl(), c.encriptAES(array.toString()));
			
			if(response != null && !response.trim().isEmpty()){
				resp = new JSONArray(c.decritpAES(response));
			}
			
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Error al obtener informacion de usuarios", ex);
		}
		
		return resp;
		
	}

	
	
	
	
}
