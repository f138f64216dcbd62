/*
 * Receives syslog datagrams on a UDP socket into a bounded queue, and a single dispatch thread
 * turns each queued packet into an event and handles it in queue order. run and DispatchThread
 * share packetQueue, the static lock and the inherited shutdown flag. run starts the dispatch
 * thread before receiving, then on exit notifies the lock and joins it.
 */
package com.selnolia.lsc.server.syslog.net.udp;

import com.selnolia.lsc.server.syslog.event.HostSyslogServerEvent;
import com.selnolia.lsc.server.syslog.event.RfcSyslogServerEvent;
import com.selnolia.lsc.server.syslog.net.HeapErrorHandler;
import com.selnolia.lsc.server.syslog.net.Rfc5424Checker;
import com.selnolia.lsc.utils.TextUtils;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.graylog2.syslog4j.server.SyslogServerConfigIF;
import org.graylog2.syslog4j.server.SyslogServerEventIF;
import org.graylog2.syslog4j.server.impl.event.structured.StructuredSyslogServerEvent;
import org.graylog2.syslog4j.server.impl.net.udp.UDPNetSyslogServer;
import org.graylog2.syslog4j.util.SyslogUtility;

public class UdpSyslogServer extends UDPNetSyslogServer
{
	protected static Logger logger = LogManager
			.getLogger(UdpSyslogServer.class);
	/**
	 * Static monitor the dispatch thread waits on while the queue is empty; run notifies it after
	 * its loop.
	 */
	protected static Object lock = new Object();
	protected final static int queueCapacity = ApplicationConfigUtil
			.getIntValue("s_udp_que", 100000); // default is 100000
	// default is 20 MB
	protected final static int receiveBufferSize = ApplicationConfigUtil
			.getIntValue("s_udp_rcv_buf", 20971520);
	// default is 4 KB
	protected final static int maxMessageSize = ApplicationConfigUtil
			.getIntValue("s_udp_msg_buf", 4096);
	/**
	 * Full queue makes offer return false, dropping the datagram instead of blocking the receive
	 * loop.
	 */
	protected LinkedBlockingQueue<DatagramPacket> packetQueue = new LinkedBlockingQueue<>(
			queueCapacity);

	protected static HeapErrorHandler outOfMemoryHandler = new HeapErrorHandler();
	// Handle thread.
	protected DispatchThread handleThread = null;
	/**
	 * Set at the start of run and read by DispatchThread through the enclosing instance; 1 turns
	 * on control-character masking.
	 */
	protected int unictrlCode = 0;

	class DispatchThread extends Thread
	{
		UDPNetSyslogServer server;

		public DispatchThread(UDPNetSyslogServer server)
		{
			this.server = server;
			this.setName("UDPHandleThread");
		}

		@Override
		public void run()
		{
			setPriority(Thread.NORM_PRIORITY);
			while (!shutdown)
			{
				if (packetQueue.isEmpty())
				{
					synchronized (lock)
					{
						try
						{
							// The 100 ms timeout rechecks shutdown even without a notify.
							lock.wait(100);
						}
						catch (Exception ex)
						{

						}
						continue;
					}
				}
				DatagramPacket packet = null;
				try
				{
					// An exception here is swallowed and ends this drain pass; the packet being
					// handled was already polled and is not requeued.
					while ((packet = packetQueue.poll()) != null)
					{
						SyslogServerEventIF event = createEvent(getConfig(),
								packet.getData(), packet.getLength(),
								packet.getAddress(), unictrlCode);
						handleEvent(null, server, packet, event);
						packet = null;
						event = null;
					}
				}
				catch (Exception e)
				{

				}
			}
		}
	}

	@Override
	public void run()
	{
		try
		{
			unictrlCode = ApplicationConfigUtil
					.getIntValue("syslog_esp_unictrl_code", 0);
			ds = createDatagramSocket();
			shutdown = false;
			handleThread = new DispatchThread(this);
			handleThread.start();
			handleInitialize(this);
			while (!shutdown)
			{
				DatagramPacket dp = null;
				try
				{
					// A new buffer per receive, since each queued packet keeps its array; longer
					// datagrams are truncated to maxMessageSize.
					byte[] receiveData = new byte[maxMessageSize];
					dp = new DatagramPacket(receiveData, receiveData.length);
					ds.receive(dp);
					packetQueue.offer(dp);
				}
				catch (SocketException se)
				{
					// Socket errors mentioning "socket closed" in any case are skipped silently;
					// any other is reported.
					int i = (se.getMessage() == null ?
							-1 :
							se.getMessage().toLowerCase()
									.indexOf("socket closed"));
					if (i == -1)
					{
						handleException(null, this, dp.getSocketAddress(),
								se);
					}
				}
				catch (IOException ioe)
				{
					handleException(null, this, dp.getSocketAddress(), ioe);
				}
				catch (OutOfMemoryError error)
				{
					outOfMemoryHandler.handleOutOfMemory(error);
				}
				catch (Exception e)
				{
					logger.error(e.getMessage(), e);
				}
			}
			// Wakes the dispatch thread from its timed wait so it sees shutdown.
			synchronized (lock)
			{
				lock.notify();
			}

			if (handleThread != null)
			{
				handleThread.join();
				handleThread = null;
			}
		}
		catch (SocketException se)
		{
			logger.error(se.getMessage(), se);
		}
		catch (Exception uhe)
		{
			logger.error(uhe.getMessage(), uhe);
		}
	}

	@Override
	protected DatagramSocket createDatagramSocket() throws SocketException,
			UnknownHostException
	{
		DatagramSocket datagramSocket = new DatagramSocket(
				syslogServerConfig.getPort());
		// The OS may grant a smaller receive buffer than requested.
		datagramSocket.setReceiveBufferSize(receiveBufferSize);
		datagramSocket.setReuseAddress(true);
		return datagramSocket;
	}

	/**
	 * Decodes the first lineBytesLength bytes with the config's settings and optionally masks
	 * control characters. It chooses a structured RFC 5424 event only when structured data is
	 * enabled and the checker accepts the text; otherwise it builds a host event.
	 */
	protected static SyslogServerEventIF createEvent(
			SyslogServerConfigIF serverConfig, byte[] lineBytes,
			int lineBytesLength, InetAddress inetAddr,
			int escapeUnicodeControlCode)
	{
		SyslogServerEventIF event = null;
		String message = null;
		message = SyslogUtility.newString(serverConfig, lineBytes,
				lineBytesLength);
		if (escapeUnicodeControlCode == 1)
		{
			message = TextUtils.maskControlChars(message, " ");
		}
		if (serverConfig.isUseStructuredData()
				&& Rfc5424Checker.isRfc5424Message(serverConfig, message))
		{
			event = new RfcSyslogServerEvent(message, inetAddr);
			if (serverConfig.getDateTimeFormatter() != null)
			{
				((StructuredSyslogServerEvent) event).setDateTimeFormatter(
						serverConfig.getDateTimeFormatter());
			}
		}
		else
		{
			event = new HostSyslogServerEvent(message, inetAddr);
		}
		return event;
	}
}
