/*
 * Sends template-driven mails: subject, text, HTML body, sender, encoding and recipients are
 * configured as templates and merged with a model given on each call. The sendMail overloads form
 * a chain in which each merges one more part from its configuration and passes it on, until the
 * last hands everything to SpringMailUtils with the configured JavaMailSender. Callers can enter
 * the chain at any level to supply parts themselves. afterPropertiesSet must run before sending,
 * because it builds the mail sender and recipient resolver when they were not set directly.
 */
package it.galrivex.commons.mail;

import it.galrivex.commons.templates.TemplateProcessor;
import it.galrivex.commons.util.SpringMailUtils;

import java.io.File;
import java.util.Map;
import java.util.Properties;

import javax.activation.FileTypeMap;
import javax.mail.Session;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.ldap.ContextSource;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.util.Assert;

public class TemplatingMailer extends TemplateProcessor implements InitializingBean {
	private String fromAddress;
	private String subject;
	private String plainText;
	private String htmlText;
	private String encoding;

	/**
	 * These connection settings are used only by afterPropertiesSet to build a JavaMailSender when
	 * none was injected. They have no effect once javaMailSender is set.
	 */
	private Integer port;
	private String defaultEncoding;
	private FileTypeMap defaultFileTypeMap;
	private String hostname;
	private String username;
	private String password;
	private Properties javaMailProperties;
	private Session session;

	private JavaMailSender javaMailSender;

	private AttachmentResolver attachmentResolver;
	private RecipientResolver recipientResolver;
	private ContextSource contextSource;
	private String[] recipients;

	/**
	 * Entry point that takes only a model. With no attachment resolver configured, attachments
	 * stay null and the mail is sent without them.
	 */
	public void sendMail(Map<String, Object> model) {
		File[] attachments = null;
		if (attachmentResolver != null) {
			attachments = attachmentResolver.resolveAttachments(model);
		}
		sendMail(attachments, model);

	}

	public void sendMail(File[] attachments, Map<String, Object> model) {
		String mergedEncoding = merge(encoding, model);
		sendMail(mergedEncoding, attachments, model);
	}

	public void sendMail(String encoding, File[] attachments, Map<String, Object> model) {
		String mergedSubject = merge(subject, model);
		String mergedText = merge(plainText, model);
		String mergedHtmlText = merge(htmlText, model);
		sendMail(mergedSubject, mergedText, mergedHtmlText, encoding, attachments, model);

	}

	public void sendMail(String subject, String text, String htmlText, String encoding, File[] attachments,
			Map<String, Object> model) {
		String mergedFrom = merge(fromAddress, model);
		sendMail(mergedFrom, subject, text, htmlText, encoding, attachments, model);
	}

	/**
	 * Recipients are resolved last, from the same model used for the other parts.
	 * recipientResolver stays null until it is set or built by afterPropertiesSet.
	 */
	public void sendMail(String from, String subject, String text, String htmlText, String encoding,
			File[] attachments, Map<String, Object> model) {
		String[] resolvedRecipients = recipientResolver.resolveRecipients(model);
		sendMail(from, resolvedRecipients, subject, text, htmlText, encoding, attachments);
	}

	public void sendMail(String from, String[] to, String subject, String text, String htmlText, String encoding,
			File[] attachments) {
		SpringMailUtils.sendMail(from, to, subject, text, htmlText, encoding, attachments, javaMailSender);
	}

