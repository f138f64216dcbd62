/*
 * Opens one SSH session at construction and runs SFTP operations over it, each on its own channel
 * that is closed in a finally block. The given password is used when a non-empty user and a
 * password are both supplied; otherwise the client falls back to RSA and DSA key files in the home
 * .ssh directory. Download and listing failures are logged and kept for getLastError rather than
 * thrown, so callers check the boolean or null result. disconnect ends the shared session.
 */
package com.selnolia.lsc.utils.network;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SftpClient {
    protected static final Logger logger = LogManager.getLogger(SftpClient.class);

	private JSch jsch = new JSch();
	private Session session = null;
	private String lastError = "";
	/**
	 * Applies only to the session connect: 10 * 1000 = 10 seconds.
	 */
	private int timeoutMillis = 10 * 1000;	

	private SftpClient() {

	}

	public SftpClient(String user, String password, String host, int port) throws JSchException {
		connect(user, password, host, port);
	}

	protected void connect(String user, String password, String host, int port) throws JSchException {

		if(user != null && password != null && !user.isEmpty()) {
			session = jsch.getSession(user, host, port);
			session.setPassword(password);
		} else {
			String home = System.getProperty("user.home");
			String idRsa = home + "/.ssh/id_rsa";
			String idDsa = home + "/.ssh/id_dsa";
			File idRsaFile = new File(idRsa);
			File idDsaFile = new File(idDsa);

			if(idRsaFile.exists()) {
				logger.info("SSH keyFile["+ idRsa +"] exist. This will be added automatically.");
				jsch.addIdentity(idRsa);
			}

			if(idDsaFile.exists()) {
				logger.info("SSH keyFile["+ idDsaFile +"] exist. This will be added automatically.");
				jsch.addIdentity(idDsa);
			}

			// On this key path the session carries no password, so login relies on the identities
			// added above.
			session = jsch.getSession(host);
			session.setPort(port);
		}
	
		String knownHosts = System.getProperty("user.home") + "/.ssh/known_hosts";
		if(new File(knownHosts).exists()) {
			jsch.setKnownHosts(knownHosts);
		}

	    // With strict checking, connect fails unless the host key is already listed in the
	    // known_hosts file loaded above; if that file is absent, no host key can be matched.
	    session.setConfig("StrictHostKeyChecking", "yes");
		session.connect(timeoutMillis);
	}

	public boolean download(String rfile, String lfile) {

		Channel channel = null;
		try {
			channel = session.openChannel("sftp");
			channel.connect();
			ChannelSftp sftpChannel = (ChannelSftp) channel;
			sftpChannel.get(rfile, lfile);
		} catch (JSchException e) {
			logger.error(e.getMessage(), e);
			lastError = e.getMessage();
			return false;
		} catch (SftpException e) {
			logger.error(e.getMessage(), e);
			lastError = e.getMessage();
			return false;
		} finally {
			if (channel != null)
				channel.disconnect();
		}

		return true;
	}

	@SuppressWarnings("unchecked")
	public Vector<ChannelSftp.LsEntry> listFiles(String rfile) {

		Channel channel = null;
		try {
			channel = session.openChannel("sftp");
			channel.connect();
			ChannelSftp sftpChannel = (ChannelSftp) channel;
			// JSch returns a raw Vector from ls, hence the unchecked cast.
			Vector<ChannelSftp.LsEntry> v = sftpChannel.ls(rfile);
			return (Vector<ChannelSftp.LsEntry>)v;

		} catch (JSchException e) {
			logger.error(e.getMessage(), e);
			lastError = e.getMessage();
		} catch (SftpException e) {
			logger.error(e.getMessage(), e);
			lastError = e.getMessage();
		} finally {
			if (channel != null)
				channel.disconnect();
		}

		// This is reached only after an exception; null signals failure, and the message is in
		// lastError.
		return null;

	}

	public void disconnect() {
        if (session != null) {
            session.disconnect();
            session = null;
        }
	}

	public String getLastError() {
		return lastError;
	}

}
