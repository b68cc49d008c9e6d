/*
 * Registers DateFromTextBinder as the editor Spring uses to turn text into any java.util.Date
 * property of the registry.
 */
package com.norbebex.utils;

import java.util.Date;

import org.springframework.beans.PropertyEditorRegistrar;
import org.springframework.beans.PropertyEditorRegistry;

public class CustomDateFromTextEditor implements PropertyEditorRegistrar {

    @Override
    public void registerCustomEditors(PropertyEditorRegistry registry) {
        registry.registerCustomEditor(Date.class, new DateFromTextBinder());
    }
}
