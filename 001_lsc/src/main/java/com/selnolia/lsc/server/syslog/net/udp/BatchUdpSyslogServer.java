/*
 * Receives syslog datagrams on a UDP socket, queues them and turns them into syslog events on
 * separate threads. A dispatch thread drains the queue in batches of up to four numbered packets
 * and hands each batch to worker threads, which build and handle the events and then reorder the
 * packets by number. The receive loop in run and the dispatch thread share packetQueue, the static
 * lock and the inherited shutdown flag. run starts the dispatch thread before receiving, then on
 * exit notifies the lock and joins it.
 */
package com.selnolia.lsc.server.syslog.net.udp;

import com.google.common.collect.Lists;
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.graylog2.syslog4j.server.SyslogServerConfigIF;
import org.graylog2.syslog4j.server.SyslogServerEventIF;
import org.graylog2.syslog4j.server.impl.event.structured.StructuredSyslogServerEvent;
import org.graylog2.syslog4j.server.impl.net.udp.UDPNetSyslogServer;
import org.graylog2.syslog4j.util.SyslogUtility;

public class BatchUdpSyslogServer extends UDPNetSyslogServer
{
	protected static Logger logger = LogManager.getLogger(BatchUdpSyslogServer.class);
	/**
	 * Static monitor that the dispatch thread waits on while the queue is empty; run notifies it
	 * once after its loop ends.
	 */
	protected static Object lock = new Object();
	/**
	 * Bounds packetQueue; once it is full, offer returns false and the datagram is dropped without
	 * blocking the receive loop.
	 */
	protected final static int queueCapacity = ApplicationConfigUtil
			.getIntValue("s_udp_que", 100000); // default is 100000
	// default is 20 MB
	protected final static int receiveBufferSize = ApplicationConfigUtil
			.getIntValue("s_udp_rcv_buf", 20971520);
	// default is 4 KB
	protected final static int maxMessageSize = ApplicationConfigUtil
			.getIntValue("s_udp_msg_buf", 4096);
	protected LinkedBlockingQueue<DatagramPacket> packetQueue = new LinkedBlockingQueue<>(
			queueCapacity);

	protected static HeapErrorHandler outOfMemoryHandler = new HeapErrorHandler();
	// Handle thread.
	protected BatchDispatchThread handleThread = null;
	/**
	 * Static so the static nested BatchWorkerThread can read it; each run call overwrites it for
	 * every instance, and 1 turns on control-character masking in createEvent.
	 */
	protected static int unictrlCode = 0;

