/*
 * Log4j filter that accepts an event only when its NDC string equals the label exactly; anything
 * else, including no NDC, is denied.
 */
package it.galrivex.commons.util;

import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

public class NDCFilter extends Filter {

	private String labelName;

	public NDCFilter(String beanName) {
		labelName = beanName;
	}

	public int decide(LoggingEvent event) {
		return labelName.equals(event.getNDC()) ? ACCEPT : DENY;
	}
}
