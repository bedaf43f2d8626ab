/*
 * Returns a configured byte array and content type in place of real rendering; the print and model
 * passed in are ignored.
 */
package it.galrivex.commons.jasperreports;

import java.util.Map;

import net.sf.jasperreports.engine.JasperPrint;

/**
 * Renderer returning a fixed, configurable byte array instead of rendering the report.
 */
public class NullRenderer implements JasperReportRenderer
{
	private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

	/**
	 * With the default extension map and no fixed extension set, an empty type finds no extension,
	 * so generated file names get no suffix.
	 */
	private String contentType = "";

	/**
	 * Setting null makes AbstractReportDestinationSupport.handleReport skip the destination,
	 * because it only handles non-null output.
	 */
	private byte[] renderedReport = EMPTY_BYTE_ARRAY;

	public byte[] renderReport(JasperPrint populatedReport, Map model)
	{
		return renderedReport;
	}

	public void setRenderedReport(byte[] renderedReport)
	{
		this.renderedReport = renderedReport;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}
}
