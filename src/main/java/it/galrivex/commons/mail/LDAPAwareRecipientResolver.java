package it.galrivex.commons.mail;

import it.galrivex.commons.templates.TemplateProcessor;
import it.galrivex.commons.util.SpringLdapUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.ldap.ContextSource;
import org.springframework.ldap.LdapTemplate;

/**
 * A {@link RecipientResolver} that can interpret both an LDAP account
 * identifier and an email address to determine the recipient.
 */
public class LDAPAwareRecipientResolver extends TemplateProcessor implements RecipientResolver, InitializingBean {

	protected final Logger log = Logger.getLogger(getClass());
	/**
	 * Entries may hold template placeholders; each one is merged before it is looked up.
	 */
	private String[] recipients;

	/**
	 * Spring LDAP template used to access LDAP server..
	 */
	private LdapTemplate template;
	/**
	 * Name of the LDAP attribute that contains the lookup attribute ID (what we
	 * will search for against the LDAP server)
	 */
	private String lookupAttributeName = DEFAULT_LOOKUP_ATTRIBUTE_NAME;

	/**
	 * Name of the LDAP attribute that contains the mail id associated to the
	 * recipient.
	 */
	private String mailAttributeName = DEFAULT_MAIL_ATTRIBUTE_NAME;

	private static final String DEFAULT_LOOKUP_ATTRIBUTE_NAME = "sAMAccountName";

	private static final String DEFAULT_MAIL_ATTRIBUTE_NAME = "mail";

	/**
	 * Each merged entry containing "@" is used as an address; any other entry is looked up in LDAP
	 * as an account id.
	 */
	public String[] resolveRecipients(Map<String, Object> model) {
		List<String> resolvedRecipients = new ArrayList<String>();
		for (String recipient : recipients) {
			String mergedRecipient = merge(recipient, model);
			if (!mergedRecipient.contains("@")) {
				try {
					resolvedRecipients.add(resolveMailById(mergedRecipient));
				} catch (UnresolvableRecipientException e) {
					// An id that cannot be resolved is logged and dropped, so the result can hold
					// fewer addresses than configured, or none.
					log.error("unresolvable recipient: " + e.getUnresolvedRecipient());
				}
			} else
				resolvedRecipients.add(mergedRecipient);

		}
		return resolvedRecipients.toArray(new String[resolvedRecipients.size()]);
	}

	@Required
	public final void setContextSource(ContextSource contextSource) {
		template = new LdapTemplate(contextSource);
	}

	/**
	 * Creates a resolver without LDAP connection; a context source must be set
	 * before ids can be resolved.
	 */
	public LDAPAwareRecipientResolver() {
	}

	/**
	 * 
	 * @param template
	 *            the {@link LdapTemplate} instance used to interact with the
	 *            LDAP server.
	 */
	public LDAPAwareRecipientResolver(LdapTemplate template) {
		this.template = template;
	}

	public LDAPAwareRecipientResolver(ContextSource contextSource) {
		this.setContextSource(contextSource);
	}

	/**
	 * Given an LDAP account id provides the corresponding mail account that is
	 * used as recipient for our email message.
	 * 
	 * @param uid
	 *            the id to be translated into an email address.
	 * @return a valid email address.
	 * @throws UnresolvableRecipientException
	 *             when no mail is found for the given id.
	 */
	public String resolveMailById(String uid) throws UnresolvableRecipientException {
		// The uid is escaped first so that characters like "*" or ")" in it cannot change the
		// search filter.
		List results = SpringLdapUtils.searchAttributeByFilter("("+lookupAttributeName+"=" + escapeFilterValue(uid) + ")", mailAttributeName,
				template);
		// Only the first match is used when several entries share the same id.
		String mail = (results.size() > 0 ? (String) results.get(0) : null);

		if (mail == null) {
			throw new UnresolvableRecipientException("could not translate given uid '" + uid + "' to a mail", uid);
		}

		return mail;
	}

	/**
	 * Escapes the characters that have a special meaning in an LDAP search
	 * filter value (RFC 4515).
	 */
	private static String escapeFilterValue(String value) {
		if (value == null)
			return null;
		// Example: "a*b" becomes "a\2ab".
		StringBuilder escaped = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\': escaped.append("\\5c"); break;
			case '*': escaped.append("\\2a"); break;
			case '(': escaped.append("\\28"); break;
			case ')': escaped.append("\\29"); break;
			case '\0': escaped.append("\\00"); break;
			default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

	public void afterPropertiesSet() throws Exception {
		// Only an empty array is refused here; recipients being set at all is left to the
		// @Required check.
		if (recipients.length == 0)
			throw new BeanInitializationException("at least a recipient must be specified!");
	}

	@Required
	public void setRecipients(String[] recipients) {
		this.recipients = recipients;
	}

	public void setLookupAttributeName(String lookupAttributeName) {
		this.lookupAttributeName = lookupAttributeName;
	}

	public void setMailAttributeName(String mailAttributeName) {
		this.mailAttributeName = mailAttributeName;
	}
}
