package com.norbebex.security;

import com.norbebex.entity.User;
import com.norbebex.enums.UserField;
import com.norbebex.helper.UserHolder;
import com.norbebex.service.UserService;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * AUTENTICACION REMOTA
 * 
 * Sobrecarga el metodo de autenticación. Ahora un usuario se autentica por el
 * servidor remoto para su proyecto cliente.
 * 
 *
 */
public class OcAuthenticationProvider implements AuthenticationProvider {
	
	private final static Logger logger = Logger.getLogger(OcAuthenticationProvider.class.getName());
	private UserService userService;
	private String proyectCode;
	
	public void setProyectCode(String proyectCode) {
		this.proyectCode = proyectCode;
	}

	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	@Override
	public Authentication authenticate(Authentication token) throws AuthenticationException {
		if (token instanceof UsernamePasswordAuthenticationToken) {
			String candidate = token.getCredentials().toString();
			try {
				JSONObject response = UserHolder.login(proyectCode, token.getName(), candidate);
				// la respuesta trae token y clave AES, por eso no se registra su contenido
				logger.log(Level.INFO, "Respuesta al login recibida: {0}", response != null);
				
				if (response != null) {
					User u = null;
					int tries = 0;
					if (response.has(UserField.OUID.getName())) {
						do {
							u = userService.loadByOUID(response.getString(UserField.OUID.getName()));
						} while (tries++ < 3 && u == null);
					} // if
					
					if (u != null) {
						// actualzar este usuario en el sistema con el nuevo token
						u.setToken(response.getString(UserField.TOKEN.getName()));
						u.setAesKey(response.getString(UserField.AES_KEY.getName()));
						u.setRol(response.getJSONArray(UserField.ROL.getName()).toString());
						userService.save(u);
						
						// convertir los roles aquellos a objetos de spring
						List<GrantedAuthority> AUTHORITIES = new ArrayList<GrantedAuthority>();
						JSONArray array = response.getJSONArray(UserField.ROL.getName());
						for (int i = 0; i < array.length(); i++) {
							AUTHORITIES.add(new SimpleGrantedAuthority(array.getString(i)));
						} // for
						
						// crear el token para el usuario
						UsernamePasswordAuthenticationToken validUser = new UsernamePasswordAuthenticationToken(
								u.getKey().getString(), 
								token.getCredentials(), 
								AUTHORITIES);
						validUser.setDetails(token.getDetails());
						return validUser;
					} // if
				} // if
			} catch (Exception ex) {
				logger.log(Level.WARNING, "Error al realizar el login", ex);
			} // try
			throw new BadCredentialsException("Usuario o contraseña incorrectos");
		} // if
		return null;
	}

	@Override
	public boolean supports(Class<?> clazz) {
		return clazz.isAssignableFrom(OcAuthenticationToken.class);
	}

}
