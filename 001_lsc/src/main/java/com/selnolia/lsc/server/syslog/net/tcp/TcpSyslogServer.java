/*
 * Runs a TCP syslog listener on top of syslog4j. The run loop accepts connections, applies the
 * read timeout and the active-socket limit, and hands each socket to a handler thread. Handlers
 * turn lines into events through createEvent, which picks an RFC 5424 or a plain event class, and
 * count them in a static counter. A single shared MetricsReporter thread periodically turns that
 * counter into a rate and publishes it to SharedDataStore. shutdown stops accepting, waits for the
 * server thread and closes every session socket.
 */
package com.selnolia.lsc.server.syslog.net.tcp;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.global.SharedDataStore;
import com.selnolia.lsc.server.syslog.event.RfcSyslogServerEvent;
import com.selnolia.lsc.server.syslog.net.HeapErrorHandler;
import com.selnolia.lsc.server.syslog.net.Rfc5424Checker;
import com.selnolia.lsc.utils.TextUtils;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ServerSocketFactory;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.graylog2.syslog4j.SyslogRuntimeException;
import org.graylog2.syslog4j.server.SyslogServerConfigIF;
import org.graylog2.syslog4j.server.SyslogServerEventHandlerIF;
import org.graylog2.syslog4j.server.SyslogServerEventIF;
import org.graylog2.syslog4j.server.SyslogServerIF;
import org.graylog2.syslog4j.server.impl.AbstractSyslogServer;
import org.graylog2.syslog4j.server.impl.event.SyslogServerEvent;
import org.graylog2.syslog4j.server.impl.net.tcp.TCPNetSyslogServer;
import org.graylog2.syslog4j.util.SyslogUtility;

public class TcpSyslogServer extends TCPNetSyslogServer {
    protected static Logger logger = LogManager.getLogger(TcpSyslogServer.class);
    protected static HeapErrorHandler heapErrorHandler = new HeapErrorHandler(); 
    /**
     * The monitor the reporter waits on. Notifying it wakes the reporter before its interval ends.
     */
    protected static Object metricsLock = new Object();
    /**
     * At most one reporter exists at a time. It is created and cleared only under the
     * TCPNetSyslogServer class lock.
     */
    protected static MetricsReporter metricsReporter = null;
    /**
     * Counts frames read since the last report. Every handler of every server instance increments
     * it, and the reporter resets it.
     */
    protected static AtomicLong processedCount = new AtomicLong(0);
    
    protected final Sessions socketSessions = new SocketSessions();   
    
    /**
     * As an inner class, the reporter's loop watches the shutdown flag of the server that created
     * it.
     */
    class MetricsReporter extends Thread {
    	private int intervalSeconds = 
    			NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("syslog_metric_tick"), 10);
    	
    	@Override
    	public void run() {
    		while (!shutdown) {
    			synchronized (metricsLock) {
    				try {
						// Returns after the interval or when notified. Either way, the rate below
						// divides by the full configured interval.
						metricsLock.wait(intervalSeconds * 1000);
						
						long procCount = processedCount.getAndSet(0);
						// For example, 250 frames with a 10-second tick gives 25.0 per second.
						double pcs = (double)procCount / (double)(intervalSeconds * 1.0);
						Map<String, Object> data = Maps.newHashMap();
						data.put("processedCountFor" + intervalSeconds + "Sec", procCount);
						data.put("processedCountPerSec", pcs);
						data.put("timestamp", DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
						
					    SharedDataStore.put("tcp-syslog", data);
					    
					    // Re-read every cycle, so a changed syslog_metric_tick takes effect at the
					    // next wait. A missing or non-numeric value falls back to 10.
					    intervalSeconds = NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("syslog_metric_tick"), 10);					    
					} catch (Exception ignore) {
					}
    			}
    		}
    	}

