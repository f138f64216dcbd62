/*
 * Runs an embedded Apache FtpServer that accepts file uploads and reports each completed upload to
 * the registered handlers. init2 stores the handlers and calls startServer, which reads the port
 * and data-connection settings through ServerMgmtService, builds one listener and one ftplet, and
 * loads the accounts with reloadUsers before starting. The ftplet's beforeCommand records when a
 * STOR begins in the session and can refuse read, delete and listing commands. Its afterCommand
 * turns a completed STOR into a TransferEvent through createEvent and hands it to dispatchEvent.
 * reloadUsers and addUser do nothing until startServer has created serverFactory, and the static
 * running flag follows the start and stop results.
 */
package com.selnolia.lsc.server.ftp;

import com.google.common.collect.Lists;
import com.selnolia.lsc.db.collect.service.CollectMgmtService;
import com.selnolia.lsc.db.collect.vo.FileCollectionMgmtVO;
import com.selnolia.lsc.db.server.service.ServerMgmtService;
import com.selnolia.lsc.db.server.vo.FtpServerMgmtVO;
import com.selnolia.lsc.server.ftp.handler.TransferEventHandler;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.ftpserver.DataConnectionConfiguration;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletContext;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FtpServerManager {
	private static final Logger logger = LogManager.getLogger(FtpServerManager.class);
	
	/**
	 * Eager singleton built at class load; building it creates the service field but starts no
	 * server until init2 is called.
	 */
	private static final FtpServerManager instance = new FtpServerManager();
	/**
	 * Static, so it is shared by every caller; it is true only after ftpServer.start() returned
	 * without FtpException, and false after a failed start or stopServer.
	 */
	private static boolean running = false;
	
	private ServerMgmtService serverMgmtService = new ServerMgmtService();
	/**
	 * init2 replaces this list with the caller's list as given, so later changes the caller makes
	 * to that list show up in dispatchEvent.
	 */
	private List<TransferEventHandler> eventHandlers = Lists.newArrayList();
	
	private FtpServerFactory serverFactory;
	private ListenerFactory listenerFactory;
	private FtpServer ftpServer;
	
	public static FtpServerManager getInstance() {
		return instance;
	}
	
	public static boolean isRunning() {
		return running;
	}
	
	/**
	 * Handlers are assigned before startServer so that any upload finishing right after start
	 * already has handlers to receive its event.
	 */
	public void init2(List<TransferEventHandler> eventHandlers) throws RuntimeException{
		this.eventHandlers = eventHandlers;
		startServer();
	}
	
	private void startServer() {
		FtpServerMgmtVO ftp = serverMgmtService.selectFtp();
		
		this.serverFactory = new FtpServerFactory();
		this.listenerFactory = new ListenerFactory();
		// NumberUtils.toInt turns a null or non-numeric port text into 0 instead of throwing.
		listenerFactory.setPort(NumberUtils.toInt(ftp.getPort()));
		
		DataConnectionConfigurationFactory dataFactory = new DataConnectionConfigurationFactory();
		// The passive port range is only set when text is present; otherwise the library default
		// range stays in effect.
		if (ftp.getPassivePort() != null && !ftp.getPassivePort().isEmpty()) {
			dataFactory.setPassivePorts(ftp.getPassivePort());
		}
		if (ftp.isActiveEnabled()) {
			dataFactory.setActiveEnabled(true);
		} else {
			dataFactory.setActiveEnabled(false);
		}
		dataFactory.setIdleTime(10000);
		
		DataConnectionConfiguration dc = dataFactory.createDataConnectionConfiguration();
		listenerFactory.setDataConnectionConfiguration(dc);
		
		Listener lsnter = listenerFactory.createListener();
		serverFactory.addListener("default", lsnter);
		// The manager itself is passed in so the ftplet's afterCommand can hand it to createEvent.
		serverFactory.setFtplets(createFtplets(this));
		
		this.ftpServer = serverFactory.createServer();
		try {
			// Accounts are loaded after createServer and before start, because reloadUsers works
			// on serverFactory's user manager and every account must exist before the first client
			// can log in.
			reloadUsers();
			ftpServer.start();
			running = true;
			logger.info("Server starting - " + listenerFactory.getPort());
		} catch (FtpException e) {
			logger.error("Ftp server startup failure - port={}", listenerFactory.getPort());
			logger.error(e.getMessage(), e);
			running = false;
		}
	}
	
	/**
	 * Only the server is dropped; serverFactory is kept, so reloadUsers and addUser still act on
	 * its user manager after a stop.
	 */
	public void stopServer() {
		if (ftpServer != null) {
			ftpServer.stop();
			ftpServer = null;
		}
		running = false;
	}
	
	/**
	 * Full replace rather than merge: every existing account is deleted first, then one account is
	 * added per FTP collection row, so removed collections lose their login.
	 */
	public void reloadUsers() throws FtpException {
		if (serverFactory == null) {
			logger.warn("FtpServerFactory is null.");
			return;
		}
		
		UserManager umanager = serverFactory.getUserManager();
		for (String userName : umanager.getAllUserNames()) {
			umanager.delete(userName);
		}
		
		CollectMgmtService collectMgmtService = new CollectMgmtService();
		List<FileCollectionMgmtVO> ftpCollectionList = collectMgmtService.selectFtpServerCollectionList();
		for (FileCollectionMgmtVO vo : ftpCollectionList) {
			String userId = vo.getUserId();
			String userPassword = vo.getPassword();
			String deviceIp = vo.getDeviceIp();
			addUser(userId, userPassword, deviceIp);
		}
	}
	
	/**
	 * Each account's home is the relay-log write directory plus the user name, e.g. "/data/relay"
	 * and "dev01" give "/data/relay/dev01", created with parent directories when missing; the
	 * mkdirs result is not checked.
	 */
	@SuppressWarnings("deprecation")
	protected void addUser(String userName, String password, String deviceIp) throws FtpException {
		if (serverFactory == null) {
			logger.warn("FtpServerFactory is null.");
			return;
		}
		
		String userHomeDirectory = ApplicationConfigUtil.getRelayLogFileWriteDirectory() + "/" + userName;
		File homeDir = new File(userHomeDirectory);
		if (!homeDir.exists()) {
			homeDir.mkdirs();
		}
		
		BaseUser user = new BaseUser();
		user.setName(userName);
		user.setPassword(password);
		user.setHomeDirectory(userHomeDirectory);
		user.setEnabled(true);
		user.setMaxIdleTime(60);	// 60 sec.
		
		List<Authority> authorities = Lists.newArrayList();
		authorities.add(new WritePermission());
		// At most 2 concurrent logins in total and 2 per client IP for this account.
		authorities.add(new ConcurrentLoginPermission(2, 2));
		// Integer.MAX_VALUE for both download and upload rate leaves transfers effectively
		// unthrottled.
		authorities.add(new TransferRatePermission(Integer.MAX_VALUE, Integer.MAX_VALUE));
		user.setAuthorities(authorities);

		final UserManager umanager = serverFactory.getUserManager();
		umanager.save(user);
	}
	
	protected Map<String, Ftplet> createFtplets(final FtpServerManager service) {
		Map<String, Ftplet> m = new HashMap<String, Ftplet>();
		m.put("miaFtplet", new DefaultFtplet() {
		    // Nothing is set up or released; the ftplet keeps no state of its own between calls.
		    @Override
		    public void init(FtpletContext ftpletContext) throws FtpException {
		    	// do nothing
		    }
		    
		    @Override
		    public void destroy() {
		    	// do nothing
		    }

		    @Override
		    public FtpletResult onLogin(FtpSession session, FtpRequest request) throws FtpException, IOException {
		    	return super.onLogin(session, request);
		    }

		    @Override
		    public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException {
		    	final String command = request.getCommand();
		    	// The start time is stored under "start_tm" in the session, which afterCommand
		    	// reads back for the same upload.
		    	if (command.equals("STOR")) {
		    		session.setAttribute("start_tm", new Date());
		    		logger.info("file receive start - " + request.getArgument());
					return FtpletResult.DEFAULT;
				} else if (command.equals("RETR")||command.equals("DELE")||command.equals("MKD")
						||command.equals("NLST")||command.equals("PWD")||command.equals("RMD")
						||command.equals("RNTO")||command.equals("LIST")){
					// A missing or non-numeric "enable_ftp_put_only" value counts as 1, so these
					// commands are refused by default; only a value such as "0" lets them run.
					int enablePutOnly = NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("enable_ftp_put_only"), 1);
					if (enablePutOnly == 1) {
						session.write(new DefaultFtpReply(FtpReply.REPLY_550_REQUESTED_ACTION_NOT_TAKEN, "Permission denied."));
						// SKIP stops the server's own handling of the command, so the 550 reply
						// written here is the only answer the client gets.
						return FtpletResult.SKIP;
					}
					return FtpletResult.DEFAULT;
				} else {
					return FtpletResult.DEFAULT;
				}
		    }
		    
			@Override
			public FtpletResult afterCommand(FtpSession session, FtpRequest request, FtpReply reply) throws FtpException, IOException {
				// Only a STOR whose reply text is exactly "Transfer complete." yields an event;
				// failed or aborted uploads produce none.
				if(request.getCommand().equals("STOR") &&
						reply.getMessage().equals("Transfer complete.")){
					final String realFilename = request.getArgument();
    	    		final Date startTime = (Date)session.getAttribute("start_tm");
    	    		final User user = session.getUser();
    	    		final String userHomeDirectory = user.getHomeDirectory();
    	    		// The user's home is joined with the file's path inside the user's FTP view,
    	    		// e.g. home "/data/relay/dev01" and "/a.log" give "/data/relay/dev01/a.log".
    	    		final File rcvFile = new File(userHomeDirectory, session.getFileSystemView().getFile(realFilename).getAbsolutePath());
    	    		final String sourceIp = session.getClientAddress().getAddress().getHostAddress();
    	    		
    	    		logger.info("file receive end - " + rcvFile.getAbsolutePath());
    	    		dispatchEvent(createEvent(service, startTime, sourceIp, rcvFile.getAbsolutePath()));
				}
				return FtpletResult.DEFAULT;
			}
		});
		return m;
	}
	
	/**
	 * The end time is taken when the event is built, which is after the server's reply to STOR.
	 */
	protected TransferEvent createEvent(final FtpServerManager service, final Date startTime, final String sourceIp, final String filePath) {
		final TransferEvent event = new TransferEvent(filePath);
		event.setStartTime(startTime);
		event.setEndTime(new Date());
		event.setSourceIp(sourceIp);
		return event;
	}
	
	/**
	 * Handlers run in list order, synchronously within afterCommand; an exception from handleEvent
	 * goes to that same handler's handleError, and anything handleError throws is dropped, so one
	 * failing handler never stops the rest.
	 */
	protected void dispatchEvent(TransferEvent event) {
		for (int i = 0; i < eventHandlers.size(); i++) {
			TransferEventHandler eventHandler = eventHandlers.get(i);				
			try {
				eventHandler.handleEvent(this, event);
			} catch (Exception exception) {
				try {
					eventHandler.handleError(this, exception);
				} catch (Exception e) {
					// do nothing
				}
			}
		}
	}
}
