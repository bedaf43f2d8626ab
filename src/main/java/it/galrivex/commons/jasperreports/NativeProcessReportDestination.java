package it.galrivex.commons.jasperreports;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Level;
import org.apache.log4j.Priority;

/**
 * {@link JasperReportDestination} implementation delegating the
 * rendered report to a native process that jasper runner will execute at
 * report generation time.<br/>
 * The command configured through this destination is merged with
 * the report model using {@link AbstractReportDestinationSupport}
 * functionality.
 *
 */
public class NativeProcessReportDestination extends AbstractReportDestinationSupport
{
	/**
	 * The command to be executed, every expression could be formed using the
	 * variables contained in the model producing the rendered report.<br/>
	 * By default this is <code>null</code>.
	 */
	private String command;
	/**
	 * Variable used to determine process success or failure, compared with
	 * the value returned by {@link Process#waitFor()}.<br/>
	 */
	private int normalTerminationCode;

	/**
	 * <code>false</code> here disable stream flush to the log
	 * at the process ending. <code>true</code> here will help
	 * the administrator to debug eventual exceptions and its
	 * relative cause in script execution.<br/>
	 * By default a <code>true</code> value will be used.
	 */
	private boolean flushStreamsToLog = true;

	/**
	 * <code>true</code> here will cause the destination to
	 * throws exceptions discovering anomalies in the execution
	 * of the delegate process.<br/>
	 * By default this will be <b>false</b>.
	 */
	private boolean throwOnAbnormal;

	/**
	 * Allows the destination to force process creation serialization.<br/>
	 * By default this won't be set implying a <code>lock</code> will be <b>not set</b>.
	 */
	private volatile Lock lock;

	/**
	 * @see AbstractReportDestinationSupport#handleRenderedReport(String, byte[], String, java.util.Map)
	 */
	@Override
	protected void handleRenderedReport(String reportName, byte[] renderedReport, String contentType, Map<String, Object> model)
	{
		// check if lock exists
		if (lock != null)
		{
			// The lock covers the whole process run including waitFor, so with serialization on
			// only one command executes at a time per destination.
			lock.lock();
		}

		try
		{
			if (log.isTraceEnabled())
			{
				log.trace("handling rendered report through command '" + command + "'");
			}

			// update command instance
			String mergedCommand = merge(command, model);

			if (log.isDebugEnabled())
			{
				log.debug("mergedCommand:'" + mergedCommand + "'");
			}

			// Runtime.exec splits the string on whitespace without honouring quotes, so merged
			// values containing spaces become separate arguments.
			Process process = Runtime.getRuntime().exec(mergedCommand);

			// process generate error stream flush (a process can generate exit code
			// 0 even having exceptions during execution)
			// Both pipes are read to their end, standard error on a thread of its own, so that a
			// process filling either pipe never blocks; with flushing off the lines are dropped.
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			final BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			Thread errorFlusher = new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						flushStreamToLog(errorReader, "[err]", Level.WARN);
					}
					catch (IOException e)
					{
						log.warn("error while reading the error stream of the process", e);
					}
				}
			};
			try
			{
				// do flush
				errorFlusher.start();
				flushStreamToLog(reader, "[std]", null);
				errorFlusher.join();
			}
			finally
			{
				reader.close();
				errorReader.close();
				process.getOutputStream().close();
			}

			// check script execution result
			int exitCode = process.waitFor();

			// check exit code
			if (exitCode != normalTerminationCode)
			{
				String errMsg = "process ended with abnormal termination while executing command '" + mergedCommand + "': " + exitCode;

				if (throwOnAbnormal)
				{
					// Thrown inside the try, so it reaches the catch below and is wrapped again
					// with the unmerged command text.
					throw new RuntimeException(errMsg);
				}
				else
				{
					log.warn(errMsg);
				}
			}
			else
			{
				if (log.isDebugEnabled())
				{
					log.debug("process ended normally");
				}
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException("unexpected exception while running command '" + command + "'", e);
		}
		finally
		{
			// check if lock should be notified
			if (lock != null)
			{
				lock.unlock();
			}
		}
	}

	/**
	 * Utility method which cleans stream content, running the reader
	 * to its ending, writing every line to the log when flushing is on.
	 *
	 * @param reader the reader to be read
	 * @param linePrefix this string will be placed at the beginning of every line
	 * @param priority the priority that the message will be logged with, <code>DEBUG</code> if <code>null</code>
	 *
	 * @throws IOException for io fault which can happen reading
	 */
	protected void flushStreamToLog(BufferedReader reader, String linePrefix, Priority priority) throws IOException
	{
		String line;

		// assign a default priority
		if (priority == null)
		{
			priority = Level.DEBUG;
		}

		// Reads until the process closes the stream, which normally means it has exited.
		while ((line = reader.readLine()) != null)
		{
			if (flushStreamsToLog)
			{
				log.log(priority, linePrefix + line);
			}
		}
	}

	/**
	 * Sets the command executed to handle the rendered report.<br/>
	 * <b>Required</b>
	 *
	 * @param command the command interpreted by the environment to execute
	 * the delegation of the generated rendered report
	 */
	public void setCommand(String command)
	{
		this.command = command;
	}

	/**
	 * The code that represents normal process termination, <code>0</code> by default.
	 *
	 * @param normalTerminationCode the code expected to returning as the exit code of the
	 * command execution phase
	 */
	public void setNormalTerminationCode(int normalTerminationCode)
	{
		this.normalTerminationCode = normalTerminationCode;
	}

	/**
	 * [Default <code>true</code>]<br/>
	 * Setting this to <code>false</code> will disable stream  flush to the log
	 * at the process ending. <code>true</code> here will help the administrator to
	 * debug eventual exceptions and its relative cause in script execution.
	 *
	 * @param flushStreamsToLog <code>false</code> disables stream flushing
	 */
	public void setFlushStreamsToLog(boolean flushStreamsToLog)
	{
		this.flushStreamsToLog = flushStreamsToLog;
	}

	/**
	 * Switch useful to notify the destination caution in case of exceptional
	 * inconsistency or process abnormal termination.
	 *
	 * @param throwOnAbnormal <code>true</code> here will cause the destination to
	 * throws exceptions discovering anomalies in the execution of the delegate
	 * process
	 */
	public void setThrowOnAbnormal(boolean throwOnAbnormal)
	{
		this.throwOnAbnormal = throwOnAbnormal;
	}

	/**
	 * By default accesses are not serialized.<br/>
	 * If the destination will have to manage multiple calls at the same time,
	 * for a given destination and until the sending process don't end, access
	 * are to be serialized.
	 *
	 * @param serializeAccesses <code>true</code> to serialize accesses to this destination
	 */
	public void setSerializeAccesses(boolean serializeAccesses)
	{
		if (serializeAccesses)
		{
			lock = new ReentrantLock();
		}
		else
		{
			lock = null;
		}
	}

	@Override
	public String toString()
	{
		return "NativeProcessReportDestination{" +
			"command='" + command + '\'' +
			'}';
	}
}
