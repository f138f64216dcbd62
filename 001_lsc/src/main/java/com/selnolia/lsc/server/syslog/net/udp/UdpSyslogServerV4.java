/*
 * Receives UDP syslog datagrams like UdpSyslogServerV3, but spreads them over handlerCount bounded
 * queues, each drained by its own thread. The queue is chosen from the last octet of the sender's
 * IPv4 address, so packets from one sender stay in one queue in arrival order. run starts the
 * metrics thread, then startHandlers builds the octet table, the queues and the threads before the
 * receive loop begins. selectHandler routes each datagram, and the metrics thread sums every
 * queue's size. On shutdown run wakes the helpers and joins the metrics thread, then each handler.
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
 * UDP syslog server V4: packets are spread over several handler threads by sender address.
 */
public class UdpSyslogServerV4 extends UDPNetSyslogServer {
	
    protected static Logger logger = LogManager.getLogger(UdpSyslogServerV4.class);
    
    /**
     * The roles are swapped from V3: the metrics thread waits on queueLock and the handler threads
     * on metricsLock. A single notify on metricsLock therefore wakes at most one idle handler, and
     * the others see shutdown when their 100 ms wait ends.
     */
    protected static Object metricsLock = new Object();
    protected static Object queueLock   = new Object();
    
    // Event queue capacity
    protected static final int queueCapacity = ApplicationConfigUtil.getIntValue("s_udp_que", 100000);
    // Socket receive buffer size
    protected static final int receiveBufferSize = ApplicationConfigUtil.getIntValue("s_udp_rcv_buf", 20971520);  // 20 MB
    // Maximum bytes per UDP message
    protected static final int messageBufferSize = ApplicationConfigUtil.getIntValue("s_udp_msg_buf", 1024*4);
    // Number of queue handler threads
    protected static final int handlerCount = ApplicationConfigUtil.getIntValue("s_udp_handler", 3);
    
    /**
     * Shared by every instance. The receive loop hands it each OutOfMemoryError.
     */
    protected static HeapErrorHandler memoryErrorHandler = new HeapErrorHandler();
    
    /**
     * Created fresh on each run and set back to null after it is joined at shutdown.
     */
    protected V4MetricsThread metricsThread = null;
    
    /**
     * A value of 1 makes createEvent mask control characters with spaces. It is read each time run
     * starts.
     */
    protected int unicodeControlCode = 0;
    
    // Queues and threads per handler index
    protected Map<Integer, LinkedBlockingQueue<DatagramPacket>> handlerQueues = Maps.newHashMap();
    /**
     * Keyed by handler index 0 to handlerCount-1, the same keys as handlerQueues. joinHandlers
     * looks threads up here.
     */
    protected Map<Integer, V4HandleThread> handlerThreads = Maps.newHashMap();
    
    // Last IPv4 octet to handler index
    protected Map<Integer, Integer> ipToHandler = Maps.newHashMap();
    
    // Processed count
    protected AtomicLong processedCount = new AtomicLong(0);
    
    // Received count
    protected AtomicLong receivedCount = new AtomicLong(0);

    /**
     * UDP metrics monitoring thread.
     */
    class V4MetricsThread extends Thread {

    	/**
    	 * Tick length in seconds. It is reread at the end of every tick and forms part of the
    	 * published key names.
    	 */
    	private int metricTickSeconds;
		/**
		 * Percentage above which a queue warning is logged. It is read once.
		 */
		private int queueThreshold;
		
