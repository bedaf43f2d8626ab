package it.galrivex.commons.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Classe di utilità per testi HTML e URL.
 */
public class HTMLUtils {

    private HTMLUtils() {}

    /**
     * Decodifica una stringa codificata per un URL (UTF-8).
     *
     * @param text testo codificato.
     * @return il testo decodificato.
     */
    public static String urlDecode(String text) {
        try {
            // '+' becomes a space and %XX sequences are decoded as UTF-8 bytes. A malformed escape
            // throws IllegalArgumentException.
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this only wraps the checked exception.
            throw new IllegalStateException("UTF-8 not supported", e);
        }
    }
}
