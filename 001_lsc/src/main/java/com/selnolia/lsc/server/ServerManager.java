/*
 * Starts, stops and restarts the syslog, FTP, SNMP trap and MQTT listeners from server rows read
 * through ServerMgmtService. Each listener's outcome is recorded with updateServerError under the
 * codes SSYS, SFTP, SSNT and MQTT. A start clears or stops what is there, checks the row's status
 * and whether its port is free, then hands off to that listener's manager class. The values
 * written are empty on success, "3" for a busy port, "2" for a syslog configuration or certificate
 * failure, and "4" when an FTP, trap or MQTT start throws.
 */
package com.selnolia.lsc.server;

import com.google.common.collect.Lists;
import com.selnolia.lsc.db.collect.service.CollectMgmtService;
import com.selnolia.lsc.db.collect.vo.SyslogApplicationMgmtVO;
import com.selnolia.lsc.db.server.service.ServerMgmtService;
import com.selnolia.lsc.db.server.vo.FtpServerMgmtVO;
import com.selnolia.lsc.db.server.vo.MqttServerMgmtVO;
import com.selnolia.lsc.db.server.vo.SnmpTrapServerMgmtVO;
import com.selnolia.lsc.db.server.vo.SyslogServerMgmtVO;
import com.selnolia.lsc.global.LicenseManager;
import com.selnolia.lsc.server.ftp.FtpServerManager;
import com.selnolia.lsc.server.ftp.handler.TransferEventHandler;
import com.selnolia.lsc.server.mqtt.MqttServerManager;
import com.selnolia.lsc.server.mqtt.handler.MqttMessageHandler;
import com.selnolia.lsc.server.mqtt.handler.MqttMessageProcessor;
import com.selnolia.lsc.server.snmptrap.SnmpTrapReceiver;
import com.selnolia.lsc.server.snmptrap.handler.SnmpTrapHandler;
import com.selnolia.lsc.server.snmptrap.handler.SnmpTrapProcessor;
import com.selnolia.lsc.server.syslog.SyslogApplicationManager;
import com.selnolia.lsc.server.syslog.handler.AbstractSyslogSessionHandler;
import com.selnolia.lsc.server.syslog.handler.SyslogEventHandler;
import com.selnolia.lsc.server.syslog.handler.SyslogServerHandler;
import com.selnolia.lsc.server.syslog.net.tcp.TcpServerConfig;
import com.selnolia.lsc.server.syslog.net.tls.TlsSyslogServerConfig;
import com.selnolia.lsc.server.syslog.net.udp.UdpSyslogServerConfig;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.utils.system.HostNameUtil;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.graylog2.syslog4j.server.SyslogServer;
import org.graylog2.syslog4j.server.SyslogServerConfigIF;
import org.graylog2.syslog4j.server.SyslogServerIF;
import org.graylog2.syslog4j.server.impl.net.tcp.TCPNetSyslogServerConfigIF;

public class ServerManager {
	private static Logger logger = LogManager.getLogger(ServerManager.class);
	
	/**
	 * These services are shared by every static method. The server service reads listener rows and
	 * stores their error codes, and the collect service supplies the syslog application rows.
	 */
	private static ServerMgmtService serverMgmtService = new ServerMgmtService();
	private static CollectMgmtService collectMgmtService = new CollectMgmtService();

