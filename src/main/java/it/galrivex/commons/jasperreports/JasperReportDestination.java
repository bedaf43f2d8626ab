package it.galrivex.commons.jasperreports;

import java.util.Map;

import net.sf.jasperreports.engine.JasperPrint;

/**
 * Base interface for the jasper report destination at the program
 * exit of the jasper sub-engine.
 *
 */
public interface JasperReportDestination
{
	/**
	 * Indicates what to do with generated report.
	 *
	 * @param reportName The name of the report which will be managed.
	 * @param print report generated
	 * @param model model used to generate report
	 */
	void handleReport(String reportName, JasperPrint print, Map<String, Object> model);

	/**
	 * Indicates if the concrete destination must be treated as critical.<br/>
	 * This will allows the container using this destination to switch to a different output
	 * in order to guarantee report delivery and generation.
	 *
	 * @return <code>true</code> if this destination must be managed as critical
	 */
	boolean isCritical();
}
