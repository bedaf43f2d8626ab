/*
 * Sends MIME mail through a JavaMailSender and builds a configured JavaMailSenderImpl. Both
 * sendMail variants pass an anonymous MimeMessagePreparator whose prepare runs inside send.
 * prepare has SpringMailUtils.newMimeMessageHelper set the sender, recipients, subject, text and
 * encoding, then adds any attachments to the helper. The parameters are final so the anonymous
 * class can capture them.
 */
package it.galrivex.commons.util;

import java.io.File;
import java.util.Properties;

import javax.activation.FileTypeMap;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.mail.javamail.MimeMessagePreparator;
import org.springframework.util.Assert;

public class MailUtils {

	private MailUtils() {
	}

	public static void sendMail(final String fromAddress,
			final String[] recipients, final String messageSubject,
			final String plainText, final String htmlText,
			final String encoding, final String attachmentName,
			final ByteArrayResource attachment, JavaMailSender javaMailSender) {

		javaMailSender.send(new MimeMessagePreparator() {
			public void prepare(MimeMessage mimeMessage) throws Exception {

				// Whether an attachment is present is worked out before the helper is built,
				// because the flag is passed to the helper factory as well as gating the
				// attachment step.
				boolean attachmentExists = attachment != null;
				MimeMessageHelper helper = SpringMailUtils.newMimeMessageHelper(mimeMessage,
						attachmentExists, encoding, recipients, fromAddress,
						plainText, htmlText, messageSubject);
				if (attachmentExists) {
					helper.addAttachment(attachmentName, attachment);
				}

			}
		});
	}

	public static void sendMail(final String fromAddress,
			final String[] recipients, final String messageSubject,
			final String plainText, final String htmlText,
			final String encoding, final File[] attachments,
			JavaMailSender javaMailSender) {

		javaMailSender.send(new MimeMessagePreparator() {
			public void prepare(MimeMessage mimeMessage) throws Exception {

				// A null or zero-length array counts as no attachment; otherwise each file is
				// attached under its own file name, in array order.
				boolean attachmentExists = attachments != null
						&& attachments.length > 0;
				MimeMessageHelper helper = SpringMailUtils.newMimeMessageHelper(mimeMessage,
						attachmentExists, encoding, recipients, fromAddress,
						plainText, htmlText, messageSubject);
				if (attachmentExists) {
					for (File file : attachments) {
						helper.addAttachment(file.getName(), file);
					}
				}

			}
		});
	}

	public static JavaMailSender newJavaMailSender(String mailHost,
			String username, String password, Properties javaMailProperties,
			String defaultEncoding, FileTypeMap defaultFileTypeMap,
			Integer port, Session session) {
		JavaMailSenderImpl impl = new JavaMailSenderImpl();
		// The host is checked before any other setting; a null host throws
		// IllegalArgumentException and no sender is returned.
		Assert.notNull(mailHost, "you must provide a mail host address");
		impl.setHost(mailHost);
		// Each remaining setting is applied only when non-null, so a null leaves the
		// JavaMailSenderImpl default in place.
		if (username != null) {
			impl.setUsername(username);
		}
		if (password != null) {
			impl.setPassword(password);
		}
		if (javaMailProperties != null) {
			impl.setJavaMailProperties(javaMailProperties);
		}
		if (defaultEncoding != null) {
			impl.setDefaultEncoding(defaultEncoding);
		}
		if (defaultFileTypeMap != null) {
			impl.setDefaultFileTypeMap(defaultFileTypeMap);
		}
		if (port != null) {
			impl.setPort(port);
		}
		if (session != null) {
			impl.setSession(session);
		}
		return impl;
	}
}