	/**
	 * Starts the four listener groups in a fixed order. If startSyslog throws an IOException,
	 * control leaves the try block at once, so the FTP, trap and MQTT starts are skipped for this
	 * call.
	 */
	public static void startAll() {
		try {
			startSyslog();
			startFtp();
			startSnmpTrap();
			startMqtt();
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		} catch (FtpException e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Stops every listener group and writes no error codes. Exceptions are not caught here, unlike
	 * in startAll.
	 */
	public static void stopAll() {
		SyslogServer.shutdown();
		FtpServerManager.getInstance().stopServer();
		
		stopSnmpTrap();
		stopMqtt();
	}
		
	public static void stopSyslog() throws IOException {
		logger.debug("Stop syslog server..");
		SyslogServer.shutdown();
	}
		
	public static void restartSyslog() throws IOException {
		stopSyslog();
		startSyslog();
	}
	
	/**
	 * Start syslog servers, network protocol (UDP/TCP/TLS)
	 * @throws IOException 
	 */
	private static void startSyslog() throws IOException {
		// Shuts down every syslog instance first, so the loop below rebuilds them from the current
		// rows.
		stopSyslog();
		logger.info("Start syslog server.");
		
		List<SyslogServerMgmtVO> syslogList = serverMgmtService.selectSyslogList();
		// With a missing or empty list the method returns here and leaves syslog stopped.
		if(syslogList == null || syslogList.size() == 0) return;

		// Structured-data parsing defaults to on. Only the config value "0" turns it off; "1", an
		// empty value or any other text keeps it on.
		boolean enableStructuredDataFormat = true;
		String ietfSyslog = ApplicationConfigUtil.getConfigValue("enable.ietf.syslog");
		if(!StringUtils.isEmpty(ietfSyslog)) {
			if(ietfSyslog.equals("0")) {
				enableStructuredDataFormat = false;
			}
			else if(ietfSyslog.equals("1")) {
				enableStructuredDataFormat = true;
			}	
		}
		
		for (SyslogServerMgmtVO vo : syslogList) {
			// Rows with status "D" get no listener and no error code.
			if(vo.getStatus().equals("D")) continue;
			
			// Create SyslogServerConfig object and initialize it
			String protocol = vo.getProtocol().toLowerCase();
			if(protocol.equalsIgnoreCase("udp")) {
				UdpSyslogServerConfig syslogServerConfig = new UdpSyslogServerConfig();
				syslogServerConfig.setThreadPriority(10);
				syslogServerConfig.setPort(Integer.valueOf(vo.getPort()));
				syslogServerConfig.setUseDaemonThread(true);
				syslogServerConfig.setUseStructuredData(enableStructuredDataFormat);
				// An instance is created only when none exists yet under this protocol name. A
				// busy port stores "3" and a failed creation stores "2", and either one skips the
				// rest of this row. UDP runs at thread priority 10 on a daemon thread.
				if(!SyslogServer.exists(protocol)) {
				    if(!isPortAvailable(protocol, vo.getPort())) {
				    	logger.error("syslog(UDP) service fail to start. port("+vo.getPort()+") is in use!");
				    	serverMgmtService.updateServerError("SSYS", protocol, "3");
				    	continue;
					}
	                try {
	                	SyslogServer.createInstance(protocol, syslogServerConfig);
	                	serverMgmtService.updateServerError("SSYS", protocol, "");
	                } catch(Exception e) {
	                    String msg = "Syslog(UDP) is not configured properly.";
	                    logger.error(msg);
	                    logger.error(e.getMessage(), e);
	                    
	                    serverMgmtService.updateServerError("SSYS", protocol, "2");
	                    continue;
	                }
				}                
            }
			else if(protocol.equalsIgnoreCase("tcp")) {
				// TCP uses thread priority 1, a backlog of 15 and zero for both max-active-socket
				// settings. It then follows the same create-or-reuse and error-code steps as UDP.
				TcpServerConfig syslogServerConfig = new TcpServerConfig();
				syslogServerConfig.setThreadPriority(1);
				syslogServerConfig.setPort(Integer.valueOf(vo.getPort()));
				syslogServerConfig.setBacklog(15);
				syslogServerConfig.setMaxActiveSockets(0);
				syslogServerConfig.setMaxActiveSocketsBehavior((byte) 0);
				syslogServerConfig.setUseStructuredData(enableStructuredDataFormat);
				syslogServerConfig.setUseDaemonThread(true);
				if(!SyslogServer.exists(protocol)) {
					if(!isPortAvailable(protocol, vo.getPort())) {
				    	logger.error("syslog(TCP) service fail to start. port("+vo.getPort()+") is in use!");
				    	serverMgmtService.updateServerError("SSYS", protocol, "3");
				    	continue;
					}
	                try {
	                	SyslogServer.createInstance(protocol, syslogServerConfig);
	                	serverMgmtService.updateServerError("SSYS", protocol, "");
	                } catch(Exception e) {
	                    String msg = "Syslog(TCP) is not configured properly.";
	                    logger.error(msg);
	                    logger.error(e.getMessage(), e);
	                    
	                    serverMgmtService.updateServerError("SSYS", protocol, "2");
	                    continue;
	                }
				}                
            } else if (protocol.equalsIgnoreCase("TLS")) {
            	// TLS reads a certificate path and password from the application config. The error
            	// code is cleared first, then set to "2" when either value is empty or the file
            	// does not exist.
            	String certFile = ApplicationConfigUtil.getConfigValue("syslog_cert_file");
        		String certPassword = ApplicationConfigUtil.getConfigValue("syslog_cert_password");
        		serverMgmtService.updateServerError("SSYS", protocol, "");

        		if (StringUtils.isEmpty(certFile) || StringUtils.isEmpty(certPassword)) {
        			String msg = "Start syslog(TLS) skip.";
    				logger.info(msg);
    				
            		serverMgmtService.updateServerError("SSYS", protocol, "2");
        			continue;
        		}
        		
        		if (!new File(certFile).exists()) {
        			String msg = "Start syslog(TLS) fail - certification file is not exist.";
    				logger.error(msg);
    				
            		serverMgmtService.updateServerError("SSYS", protocol, "2");
        			continue;
        		}
            	
        		// Without a service license the TLS row is skipped, leaving the code cleared as
        		// written above.
        		if (!LicenseManager.hasServiceLicense()) {
        			String msg = "Start syslog(TLS) skip - pro license is not installed.";
    				logger.error(msg);
        			continue;
        		}
        		
    			TlsSyslogServerConfig syslogServerConfig = new TlsSyslogServerConfig();
				syslogServerConfig.setThreadPriority(1);
				syslogServerConfig.setPort(Integer.valueOf(vo.getPort()));
				syslogServerConfig.setBacklog(15);
				syslogServerConfig.setMaxActiveSockets(0);
				syslogServerConfig.setMaxActiveSocketsBehavior((byte) 0);
				// The same certificate file and password serve as both the key store and the trust
				// store.
				syslogServerConfig.setKeyStore(certFile);
				syslogServerConfig.setKeyStorePassword(certPassword);
				syslogServerConfig.setTrustStore(certFile);
				syslogServerConfig.setTrustStorePassword(certPassword);
				syslogServerConfig.setUseStructuredData(enableStructuredDataFormat);
				syslogServerConfig.setUseDaemonThread(true);
				
				if(!SyslogServer.exists(protocol)) {
					if(!isPortAvailable(protocol, vo.getPort())) {
						serverMgmtService.updateServerError("SSYS", protocol, "3");
				    	continue;
					}
	                try {
	                	SyslogServer.createInstance(protocol, syslogServerConfig);
	                	serverMgmtService.updateServerError("SSYS", protocol, "");
	                } catch(Exception e) {
	                	logger.error("Syslog(TLS) is not configured properly.");
	                	logger.error(e.getMessage(), e);
	                    
	                    serverMgmtService.updateServerError("SSYS", protocol, "2");
	                    continue;
	                }
				}
			}
			        
            // Every row that reaches this point, whether its instance is new or reused, gets its
            // port reapplied and the local host name when one is known. It also gets a freshly
            // loaded application registry and an event handler, and is then spawned on its own
            // thread.
            SyslogServerIF syslogServer = SyslogServer.getInstance(protocol);
            SyslogServerConfigIF syslogServerConfig = syslogServer.getConfig();
            
            syslogServerConfig.setPort(Integer.valueOf(vo.getPort()));
                        
            if(syslogServerConfig.getPort() != 0) {
                syslogServerConfig.setPort(syslogServerConfig.getPort());
                logger.info("Syslog Listening on {" + protocol + "} port: " + syslogServerConfig.getPort());
            }
            
            int timeout = 0;
            
            String host = HostNameUtil.getHostName();
            if(host != null) {
                syslogServerConfig.setHost(host);
            }
            
            if(timeout != 0) {
                if(syslogServerConfig instanceof TCPNetSyslogServerConfigIF) {
                    ((TCPNetSyslogServerConfigIF) syslogServerConfig).setTimeout(timeout);
                    logger.info("Timeout: " + timeout);
                } else {
                    logger.error("Timeout not supported for protocol \"" + protocol + "\" (ignored)");
                }
            }
                           
            // reload syslog applications
            SyslogApplicationManager.instance().destroy();

            // The application registry is emptied and refilled from all syslog application rows on
            // each pass of the loop. With UDP and TCP both enabled, for example, it is rebuilt
            // twice.
            List<SyslogApplicationMgmtVO> syslogDeviceApplicationList = collectMgmtService.selectSyslogApplicationList();
            for(SyslogApplicationMgmtVO v : syslogDeviceApplicationList) {
            	SyslogApplicationManager.instance().addSyslogApplication(v);
            }
            
            // Select the event handler and add it to the SyslogServerConfig object
            // (otherwise no logging will be performed!).
            AbstractSyslogSessionHandler eventHandler = selectSyslogEventHandler(syslogServer, vo);
            // The handler chosen by selectSyslogEventHandler is added to the config before the
            // threaded instance is requested below.
            syslogServerConfig.addEventHandler(eventHandler);
           
            // Create new SyslogServerIF object using protocol and SyslogServerConfig objects
            // created and configured above, and spawn it in a separate daemon thread.
            SyslogServer.getThreadedInstance(protocol);            
		}
		
		// Waits one second after all rows are handled. An interruption is only logged, and the
		// method still returns normally.
		try {
			Thread.sleep(1000); 
		} catch (InterruptedException e) {	
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * The handler type is read from the config key "s_" plus the lowercased protocol, for example
	 * "s_tcp_handler_type". A missing or non-numeric value becomes 0 through NumberUtils.toInt and
	 * selects SyslogEventHandler. Any other number, such as "1", selects SyslogServerHandler.
	 */
	private static AbstractSyslogSessionHandler selectSyslogEventHandler(SyslogServerIF syslogServer, SyslogServerMgmtVO vo) {
		String protocol = syslogServer.getProtocol().toLowerCase();
		int syslog_handler_type = NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("s_" + protocol + "_handler_type"), 0);
		if(syslog_handler_type == 0) {
			return SyslogEventHandler.getInstance(syslogServer, vo);
		} else {
			return SyslogServerHandler.getInstance(syslogServer, vo);
		}
	}
	
	public static void stopFtp() throws IOException {
		logger.info("Stop ftp server.");
		FtpServerManager.getInstance().stopServer();
	}

	/**
	 * No explicit stop is needed, because startFtp stops the server itself before starting it.
	 */
	public static void restartFtp() throws IOException, FtpException {
		startFtp();
	}
	
	/**
	 * The SFTP code is cleared and the server stopped before the license and status checks. A
	 * missing pro license, or a status other than "A", therefore leaves FTP stopped with no error
	 * recorded. Any exception, including one from a missing FTP row, is caught and stored as "4".
	 */
	private static void startFtp() throws IOException, FtpException {
		try {
			serverMgmtService.updateServerError("SFTP", null, "");
			//Ftp service stop
			stopFtp();
			
			if(LicenseManager.isProLicense() == false) {
				return;
			}
			
			FtpServerMgmtVO ftp = serverMgmtService.selectFtp();
			if(ftp.getStatus().equals("A") == false) {
				return;
			}
		
			if(isPortAvailable(ftp.getProtocol(), ftp.getPort()) == false) {
				logger.error("ftp service fail to start. port("+ftp.getPort()+") is in use!");
				serverMgmtService.updateServerError("SFTP", ftp.getProtocol(), "3");
				return;
			}
			
			FtpServerManager service = FtpServerManager.getInstance();
			// init2 receives an empty list, so no transfer event handlers are registered.
			List<TransferEventHandler> eventHandlers=Lists.newArrayList();
			service.init2(eventHandlers);
			
		} catch (Exception e1) {
			logger.error(e1.getMessage(), e1);
			serverMgmtService.updateServerError("SFTP", null, "4");
		}
	}
	
	/**
	 * Stop/Restart snmpTrap server
	 * @throws IOException 
	 */
	public static void restartSnmpTrap() throws IOException {
		stopSnmpTrap();
		startSnmpTrap();
	}
	
	/**
	 * Nothing is stopped here; restartSnmpTrap stops the receiver before calling this. A missing
	 * row or status "D" returns with the code cleared. A busy port stores "3" under a null
	 * protocol, and any exception stores "4".
	 */
	private static void startSnmpTrap() {
		try {
			serverMgmtService.updateServerError("SSNT", null, "");
			SnmpTrapServerMgmtVO trapServer = serverMgmtService.selectSnmpTrap();
			if(trapServer == null || trapServer.getStatus().equals("D")) {
				return;
			}
			
			if(isPortAvailable(trapServer.getProtocol(), trapServer.getPort()) == false) {
				logger.error("trap service fail to start. port("+trapServer.getPort()+") is in use!");
				serverMgmtService.updateServerError("SSNT", null, "3");
				return;
			}
			
			logger.info("Start snmptrap server.");
			
			//snmp handler list 
			List<SnmpTrapHandler> handlers = Lists.newArrayList();
			// SnmpTrapProcessor is the only handler passed to the receiver.
			handlers.add(new SnmpTrapProcessor());
			
			SnmpTrapReceiver.start(trapServer, handlers);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			serverMgmtService.updateServerError("SSNT", null, "4");
		} 
	}
	
	public static void stopSnmpTrap() {
		logger.info("Stop snmptrap server.");
		SnmpTrapReceiver.stop();
	}

	/**
	 * Follows the trap start, except that only status "A" enables MQTT and a busy port stores "3"
	 * under the row's protocol. MqttMessageProcessor is the only message handler, and any
	 * exception stores "4".
	 */
	private static void startMqtt() {
		try {
			serverMgmtService.updateServerError("MQTT", null, "");
			MqttServerMgmtVO mqtt = serverMgmtService.selectMqtt();
			if(mqtt == null || mqtt.getStatus().equals("A") == false) {
				return;
			}
			
			if(isPortAvailable(mqtt.getProtocol(), mqtt.getPort()) == false) {
				logger.error("trap service fail to start. port("+mqtt.getPort()+") is in use!");
				serverMgmtService.updateServerError("MQTT", mqtt.getProtocol(), "3");
				return;
			}
			
			//mqtt handler list 
			List<MqttMessageHandler> handlers = Lists.newArrayList();
			handlers.add(new MqttMessageProcessor());
			
			logger.info("Start mqtt server.");
			MqttServerManager.init(handlers);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			serverMgmtService.updateServerError("MQTT", null, "4");
		}
	}
	
	public static void stopMqtt() {
		logger.info("Stop mqtt server.");
		MqttServerManager.shutdown();		
	}
	
	// UDP: try to bind the port; other protocols: check nothing accepts connections on localhost
	private static boolean isPortAvailable(String protocol, String port) {
		// For UDP, a successful bind on all local addresses means the port is free, and the socket
		// is closed again at once. A SocketException falls through to false, so a port already
		// held by a running UDP listener reports busy. Any other protocol name is judged by
		// isPortListening.
		if(protocol.equalsIgnoreCase("udp")) {
			try {
	            DatagramSocket soc = new DatagramSocket(Integer.parseInt(port));
	            soc.close();
	            return true;
	        } catch (SocketException e) {
	        }
		} else {
			if(isPortListening("127.0.0.1", port)) {
				return false;
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns true only when a TCP connection actually opens. A refused or failed connection, or a
	 * port string that is not a number, ends in the catch and gives false. In that case
	 * isPortAvailable treats the port as free. The finally block closes an opened socket and
	 * ignores errors from the close.
	 */
	private static boolean isPortListening(String host, String port) {
		Socket s = null;
        try {
            s = new Socket(host, Integer.valueOf(port));
            return true;
        } catch (Exception e) {
            
        } finally {
            if(s != null) {
                try {
                    s.close();
                }
                catch(Exception e){}
            }
        }
        return false;
	}
}
