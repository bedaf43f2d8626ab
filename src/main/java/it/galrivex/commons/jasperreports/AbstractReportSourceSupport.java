package it.galrivex.commons.jasperreports;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.apache.log4j.Logger;
import org.springframework.core.io.Resource;

/**
 * This template for {@link JasperReportSource} implementations.
 *
 */
public abstract class AbstractReportSourceSupport implements JasperReportSource
{
	/**
	 * Shared logger.
	 */
	protected final Logger log = Logger.getLogger(getClass());

	/**
	 * Report source resource.
	 */
	protected Resource reportSource;

	/**
	 * The report locale.
	 */
	protected Locale reportLocale = Locale.ITALY;

	/**
	 * A name used to identify the report. <b>Note</b> that <b>no checks are performed concerning the uniqueness of the value defined here.</b>.
	 */
	private String reportName = "report";

	/**
	 * Enables or disables caching behavior for the report.
	 * <p/>
	 * Being a jrxml, reports do not change overtime and we can enable report caching (by default).<br/>
	 * <b>NOTE</b>: If you plan to <i>change</i> a jrxml associated to a given report during containers live,
	 * beware of <i>always</i> setting this value to <code>false</code>, in order to force the report
	 * definition to be loaded and compiled at every request.
	 */
	private boolean cacheReport = true;

	/**
	 * Here the report definition will be cached to minimize the associated performance degradation.
	 */
	private volatile JasperReport cachedReport;

	/**
	 * Sets the resource the report definition is loaded from.
	 */
	public void setReportSource(Resource reportSource)
	{
		// Changing the source after a report is cached has no effect, because the cache is not
		// cleared.
		this.reportSource = reportSource;
	}

	/**
	 * Implements {@link JasperReportSource#getReport()}.
	 */
	public JasperReport getReport() throws JRException, IOException
	{
		// check if the value is cached
		if (cachedReport == null)
		{
			// The check and the assignment are not atomic, so concurrent first calls may each load
			// and compile the report; the last one written wins, which is harmless as results are
			// equivalent.
			if (log.isDebugEnabled())
			{
				log.debug("loading and compiling report definition from '" + reportSource + "' ");
			}

			// The input stream is closed once the definition is loaded.
			JasperDesign jasperDesign;
			try (InputStream in = reportSource.getInputStream())
			{
				jasperDesign = JRXmlLoader.load(in);
			}
			JasperReport report = JasperCompileManager.compileReport(jasperDesign);

			// actually cache the value
			if (cacheReport)
			{
				// With caching off the field stays null, so every call reloads and recompiles.
				cachedReport = report;
			}

			return report;
		}
		else
		{
			return cachedReport;
		}
	}

	/**
	 * Gets the name associated with this report.
	 *
	 * @return this report name
	 */
	public String getReportName()
	{
		return reportName;
	}

	/**
	 * This method does nothing special, there are no iterations.
	 *
	 * @return an empty list
	 */
	public List<Map<String, Object>> getIterationParameters(Map<String, Object> customProperties)
	{
		// A new list each call, so callers may modify it freely.
		return new LinkedList<Map<String, Object>>();
	}

	/**
	 * Sets the name of the report.
	 *
	 * @param reportName the name describing the report
	 */
	public void setReportName(String reportName)
	{
		this.reportName = reportName;
	}

	/**
	 * Set the report {@link Locale}
	 *
	 * @param reportLocale the locale
	 */
	public void setReportLocale(Locale reportLocale)
	{
		this.reportLocale = reportLocale;
	}

	/**
	 * @see Object#toString()
	 */
	@Override
	public String toString()
	{
		// No separator between reportName and reportSource, so the two values run together in the
		// output.
		return "AbstractReportSourceSupport{" +
			"reportName=" + reportName +
			"reportSource=" + reportSource +
			(reportLocale != null ? ", reportLocale=" + reportLocale : "") +
			'}';
	}

	/**
	 * Sets the report caching.<br/>
	 * Default cache state is <code>true</code>.
	 *
	 * <b>NOTE</b>: If you plan to <i>change</i> a jrxml associated to a given report during containers live,
	 * beware of <i>always</i> setting this value to <code>false</code>, in order to force the report
	 * definition to be loaded and compiled at every request.
	 *
	 * @param cacheReport <code>true</code> to enable the report caching, false otherwise
	 */
	public void setCacheReport(boolean cacheReport)
	{
		this.cacheReport = cacheReport;
	}
}
