/*
 * Turns a string into a Date. A string of digits only is read as milliseconds since the epoch.
 * Anything else is tried against a fixed list of patterns in order, and the first one that reads
 * the whole text wins. Patterns are read in Controls.TIME_ZONE, and date-only results are reset to
 * midnight in that zone. Null, blank or unreadable input returns null instead of throwing.
 */
package com.norbebex.utils;

import com.norbebex.Controls;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class DateHelper {

    private static final Logger logger = Logger.getLogger(DateHelper.class.getName());

    /**
     * Order matters: the three date-only patterns come first and are parsed strictly, and a match
     * must consume the whole text. Input with a time part therefore fails them and moves on to the
     * later, lenient patterns. The quoted 'Z' is matched as a letter, and no offset is read from
     * it.
     */
    private static final String[] formats = {"dd/MM/yyyy", "yyyy-MM-dd", "dd-MM-yyyy", "dd/MM/yyyy hh:mm:ss", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"};

    public static Date parse(String dateValue) {
        Date d1 = null;
        boolean error = false;
        Locale local = new Locale("es", "MX");

        // The pattern also matches the empty string; parseLong then throws, as it does for digits
        // beyond the long range. Both cases fall through to the pattern list, where empty text
        // returns null. "86400000" becomes the instant 86,400,000 ms after the epoch.
        if (dateValue != null && dateValue.matches("\\d*")) {
            try {
                long timestamp = Long.parseLong(dateValue);
                d1 = new Date(timestamp);
                return d1;
            } catch (Exception ex) {
                logger.log(Level.INFO, "Se recibió un string");
            }
        }

        // The loop repeats while the last attempt failed and patterns remain; error is reset on
        // success, so it stops at the first match.
        if (dateValue != null && !dateValue.trim().isEmpty()) {
            int i = 0;
            do {

                SimpleDateFormat simpledateFormat = new SimpleDateFormat(formats[i], local);
                simpledateFormat.setTimeZone(Controls.TIME_ZONE);
                // las fechas se leen estrictas; las horas "hh" siguen tomando 0-23
                simpledateFormat.setLenient(i >= 3);
                try {

                    // solo vale el formato que lee todo el texto
                    ParsePosition position = new ParsePosition(0);
                    d1 = simpledateFormat.parse(dateValue, position);
                    // When nothing matches, parse returns null and leaves the index at 0, so total
                    // failures are rejected here too. The bound is the trimmed length, so trailing
                    // spaces after a full match are accepted.
                    if (position.getIndex() < dateValue.trim().length()) {
                        d1 = null;
                        throw new ParseException(dateValue, position.getIndex());
                    }
                    error = false;
                    // los formatos de solo fecha se pasan a un calendario con la zona horaria configurada, a medianoche
                    if (i < 3) {
                        Calendar original = Calendar.getInstance(Controls.TIME_ZONE, local),
                                fix = Calendar.getInstance(Controls.TIME_ZONE, local);
                        original.setTime(d1);
                        // clear() zeroes every field, so only year, month and day survive, with
                        // the time of day at zero.
                        fix.clear();
                        fix.set(Calendar.YEAR, original.get(Calendar.YEAR));
                        fix.set(Calendar.MONTH, original.get(Calendar.MONTH));
                        fix.set(Calendar.DAY_OF_MONTH, original.get(Calendar.DAY_OF_MONTH));
                        d1 = fix.getTime();
                    }
                } catch (ParseException e) {
                    logger.log(Level.FINE, "Error al convertir la fecha {0}", dateValue);
                    error = true;
                }
                i++;
            } while (error && i < formats.length);
        }
        return d1;
    }
}
