/*
 * Builds the data for a report that runs once. getIterationParameters returns one parameter map: a
 * copy of the caller's properties plus the report locale. getJRDataSource merges each
 * query-parameter template against those same properties, binds the results in order to the SQL
 * query, and wraps the returned rows as a JasperReports data source. The data source and query
 * must be set before getJRDataSource runs, while the template list may stay empty.
 */
package it.galrivex.commons.jasperreports;

import it.galrivex.commons.templates.TemplateProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Report source with one iteration (the model plus REPORT_LOCALE) whose data are the rows of an
 * SQL query. The query parameters are templates merged against the model, for example
 * <code>${STORE.sigla}</code>, and bound in order.
 */
public class SQLReportSource extends AbstractReportSourceSupport
{
	private JdbcTemplate template;

	private String query;

	private List<String> queryParameters = new ArrayList<String>();

	@Override
	public List<Map<String, Object>> getIterationParameters(Map<String, Object> customProperties)
	{
		// Copies the map so that adding the locale leaves the caller's map untouched, and keeps
		// the given map's key order.
		Map<String, Object> iteration = new LinkedHashMap<String, Object>(customProperties);
		// A REPORT_LOCALE already in customProperties is overwritten here.
		iteration.put(JRParameter.REPORT_LOCALE, reportLocale);
		List<Map<String, Object>> iterations = new LinkedList<Map<String, Object>>();
		iterations.add(iteration);
		return iterations;
	}

	public JRDataSource getJRDataSource(Map<String, Object> customProperties)
	{
		// One argument per template, so an empty list runs the query with no bound arguments.
		Object[] args = new Object[queryParameters.size()];
		for (int i = 0; i < args.length; i++)
		{
			// The i-th merged template binds the i-th placeholder, so the list order must follow
			// the placeholders in the query.
			args[i] = TemplateProcessor.DEFAULT_TEMPLATING_SERVICE.mergeTemplateCode(queryParameters.get(i), customProperties);
		}
		if (log.isDebugEnabled())
		{
			log.debug("running report query '" + query + "' with parameters " + Arrays.asList(args));
		}
		// Spring returns one map per row, keyed by column name, and the JasperReports data source
		// reads its fields from those keys.
		List rows = template.queryForList(query, args);
		return new JRMapCollectionDataSource(rows);
	}

	@Required
	public void setDataSource(DataSource dataSource)
	{
		// Each call replaces the JdbcTemplate with one over the new data source.
		this.template = new JdbcTemplate(dataSource);
	}

	@Required
	public void setQuery(String query)
	{
		this.query = query;
	}

	public void setQueryParameters(List<String> queryParameters)
	{
		this.queryParameters = queryParameters;
	}
}