	/**
	 * Checks run in order: first a sender, then recipients, then the from address. A failed Assert
	 * throws IllegalArgumentException and stops bean creation.
	 */
	public void afterPropertiesSet() throws Exception {
		if (javaMailSender == null) {
			Assert.notNull(hostname, "either a javaMailSender or hostname must be specified!");
			javaMailSender = SpringMailUtils.newJavaMailSender(hostname, username, password, javaMailProperties,
					defaultEncoding, defaultFileTypeMap, port, session);
		}
		// Falls back to an LDAPAwareRecipientResolver over the plain recipients list. Entries
		// containing '@' are used as addresses, and the others are looked up as account ids.
		if (recipientResolver == null) {
			Assert.notNull(recipients, "either a recipient resolver or a recipient list must be specified!");
			LDAPAwareRecipientResolver resolver;
			recipientResolver = (resolver = new LDAPAwareRecipientResolver());
			if (contextSource != null)
				resolver.setContextSource(contextSource);
			resolver.setRecipients(recipients);
			// Passes this mailer's templating service on so that recipient entries are merged with
			// the model too.
			resolver.setTemplatingService(templatingService);
		}
		Assert.notNull(fromAddress, "fromAddress must be set");
	}

	@Required
	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	public void setRecipients(String[] recipients) {
		this.recipients = recipients;
	}

	public void setSubject(String messageSubject) {
		this.subject = messageSubject;
	}

	public void setPlainText(String plainText) {
		this.plainText = plainText;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setHtmlText(String htmlText) {
		this.htmlText = htmlText;
	}

	public void setJavaMailSender(JavaMailSender javaMailSender) {
		this.javaMailSender = javaMailSender;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public final void setContextSource(ContextSource contextSource) {
		this.contextSource = contextSource;
	}

	/**
	 * Null is rejected with IllegalArgumentException. To send without attachments, leave this
	 * setter uncalled.
	 */
	public void setAttachmentResolver(AttachmentResolver attachmentResolver) {
		Assert.notNull(attachmentResolver, "you can't set a null attachment resolver!");
		this.attachmentResolver = attachmentResolver;
	}

	public void setRecipientResolver(RecipientResolver recipientResolver) {
		Assert.notNull(recipientResolver, "you can't set a null recipient resolver!");
		this.recipientResolver = recipientResolver;
	}

	public void setDefaultEncoding(String defaultEncoding) {
		this.defaultEncoding = defaultEncoding;
	}

	public void setDefaultFileTypeMap(FileTypeMap defaultFileTypeMap) {
		this.defaultFileTypeMap = defaultFileTypeMap;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}



	public void setJavaMailProperties(Properties javaMailProperties) {
		this.javaMailProperties = javaMailProperties;
	}



	public void setSession(Session session) {
		this.session = session;
	}

	/**
	 * Variant for a single in-memory attachment. It merges every configured part and the
	 * attachment name with the model, then sends directly, bypassing the chain and the attachment
	 * resolver.
	 */
	public void sendMail(String attachmentName, ByteArrayResource attachment, Map<String,Object> model) {
		String[] resolvedRecipients = recipientResolver.resolveRecipients(model);
		String mergedFrom = merge(fromAddress, model);
		String mergedSubject = merge(subject, model);
		String mergedPlainText = merge(plainText, model);
		String mergedHtmlText = merge(htmlText, model);
		String mergedAttachmentName = merge(attachmentName, model);
		String mergedEncoding = merge(encoding, model);
		
		SpringMailUtils.sendMail(mergedFrom,
				resolvedRecipients,
				mergedSubject,
				mergedPlainText,
				mergedHtmlText,
				mergedEncoding,
				mergedAttachmentName,
				attachment,
				javaMailSender);
		
	}
	
	/**
	 * Uses the given plainText template in place of the configured one, sends no HTML body and
	 * passes a null encoding. The subject, sender, recipients and any resolved attachments still
	 * come from configuration.
	 */
	public void sendMail(String plainText,Map<String,Object> model){
		String mergedText = merge(plainText, model);
		
		String mergedFrom = merge(fromAddress, model);
		String[] resolvedRecipients = recipientResolver.resolveRecipients(model);
		String mergedSubject = merge(subject, model);
		File[] attachments = null;
		if(attachmentResolver != null)
			attachments = attachmentResolver.resolveAttachments(model);
		SpringMailUtils.sendMail(mergedFrom, 
				resolvedRecipients, 
				mergedSubject, 
				mergedText, 
				null, 
				null,
				attachments,
				javaMailSender);
	}
}
