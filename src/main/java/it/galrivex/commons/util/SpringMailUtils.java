/*
 * Builds and sends MIME emails through a JavaMailSender and can configure such a sender. Each
 * sendMail wraps its arguments in a MimeMessagePreparator whose prepare callback runs inside send;
 * prepare delegates recipients, sender, subject and body to newMimeMessageHelper and then adds the
 * attachments. newJavaMailSender copies only the non-null settings onto a new JavaMailSenderImpl
 * and requires a host.
 */
package it.galrivex.commons.util;

import java.io.File;
import java.util.Properties;

import javax.activation.FileTypeMap;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.mail.javamail.MimeMessagePreparator;
import org.springframework.util.Assert;

/**
 * utility class with useful methods to send emails
 * 
 *
 */
public class SpringMailUtils {

	private SpringMailUtils() {

	}

	/**
	 * sends a mail with single attachment
	 */
	public static void sendMail(final String fromAddress, final String[] recipients,
			final String messageSubject, final String plainText, final String htmlText,
			final String encoding, final String attachmentName,
			final ByteArrayResource attachment, JavaMailSender javaMailSender) {

		MimeMessagePreparator preparator = new MimeMessagePreparator() {
			@Override
			public void prepare(MimeMessage mimeMessage) throws Exception {

				// A null attachment means a message without parts for files; attachmentName is
				// used only when an attachment is present.
				boolean attachmentExists = (attachment != null);

				MimeMessageHelper message = newMimeMessageHelper(mimeMessage,
						attachmentExists, encoding, recipients, fromAddress,
						plainText, htmlText, messageSubject);

				if (attachmentExists) {
					message.addAttachment(attachmentName, attachment);
				}

			}
		};

		// prepare runs during this call, on the message that send creates.
		javaMailSender.send(preparator);

	}

	/**
	 * sends a mail with multiple attachments (might just be a single one)
	 */
	public static void sendMail(final String fromAddress, final String[] recipients,
			final String messageSubject, final String plainText, final String htmlText,
			final String encoding, final File[] attachments,
			JavaMailSender javaMailSender) {

		MimeMessagePreparator preparator = new MimeMessagePreparator() {

			@Override
			public void prepare(MimeMessage mimeMessage) throws Exception {

				// A null array and an empty one both count as no attachments, keeping the message
				// single-part unless both texts are given.
				boolean attachmentExists = ((attachments != null) && (attachments.length > 0));

				MimeMessageHelper message = newMimeMessageHelper(mimeMessage,
						attachmentExists, encoding, recipients, fromAddress,
						plainText, htmlText, messageSubject);

				if (attachmentExists) {
					for (File file : attachments) {
						// Each file is attached under its own name, so two files with the same
						// name give two parts with the same name.
						message.addAttachment(file.getName(), file);
					}
				}
			}
		};

		javaMailSender.send(preparator);
	}

	/**
	 * Multipart is needed for attachments or for two alternative texts; for example plainText only
	 * and no attachment gives a single-part text/plain message.
	 */
	static MimeMessageHelper newMimeMessageHelper(
			MimeMessage mimeMessage, boolean attachmentExists, String encoding,
			String[] recipients, String fromAddress, String plainText,
			String htmlText, String messageSubject) throws MessagingException {

		// Both texts together are sent as alternatives, which needs a multipart message.
		MimeMessageHelper message = new MimeMessageHelper(mimeMessage,
				attachmentExists || (plainText != null && htmlText != null), encoding);

		message.setTo(recipients);
		message.setFrom(fromAddress);

		// When both texts are given, the plain text and the HTML one are alternatives.
		if (plainText != null && htmlText != null) {
			message.setText(plainText, htmlText);
		} else if (plainText != null) {
			message.setText(plainText, false);
		} else if (htmlText != null) {
			// If both texts are null the message gets no body text.
			message.setText(htmlText, true);
		}

		message.setSubject(messageSubject);

		return message;
	}

	public static JavaMailSender newJavaMailSender(String mailHost,
			String username, String password, Properties javaMailProperties,
			String defaultEncoding, FileTypeMap defaultFileTypeMap,
			Integer port, Session session) {

		JavaMailSenderImpl sender = new JavaMailSenderImpl();

		// The host is checked after the sender is created but before any setting is copied; a null
		// host throws IllegalArgumentException.
		Assert.notNull(mailHost, "you must provide a mail host address");

		sender.setHost(mailHost);

		// Null arguments leave the JavaMailSenderImpl defaults in place, for example a null port
		// keeps its default port.
		if (username != null) {
			sender.setUsername(username);
		}

		if (password != null) {
			sender.setPassword(password);
		}

		if (javaMailProperties != null) {
			sender.setJavaMailProperties(javaMailProperties);
		}

		if (defaultEncoding != null) {
			sender.setDefaultEncoding(defaultEncoding);
		}

		if (defaultFileTypeMap != null) {
			sender.setDefaultFileTypeMap(defaultFileTypeMap);
		}

		if (port != null) {
			sender.setPort(port);
		}

		if (session != null) {
			sender.setSession(session);
		}

		return sender;

	}

}
