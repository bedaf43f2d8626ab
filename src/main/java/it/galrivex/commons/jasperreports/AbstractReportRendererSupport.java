package it.galrivex.commons.jasperreports;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperPrint;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.ui.jasperreports.JasperReportsUtils;
import org.springframework.util.ClassUtils;
import org.springframework.util.CollectionUtils;

/**
 * Base for renderers: subclasses supply the exporter and whether it writes characters or bytes,
 * and this class merges configured and per-call exporter parameters.
 */
public abstract class AbstractReportRendererSupport implements JasperReportRenderer, InitializingBean
{
	// Bytearray initial size.
	private static final int OUTPUT_BYTE_ARRAY_INITIAL_SIZE = 4096;

	protected final Logger log = Logger.getLogger(getClass());

	/**
	 * The JDK charset name (optional).
	 * If not specified, the default encoding of the platform will be used.
	 */
	private String charsetName;

	/**
	 * Built once in afterPropertiesSet from exporterParameters; stays null when nothing was
	 * configured.
	 */
	private Map<JRExporterParameter, Object> convertedExporterParameters;

	/**
	 * Map that has exporterParameters that needs to be set on the exporter.
	 * Keys can either be String or JRExporterParameter values.
	 * If a key is a String value, it must be a fully qualified static field name
	 * pointing to a JRExporterParameter instance, that will be parsed through reflection
	 * (e.g. "net.sf.jasperreports.engine.JRExporterParameter.JASPER_PRINT").
	 */
	private Map exporterParameters;

	/**
	 * Sets a charset to be used for writing the byte array.
	 * Will be passed into {@link java.io.OutputStreamWriter}.
	 * If the parameter is not specified, the default encoding of the platform will be used.
	 *
	 * @param charsetName the charset name to be used.
	 */
	public void setCharsetName(String charsetName)
	{
		this.charsetName = charsetName;
	}

	public byte[] renderReport(JasperPrint populatedReport, Map model)
	{
		try
		{
			// Create and populate an Exporter instance.
			JRExporter exporter = createExporter();
			Map mergedExporterParameters = mergeExporterParameters(model);

			if (!CollectionUtils.isEmpty(mergedExporterParameters))
			{
				exporter.setParameters(mergedExporterParameters);
			}

			// The buffer grows as needed; 4096 bytes is only the starting capacity.
			ByteArrayOutputStream baos = new ByteArrayOutputStream(OUTPUT_BYTE_ARRAY_INITIAL_SIZE);

			if (mustUseWriter())
			{
				// Need specific OutputStreamWriter for writing character data.
				OutputStreamWriter outputStreamWriter = charsetName != null ? new OutputStreamWriter(baos, charsetName) : new OutputStreamWriter(baos);

				// The writer is not flushed or closed here before the buffer is read, so any
				// characters still held by the writer are not part of the returned bytes unless
				// the render call flushes it.
				JasperReportsUtils.render(exporter, populatedReport, outputStreamWriter);
			}
			else
			{
				JasperReportsUtils.render(exporter, populatedReport, baos);
			}

			byte[] bytes = baos.toByteArray();

			return bytes;
		}
		catch (Exception e)
		{
			// Every failure, checked or not, is wrapped so callers see a single unchecked type.
			throw new RuntimeException("unexpected error while rendering report with renderer '" + this + "' ", e);
		}
	}

	/**
	 * Merge the exporter parameters in the given Map with the model parameters.
	 * Called at every <code>renderReport</code> call.
	 *
	 * @param model the model parameters from the render method
	 * @return Map of exporter parameters with corresponding values
	 */
	protected Map mergeExporterParameters(Map model)
	{
		// A fresh map per call, so model values never leak into the configured parameters; model
		// entries are put last and therefore override configured ones with the same key.
		Map<JRExporterParameter, Object> mergedParameters = new HashMap<JRExporterParameter, Object>();

		// Add converted and verified configured parameters.
		if (!CollectionUtils.isEmpty(convertedExporterParameters))
		{
			mergedParameters.putAll(convertedExporterParameters);
		}

		if (model != null)
		{
			// Apply the parameters from the model.
			for (Object key : model.keySet())
			{
				// Only keys that are exporter parameter objects are considered; string keys in the
				// model are ignored, unlike in the configured map.
				if (key instanceof JRExporterParameter)
				{
					Object value = model.get(key);

					if (value instanceof String) // Only apply String values.
					{
						mergedParameters.put((JRExporterParameter) key, value);
					}
					else
					{
						log.warn("Ignoring exporter parameter [" + key + "]: value is not a String");
					}
				}
			}
		}

		return mergedParameters;
	}

	protected Map<JRExporterParameter, Object> getConvertedExporterParameters()
	{
		return convertedExporterParameters;
	}

	/**
	 * Create the JRExporter instance to use. Implementations can also
	 * prepare the exporter in this method, if they do not require per-request
	 * state from the model.
	 */
	protected abstract JRExporter createExporter();

	/**
	 * Does this exporter need a {@link java.io.OutputStreamWriter} passed in
	 * for writing character data.
	 * Returns <code>true</code> if a <code>OutputStreamWriter</code> instance
	 * should be passed into the {@link org.springframework.ui.jasperreports.JasperReportsUtils#render}
	 * method or <code>false</code> if a <code>OutputStream</code> variant
	 * should be used.
	 *
	 * @see org.springframework.ui.jasperreports.JasperReportsUtils#render(net.sf.jasperreports.engine.JRExporter, net.sf.jasperreports.engine.JasperPrint, java.io.OutputStream)
	 * @see org.springframework.ui.jasperreports.JasperReportsUtils#render(net.sf.jasperreports.engine.JRExporter, net.sf.jasperreports.engine.JasperPrint, java.io.Writer)
	 */
	protected abstract boolean mustUseWriter();

