/*
 * Checked exception raised when an identifier cannot be turned into a mail address. Every
 * constructor also records that identifier, so a caller that catches it can report which recipient
 * failed.
 */
package it.galrivex.commons.mail;

public class UnresolvableRecipientException extends Exception {
	/**
	 * Package-private, so code in this package can also read or set it directly.
	 */
	String unresolvedRecipient;

	public String getUnresolvedRecipient() {
		return unresolvedRecipient;
	}

	public UnresolvableRecipientException(String unresolvedRecipient) {
		super();
		this.unresolvedRecipient = unresolvedRecipient;
	}

	public UnresolvableRecipientException(String message, String unresolvedRecipient) {
		super(message);
		this.unresolvedRecipient = unresolvedRecipient;
	}

	public UnresolvableRecipientException(String message, Throwable cause, String unresolvedRecipient) {
		super(message, cause);
		this.unresolvedRecipient = unresolvedRecipient;
	}

	public UnresolvableRecipientException(Throwable cause, String unresolvedRecipient) {
		super(cause);
		this.unresolvedRecipient = unresolvedRecipient;
	}

}
