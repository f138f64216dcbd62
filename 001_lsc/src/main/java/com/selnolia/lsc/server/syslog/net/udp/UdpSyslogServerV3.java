/*
 * Receives UDP syslog datagrams and separates reception from parsing through one bounded queue.
 * The run loop reads each datagram into a fresh buffer and offers it to the queue. A single
 * handler thread drains the queue, turns each packet into an RFC 5424 or host event and passes it
 * to the registered event handlers. A metrics thread publishes receive and process rates to a
 * shared store every tick. All three threads share the shutdown flag, the queue and two atomic
 * counters. On shutdown the receive loop ends, wakes both helpers and joins them.
 */
package com.selnolia.lsc.server.syslog.net.udp;

import com.google.common.collect.Maps;
import com.selnolia.lsc.server.syslog.event.HostSyslogServerEvent;
import com.selnolia.lsc.server.syslog.event.RfcSyslogServerEvent;
import com.selnolia.lsc.server.syslog.net.HeapErrorHandler;
import com.selnolia.lsc.server.syslog.net.Rfc5424Checker;
import com.selnolia.lsc.global.SharedDataStore;
import com.selnolia.lsc.utils.TextUtils;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.graylog2.syslog4j.server.SyslogServerConfigIF;
import org.graylog2.syslog4j.server.SyslogServerEventIF;
import org.graylog2.syslog4j.server.impl.event.structured.StructuredSyslogServerEvent;
import org.graylog2.syslog4j.server.impl.net.udp.UDPNetSyslogServer;
import org.graylog2.syslog4j.util.SyslogUtility;

/**
 * UDP syslog server V3: one receive queue and one handler thread.
 */
public class UdpSyslogServerV3 extends UDPNetSyslogServer {
	
    protected static Logger logger = LogManager.getLogger(UdpSyslogServerV3.class);
    
    /**
     * Used only as wait/notify points: the metrics thread waits on metricsLock and the handler
     * thread on queueLock. Being static, they are shared by every instance.
     */
    protected static Object metricsLock = new Object();
    protected static Object queueLock   = new Object();
    
    // Event queue capacity
    protected static final int queueCapacity = ApplicationConfigUtil.getIntValue("s_udp_que", 100000);
    // Socket receive buffer size
    protected static final int receiveBufferSize = ApplicationConfigUtil.getIntValue("s_udp_rcv_buf", 20971520);
    // Maximum bytes per UDP message
    protected static final int messageBufferSize = ApplicationConfigUtil.getIntValue("s_udp_msg_buf", 1024*4);
    
    /**
     * Bounded at queueCapacity. offer in run returns false when the queue is full, and that
     * datagram is discarded while receivedCount is still incremented.
     */
    protected LinkedBlockingQueue<DatagramPacket> queue = new LinkedBlockingQueue<DatagramPacket>(queueCapacity);
    
    protected static HeapErrorHandler memoryErrorHandler = new HeapErrorHandler();

    protected V3MetricsThread metricsThread = null;
    protected V3HandleThread handleThread   = null;
    
    /**
     * A value of 1 makes createEvent mask control characters with spaces. It is read from
     * syslog_esp_unictrl_code each time run starts.
     */
    protected int unicodeControlCode = 0;
    
    // Processed count
    protected AtomicLong processedCount = new AtomicLong(0);
    
    // Received count
    protected AtomicLong receivedCount = new AtomicLong(0);
    
    /**
     * UDP metrics monitoring thread.
     */
    class V3MetricsThread extends Thread {
    	
		/**
		 * Tick length in seconds. It also forms part of the published key names, such as
		 * receivedCountFor10Sec.
		 */
		private int metricTickSeconds;
		/**
		 * Percentage of queueCapacity above which a warning is logged. It is read only once, at
		 * construction.
		 */
		private int queueThreshold;
		
