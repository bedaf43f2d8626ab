package it.galrivex.commons.jasperreports;

import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.export.JRPdfExporter;

/**
 * It is a <code>JasperReportRenderer</code> type designed to
 * render PDF reports. See {@link AbstractReportRendererSupport}
 * and {@link JasperReportRenderer} classes docs for more.
 *
 */
public class PDFReportRenderer extends AbstractReportRendererSupport
{

	/**
	 * @see AbstractReportRendererSupport#createExporter()
	 */
	@Override
	protected JRExporter createExporter()
	{
		// A new exporter per render, since exporters hold per-run parameters.
		return new JRPdfExporter();
	}

	/**
	 * @see AbstractReportRendererSupport#mustUseWriter()
	 */
	@Override
	protected boolean mustUseWriter()
	{
		// PDF is binary, so the byte stream path is used and the charset setting has no effect.
		return false;
	}

	/**
	 * @see JasperReportRenderer#getContentType()
	 */
	public String getContentType()
	{
		// Matches a key in the default content type map, giving the "pdf" extension.
		return "application/pdf";
	}

	/**
	 * @see Object#toString()
	 */
	@Override
	public String toString()
	{
		return "PDFReportRenderer{}";
	}
}
