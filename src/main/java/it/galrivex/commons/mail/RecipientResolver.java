package it.galrivex.commons.mail;

import java.util.Map;

/**
 * Turns configured recipients into the email addresses a message is sent to.
 */
public interface RecipientResolver {
	/**
	 * Resolves the email addresses to be used as recipients.
	 * 
	 * @param model
	 *            the model to be used if interpolation is to be applied to the
	 *            recipients.
	 * @return the resolved email addresses.
	 */
	public String[] resolveRecipients(Map<String, Object> model);
}
