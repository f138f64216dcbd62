/*
 * Reads TCP syslog streams that use either newline-delimited or octet-counted framing, choosing
 * per connection by peeking at the first byte. Each accepted socket gets a FramingHandler on its
 * own thread, which reads frames into a concurrent queue. An inner EventDispatcher thread drains
 * that queue, builds events and passes them to the server's handlers. When input ends the reader
 * closes the socket and joins the dispatcher, which keeps running until the queue is empty and the
 * socket is closed, so lines already read are still dispatched.
 */
package com.selnolia.lsc.server.syslog.net.tcp;

import com.google.common.collect.Queues;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.graylog2.syslog4j.server.SyslogServerEventIF;
import org.graylog2.syslog4j.server.SyslogServerIF;
import org.graylog2.syslog4j.server.impl.AbstractSyslogServer;

public class FramingTcpSyslogServer extends TcpSyslogServer {
	protected static Logger logger10 = LogManager.getLogger(FramingTcpSyslogServer.class);
			
	private static class FramingHandler implements Runnable {
    	protected SyslogServerIF server = null;
    	protected Sessions sessions = null;
    	
    	private Socket socket = null;
    	/**
    	 * Holds one octet-counted message body. It is zeroed and reused for every frame, and its
    	 * 10240-byte size caps the message length.
    	 */
    	private byte[] buffer = new byte[10240];
    	private ConcurrentLinkedQueue<String> lineQueue = Queues.newConcurrentLinkedQueue();
    	private EventDispatcher dispatcher = null;
    	/**
    	 * Set by run before any line is queued and read by the dispatcher thread. The value 1
    	 * makes createEvent mask control characters.
    	 */
    	protected int unicodeEscapeCode = 0;
    	
    	private class EventDispatcher extends Thread {
    		@Override
    		public void run() {
    			// Keeps going while lines remain or the socket is open, sleeping 100 ms whenever
    			// the queue is empty.
    			while (!lineQueue.isEmpty() || !socket.isClosed()) {
    				String line = lineQueue.poll();
    				if (line == null) { 
    					try {
							Thread.sleep(100);
							continue;
						} catch (InterruptedException e) {
							logger10.error(e.getMessage(), e);
						}
    				}
    				
	    		    SyslogServerEventIF event = 
	    		    	createEvent(server.getConfig(), line, 
	    		    		socket.getInetAddress(), unicodeEscapeCode);
	
    				AbstractSyslogServer.handleEvent(sessions, server, socket, event);
    			}
    		}
    	}

    	public FramingHandler(Sessions sessions, SyslogServerIF server, Socket socket) {
    		super();

    		this.sessions = sessions;
    		this.server = server;
    		this.socket = socket;

    		synchronized(this.sessions) {
    			this.sessions.addSocket(socket);
    		}
    		
    		this.dispatcher = new EventDispatcher();
    		// The dispatcher starts at construction, before run executes, and idles until lines
    		// arrive.
    		this.dispatcher.start();
    	}

		@Override
    	public void run() {
    		boolean timeout = false;
    		try {
    		    unicodeEscapeCode = ApplicationConfigUtil.getIntValue("syslog_esp_unictrl_code", 0);
    			
    			InputStream in = socket.getInputStream();
    			
    		    BufferedInputStream br = new BufferedInputStream(in);
    		    
    		    // Peeks at one byte without consuming it, so the chosen reader still sees the
    		    // whole first frame. An empty stream reads -1, which casts to 0xFF and takes the
    		    // octet-counting path, where it ends at once.
    		    br.mark(1);
    		    byte firstByte = (byte) br.read();
    		    br.reset();
    		    
    		    // A leading '<' means the stream starts with a PRI, so frames are lines. Otherwise
    		    // the stream starts with a length such as "57 ".
    		    if (firstByte == '<') {
    		    	logger10.debug("Non-Transparent-Framing. Tsck-Header = " + String.format("0x%02X", firstByte));
    			    readNonTransparentFrames(br);
    		    } else {
    		    	logger10.debug("Octet-counting. Tsck-Header = " + String.format("0x%02X", firstByte));
    		    	readOctetCountedFrames(br);
    		    }
	        } catch(SocketTimeoutException ste) {
	            timeout = true;
    		} catch(SocketException se) {
    			AbstractSyslogServer.handleException(sessions, server, socket.getRemoteSocketAddress(), se);

    			if("Socket closed".equals(se.getMessage())) {
    				//Ignore
    			}
    		} catch(IOException ioe) {
    			AbstractSyslogServer.handleException(sessions, server, socket.getRemoteSocketAddress(), ioe);
    		} catch (OutOfMemoryError error) {
    			heapErrorHandler.handleOutOfMemory(error);
    		} catch (Exception e) {
    			logger10.error(e.getMessage(), e);
    		}

    		// Runs after reading ends normally or by any caught failure. It ends the session and
    		// closes the socket, which lets the dispatcher loop finish once the queue is empty.
    		try {
    			AbstractSyslogServer.handleSessionClosed(sessions, server, socket, timeout);
    			sessions.removeSocket(socket);
    			socket.close();
    		} catch(IOException ioe) {
    			AbstractSyslogServer.handleException(sessions, server, socket.getRemoteSocketAddress(), ioe);
    		} catch (OutOfMemoryError error) {
    			heapErrorHandler.handleOutOfMemory(error);
    		} catch (Exception e) {
    			logger10.error(e.getMessage(), e);
    		}
    		
    		// Waiting here keeps the handler thread alive until every queued line has been
    		// dispatched.
    		if (dispatcher != null) {
    			try {
					dispatcher.join();
				} catch (InterruptedException e) {
					logger10.error(e.getMessage(), e);
				}
    		}
    	}
		
