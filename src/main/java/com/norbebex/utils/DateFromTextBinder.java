/*
 * Converts bound text to a Date through DateHelper.parse, keeping null for blank input but
 * rejecting non-blank text that yields no date.
 */
package com.norbebex.utils;

import java.beans.PropertyEditorSupport;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DateFromTextBinder extends PropertyEditorSupport {

    private static final Logger logger = Logger.getLogger(DateFromTextBinder.class.getName());

    @Override
    public void setAsText(String text) throws IllegalArgumentException {
        logger.log(Level.INFO, "Convirtiendo al fecha {0} de texto a date", text);
        try {
            setValue(DateHelper.parse(text));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Error al establecer desde texto " + text, ex);
            setValue(null);
        }
        // Null or blank text leaves the value null without error. Text such as "abc" parses to
        // null and is rejected here with IllegalArgumentException.
        if (getValue() == null && text != null && !text.trim().isEmpty()) {
            throw new IllegalArgumentException("No se pudo convertir la fecha " + text);
        }
    }
}