	@Override
	public void run()
	{
		try
		{
			unictrlCode = ApplicationConfigUtil
					.getIntValue("syslog_esp_unictrl_code", 0);
			ds = createDatagramSocket();
			shutdown = false;
			handleThread = new BatchDispatchThread(this);
			handleThread.start();
			handleInitialize(this);
			while (!shutdown)
			{
				DatagramPacket dp = null;
				try
				{
					// A new buffer per receive is needed because the queued packet keeps a
					// reference to its array; datagrams longer than maxMessageSize are truncated
					// to it.
					byte[] receiveData = new byte[maxMessageSize];
					dp = new DatagramPacket(receiveData, receiveData.length);
					ds.receive(dp);
					packetQueue.offer(dp);
				}
				catch (SocketException se)
				{
					// A socket error whose message contains "socket closed" in any case is skipped
					// silently; any other goes to handleException. dp is non-null here because it
					// is assigned before receive.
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
			// Wakes the dispatch thread if it is in its timed wait, so it rechecks shutdown at
			// once.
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
		// The size is a request to the OS, which may grant a smaller buffer.
		datagramSocket.setReceiveBufferSize(receiveBufferSize);
		datagramSocket.setReuseAddress(true);
		return datagramSocket;
	}

	/**
	 * Decodes lineBytes[0..lineBytesLength) with the config's settings and masks control
	 * characters when the flag is 1. It builds a structured RFC 5424 event only when the config
	 * enables structured data and the checker accepts the text; otherwise it builds a host event.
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

	/**
	 * Sorts array[begin..end] inclusive by number; begin 0 and end 3 split into 0..1 and 2..3, and
	 * a range of one element is left as is.
	 */
	private static void mergeSort(PendingPacket[] array, int begin, int end)
	{
		if (begin < end)
		{
			int mid = (begin + end) / 2;
			mergeSort(array, begin, mid);
			mergeSort(array, mid + 1, end);
			merge(array, begin, mid, end);
		}
	}

	/**
	 * Merges the sorted inclusive runs [begin..mid] and [mid+1..end] through a temporary array.
	 * Using <= takes the left element on equal numbers, which keeps the sort stable.
	 */
	private static void merge(PendingPacket[] array, int begin, int mid,
			int end)
	{
		PendingPacket[] temp = new PendingPacket[end - begin + 1];

		int i = begin, j = mid + 1;
		int k = 0;

		while (i <= mid && j <= end)
		{
			if (array[i].getNumber() <= array[j].getNumber())
			{
				temp[k] = array[i];
				i++;
			}
			else
			{
				temp[k] = array[j];
				j++;
			}
			k++;
		}

		while (i <= mid)
		{
			temp[k] = array[i];
			i++;
			k++;
		}

		while (j <= end)
		{
			temp[k] = array[j];
			j++;
			k++;
		}
		for (i = begin, k = 0; i <= end; i++, k++)
		{
			array[i] = temp[k];
		}
	}

	static void sortPackets(PendingPacket[] array, int begin, int end)
	{
		mergeSort(array, begin, end);
	}

	class BatchDispatchThread extends Thread
	{
		BatchUdpSyslogServer server;

		public BatchDispatchThread(BatchUdpSyslogServer server)
		{
			this.server = server;
			this.setName("UDPHandleThread");
		}

		@Override
		public void run()
		{
			setPriority(Thread.NORM_PRIORITY);
			// Kept across loop passes and cleared after each fired batch.
			List<PendingPacket> workingPacketlist = Lists.newArrayList();
			while (!shutdown)
			{
				if (packetQueue.isEmpty())
				{
					synchronized (lock)
					{
						try
						{
							// The 100 ms timeout rechecks shutdown even without a notify; continue
							// returns to the loop test.
							lock.wait(100);
						}
						catch (Exception ex)
						{

						}
						continue;
					}
				}
				DatagramPacket packet = null;
				int number = 0;
				try
				{
					while ((packet = packetQueue.poll()) != null)
					{
						// Numbers restart at 0 for each batch and record arrival order within it.
						workingPacketlist.add(new PendingPacket(number++,
								server, getConfig(), packet));
						boolean fired = false;
						// A batch fires when the queue is drained or four packets are collected.
						// For example, six queued packets with no new arrivals give a batch of 4
						// and then a batch of 2.
						if (packetQueue.isEmpty())
						{
							fired = true;
						}
						if (workingPacketlist.size() >= 4)
						{
							fired = true;
						}
						if (fired)
						{
							PendingPacket[] arr = workingPacketlist
									.toArray(new PendingPacket[0]);
							processBatch(arr);
							workingPacketlist.clear();
							number = 0;
						}
					}
				}
				catch (Exception e)
				{

				}
			}
		}

		// Splits the batch into ranges handled by worker threads, waits for
		// them, then merges the sorted ranges by packet number.
		void processBatch(PendingPacket[] array)
		{
			int length = array.length;
			boolean exact = (length % 4 == 0);
			// Range size: length/4 when divisible by 4, else length/3, raised to at least 4. For
			// length 3: 3/3 = 1 is raised to 4, so one range 0..2 goes to one worker.
			int maxlim = exact ? (length / 4) : (length / 3);
			maxlim = maxlim < 4 ? 4 : maxlim;
			ArrayList<BatchWorkerThread> threads = Lists.newArrayList();
			for (int i = 0; i < length; i += maxlim)
			{
				int beg = i;
				int remain = (length - i);
				int end = (remain < maxlim) ?
						(i + (remain - 1)) :
						(i + (maxlim - 1));
				// The worker starts itself in its constructor, so creating it launches the work.
				BatchWorkerThread t = new BatchWorkerThread(array, beg, end);
				threads.add(t);
			}
			// An interrupted join is ignored and the next thread is joined.
			for (Thread t : threads)
			{
				try
				{
					t.join();
				}
				catch (InterruptedException e)
				{

				}
			}

			for (int i = 0; i < length; i += maxlim)
			{
				// For i = 0 this merges [0..0] with [1..end]; later passes merge the prefix
				// [0..i-1] with the range ending at end.
				int mid = (i == 0) ? 0 : (i - 1);
				int remain = (length - i);
				int end = (remain < maxlim) ?
						(i + (remain - 1)) :
						(i + (maxlim - 1));
				merge(array, 0, mid, end);
			}
		}
	}

	private static class PendingPacket
	{
		public PendingPacket(int num, BatchUdpSyslogServer s,
				SyslogServerConfigIF cfg, DatagramPacket p)
		{
			setNumber(num);
			setServer(s);
			setConfig(cfg);
			setPacket(p);
		}
		private BatchUdpSyslogServer server = null;
		private int number = 0;
		private SyslogServerConfigIF config = null;
		private DatagramPacket packet = null;

		public int getNumber()
		{
			return number;
		}

		private void setNumber(int number)
		{
			this.number = number;
		}

		public SyslogServerConfigIF getConfig()
		{
			return config;
		}

		private void setConfig(SyslogServerConfigIF config)
		{
			this.config = config;
		}

		public DatagramPacket getPacket()
		{
			return packet;
		}

		private void setPacket(DatagramPacket packet)
		{
			this.packet = packet;
		}

		public BatchUdpSyslogServer getServer()
		{
			return server;
		}

		private void setServer(BatchUdpSyslogServer server)
		{
			this.server = server;
		}
	}

	private static class BatchWorkerThread extends Thread
	{
		BatchWorkerThread(PendingPacket[] array, int begin, int end)
		{
			// Each packet is turned into an event and handled; then the range begin..end is sorted
			// by number.
			super(() -> {
				for (PendingPacket upacket : array)
				{
					SyslogServerEventIF event = createEvent(
							upacket.getConfig(),
							upacket.getPacket().getData(),
							upacket.getPacket().getLength(),
							upacket.getPacket().getAddress(), unictrlCode);

					handleEvent(null, upacket.getServer(), upacket.getPacket(),
							event);
					// Drops the packet reference after handling; the number stays, so sorting
					// still works.
					upacket.setPacket(null);
					event = null;
				}
				sortPackets(array, begin, end);
			});
			start();
		}
	}
}
