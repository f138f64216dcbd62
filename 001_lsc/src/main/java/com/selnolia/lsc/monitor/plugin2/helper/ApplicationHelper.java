package com.selnolia.lsc.monitor.plugin2.helper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.smtp.SMTPClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;

/**
 * ApplicationHelper helper object. This helper provides methods to obtain SMTP, DNS and FTP responses
 */
public class ApplicationHelper {
	/** Logger. */
	private static final Logger logger = LogManager.getLogger(ApplicationHelper.class);

	/** Default port for FTP connection. */
	private static final int DEFAULT_PORT_FTP = 21;

	/** Default port for SMTP connection. */
	private static final int DEFAULT_PORT_SMTP = 25;

	/** Default DNS Port. */
	private static final int DEFAULT_PORT_DNS = 53;

	/**
	 * Get SMTP check info.
	 *
	 * @param smtpServer smtp Server Address
	 * @param port Port
	 * @param timeout timeout second
	 * @return SMTP check info
	 * @throws Exception error
	 */
	public static String getSmtpCheckInfo(String smtpServer, int port, int timeout) throws Exception {
		// The port falls back to 25 when 0. Failures come back as text: "NG " plus the exception
		// message, instead of being thrown.
		String response = "";
		SMTPClient smtpClient = new SMTPClient();

		try {
			if (port == 0) {
				port = DEFAULT_PORT_SMTP;
			}
			// The caller passes seconds and setConnectTimeout takes milliseconds, so 5 becomes
			// 5000.
			timeout = timeout * 1000;
			smtpClient.setConnectTimeout(timeout);
			smtpClient.connect(smtpServer, port);
			smtpClient.quit();
			// quit() reads the QUIT reply, so this is the first line of that reply and not the
			// connect greeting.
			response = smtpClient.getReplyStrings()[0];

		} catch (Exception e) {
			response = "NG " + e.getMessage();
		} finally {
			if (smtpClient.isConnected()) {
				try {
					smtpClient.disconnect();
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		}

		return response;
	}

	/**
	 * Get FTP check info.
	 *
	 * @param ipAddress IP Address
	 * @param port Port
	 * @param userId UserId
	 * @param passwd Password
	 * @param accessType Access type
	 * @param command Command: LS, GET, PUT
	 * @param filePath File path
	 * @param fileNameRexp File name regex
	 * @param timeout timeout second
	 * @return FTP check info
	 * @throws Exception error
	 */
	public static String getFtpCheckInfo(String ipAddress, int port, String userId,
			String passwd, String accessType, String command, String filePath,
			String fileNameRexp, int timeout) throws Exception {
		// The response stays empty when login fails or any exception is caught.
		String response = "";
		String resultCode = "";
		String matchingString = "";

		FTPClient ftpClient = new FTPClient();

		try {
			if (port == 0) {
				port = DEFAULT_PORT_FTP;
			}
			ftpClient.setControlEncoding("utf-8");

			// connect
			timeout = timeout * 1000;
			// Seconds are converted to milliseconds: 10 becomes 10000.
			ftpClient.setConnectTimeout(timeout);
			ftpClient.connect(ipAddress, port);

			// login
			boolean login = ftpClient.login(userId, passwd);
			if (login) {
				// Access Type
				if (accessType.equalsIgnoreCase("PASV")) {
					ftpClient.enterLocalPassiveMode();
				}

				if (command.equalsIgnoreCase("LS")) {
					// file name
					ftpClient.cwd(filePath);
					StringBuilder sb = new StringBuilder();

					// regexp
					if (!fileNameRexp.isEmpty()) {
						// An empty regex skips the listing, so the result is "NG ".
						String[] list = ftpClient.listNames();

						// find() matches anywhere in the name. UNICODE_CHARACTER_CLASS makes
						// classes such as \w match non-ASCII names.
						Pattern p = Pattern.compile(fileNameRexp, Pattern.UNICODE_CHARACTER_CLASS);
						for (String fileName : list) {
							Matcher m = p.matcher(fileName);
							if (m.find()) {
								sb.append(" " + fileName);
							}
						}
					}

					if (sb.length() == 0) {
						resultCode = "NG ";
					} else {
						// For example " a.log b.log" becomes "a.log,b.log".
						matchingString = sb.toString().trim().replaceAll(" ", ",");
					}

				} else if (command.equalsIgnoreCase("GET")) {
					// make dummy file id
					String filename = UUID.randomUUID().toString();
					// GET first uploads a uniquely named file so there is something to fetch. It
					// only goes on when the store reply is 226.
					String execResult = uploadDummyFile(ftpClient, filename);
					if (execResult.equals("226")) {
						InputStream in = ftpClient.retrieveFileStream(filename);
						BufferedInputStream inbf = new BufferedInputStream(in);
						inbf.close();
						in.close();
						// This must come after the streams are closed. It reads the transfer's
						// final reply, which becomes the result code.
						ftpClient.completePendingCommand();
						resultCode = String.valueOf(ftpClient.getReplyCode());

						// delete dummy file
						ftpClient.deleteFile(filename);
					}
				} else if (command.equalsIgnoreCase("PUT")) {
					String filename = UUID.randomUUID().toString();
					resultCode = uploadDummyFile(ftpClient, filename);

					// delete dummy file
					ftpClient.deleteFile(filename);
				}

				// LS with matches, or a GET whose upload failed, takes the last reply code. For
				// example "226" + "a.log,b.log" gives "226a.log,b.log".
				if (resultCode.isEmpty()) {
					resultCode = String.valueOf(ftpClient.getReplyCode());
				}

				response = resultCode + matchingString;
			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			resultCode = "NG ";
		} finally {
			if (ftpClient.isConnected()) {
				try {
					ftpClient.logout();
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
				try {
					ftpClient.disconnect();
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		}

		return response;
	}

	/**
	 * Upload dummy file.
	 */
	private static String uploadDummyFile(FTPClient ftpClient, String filename) {
		try {
			InputStream is = new ByteArrayInputStream("dummy file".getBytes());
			// Passive mode is always used for the upload, whatever access type the caller chose.
			ftpClient.enterLocalPassiveMode();
			ftpClient.storeFile(filename, is);
			is.close();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		// This returns the last reply code even when storeFile threw. Callers treat "226" as
		// success.
		return String.valueOf(ftpClient.getReplyCode());
	}

	/**
	 * Get DNS check info.
	 *
	 * @param dnsIpAddress DNS IP Address
	 * @param domainAddress Domain Address
	 * @param protocol Protocol
	 * @param port Port
	 * @param timeoutMs Timeout milliseconds
	 * @return DNS check info
	 */
	public static String getDnsCheckInfo(String dnsIpAddress , String domainAddress , int protocol , int port , int timeoutMs) {
		// The response is an empty string on any exception or when there is no successful answer.
		String response = "";

		try {
			if (port == 0) {
				port = DEFAULT_PORT_DNS;
			}
			Resolver resolver = new SimpleResolver(dnsIpAddress);
			resolver.setPort(port);
			// The timeout is split as (seconds, milliseconds), so the whole value goes in the
			// millisecond part.
			resolver.setTimeout(0, timeoutMs);

			// protocol 2 means TCP
			if (protocol == 2) {
				// Any protocol value other than 2 keeps the resolver's default UDP.
				resolver.setTCP(true);
			}

			Lookup lookup = new Lookup(domainAddress);
			lookup.setResolver(resolver);
			Record[] records = lookup.run();

			if ((lookup.getResult() == Lookup.SUCCESSFUL) && records != null) {
				ARecord arecord = (ARecord) records[0];
				// Lookup(String) queries type A, so a successful answer gives the type number "1".
				response = String.valueOf(arecord.getRRsetType());
			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return response;
	}

	/**
	 * Get DNS Matching check info.
	 *
	 * @param dnsIpAddress DNS IP Address
	 * @param type Type
	 * @param domainAddress Domain Address
	 * @param addressRexp Address Regular expression pattern
	 * @param port Port
	 * @param maxTimeout Timeout second
	 * @return DNS Matching check info
	 */
	public static String getDnsMatchingCheckInfo(String dnsIpAddress , String type , String domainAddress , String addressRexp , int port , int maxTimeout) {
		if (port == 0) {
			port = DEFAULT_PORT_DNS;
		}

		// Seconds become milliseconds before the DNS lookup: 3 becomes 3000.
		maxTimeout = maxTimeout * 1000;

		DnsRecordLookup dnsMatching = new DnsRecordLookup(dnsIpAddress , type , domainAddress , addressRexp , port , maxTimeout);
		dnsMatching.execute();

		return dnsMatching.getResult();
	}
}
