/*
 * Copies the current thread's log output into a Writer. Setup pushes a label onto the thread's NDC
 * stack and attaches a WriterAppender, filtered on that label, to a logger. The work then runs,
 * and dispose pops the NDC and removes the appender. Setup and dispose must be paired on the same
 * thread, in that order.
 */
package it.galrivex.commons.util;

import java.io.StringWriter;
import java.io.Writer;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;

public class LogUtils {

	public static final String DEFAULT_LOG4J_PATTERN = "%d{ABSOLUTE} %-5p [%c{1}] [%x]%m%n";

	private LogUtils() {
	}

    public static Appender setupWriterAppenderForCurrentThread(Writer writer, Logger log) {
        String threadName = Thread.currentThread().getName();
        return LogUtils.setupWriterAppenderForCurrentThread(writer, threadName, log, DEFAULT_LOG4J_PATTERN);
    }

    public static void executeAndLogOnWriter(Writer writer, Runnable runnable) {
		Logger rootLogger = Logger.getRootLogger();
		executeAndLogOnWriter(writer, rootLogger, runnable);
	}

	/**
	 * The root logger is used so that events from every logger reaching the root through
	 * additivity are captured.
	 */
	public static String executeAndReturnLog(Runnable runnable) {
		StringWriter sw = new StringWriter();
		Logger rootLogger = Logger.getRootLogger();
		LogUtils.executeAndLogOnWriter(sw, rootLogger, runnable);
		return sw.toString();
	}

	public static void executeAndLogOnWriter(Writer writer, Logger log, Runnable runnable) {
		CurrentThreadLogTemplate template = new CurrentThreadLogTemplate(writer, log);
		template.executeAndLog(runnable);
	}

	private static class CurrentThreadLogTemplate {

		private Writer writer;
		private Logger log;

		private CurrentThreadLogTemplate(Writer writer, Logger log) {
			this.writer = writer;
			this.log = log;
		}

		public void executeAndLog(Runnable callback) {
            Appender appender = LogUtils.setupWriterAppenderForCurrentThread(writer, log);
			try {
				// A failing callback is logged through the same logger while the appender is still
				// attached, so the stack trace lands in the writer too.
				callback.run();
			} catch (Exception e) {
				log.error("error while executing operation", e);
			} finally {
				LogUtils.disposeWriterAppenderForCurrentThread(appender, log);
			}
		}
	}
	public static void disposeWriterAppenderForCurrentThread(
			Appender appender, Logger log) {
		NDC.pop();
		log.removeAppender(appender);
	}


    public static Appender setupWriterAppenderForCurrentThread(Writer writer, String labelName, Logger logger, String log4jPattern) {
		NDC.push(labelName);
		if (log4jPattern == null) {
			log4jPattern = DEFAULT_LOG4J_PATTERN;
		}
		WriterAppender writerAppender = new WriterAppender(
				new PatternLayout(log4jPattern), writer);
		// NDCFilter compares the thread's whole NDC string with the label, so events are written
		// only if the NDC held nothing before the push.
		writerAppender.addFilter(new NDCFilter(labelName));
		logger.addAppender(writerAppender);
		return writerAppender;
	}
}