		private V3MetricsThread() {
	    	// NumberUtils.toInt falls back to 10 and 50 when a setting is missing or not a number.
	    	metricTickSeconds = NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("syslog_metric_tick"),10);
	    	queueThreshold    = NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("syslog_que_threshold"),50);
		}
    	
    	@Override
    	public void run() {
            while (!shutdown) {
            	synchronized(metricsLock) {
                    try {
                    	// The wait releases metricsLock and ends after one tick or at the shutdown
                    	// notify. An early wake still divides a partial tick's counts by the full
                    	// tick length.
                    	metricsLock.wait(metricTickSeconds * 1000);
                    	
                    	// Current queue size
                    	long queCount = queue.size();
                    	
                    	// Counts since the last tick
                    	long procCount = processedCount.getAndSet(0);
                    	// getAndSet(0) reads and resets in one step, so each increment lands in
                    	// exactly one tick.
                    	long recvCount = receivedCount.getAndSet(0);
                    	
                    	// Rates per second
                    	double rcs = (recvCount/(metricTickSeconds*1.0));
                        // For example, 5000 received over a 10-second tick gives 500.0 per second.
                        double pcs = (procCount/(metricTickSeconds*1.0));
                        
                        double prs = 0;
                        // The guard avoids division by zero. For example, 4500 processed of 5000
                        // received gives 90.00%. Draining a backlog can push the ratio above 100%.
                        if (procCount > 0 && recvCount > 0) {
                           prs = ((procCount/(recvCount*1.0))*100.0);
                        }
                        String prcRatio = String.format("%.2f", prs) + "%";
                        
                        Map<String, Object> data = Maps.newHashMap();
                        data.put("currentQueueCount", queCount);
                        data.put("currentQueueThreshold", queueThreshold + "%");
                        data.put("receivedCountFor" + metricTickSeconds + "Sec", recvCount);
                        data.put("receivedCountPerSec", rcs);
                        data.put("processedCountFor" + metricTickSeconds + "Sec", procCount);
                        data.put("processedCountPerSec", pcs);
                        data.put("processingRatio", prcRatio);
                        data.put("timestamp", DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
                        SharedDataStore.put("udp-syslog-v3", data);
                        
                        if (queCount > 0) {
                        	// For example, 60000 queued against a capacity of 100000 gives 60.
                        	// DECIMAL64 lets the division round instead of throwing on a
                        	// non-terminating quotient, such as with a capacity of 3.
                        	BigDecimal queRatio = new BigDecimal(queCount).divide(new BigDecimal(queueCapacity), MathContext.DECIMAL64).multiply(new BigDecimal(100));
                            BigDecimal thresholdRatio = new BigDecimal(queueThreshold);
                            
                            data.put("currentQueueUsedRatio", queRatio.intValue() + "%");
                            // Warn when queue usage exceeds the threshold
                            if (queRatio.subtract(thresholdRatio).doubleValue() > 0) {
                            	String metricInfo = "UDP-SYS " + "que-count=" + queCount + ", que-used-ratio=" + queRatio.intValue() + "%" + ", " 
                                        + "rcv=" + recvCount + ", " + "proc=" + procCount + ", " + "proc/sec=" + pcs + ", "
                                        + "rcs/sec=" + rcs + ", " + "ratio/sec=" + prcRatio;
                            	logger.warn(metricInfo);
                            }
                        } else {
                        	data.put("currentQueueUsedRatio", "0%");
                        }
                        
                        // Rereading the setting every tick lets a changed tick length take effect
                        // on the next wait.
                        metricTickSeconds = NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("syslog_metric_tick"),10);
                    } catch(Exception e) { }
            	}
            }    		
    	}    	
    }

    /**
     * UDP queue handler thread.
     */
    class V3HandleThread extends Thread {
    	
    	/**
    	 * Passed to handleEvent as the server the event came from.
    	 */
    	UdpSyslogServerV3 server;
    	
    	public V3HandleThread(UdpSyslogServerV3 server) {
    		this.server = server;
    		setName("UDPHandleThread");
    	}
    	
    	@Override
    	public void run() {
            setPriority(Thread.NORM_PRIORITY);
            
            while (!shutdown) {
            	// While the queue is empty, the thread waits up to 100 ms on queueLock and then
            	// rechecks shutdown. The shutdown notify can wake it sooner.
            	if (queue.isEmpty()) {
                    synchronized(queueLock) {
                        try {
                        	queueLock.wait(100);
                        } catch (Exception e) { }
                	}
                    continue;
            	}
                DatagramPacket packet = null;
                
                try {
                	// Drains the queue completely before rechecking shutdown. An exception from
                	// createEvent or handleEvent drops that packet and ends the inner loop, and
                	// the outer loop then resumes.
                	while ((packet = queue.poll()) != null) {
        				// getLength limits decoding to the bytes actually received, not the whole
        				// buffer.
        				SyslogServerEventIF event=createEvent(getConfig(), packet.getData(), packet.getLength(), packet.getAddress(), unicodeControlCode);
        		        // call event handler
        				handleEvent(null, server, packet, event);
        				packet=null;
        				event = null;
        				
        	        	// Counted only after handleEvent returns, so packets that fail are not
        	        	// counted as processed.
        	        	processedCount.incrementAndGet();
                	}
                } catch (Exception e) { }
            }
    	}
    }
    
	public void run() {
        try {
        	unicodeControlCode = ApplicationConfigUtil.getIntValue("syslog_esp_unictrl_code", 0);
        	
            // The socket is opened before any helper thread starts, so a bind failure goes
            // straight to the SocketException catch and no thread is left running.
            ds = createDatagramSocket();
            shutdown=false;

            // Start the metrics thread
            metricsThread = new V3MetricsThread();
            metricsThread.start();
            
            // Start the handler thread
            handleThread = new V3HandleThread(this);
            handleThread.start();
            
            // Handlers are told the server is initialized only after both helper threads are
            // running.
            handleInitialize(this);

            while(!shutdown) {	DatagramPacket dp = null;
            	
            	try {
            		// A new buffer is needed for every datagram because the packet waits in the
            		// queue. Reusing one buffer would let the next receive overwrite bytes still
            		// waiting to be handled.
            		byte[] receiveData = new byte[messageBufferSize];
    				dp = new DatagramPacket(receiveData, receiveData.length);
                	// Blocks until a datagram arrives. Bytes beyond messageBufferSize (4096 by
                	// default) are discarded.
                	ds.receive(dp);
                	
                	// Enqueue for handling
                	queue.offer(dp);
            		receivedCount.incrementAndGet();
                } catch (SocketException se) {
                    // A message containing "socket closed", in any case, is ignored. Every other
                    // socket error is passed to the event handlers.
                    int i = (se.getMessage() == null ? -1 : se.getMessage().toLowerCase().indexOf("socket closed"));

                    if (i == -1) {
                        handleException(null, this, dp.getSocketAddress(), se);
                    }
                } catch (IOException ioe) {
                    handleException(null, this, dp.getSocketAddress(), ioe);
                } catch (OutOfMemoryError error) {
                	// Out-of-memory is delegated to the handler, and the receive loop keeps going.
                	memoryErrorHandler.handleOutOfMemory(error);
                } catch(Exception e) {
                	logger.error(e.getMessage(), e);
                }
            }

        	// Wakes the metrics thread so it does not sleep out a full tick before seeing
        	// shutdown. It publishes one last tick and then exits.
        	synchronized(metricsLock) {
        		metricsLock.notify();
        	}
        	
        	// Wakes the handler thread if it is idling. It then drains anything left and exits.
        	synchronized(queueLock) {
        		queueLock.notify();
        	}
            
        	// The metrics thread is joined first, then the handler thread. Failures here land in
        	// the catch blocks below.
        	if (metricsThread != null) {
	        	metricsThread.join();
	        	metricsThread = null;
        	}
        	
        	if (handleThread != null) {
        		handleThread.join();
	        	handleThread = null;
        	}
        	
        } catch (SocketException se) {
            // Logs a socket failure and exits; any other failure in setup or join ends the server silently.
            logger.error(se.getMessage(), se);
            return;
        } catch (Exception uhe) {
            return;
        }
    }

    /**
     * Binds to every local address on the configured port. It requests receiveBufferSize (20971520
     * bytes by default) so bursts can wait in the kernel buffer, though the OS may grant less.
     */
    protected DatagramSocket createDatagramSocket() throws SocketException, UnknownHostException {
        DatagramSocket datagramSocket = new DatagramSocket(syslogServerConfig.getPort());
        datagramSocket.setReceiveBufferSize(receiveBufferSize);
        datagramSocket.setReuseAddress(true);
        
        return datagramSocket;
    }
    
    /**
     * Decodes the bytes with SyslogUtility.newString under the server config, then optionally
     * masks control characters. An RFC 5424 event is built only when structured data is enabled
     * and the checker accepts the text. Otherwise a host event is built. The config's date
     * formatter is copied onto the RFC event when one is set.
     */
    protected static SyslogServerEventIF createEvent(SyslogServerConfigIF serverConfig, byte[] lineBytes, int lineBytesLength, InetAddress inetAddr, final int escapeUnicodeControlCode) {
    	 SyslogServerEventIF event = null;
    	 String message = SyslogUtility.newString(serverConfig, lineBytes, lineBytesLength);
		 if (escapeUnicodeControlCode == 1) {
		    message = TextUtils.maskControlChars(message, " ");
		 }
    	 if (serverConfig.isUseStructuredData() && Rfc5424Checker.isRfc5424Message(serverConfig, message)) {
            StructuredSyslogServerEvent rfcEvent = new RfcSyslogServerEvent(message, inetAddr);
            if (serverConfig.getDateTimeFormatter() != null) {
            	rfcEvent.setDateTimeFormatter(serverConfig.getDateTimeFormatter());
            }
            event = rfcEvent;
    	 } else {
            HostSyslogServerEvent hostEvent = new HostSyslogServerEvent(message, inetAddr);
            event = hostEvent;
    	 }
    	 
    	return event;
    }

}
