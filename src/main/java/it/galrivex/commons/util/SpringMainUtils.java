package it.galrivex.commons.util;

import java.io.FileNotFoundException;
import java.net.URL;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.util.Log4jConfigurer;
import org.springframework.util.ResourceUtils;
import org.springframework.util.StringUtils;

/**
 * 
 * Spring main setup class
 */
public class SpringMainUtils {

	public static final String DEFAULT_LOG4J_CONFIG_LOCATION = "cfg/log4j.properties,cfg/log4j.xml,classpath:log4j.properties,classpath:log4j.xml";

	protected static final Logger log = Logger.getLogger(SpringMainUtils.class);

	private SpringMainUtils() {

	}

	public static Object configureAndGetBean(String configLocation,
			String beanName, Class beanClass) {

		FileSystemXmlApplicationContext context = new FileSystemXmlApplicationContext(
				configLocation);

		return context.getBean(beanName, beanClass);

	}

	/**
	 * gets config location
	 * 
	 * @param args
	 *            command line args
	 * @param defaultConfigLocation
	 *            default config location if no command line args are present
	 * @return config location (either from command line args or default one)
	 */
	public static String getConfigLocation(String[] args,
			String defaultConfigLocation) {

		String configLocation;

		// Only the first argument is read; any further arguments are ignored.
		if (args.length == 0) {

			configLocation = defaultConfigLocation;
		} else {

			configLocation = args[0];
		}

		return (configLocation);

	}

	/**
	 * 
	 * @param args
	 *            command line args
	 * @param defaultConfigLocation
	 *            default config location if no command line args are present
	 * @param beanName
	 * @param beanClass
	 * @return the bean with the given name
	 */
	public static Object configureAndGetBean(String[] args, String defaultConfigLocation,
			String beanName, Class beanClass) {

		String configLocation = getConfigLocation(args, defaultConfigLocation);

		return configureAndGetBean(configLocation, beanName, beanClass);

	}

	public static void configureAndRun(String configLocation,
			String startupBeanName, Class expectedClass) {

		FileSystemXmlApplicationContext context = new FileSystemXmlApplicationContext(
				configLocation);

		// The bean is fetched by the given class and then cast, so it must also implement
		// Runnable.
		Runnable startupBean = (Runnable) context.getBean(startupBeanName,
				expectedClass);

		startupBean.run();

	}

	/**
	 * main commands:
	 * 
	 * [0] configlocation.xml file, it might be prepended with classpath:
	 * 
	 * @param args
	 */

	public static void main(String[] args) {

		// With no arguments, the context comes from the classpath and must define a Runnable bean
		// named "main".
		Runnable parser = (Runnable) configureAndGetBean(args,
				"classpath:applicationContext.xml", "main",
				Runnable.class);

		parser.run();

	}

	/**
	 * configure log4j using default properties
	 */
	public static void configureLogging() {
		configureLogging(DEFAULT_LOG4J_CONFIG_LOCATION);
	}

	/**
	 * configure log4j, search for the first properties/XML file found on a
	 * comma delimited list of locations
	 */
	public static void configureLogging(String configLocations) {

		String[] locationArray = StringUtils
				.commaDelimitedListToStringArray(configLocations);

		String alerts = "";
		boolean configured = false;

		// Locations are tried in order and the first one that initializes stops the loop.
		for (String configLocation : locationArray) {

			try {
				// Spring 3.2's Log4jConfigurer refuses only missing classpath locations, so a
				// missing file is refused here.
				URL url = ResourceUtils.getURL(configLocation);
				if (ResourceUtils.isFileURL(url) && !ResourceUtils.getFile(url).exists()) {
					throw new FileNotFoundException(configLocation);
				}
				Log4jConfigurer.initLogging(configLocation);
				configured = true;
				break;

			} catch (FileNotFoundException e) {

				// Only missing files are recorded; other failures from a location propagate.
				alerts += "file not found when trying config location '"
						+ configLocation + "': " + e.getMessage() + "\n";

			}

		}

		if (!configured) {

			// Collected failures are logged only after basic configuration, since logging is not
			// set up before.
			BasicConfigurator.configure();

			if (!alerts.equals("")) {
				log.debug(alerts);
			}

			log.warn("could not find configuration file located in '"
					+ configLocations + "', using basic configuration");
		}

	}

}
