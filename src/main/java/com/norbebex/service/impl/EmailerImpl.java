/*
 * Builds the app's HTML mails and hands each to queueMail, using the sender address and label
 * given through the setters. The welcome mail asks the accounts service for the user's address
 * first. The recovery mail is sent to the address the caller gives. Both put links to the host
 * that the current request came to.
 */
package com.norbebex.service.impl;

import com.norbebex.Controls;
import com.norbebex.entity.User;
import com.norbebex.enums.UserField;
import com.norbebex.helper.UserHolder;
import com.norbebex.service.Emailer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's mails, queued on Controls.QUEUE_MAIL through Emailer.queueMail.
 */
public class EmailerImpl extends Emailer {

	private static final Logger logger = Logger.getLogger(EmailerImpl.class.getName());
	private String senderAddress;
	private String senderLabel;

	public void setSenderAddress(String senderAddress) {
		this.senderAddress = senderAddress;
	}

	public void setSenderLabel(String senderLabel) {
		this.senderLabel = senderLabel;
	}

	/**
	 * The receiver's address is the one the accounts service holds for the user.
	 */
	@Override
	public void sendWelcomeMail(HttpServletRequest req, User user) {
		// The retrieve call takes a one-element array holding the user's ouid. optJSONObject(0) is
		// null when the answer is empty, which sends the method to the warning below.
		JSONObject profile = UserHolder.retrieve(user, new JSONArray().put(user.getOuid())).optJSONObject(0);
		if (profile == null) {
			logger.log(Level.WARNING, "No se encontró el correo del usuario {0}", user.getOuid());
			// No profile means no mail is queued, and the caller is not told.
			return;
		}
		// getString throws JSONException when the profile has no mail key.
		String mail = profile.getString(UserField.MAIL.getName());
		queueMail(senderAddress, senderLabel, mail, mail, "Bienvenido",
				"<p>Bienvenido a " + senderLabel + ".</p><p><a href=\"" + getHost(req) + "/login\">Iniciar sesión</a></p>");
	}

	/**
	 * The link opens GET /reset/password?rk= on the host the request came to.
	 */
	@Override
	public void sendRecoveryPassword(HttpServletRequest req, User user, User target, String mail, String rk) {
		try {
			// The rk is URL-encoded so characters such as '+' or '/' reach the reset page intact
			// as a query value.
			String link = getHost(req) + "/reset/password?rk=" + URLEncoder.encode(rk, "UTF-8");
			queueMail(senderAddress, senderLabel, mail, mail, Controls.RESET_PASSWORD_SUBJECT,
					"<p>Para crear una nueva contraseña abre este enlace:</p><p><a href=\"" + link + "\">" + link + "</a></p>");
		} catch (UnsupportedEncodingException ex) {
			logger.log(Level.WARNING, "No se pudo armar el enlace", ex);
		}
	}

	private static String getHost(HttpServletRequest req) {
		StringBuffer url = req.getRequestURL();
		return url.substring(0, url.length() - req.getRequestURI().length()) + req.getContextPath();
	}
}
