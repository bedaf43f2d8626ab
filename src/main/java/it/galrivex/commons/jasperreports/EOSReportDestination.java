package it.galrivex.commons.jasperreports;

import it.galrivex.commons.integration.EOSConnector;

import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.beans.factory.annotation.Required;

/**
 * <p/>
 * This is a simple implementation used to "connect" with the
 * EOS queue system to insert into a given queue a generated report.<br/>
 * <p/>
 * The configuration of every instance will determine to witch queue
 * a message will be insert and will produce the <i>generation</i> of a file
 * containing the rendered report, that file will be managed from EOS system
 * as specified by its configuration.
 *
 */
public class EOSReportDestination extends AbstractReportDestinationSupport
{
	/**
	 * Allows the destination to force eos report management serialization.<br/>
	 * By default this won't be set implying a <code>lock</code> will be <b>not set</b>.
	 */
	private volatile Lock lock;

	/**
	 * This command will be used to send report to EOS infrastructure, every expression
	 * could be formed using the variable contained in the model producing the rendered
	 * report.<br/>
	 * By default this is an empty string.
	 */
	private String command = "";

	/**
	 * This represent the host name which will be used to connect to EOS, merged
	 * with the model.<br/>
	 * <b>Required</b>
	 */
	private String host;

	/**
	 * This will be interpreted as the port number EOS listens on.<br/>
	 * <b>Required</b>
	 */
	private int port;

	/**
	 * The form passed to EOS when transferring files.<br/>
	 * By default is <code>null</code>.
	 */
	private String form;

	/**
	 * Name of the queue to be used to collect EOS messages.
	 */
	private String queue;

	/**
	 * Delegate the EOS interaction to this using the current configuration.
	 */
	private EOSConnector eosConnector = new EOSConnector();

	/**
	 * @see AbstractReportDestinationSupport#handleRenderedReport(String, byte[], String, java.util.Map)
	 */
	@Override
	protected void handleRenderedReport(String reportName, byte[] renderedReport, String contentType, Map<String, Object> model)
	{
		// check if lock exists
		if (lock != null)
		{
			// The lock is read twice; if setSerializeAccesses changes it between lock and unlock,
			// unlock may act on a different or null lock.
			lock.lock();
		}

		String mergedCommand = null;
		String fileName = null;
		String mergedHost = null;

		try
		{
			// update command instance
			mergedCommand = merge(command, model);

			// update report file name given reportName and its content type
			fileName = getFileName(reportName, contentType, model);

			// update host
			mergedHost = merge(host, model);

			if (log.isDebugEnabled())
			{
				log.debug("sending rendered report '" + fileName + "' to EOS host '" + mergedHost + "'" + "through direct " +
					"communication simulating command '" + mergedCommand + "'");
			}

			// do the transaction
			eosConnector.sendToEOS(mergedHost, port, form, queue, mergedCommand, fileName, renderedReport);

			if (log.isDebugEnabled())
			{
				log.debug("process ended normally");
			}
		}
		// do not check runtime exceptions
		catch(RuntimeException re)
		{
			// Rethrown unchanged so only checked exceptions get the extra context below.
			throw re;
		}
		catch (Exception e)
		{
			// Values still null here show how far preparation got before the failure.
			throw new RuntimeException("unexpected exception while sending file '" + fileName +
				"' to EOS host '" + mergedHost + "' simulating " +
				"command '" + mergedCommand + "':" + e.getMessage(), e);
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
	 * By default accesses are not serialized.<br/>
	 * If the destination will have to manage
	 * multiple calls at the same time for a given destination and until the sending process don't
	 * end, access are to be serialized.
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

	/**
	 * It is possible to change the EOS connector in charge of comunicating with the EOS instance.
	 *
	 * @param eosConnector the instance to be used to speak with an EOS infrastructure
	 */
	public void setEosConnector(EOSConnector eosConnector)
	{
		this.eosConnector = eosConnector;
	}

	/**
	 * This command will be used to send report to EOS infrastructure, every expression
	 * could be formed using the variable contained in the model producing the rendered
	 * report.<br/>
	 * By default this is an empty string.
	 *
	 * @param command a string representing the command
	 * that will be used to interact with the EOS
	 */
	public void setCommand(String command)
	{
		this.command = command;
	}

	/**
	 * This represent the host name which will be used to connect to EOS.<br/>
	 * <b>Required</b>
	 *
	 * @param host a not <code>null</code> string representing the EOS host
	 */
	@Required
	public void setHost(String host)
	{
		this.host = host;
	}

	/**
	 * This will be interpreted as the port number EOS listens on.<br/>
	 * <b>Required</b>
	 *
	 * @param port the port number to be used to <i>contact</i> the EOS server infrastructure
	 */
	@Required
	public void setPort(int port)
	{
		this.port = port;
	}

	/**
	 * The form passed to EOS when transferring files.<br/>
	 * By default is <code>null</code>.
	 *
	 * @param form a string representing the form to be used
	 */
	public void setForm(String form)
	{
		this.form = form;
	}

	/**
	 * Name of the queue to be used to collect EOS messages.
	 *
	 * @param queue the queue to be used
	 */
	public void setQueue(String queue)
	{
		this.queue = queue;
	}

	/**
	 * @see Object#toString()
	 */
	@Override
	public String toString()
	{
		return "EOSReportDestination{" +
				"host='" + host + '\'' +
				", port=" + port +
				", form='" + form + '\'' +
				", queue='" + queue + '\'' +
				'}';
	}
}