    	boolean isOwnedBy(TcpSyslogServer server) {
    		// Lets run tell whether this server started the shared reporter, so only that server
    		// joins and clears it.
    		return TcpSyslogServer.this == server;
    	}
    }
 	
 	private static class SocketSessions extends AbstractSyslogServer.Sessions {
 		@Override
 		public void removeSocket(Socket socket) {
 			synchronized (syncObject){
 				Map<?, ?> handlerMap = getHandlerMap(socket);
 				if (handlerMap != null) {
 					// Clears the socket's per-handler session objects before dropping the socket
 					// itself.
 					handlerMap.clear();
 				}

 				remove(socket);
 			}
 		}
 		
 		public Object getSession(Socket socket, SyslogServerEventHandlerIF eventHandler){
 			synchronized (syncObject){
 				Object session = null;

 				Map<?, ?> handlerMap = getHandlerMap(socket);
 				// Returns null when the socket has no handler map or the map is empty.
 				if (MapUtils.isNotEmpty(handlerMap)) {
 					session = handlerMap.get(eventHandler);
 				}

 				return session;
 			}
 		}
 	}
     
    /**
     * Reads newline-delimited frames and dispatches each event on the reading thread itself, with
     * no queue.
     */
    private static class ClientHandler implements Runnable {
    	protected SyslogServerIF server = null;
    	protected Socket socket        = null;
    	protected Sessions sessions    = null;

    	public ClientHandler(Sessions sessions, SyslogServerIF server, Socket socket) {
    		super();

    		this.sessions = sessions;
    		this.server = server;
    		this.socket = socket;

    		synchronized(this.sessions) {
    			this.sessions.addSocket(socket);
    		}
    	}

    	@SuppressWarnings({ "rawtypes", "unchecked" })
		@Override
    	public void run() {
    		boolean timeout = false;

    		try {
    			BufferedReader br = new BufferedReader(new InputStreamReader(
    								socket.getInputStream(), "UTF-8"));

    			String line = br.readLine();

    			// A session opens once a first line arrives, even an empty one, although an empty
    			// line then ends the loop at once.
    			if (line != null) {
    				AbstractSyslogServer.handleSessionOpen(sessions, server, socket);
    			}

    			while(line != null && line.length() != 0) {
    			    // strip a leading octet count in front of the PRI
    			    line = line.replaceFirst("^\\d+\\s<", "<");

    				SyslogServerEventIF event = createEvent(server.getConfig(), line, socket.getInetAddress());

    				AbstractSyslogServer.handleEvent(sessions, server, socket, event);
    				
    				line = br.readLine();
    				
    				processedCount.incrementAndGet();
    			}
    		} catch(java.net.SocketTimeoutException ste) {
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
    			logger.error(e.getMessage(), e);
    		}

    		// Runs after a normal end or any caught failure: the session is closed, the socket is
    		// unregistered, then the socket is closed.
    		try {
    			AbstractSyslogServer.handleSessionClosed(sessions, server, socket, timeout);

    			sessions.removeSocket(socket);

    			socket.close();
    		} catch(IOException ioe) {
    			AbstractSyslogServer.handleException(sessions, server, socket.getRemoteSocketAddress(), ioe);
    		} catch (OutOfMemoryError error) {
    			heapErrorHandler.handleOutOfMemory(error);
    		} catch (Exception e) {
    			logger.error(e.getMessage(), e);
    		}
    	}
    }

	@Override
	protected ServerSocket createServerSocket() throws IOException {
		ServerSocket newServerSocket = null;

	   	ServerSocketFactory factory = getServerSocketFactory();

	   	// A backlog below 1 leaves the queue length to the factory's default.
	   	if (tcpNetSyslogServerConfig.getBacklog() < 1) {
	   		newServerSocket = factory.createServerSocket(this.syslogServerConfig.getPort());
	   	} else {
	   		newServerSocket = factory.createServerSocket(this.syslogServerConfig.getPort(),
	   						  tcpNetSyslogServerConfig.getBacklog());
	   	}

	   	return newServerSocket;
	}

	protected void handleSocket(Sessions sessions, SyslogServerIF server, Socket socket) {
		ClientHandler handler = new ClientHandler(socketSessions, this, socket);
		Thread t = new Thread(handler);

	    t.start();
	}
	
	protected static SyslogServerEventIF createEvent(
		SyslogServerConfigIF serverConfig, String line, 
		InetAddress inetAddr, int escapeUnicodeControlCode) {
		
		SyslogServerEventIF event = null;
		// The value 1 replaces control characters with spaces before parsing. Any other value
		// leaves the line unchanged.
		if (escapeUnicodeControlCode == 1) {
			line = TextUtils.maskControlChars(line, " ");
		}
		
		// The RFC 5424 event class is used only when structured data is enabled and the header
		// carries version 1, so a line like "<134>Oct 11 ..." always becomes a plain
		// SyslogServerEvent.
		if (serverConfig.isUseStructuredData() && 
		    Rfc5424Checker.isRfc5424Message(serverConfig, line)) {
		    event = new RfcSyslogServerEvent(line, inetAddr);
		} else {
		    event = new SyslogServerEvent(line, inetAddr);
		}
		
		return event;
	}
	
	public void run() {
		try {
			this.serverSocket = createServerSocket();
			// Cleared only after the listening socket exists, so a failed bind throws before any
			// loop starts.
			this.shutdown = false;
		} catch(java.net.SocketException se) {
			throw new SyslogRuntimeException(se);
		} catch(IOException ioe) {
			throw new SyslogRuntimeException(ioe);
		}

		this.handleInitialize(this);
		
		// The first server to reach this point starts the shared reporter, and later servers reuse
		// it.
		synchronized (TCPNetSyslogServer.class) {
			if (metricsReporter == null) {
				metricsReporter = new MetricsReporter();
				metricsReporter.start();
			}
		}
				
		while(!this.shutdown) {
			try {
				Socket socket = this.serverSocket.accept();

				if(this.tcpNetSyslogServerConfig.getTimeout() > 0) {
					socket.setSoTimeout(this.tcpNetSyslogServerConfig.getTimeout());
				}

				if (this.tcpNetSyslogServerConfig.getMaxActiveSockets() > 0) {
					// At the limit, behavior 1 closes the new connection at once. Behavior 0 holds
					// the accept loop, checking every 500 ms, until a session ends, shutdown
					// begins or the new socket closes. Any other value handles the socket anyway.
					if (this.socketSessions.size() >= this.tcpNetSyslogServerConfig.getMaxActiveSockets()) {
						if (this.tcpNetSyslogServerConfig.getMaxActiveSocketsBehavior() == 1) {
							try {
								socket.close();
							} catch (Exception ignore) {}

							socket = null;
						} else if (this.tcpNetSyslogServerConfig.getMaxActiveSocketsBehavior() == 0) {
							while(!this.shutdown && this.socketSessions.size() >= this.tcpNetSyslogServerConfig.getMaxActiveSockets() && 
							      socket.isConnected() && !socket.isClosed()) {
								SyslogUtility.sleep(500);
							}
						}
					}
				}

				if (socket != null) {
					this.handleSocket(socketSessions, this, socket);
				}
			} catch(java.net.SocketException se){
				// Only a "Socket closed" error ends the loop. Other socket and I/O errors are
				// skipped, and accepting continues.
				if("Socket closed".equals(se.getMessage())) {
					this.shutdown = true;
				}
			} catch (IOException ioe) {
			} catch (OutOfMemoryError error) {
				heapErrorHandler.handleOutOfMemory(error);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		
		// Wakes the reporter so it checks the shutdown flag without waiting out its interval.
		synchronized (metricsLock) { metricsLock.notify(); }
		
		synchronized (TCPNetSyslogServer.class) {
			// Only the owning server joins and clears the reporter, so another server's exit
			// leaves it running.
			if (metricsReporter != null && metricsReporter.isOwnedBy(this)) {
				try {
					metricsReporter.join();
				} catch (InterruptedException e) {
					logger.error(e.getMessage());
				}
				metricsReporter = null;
			}
		}

		this.handleDestroy(this);
	}

	@Override
	public synchronized void shutdown() {
		Thread serverThread = this.thread;
		super.shutdown();

		// The listening socket is only released once the accept thread has left accept(), so
		// wait for that thread; otherwise an immediate restart finds the port still in use.
		if (serverThread != null && serverThread != Thread.currentThread()) {
			try {
				// The wait is bounded to 5 seconds. The check above keeps the server thread from
				// waiting on itself.
				serverThread.join(5000);
			} catch (InterruptedException e) {
				// Restores the interrupt flag, then carries on closing the sockets.
				Thread.currentThread().interrupt();
			}
		}

		// Holding the shared sessions lock keeps the socket set from changing while sockets are
		// closed. removeSocket re-enters the same lock on this thread.
		synchronized (AbstractSyslogServer.Sessions.syncObject) {
			Iterator<?> socketIterator = socketSessions.getSockets();

			if (socketIterator == null) {
				return;
			}

			Socket socket = null;
			
			// Copies the sockets first because removeSocket below changes the collection this
			// iterator walks.
			List<Socket> sockets = Lists.newArrayList();						
			while (socketIterator.hasNext()) {
			    sockets.add((Socket) socketIterator.next()); 
			}
			
			for (Socket socket2 : sockets) {
				socket = socket2;

				try {
					logger.debug("Closing socket: {}", socket.getRemoteSocketAddress());
					// Closing the socket makes the handler's blocked read fail, so the handler's
					// thread runs its own cleanup.
					socket.close();
				} catch(IOException ioe) {
					logger.warn(ioe.getMessage(), ioe);
				}

				socketSessions.removeSocket(socket);
			}
		}
	}	
}
