package it.galrivex.commons.jasperreports;

import java.util.Map;

import net.sf.jasperreports.engine.JasperPrint;

/**
 * Base interface used to render jasperreports.
 *
 */
public interface JasperReportRenderer
{
	/**
	 * Renders a JasperReport instance to a byte array.
	 * Creates the exporter instance for this instance, populates with with the
	 * supplied report document and parameters, then runs the report.
	 *
	 * @param populatedReport the populated JasperReport instance to be processed.
	 * @param model the model to be used to render the report.
	 *
	 * @return The byte array containing the rendered report representation
	 */
	byte[] renderReport(JasperPrint populatedReport, Map model);

	/**
	 * Returns the content type associated to the
	 * render of this <code>JasperReport</code>.
	 *
	 * @return The content type of the rendered report.
	 */
	String getContentType();
}