		private V4MetricsThread() {
	    	// NumberUtils.toInt falls back to 10 and 50 when a setting is missing or not a number.
	    	metricTickSeconds = NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("syslog_metric_tick"),10);
	    	queueThreshold    = NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("syslog_que_threshold"),50);
		}
    	
    	@Override
    	public void run() {
            while (!shutdown) {
            	// Waits up to one tick on queueLock, which run notifies at shutdown.
            	synchronized(queueLock) {
                    try {
                    	queueLock.wait(metricTickSeconds * 1000);
                    	
                    	// Total size of all handler queues
                    	long queCount = 0;
                    	
                    	// Adds up every handler queue, so queCount is the total backlog.
                    	for (Map.Entry<Integer, LinkedBlockingQueue<DatagramPacket>> entry: handlerQueues.entrySet()) {
                    		queCount += entry.getValue().size();
                    	}
                    	
                    	// Counts since the last tick
                    	long procCount = processedCount.getAndSet(0);
                    	// getAndSet(0) reads and resets in one step, so each increment is counted
                    	// in exactly one tick.
                    	long recvCount = receivedCount.getAndSet(0);
                    	
                    	// Rates per second
                    	double rcs = (recvCount/(metricTickSeconds*1.0));
                        double pcs = (procCount/(metricTickSeconds*1.0));
                        
                        double prs = 0;
                        if (procCount > 0 && recvCount > 0) {
                           // The guard avoids division by zero. For example, 4500 processed of
                           // 5000 received gives 90.00%.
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
                        SharedDataStore.put("udp-syslog-v4", data);
                        
                        if (queCount > 0) {
                        	// The summed backlog is divided by one queue's capacity. For example,
                        	// 60000 against 100000 gives 60. With three handlers the value can
                        	// exceed 100.
                        	BigDecimal queRatio = new BigDecimal(queCount).divide(new BigDecimal(queueCapacity)).multiply(new BigDecimal(100));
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
    class V4HandleThread extends Thread {
    	
    	UdpSyslogServerV4 server;
    	
    	/**
    	 * Selects which queue in handlerQueues this thread drains.
    	 */
    	int handlerIndex = 0;
    	
    	public V4HandleThread(int number, UdpSyslogServerV4 server) {
    		this.handlerIndex = number;
    		this.server = server;
    		// Every handler thread gets this same name.
    		setName("UDPHandleThread(v4)");
    	}
    	
    	@Override
    	public void run() {
            setPriority(Thread.NORM_PRIORITY);
            
            // The queue is looked up once. startHandlers stores it before starting the thread, so
            // the lookup finds it.
            LinkedBlockingQueue<DatagramPacket> queue = handlerQueues.get(handlerIndex);
            
            while (!shutdown) {
            	// While its queue is empty, the thread waits up to 100 ms on metricsLock and then
            	// rechecks shutdown.
            	if (queue.isEmpty()) {
                    synchronized(metricsLock) {
                        try {
                        	metricsLock.wait(100);
                        } catch (Exception e) { }
                	}
                    continue;
            	}
                DatagramPacket packet = null;
                
                try {
                	// Drains its own queue before rechecking shutdown. An exception drops the
                	// current packet and ends the inner loop, and the outer loop resumes.
                	while ((packet = queue.poll()) != null) {
        				SyslogServerEventIF event = createEvent(getConfig(), packet.getData(), packet.getLength(), packet.getAddress(), unicodeControlCode);
        		        // call event handler
        				handleEvent(null, server, packet, event);
        				packet = null;
        				event = null;
        				
        	        	// Counted only after handleEvent returns. All handlers share this one
        	        	// counter.
        	        	processedCount.incrementAndGet();
                	}
                } catch (Exception e) { }
            }
    	}
    }
    
    /**
     * Maps each last octet 0–255 to octet % handlerCount. With 3 handlers, 10 maps to 1, 11 to 2
     * and 12 to 0. It then creates threadCount queues and threads, storing each queue before its
     * thread starts. run passes handlerCount, so the table and the queues agree. A handlerCount of
     * 0 throws ArithmeticException, which run's generic catch logs.
     */
    private void startHandlers(final int threadCount) {
    	// Map each last IP octet to a handler index
    	for (int ip=0; ip<=255; ip++) {
    		int num = ip % handlerCount;
    		ipToHandler.put(ip, num);
    	}
    	
    	// Create the queues and handler threads
    	LinkedBlockingQueue<DatagramPacket> queue;
    	V4HandleThread handleThread = null;
    	for (int i=0; i<threadCount; i++) {
    		queue = new LinkedBlockingQueue<DatagramPacket>(queueCapacity);
    		handlerQueues.put(i, queue);
    		
    		handleThread = new V4HandleThread(i, this);
    		handleThread.start();
    		handlerThreads.put(i, handleThread);
    	}
    }
    
    /**
     * Joins the threads in index order and skips any index with no thread.
     */
    private void joinHandlers(final int threadCount) throws InterruptedException {
    	V4HandleThread handleThread = null;
    	for (int i=0; i<threadCount; i++) {
    		handleThread = handlerThreads.get(i);
    		if (handleThread != null) {
	    		handleThread.join();
	    		handleThread = null;
    		}
    	}
    }
    
    private Integer selectHandler(String ipAddress) {
    	String[] octets = ipAddress.split("\\.");
    	// Addresses without four octets (e.g. IPv6) go to the first handler
    	if (octets.length < 4) {
    		return 0;
    	}
    	Integer ip = NumberUtils.toInt(octets[3], 0);
    	Integer handlerNum = ipToHandler.get(ip);
    	
    	// The table covers only 0–255, so a number outside that range maps to the first handler.
    	if (handlerNum == null) {
    		return 0;
    	}
    	return handlerNum;
    }
    
	public void run() {
        try {
        	unicodeControlCode = ApplicationConfigUtil.getIntValue("syslog_esp_unictrl_code", 0);
        	
            // The socket is opened before any thread starts, so a bind failure leaves nothing
            // running.
            ds = createDatagramSocket();
            shutdown=false;

            // Start the metrics thread
            metricsThread = new V4MetricsThread();
            metricsThread.start();
            
            // Start the handler threads
            startHandlers(handlerCount);
            
            // Handlers are told the server is initialized only after every handler thread is
            // running.
            handleInitialize(this);

            while(!shutdown) {	DatagramPacket dp = null;
            	
            	try {
            		// Each datagram needs a new buffer because the packet waits in a queue.
            		// Reusing one buffer would let the next receive overwrite a packet still
            		// queued.
            		byte[] receiveData = new byte[messageBufferSize];
    				dp = new DatagramPacket(receiveData, receiveData.length);
                	// Blocks until a datagram arrives. Bytes beyond messageBufferSize are
                	// discarded.
                	ds.receive(dp);
                	
                	// Enqueue on the handler chosen by sender address
                	handlerQueues.get(selectHandler(dp.getAddress().getHostAddress())).offer(dp);
            		// Incremented even when offer returned false because that queue was full and
            		// the datagram was dropped.
            		receivedCount.incrementAndGet();
                } catch (SocketException se) {
                    // A message containing "socket closed", in any case, is ignored. Other socket
                    // errors reach the event handlers with no address.
                    int i = (se.getMessage() == null ? -1 : se.getMessage().toLowerCase().indexOf("socket closed"));

                    if (i == -1) {
                        handleException(null, this, null, se);
                    }
                } catch (IOException ioe) {
                    handleException(null, this, null, ioe);
                } catch (OutOfMemoryError error) {
                	// Out-of-memory is delegated to the handler, and the receive loop keeps going.
                	memoryErrorHandler.handleOutOfMemory(error);
                } catch(Exception e) {
                	logger.error(e.getMessage(), e);
                }
            }

        	// Wakes the metrics thread, which waits on queueLock in this class.
        	synchronized(queueLock) {
        		queueLock.notify();
        	}
        	
        	// Wakes one idle handler thread. The others wake within their 100 ms wait.
        	synchronized(metricsLock) {
        		metricsLock.notify();
        	}
            
        	if (metricsThread != null) {
	        	metricsThread.join();
	        	metricsThread = null;
        	}
        	
        	// Each handler drains its own queue before exiting, so the join waits for queued
        	// packets to be handled.
        	joinHandlers(handlerCount);
        	// Emptied so a later look-up in handlerThreads finds none of the joined threads.
        	handlerThreads.clear();
        	
        } catch (SocketException se) {
            logger.error(se.getMessage(), se);
            // Setting shutdown lets helper threads that were already started leave their loops
            // after a failure.
            shutdown = true;
            return;
        } catch (Exception uhe) {
            logger.error(uhe.getMessage(), uhe);
            shutdown = true;
            return;
        }
    }

    /**
     * Binds to every local address on the configured port and requests receiveBufferSize (20 MB by
     * default) as the kernel receive buffer, though the OS may grant less.
     */
    protected DatagramSocket createDatagramSocket() throws SocketException, UnknownHostException {
        DatagramSocket datagramSocket = new DatagramSocket(syslogServerConfig.getPort());
        datagramSocket.setReceiveBufferSize(receiveBufferSize);
        datagramSocket.setReuseAddress(true);
        
        return datagramSocket;
    }
    
    /**
     * Decodes the received bytes under the server config, then masks control characters when
     * escapeUnicodeControlCode is 1. It builds an RFC 5424 event only when structured data is
     * enabled and the checker accepts the text, and a host event otherwise.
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
