/*
 * Lazily creates one shared instance and, on that first call only, registers each given class with
 * Objectify; later calls ignore their argument. A failed registration is logged and skipped, so
 * the remaining classes are still registered.
 */
package com.norbebex.dao;

import com.googlecode.objectify.ObjectifyService;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Registra en Objectify las clases indicadas la primera vez que se solicita
 * la instancia.
 */
public class OfyService {
	private static final Logger logger = Logger
			.getLogger(OfyService.class.getName());
	private static OfyService instance;

	private OfyService() {
	}

	public static synchronized OfyService getInstance(Class<?>[] classes) {
		if (instance == null) {
			instance = new OfyService();

			logger.log(Level.INFO, "Registrando {0} clases",
					classes.length);
			for (Class<?> clazz : classes) {
				try {
					ObjectifyService.register(clazz);
				} catch (Throwable ex) {
					logger.log(Level.WARNING, "Error al registrar " + clazz, ex);
				}
			}
		}
		return instance;
	}
}
