/*
 * Serves login-related endpoints: mail checks against UserHolder for the configured project code,
 * login and logout views and redirects, and a password reset flow. The reset runs in three
 * requests. A POST finds the user by OUID, saves a SecureUrl and mails its key string. A GET with
 * that key as rk marks a valid link visited. A POST with rk and the new password sends it through
 * UserHolder, deletes the SecureUrl and forwards to the Spring Security check. Collaborators and
 * the project code come through setters, and every handler that uses them needs them set first.
 */
package com.norbebex.security;

import com.googlecode.objectify.Key;
import com.norbebex.Controls;
import com.norbebex.entity.SecureUrl;
import com.norbebex.entity.User;
import com.norbebex.entity.view.UserView;
import com.norbebex.enums.UserField;
import com.norbebex.helper.UserHolder;
import com.norbebex.service.Emailer;
import com.norbebex.service.SecureUrlService;
import com.norbebex.service.UserService;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class LoginController {
	
	private UserService userService;
	private SecureUrlService secureUrlService;
	/**
	 * Passed as the first argument to every UserHolder call in this class.
	 */
	private String proyectCode;
	/**
	 * May be left null; requestResetPassword then answers with error=true and sends no mail.
	 */
	private Emailer emailer;
	
	private static final Logger logger = Logger.getLogger(LoginController.class.getName());
	
	public void setSecureUrlService(SecureUrlService secureUrlService) {
		this.secureUrlService = secureUrlService;
	}

	public void setUserService(UserService<? extends User, ? extends UserView> userService) {
		this.userService = userService;
	}

	public void setProyectCode(String proyectCode) {
		this.proyectCode = proyectCode;
	}
	
	public void setEmailer(Emailer emailer) {
		this.emailer = emailer;
	}
	
	/**
	 * Verifica que el sea posible utilizar el recurso
	 * 
	 * @param mail
	 * @return
	 */
	@RequestMapping(value = "/check", method = RequestMethod.GET, produces = "application/json;charset=UTF-8")
	public @ResponseBody String checkMail(
			@RequestParam(value = "m") String mail, 
			@RequestParam(value = "r") String rol,
			@RequestParam(value = "f", required = false) String fields) throws JSONException {
		JSONObject response = UserHolder.checkMail(proyectCode, mail, rol, fields);		
		// The OUID is replaced only when a local user matches it; with no match the OUID stays in
		// the response returned to the client.
		if (response != null && response.has(UserField.OUID.getName())) {
			try {
				User user = userService.loadByOUID(response.getString(UserField.OUID.getName()));
				if (user != null) {
					response.put("uk", user.getKey().getString());
					response.remove(UserField.OUID.getName());
				} // if
			} catch (JSONException ex) {
				logger.log(Level.WARNING, "Error al recuperar el usuario", ex);
			} // try
		} // if
		
		// A null answer from UserHolder becomes an empty JSON object, not an error.
		return response != null ? response.toString() : "{}"; 
	}
	
	/**
	 * Realizar la redirección inicial al login del usuario
	 * 
	 * @return
	 */
	@RequestMapping(value = {"/logged", "/elogged"}, method = RequestMethod.GET)
	public void redirectInitialLoggin(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// Both /logged and /elogged send the browser to the site root.
		resp.sendRedirect("/");
	}
	
	@RequestMapping(value = "/invalidate", method = { RequestMethod.GET, RequestMethod.POST })
	private @ResponseBody String invalidateSession() {
		return "invalid";
	}
	
	@RequestMapping(value = "/login", method = RequestMethod.GET)
	public ModelAndView login(ModelMap model, HttpServletRequest req) {

		return new ModelAndView(Controls.View.LOGIN.getTiles(), model);

	}
	
	// customize the error message
	@RequestMapping(value = "/loginfailed", method = RequestMethod.GET)
	public ModelAndView loginerror(ModelMap model, HttpServletRequest req) {

		model.addAttribute("error", "Error Message");
		return new ModelAndView(Controls.View.LOGIN.getTiles());

	}
	
	@RequestMapping(value = "/logout", method = RequestMethod.GET)
	public String logout(ModelMap model, HttpServletRequest req) {
		return "redirect:/";
	}
	
	// ===========================================================================================================================
	// RESTABLECER LA CONTRASEÑA
	// ===========================================================================================================================

	@RequestMapping(value = "/reset/password/request", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public @ResponseBody String requestResetPassword(@RequestParam(value = "mail") String mail, HttpServletRequest req) throws JSONException {
		JSONObject json = new JSONObject();
		// Stays false only when the response has an OUID, an emailer is set and nothing throws.
		boolean error = false;
		
		try {
			JSONObject response = UserHolder.getResetPasswordRequest(proyectCode, mail);
			if (response != null && response.has(UserField.OUID.getName())) {
				if (emailer != null) {
					// recuperar el usuario
					User user = userService.loadByOUID(response.getString(UserField.OUID.getName()));
					
					// almacenar la configuración para la password
					SecureUrl secureUrl = new SecureUrl(user.getKey(), mail);
					// This key's string is what the mail carries, and it comes back later as the
					// rk parameter.
					Key<SecureUrl> secureUrlKey = secureUrlService.save(secureUrl);
					
					// enviar el correo electrónico
					emailer.sendRecoveryPassword(req, user, mail, secureUrlKey.getString());
				} // if
				else {
					error = true;
				} // else
			} // if
			else {
				error = true;
			} // else
		} catch (Exception ex) {
			// A null user from loadByOUID fails at user.getKey() and lands here too, so the client
			// gets error=true rather than a server error.
			error = true;
			logger.log(Level.WARNING, "Error al solicitar enlace de cambio de contraseña", ex);
		} // try
		
		// generar la salida
		json.put("error", error);
		logger.log(Level.INFO, "Returning error={0}", error);
		return json.toString();
	}

	@RequestMapping(value = "/reset/password", method = RequestMethod.GET)
	public ModelAndView resetPassword(ModelMap model, @RequestParam("rk") String rk) {
		// rk is put in the model before loading, so the view gets it even if loading fails.
		model.put("rk", rk);
		try {
			// If loading throws or returns null, the catch logs it and "valid" is never put in the
			// model.
			SecureUrl secureUrl = secureUrlService.load(rk);
			
			boolean valid = secureUrl.isValid();
			model.put("valid", valid);
			
			// Visited is set and saved only for a valid link.
			if (valid) {
				secureUrl.setVisited();
				secureUrlService.save(secureUrl);
			} // if
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Error", ex);
		} // try
		return new ModelAndView(Controls.View.RESET_PASSWORD.getTiles(), model);
	}
	
	@RequestMapping(value = "/reset/password", method = RequestMethod.POST)
	public String resetPassword(
			@RequestParam(value = "p") String password,
			@RequestParam(value = "rk") String rk) {
		// This load sits outside the try, so its exceptions propagate instead of returning
		// "/login".
		SecureUrl secureUrl = secureUrlService.load(rk);
		try {
			// the link is good until its password is set
			if (secureUrl == null)
				return "/login";
			// The cast lets sendNewPassword receive a User.
			User user = (User) userService.load(secureUrl.getUserKey());
			JSONObject response = UserHolder.sendNewPassword(proyectCode, user, password);
			// optBoolean defaults to false, so a response lacking "error" counts as success.
			if (response == null || response.optBoolean("error", false))
				return "/login";
			else {
				 // Deleting the SecureUrl means a later POST with the same rk finds none and
				 // returns "/login".
				 secureUrlService.delete(Key.<SecureUrl>create(rk));
				 // los valores se codifican para que caracteres como '&' no corten los parámetros
				 return "forward:/j_spring_security_check?j_username=" + URLEncoder.encode(secureUrl.getMail(), "UTF-8")
						 + "&j_password=" + URLEncoder.encode(password, "UTF-8");
			} // else
		} catch (Exception ex) {
			// Any failure after the load ends at the login view.
			logger.log(Level.WARNING, "Error al cambiar el password del usuario", ex);
		} // try
		return "/login";
	}
	
} // class