	/**
	 * Converts the configured exporter parameters once all properties are set.
	 */
	public void afterPropertiesSet() throws Exception
	{
		convertExporterParameters();
	}

	/**
	 * Keys are resolved eagerly, so a bad class or field name fails at startup with
	 * IllegalArgumentException rather than at render time.
	 */
	protected void convertExporterParameters()
	{
		if (exporterParameters != null && !exporterParameters.isEmpty())
		{
			convertedExporterParameters = new HashMap<JRExporterParameter, Object>(exporterParameters.size());
			for (Object o : exporterParameters.entrySet())
			{
				Map.Entry entry = (Map.Entry) o;
				JRExporterParameter exporterParameter = getExporterParameter(entry.getKey());

				convertedExporterParameters.put(exporterParameter, convertParameterValue(exporterParameter, entry.getValue()));
			}
		}
	}

	/**
	 * Set the exporterParameters that needs to be set on the exporter.
	 * Keys have to be fully qualified static field names pointing to JRExporterParameter
	 * instances, as String values or JRExporterParameter instances themselves as keys.
	 *
	 * @param exporterParameters The exporterParameters.
	 * @see net.sf.jasperreports.engine.JRExporterParameter
	 */
	public void setExporterParameters(Map exporterParameters)
	{
		this.exporterParameters = exporterParameters;
	}

	/**
	 * Retrieve the JRExporterParameter instance based on the specified
	 * <code>parameter</code>.
	 * <p/>
	 * <code>parameter</code> can either be a <code>JRExporterParameter</code> instance
	 * or a <code>String</code> pointing to static field on a JRExporterParameter type of class.
	 *
	 * @param parameter The object to convert.
	 * @throws IllegalArgumentException If the type of the supplied <code>parameter</code>
	 * is not valid, or if <code>parameter</code> is neither an instance of JRExporterParameter
	 * type nor a JRExporterParameter fully qualified static field.
	 */
	protected JRExporterParameter getExporterParameter(Object parameter)
	{
		JRExporterParameter result;

		if (parameter instanceof JRExporterParameter)
		{
			result = (JRExporterParameter) parameter;
		}
		else if (parameter instanceof String)
		{
			result = convertToExporterParameter((String) parameter);
		}
		else
		{
			throw new IllegalArgumentException(
				"Parameter [" + parameter + "] is invalid type. " +
					"Should be either String or JRExporterParameter.");
		}

		return result;
	}

	/**
	 * Retrieve the JRExporterParameter instance based on the specified
	 * <code>fqFieldName</code>.
	 * The <code>fqFieldName</code> should be a fully qualified field name that
	 * points a JRExporterParameter-class static field (e.g.
	 * "net.sf.jasperreports.engine.JRExporterParameter.NET_LAYOUT").
	 *
	 * @param fqFieldName The fully qualified field name.
	 * @throws IllegalArgumentException If the specified <code>fqFieldName</code> is not valid
	 * or if the class or the field could not be found.
	 */
	protected JRExporterParameter convertToExporterParameter(String fqFieldName)
	{
		int index = fqFieldName.lastIndexOf('.');

		// The second test never fails, since lastIndexOf cannot return the length; a trailing dot
		// passes and yields an empty field name that getField then rejects.
		if (index != -1 && index != fqFieldName.length())
		{
			String className = fqFieldName.substring(0, index);
			String fieldName = fqFieldName.substring(index + 1);

			try
			{
				Class cls = ClassUtils.forName(className);
				Field field = cls.getField(fieldName);

				if (JRExporterParameter.class.isAssignableFrom(field.getType()))
				{
					try
					{
						// The null receiver works only for static fields; an instance field makes
						// get throw instead of returning a value.
						return (JRExporterParameter) field.get(null);
					}
					catch (IllegalAccessException ex)
					{
						throw new IllegalArgumentException(
							"Unable to access field [" + fieldName + "] of class [" + className + "]. " +
								"Check that it is static and accessible.");
					}
				}
				else
				{
					throw new IllegalArgumentException(
						"Field [" + fieldName + "] on class [" + className + "] is not " +
							"assignable from JRExporterParameter - check the type of this field.");
				}
			}
			catch (ClassNotFoundException ex)
			{
				throw new IllegalArgumentException(
					"Class [" + className + "] in key [" + fqFieldName + "] could not be found.");
			}
			catch (NoSuchFieldException ex)
			{
				throw new IllegalArgumentException(
					"Field [" + fieldName + "] in key [" + fqFieldName + "] could not be found on class [" + className + "].");
			}
		}
		else
		{
			throw new IllegalArgumentException("Parameter name [" + fqFieldName + "] is not a valid static field. " +
				"The parameter name must map to a static field such as " +
				"[net.sf.jasperreports.engine.export.JRHtmlExporterParameter.IMAGES_URI]");
		}
	}

	/**
	 * Converts the supplied <code>value</code> to the appropriate type.
	 *
	 * @param parameter the parameter
	 * @param value the current parameter value
	 *
	 * @return the converted value
	 */
	protected Object convertParameterValue(JRExporterParameter parameter, Object value)
	{
		Object result;

		// Only the exact lowercase strings become Booleans; "TRUE" or non-string values pass
		// through unchanged, and the parameter itself is not consulted.
		if ("false".equals(value))
		{
			result = Boolean.FALSE;
		}
		else if ("true".equals(value))
		{
			result = Boolean.TRUE;
		}
		else
		{
			result = value;
		}

		return result;
	}
}
