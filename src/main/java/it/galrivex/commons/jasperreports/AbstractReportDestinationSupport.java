package it.galrivex.commons.jasperreports;

import it.galrivex.commons.templates.TemplateProcessor;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JasperPrint;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

/**
 * Template for {@link JasperReportDestination} implementations.<br/>
 *
 */
public abstract class AbstractReportDestinationSupport extends TemplateProcessor implements JasperReportDestination,
		InitializingBean
{
	/**
	 * Shared logger
	 */
	protected final Logger log = Logger.getLogger(getClass());

	/**
	 * Reference to the report renderer.
	 */
	protected JasperReportRenderer reportRenderer;

	/**
	 * Determines if the report will be treated as critical by the container using
	 * the current invoker.
	 */
	protected boolean critical;

	/**
	 * Used to generate the generated reports name as <code>name + "-" + formatter.format(new Date())</code>.
	 */
	protected DateFormat formatter = new SimpleDateFormat("dd-MM-yyyy-HH-mm");

	/**
	 * If defined this template, merged with the model, will be used as report name.
	 */
	private String fileName;

	/**
	 * Permits to override the default file extension used to name the
	 * generated report (usually mapped by {@link #contentTypesToExtensions},
	 * see {@link JasperReportRenderer#getContentType()}).
	 */
	private String fileExtension;

	/**
	 * Map used to convert the report content type (see also {@link JasperReportRenderer#getContentType()})
	 * to the extension which should be assigned to the generated file.
	 */
	private Map<String, String> contentTypesToExtensions;

	/**
	 * Implements {@link JasperReportDestination#handleReport(String, net.sf.jasperreports.engine.JasperPrint, Map)}
	 */
	public void handleReport(String reportName, JasperPrint print, Map<String, Object> model)
	{
		// Rendering happens before the null check, so any exception from the renderer propagates
		// to the caller without reaching the subclass.
		byte[] renderedReport = reportRenderer.renderReport(print, model);

		// A null result from the renderer silently skips delivery; an empty array is still handed
		// to the subclass.
		if (renderedReport != null)
		{
			String contentType = reportRenderer.getContentType();

			handleRenderedReport(reportName, renderedReport, contentType, model);
		}
	}

	/**
	 * Initializes the destination: classes extending this should put their own
	 * initialization logic in {@link #onAfterPropertiesSet()}.
	 */
	public void afterPropertiesSet() throws Exception
	{
		// perform delegate initialization logic
		onAfterPropertiesSet();

		// use default content-type to file extension map if not set
		if (contentTypesToExtensions == null)
		{
			// Insertion order is kept only for readability; lookup is exact-match on the content
			// type string, so a type with parameters such as a charset suffix finds no extension.
			contentTypesToExtensions = new LinkedHashMap<String, String>();
			contentTypesToExtensions.put("application/vnd.ms-excel", "xls");
			contentTypesToExtensions.put("application/pdf", "pdf");
			contentTypesToExtensions.put("application/x-pdf", "pdf");
			contentTypesToExtensions.put("application/rtf", "rtf");
			contentTypesToExtensions.put("text/html", "htm");
			contentTypesToExtensions.put("text/csv", "csv");
			contentTypesToExtensions.put("text/plain", "txt");
			contentTypesToExtensions.put("image/gif", "gif");
			contentTypesToExtensions.put("image/jpeg", "jpg");
			contentTypesToExtensions.put("image/x-png", "png");
		}

		// assertions on injected objects; forces every classes extending this and injecting
		// a renderer to define it
		Assert.notNull(reportRenderer);
	}

	/**
	 * Subclasses can override this to process initialization after all properties are
	 * set. The default imlementation performs no action.
	 */
	protected void onAfterPropertiesSet()
	{
		// nothing to do
	}

	/**
	 * Handles the rendered report.
	 *
	 * @param reportName The name of the report which will be handled
	 * @param renderedReport the rendered report
	 * @param contentType report content type descriptor
	 * @param model report dynamic properties
	 */
	protected abstract void handleRenderedReport(String reportName, byte[] renderedReport, String contentType, Map<String, Object> model);

	/**
	 * Implements {@link JasperReportDestination#isCritical()}
	 */
	public boolean isCritical()
	{
		return critical;
	}

	/**
	 * Allows the statically configured container to exploit programmatic
	 * mechanisms of severity-switch paradigm implementation.
	 *
	 * @param critical if this will be set the associated destination will be managed as critical by
	 * the container holding a reference to it
	 */
	public void setCritical(boolean critical)
	{
		this.critical = critical;
	}

	/**
	 * Sets the {@link JasperReportRenderer} implementation to use to
	 * render {@link net.sf.jasperreports.engine.JasperPrint} instance produced
	 * {@link JasperReportSource}
	 *
	 * @param reportRenderer the renderer to be used
	 */
	public void setReportRenderer(JasperReportRenderer reportRenderer)
	{
		this.reportRenderer = reportRenderer;
	}

	/**
	 * Gets the report file name given the original report name, the content type and the model.
	 *
	 * @param reportName original report name
	 * @param contentType the content type of the rendered report
	 * @param model the model applied at report generation time
	 *
	 * @return the name of the file to be created handling the rendered report
	 */
	protected String getFileName(String reportName, String contentType, Map<String, Object> model)
	{
		String extension = getFileExtension(contentType);
		String mergedFileName;

		if (fileName != null)
		{
			// These keys are written into the caller's model, so they stay visible to anything
			// that uses the same map after this call, overwriting any existing values.
			model.put("REPORT_NAME", reportName);
			model.put("DATE", new Date());

			mergedFileName = merge(fileName, model);
		}
		else
		{
			// With the default pattern a report named "sales" at 14:05 on 3 March gives
			// "sales-03-03-2024-14-05": the 24-hour clock keeps morning and afternoon runs apart,
			// and no colon is used, as some file systems refuse it in names.
			mergedFileName = reportName + '-' + formatter.format(new Date());
		}

		// No dot is added when no extension is found, so an unmapped content type yields a bare
		// name.
		mergedFileName = mergedFileName + (extension != null ? '.' + extension : "");

		return mergedFileName;
	}

	/**
	 * Gets a <code>String</code> containing a sort of extension which will
	 * be assigned to a generated report file given its content type.<br/>
	 * Uses {@link #contentTypesToExtensions} map to discover the extension
	 * value of a content type (also <code>key</code>).<br/>
	 *
	 * <b>Please note that</b>, if exists, this method <b>always</b> will return
	 * the file extension value set through a call to
	 * {@link #setFileExtension(String)}.
	 *
	 * @param contentType the content type of the report to be handled
	 *
	 * @return a <code>String</code> representing the extensions of the file generated
	 * by handling a class having the passed content type.
	 */
	protected String getFileExtension(String contentType)
	{
		if (fileExtension != null)
		{
			return fileExtension;
		}
		else
		{
			// Before afterPropertiesSet has run and no map was set, the map is null and this
			// throws a NullPointerException.
			return contentTypesToExtensions.get(contentType);
		}
	}

	/**
	 * Sets the date format which will be used in the generated report
	 * file name.
	 *
	 * @param format the date format to be used
	 */
	public void setDateFormatForFileName(String format)
	{
		this.formatter = new SimpleDateFormat(format);
	}

	/**
	 * Sets the name of the generated report.
	 *
	 * @param fileName name of the generated report
	 */
	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	/**
	 * Sets the formatter used to compose report generated reports name with actual date
	 * formatted using this format.
	 *
	 * @param formatter the formatter to be used
	 */
	public void setFormatter(DateFormat formatter)
	{
		this.formatter = formatter;
	}

	/**
	 * Sets the file extension for the report to be generated. Clients can
	 * define here the extension to be assigned to the generated report file
	 * regardless the pre-mapped default value (pre-mapped values are defined
	 * by {@link #contentTypesToExtensions}.
	 *
	 * @param fileExtension the extension to be assigned to generated report file
	 */
	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	/**
	 * Sets content types to extensions map. See also {@link #contentTypesToExtensions}).<br/>
	 * Allows the client to override default map used to discover extensions to be assigned
	 * to <b>handled</b> files given the rendered report (of a specified content <code>type</code>).
	 *
	 * @param contentTypesToExtensions the content type to extension map to be set
	 */
	public void setContentTypesToExtensions(Map<String, String> contentTypesToExtensions)
	{
		this.contentTypesToExtensions = contentTypesToExtensions;
	}
}
