package it.galrivex.commons.jasperreports;

import it.galrivex.commons.util.BeanshellConditionEvaluator;

import java.util.Map;

import net.sf.jasperreports.engine.JasperPrint;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

/**
 * Passes the report to the delegate only when the inherited condition evaluates to true against
 * the model.
 */
public class ConditionalDelegatingDestination extends BeanshellConditionEvaluator implements JasperReportDestination, InitializingBean
{
	private JasperReportDestination delegate;

	/**
	 * Implements {@link JasperReportDestination#handleReport(String, net.sf.jasperreports.engine.JasperPrint, Map)}.
	 */
	public void handleReport(String reportName, JasperPrint print, Map<String, Object> model)
	{
		// Both entries are added to the caller's model before evaluation so the condition can
		// refer to them, and they remain for the delegate and afterwards.
		model.put("REPORT_NAME", reportName);
		model.put("JASPER_PRINT", print);

		if (isConditionTrue(model))
		{
			delegate.handleReport(reportName, print, model);
		}
	}

	/**
	 * Implements {@link JasperReportDestination#isCritical()}.
	 */
	public boolean isCritical()
	{
		// Criticality is the delegate's, regardless of whether the condition would pass.
		return delegate.isCritical();
	}

	/**
	 * Sets the {@link JasperReportDestination} implementation to delegate
	 * report management to.<br/>
	 * This has to be a not null instance.
	 *
	 * @param delegate the destination to be used to handle generated jasper reports
	 */
	public void setDelegate(JasperReportDestination delegate)
	{
		this.delegate = delegate;
	}

	/**
	 * Implements {@link InitializingBean#afterPropertiesSet()}
	 */
	public void afterPropertiesSet() throws Exception
	{
		// assertions
		Assert.notNull(delegate, "delegate not set");
	}

	/**
	 * Implements {@link Object#toString()}.
	 */
	@Override
	public String toString()
	{
		return "ConditionalDelegatingDestination{" +
			"delegate=" + delegate +
			",condition=" + getCondition() +
			'}';
	}
}
