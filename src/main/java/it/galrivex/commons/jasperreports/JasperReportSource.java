package it.galrivex.commons.jasperreports;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperReport;

/**
 * Permits to transparently expose jasper report definition and data
 * source to the sub-engine so that it's possible to serve reports
 * from different resources too.<br/>
 *
 * <b>NOTE</b>: Is recommended to refer to {@link #getIterationParameters(Map)}
 * documentation in order to avoid some <i>strange behaviour</i> concerning
 * iterative report generation.
 */
public interface JasperReportSource
{
	/**
	 * This will be used to generate the parameters used to perform
	 * sub-reports iterations. The parameter are generated in the following format:<br/>
	 * <code>
	 *     { <br/>
	* 			"K" => v1, <br/>
	* 			"Z" => v2 <br/>
	* 	}
	 * </code>
	 *
	 * <i>where <tt>K</tt> and <tt>Z</tt> represent keys in the model which
	 * will be used in the jasper sub-report processes, namespaced or not depending
	 * on the implementation</i>
	 *
	 * @param customProperties custom properties that can be provided
	 *
	 * @return a list of maps, each one having the variables to be added
	 * to model in order to process sub-reports
	 */
	List<Map<String, Object>> getIterationParameters(Map<String, Object> customProperties);

	/**
	 * In this case we have not a single report instance, multiple
	 * report definitions can be loaded and executed, since jasper reports
	 * transparently supports definition based on multiple subreports.
	 *
	 * @return this report main definition
	 */
	JasperReport getReport() throws JRException, IOException;

	/**
	 * Loads the data source containing the data the report will produce.
	 *
	 * @param customProperties custom properties for the reports
	 *
	 * @return underlying report data source
	 */
	JRDataSource getJRDataSource(Map<String, Object> customProperties);

	/**
	 * As for a given resource a single report is associated we must have a reference
	 * to the report name in order to print to a given destination or simply to avoid
	 * misinterpretation for the concrete destination instance.<br/>
	 * Having the name of the report to be managed we can allow the concrete destination
	 * to calculate resource names or some other specific information relative to the content
	 * <code>type</code> of the generated report.
	 *
	 * @return the name of this report
	 */
	String getReportName();
}
