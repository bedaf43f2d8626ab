/*
 * Spring property editor that parses text to Integer with the default-locale number format and
 * turns empty text into null.
 */
package it.galrivex.commons.util;

import java.text.NumberFormat;

import org.springframework.beans.propertyeditors.CustomNumberEditor;

public class IntegerEditor extends CustomNumberEditor {
    public IntegerEditor() throws IllegalArgumentException {
        super(Integer.class, NumberFormat.getInstance(), true);
    }
}