		private void readNonTransparentFrames(BufferedInputStream is) throws IOException {
			boolean init = true;
	        BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));			
    		String line = br.readLine();
    		// Reading stops at the end of the stream or at the first empty line.
    		while(line != null && line.length() != 0) {
    		    // strip a leading octet count in front of the PRI
    		    line = line.replaceFirst("^\\d+\\s<", "<");
    		    // handleSessionOpen fires only for the first frame, so a connection that sends
    		    // nothing never opens a session.
    		    if (init) { AbstractSyslogServer.handleSessionOpen(sessions, server, socket); }
    		    lineQueue.add(line);
    			line = br.readLine();
    			
    			init = false;
    			processedCount.incrementAndGet();
    		}    		
		}
		
		private void readOctetCountedFrames(BufferedInputStream is) throws IOException {
			boolean init = true;
			String line = null;
			while ((line = readOctetCountedMessage(is)) != null) {
				if (init) { AbstractSyslogServer.handleSessionOpen(sessions, server, socket); }
				lineQueue.add(line);
				init = false;
				processedCount.incrementAndGet();
			}
		}
		
		private String readOctetCountedMessage(BufferedInputStream is) throws IOException {
			Arrays.fill(buffer, (byte) 0);
			
			int k =- 1;			
			ByteBuffer msgLenBuffer = ByteBuffer.allocate(10);			
			// Collects length digits until a space, the end of the stream, or six stored bytes. A
			// terminating space is consumed but not stored.
			while ((k = is.read()) > -1 && (msgLenBuffer.position() <= 5 && k != ' ')) {
				msgLenBuffer.put((byte)k);
			}
			
			if (msgLenBuffer.position() == 0) {
				return null;
			}
		    
		    String data = new String(msgLenBuffer.array(), 0, msgLenBuffer.position());
		    // An empty or non-numeric length parses to 0, and so does a zero count. Like a
		    // negative count, it returns null, which ends this connection's read loop.
		    int msgLen = NumberUtils.toInt(data, 0);
			if (msgLen <= 0) {
				return null;
			}
			
		    // Messages longer than the 10240-byte buffer are cut to 10240 bytes; the rest of the
		    // frame is read and discarded.
		    int skipLen = 0;
		    if (msgLen > 10240) {
		    	// For example, a declared length of 20000 keeps 10240 bytes and skips the other
		    	// 9760.
		    	skipLen = msgLen - 10240;
		    	msgLen = 10240;
		    }
		    
		    int readLen = 0;
		    while (readLen < msgLen) {
		    	int n = is.read(buffer, readLen, msgLen - readLen);
		    	// If the stream ends mid-frame, reading stops early. The partial body is still
		    	// returned if at least one byte was read.
		    	if (n <= 0) {
		    		break;
		    	}
		    	readLen += n;
		    }
		    if (readLen <= 0) {
		    	return null;
		    }
		    
		    while (skipLen > 0 && is.read() > -1) {
		    	skipLen--;
		    }
		    
		    return new String(buffer, 0, readLen, StandardCharsets.UTF_8);
		}
    }

	@Override
	protected void handleSocket(Sessions sessions, SyslogServerIF server, Socket socket) {
		// The handler's constructor registers the socket with socketSessions and starts the
		// dispatcher. The new thread then runs the reading loop.
		FramingHandler handler = new FramingHandler(socketSessions, this, socket);
		Thread t = new Thread(handler);
	    t.start();
	}
}
