package it.galrivex.commons.jasperreports;

import it.galrivex.commons.mail.TemplatingMailer;

import java.util.Map;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.io.ByteArrayResource;

/**
 * Thin adapter permitting jasper to interact with the {@link TemplatingMailer} component:
 * the rendered report is sent as an attachment through
 * {@link TemplatingMailer#sendMail(String, org.springframework.core.io.Resource, java.util.Map)},
 * passing along the report model.
 *
 */
public class MailingReportDestination extends AbstractReportDestinationSupport
{
	/**
	 * A reference to the strategy used by this implementation to
	 * send mail messages.
	 */
	private TemplatingMailer mailer;

	/**
	 * @see AbstractReportDestinationSupport#handleRenderedReport(String, byte[], String, java.util.Map)
	 */
	@Override
	protected void handleRenderedReport(String reportName, byte[] renderedReport, String contentType, Map<String, Object> model)
	{
		if (log.isDebugEnabled())
		{
			log.debug("sending report '" + reportName + "' to mail recipients");
		}

		// update report file name given reportName and its content type
		String attachmentName = getFileName(reportName, contentType, model);

		// The attachment name is also the subject passed to the mailer, as its first argument.
		ByteArrayResource attachment = new ByteArrayResource(renderedReport, attachmentName);

		// delegate to the mailer
		mailer.sendMail(attachmentName, attachment, model);
	}

	/**
	 * Sets the mailer used in charge of delivering desired reports.<br/>
	 * <b>Required</b>
	 *
	 * @param mailer the mailer to be set
	 */
	@Required
	public void setMailer(TemplatingMailer mailer)
	{
		this.mailer = mailer;
	}

	/**
	 * @see Object#toString()
	 */
	@Override
	public String toString()
	{
		return "MailingReportDestination{}";
	}
}
