/*
 * STAND-IN for JPedal's PdfException (no registry serves a JPedal whose PdfDecoder is a Pageable).
 */
package org.jpedal.exception;

public class PdfException extends Exception {

    private static final long serialVersionUID = 1L;

    public PdfException(String message, Throwable cause) {
        super(message, cause);
    }
}
