/*
 * Downloads a URL to a local file and unpacks zip packages, reporting each outcome as a
 * DownloadResult instead of throwing. Every download entry point ends in doDownload. download
 * first turns a user and password into a Basic credential with encodeBasicAuth. downloadToDir and
 * downloadWithAuth take the local name from the URL's last path segment. Failures become localized
 * messages, first by HTTP status and otherwise by keywords in the exception text through
 * buildErrorResult. fetchContentLength probes a URL's declared size, and unzip extracts a package
 * next to itself.
 */
package com.selnolia.lsc.utils.https;

import com.google.common.collect.Maps;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <pre>
 *
 * Static helpers for downloading files over http(s) and unpacking zip packages.
 *
 * </pre>
 */
public class FileDownloader {

	private static final Logger logger = LogManager.getLogger(FileDownloader.class);
	private static final GlobalMessageSourceAccessor messages = GlobalMessageSourceAccessor.instance();

    /**
     * If either credential is null or empty, no Authorization header is sent.
     */
    public static DownloadResult download(String fileAddress, String localFileName, String downloadDir, String user, String pass) throws UnsupportedEncodingException {
    	String authStringEnc = encodeBasicAuth(user, pass);
    	return doDownload(fileAddress, localFileName, downloadDir, authStringEnc);
    }

	/**
	 * downloadToDir
	 * @param fileAddress
	 * @param downloadDir
	 * @return
	 */
    public static DownloadResult downloadToDir(String fileAddress, String downloadDir) {
    	return downloadWithAuth(fileAddress, downloadDir, null);
    }

	/**
	 * fetchContentLength
	 * @param fileAddress
	 * @param user
	 * @param pass
	 * @return
	 */
    public static long fetchContentLength(String fileAddress, String user, String pass) throws UnsupportedEncodingException {
    	// Connects only to read the Content-Length header and never reads the body. A missing or
    	// empty header and any I/O failure all return 0, so a 0 does not tell an empty file from
    	// an error.
    	String authStringEnc = encodeBasicAuth(user, pass);
        URLConnection uCon = null;

        try {
            logger.debug("-------Download Start------");
            URL url = new URL(fileAddress);
            uCon = url.openConnection();
            if (authStringEnc != null) {
            	uCon.setRequestProperty("Authorization", "Basic " + authStringEnc);
            }
            uCon.connect();
            String contentLengthStr = uCon.getHeaderField("content-length");
            if ((contentLengthStr == null) || (contentLengthStr.isEmpty())) {
	            return 0;
            }
            Long fileSize = Long.parseLong(contentLengthStr);
            return fileSize;
        }  catch (UnsupportedEncodingException e) {
    		logger.error(e.getMessage());
    		return 0;
        } catch (IOException e) {
    		logger.error(e.getMessage());
    		return 0;
        }
    }

    private static DownloadResult doDownload(String fileAddress, String localFileName, String downloadDir, String authStringEnc  ) {

        DownloadResult response = new DownloadResult();

        OutputStream outStream = null;
        HttpURLConnection uCon = null;

        InputStream is = null;
        try {

        	// Creates the whole target directory tree first, so the download works even when
        	// downloadDir does not exist yet.
        	File d = new File(downloadDir);
        	if (!d.exists()) {
        		d.mkdirs();
        	}
            logger.debug("-------Download Start------");
            File fullPath = new File(downloadDir, localFileName);

            int byteWritten = 0;
            URL url = new URL(fileAddress);

            // The local file is opened, and truncated if present, before connecting, so a failed
            // request can leave an empty or partial file at fullPath.
            outStream = new BufferedOutputStream(new FileOutputStream(fullPath));

            // openConnection does not connect; getInputStream below sends the request and, for an
            // error status, throws FileNotFoundException (404, 410) or IOException (other codes),
            // which the catch blocks classify.
            uCon = (HttpURLConnection) url.openConnection();
            if (authStringEnc != null) {
            	uCon.setRequestProperty("Authorization", "Basic " + authStringEnc);
            }

            is = uCon.getInputStream();

            // Copies in 10 KB chunks and counts the bytes, so the result reports the size actually
            // written.
            byte[] buf = new byte[10 * 1024];

			int byteRead;
			while ((byteRead = is.read(buf)) != -1) {
				// write into file.
				outStream.write(buf, 0, byteRead);
				byteWritten += byteRead;
			}

			logger.debug("Download Successfully.");
			logger.debug("File name : " + localFileName);
			logger.debug("of bytes  : " + byteWritten);
			logger.debug("-------Download End--------");

			response.setSuccess(true);
			response.setDownloadFile(fullPath.getAbsolutePath()); //絶対パス
			response.setFileSize(byteWritten);

        } catch (UnsupportedEncodingException e) {
    		// UnsupportedEncodingException and FileNotFoundException are IOException subclasses,
    		// so they must be caught before the general IOException handler.
    		logger.error(e.getMessage());

            GlobalMessageSourceAccessor accessor = GlobalMessageSourceAccessor.instance();

    		response.setSuccess(false);
    		response.setError(accessor.getMessage("lsc.monitor.collect.support.file.enc.fail"));

        } catch (FileNotFoundException e) {
    		String error = e.getMessage();
    		logger.error(error);

            // Covers both a local file that cannot be created and a 404 or 410 from the server;
            // both report the file-exist message.
            GlobalMessageSourceAccessor accessor = GlobalMessageSourceAccessor.instance();

    		response.setSuccess(false);
    		response.setError(accessor.getMessage("lsc.monitor.collect.support.file.exist.error"));

        } catch (IOException e) {
    		String error = e.getMessage();
    		logger.error(error);

    		response.setSuccess(false);
    		if (uCon != null) {
    			try {

	    	        // Reads the status of the failed exchange; if this call throws too, the inner
	    	        // catch falls back to keyword matching on that second exception.
	    	        int resCode = uCon.getResponseCode();

	    	        // 401, 403 and 407 give the auth-failure message and 408 gives the timeout
	    	        // message; every other code, including a 2xx left after a read failure, falls
	    	        // back to keyword matching.
	    	        if (resCode == HttpURLConnection.HTTP_UNAUTHORIZED ||
	    	        	resCode == HttpURLConnection.HTTP_FORBIDDEN ||
	    	        	resCode == HttpURLConnection.HTTP_PROXY_AUTH) {
	    	        	response.setError(messages.getMessage("lsc.monitor.collect.support.file.auth.fail"));

	    	        } else if (resCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
	    	        	response.setError(messages.getMessage("lsc.monitor.collect.support.file.timeout"));

	    	        } else if (resCode >= 400 && resCode < 500) {
	    	        	response = buildErrorResult(response, e);

	    	        } else if (resCode >= 500) {
	    	        	response = buildErrorResult(response, e);

	    	        } else {
	    	        	response = buildErrorResult(response, e);
	    	        }

    			} catch (IOException e1) {
    				logger.error(e1.getMessage());
    	        	response = buildErrorResult(response, e1);
    			}
    		} else {
    			// No connection exists yet when URL parsing or directory setup failed, so only the
    			// message text can be classified.
    			response = buildErrorResult(response, e);
    		}

        } finally {
        	try {
        		if (is != null) {
        			is.close();
        		}
            } catch (IOException ex) {
            	logger.error(ex.getMessage(), ex);
            }
        	try {
	        	if (outStream != null) {
	        		outStream.close();
	        	}
            } catch (IOException ex) {
            	logger.error(ex.getMessage(), ex);
            }
        }

        return response;
    }

    /**
     * Checks the lowercased message for the keywords time, auth, connection refused and 530, in
     * that order, or else reports a generic failure; it fills and returns the same result object.
     * Example: 'java.net.ConnectException: Connection refused' loses its prefix, contains neither
     * 'time' nor 'auth' and matches 'connection refused', giving the connect-fail message, while
     * 'Connection timed out' matches 'time' first.
     */
    private static DownloadResult buildErrorResult(DownloadResult response, Exception e) {
    	String error = e.getMessage();
		if (error.startsWith("java.net.ConnectException:")) {
			error = error.replace("java.net.ConnectException: ", "");
		}
    	logger.error(error);

		response.setSuccess(false);
		if (error.toLowerCase().contains("time")) {
			response.setError(messages.getMessage("lsc.monitor.collect.support.file.timeout"));
		} else if (error.toLowerCase().contains("auth")) {
			response.setError(messages.getMessage("lsc.monitor.collect.support.file.auth.fail"));
		} else if (error.toLowerCase().contains("connection refused")) {
			response.setError(messages.getMessage("lsc.monitor.collect.support.file.connect.fail"));
		} else if (error.toLowerCase().contains("530")) {
			response.setError(messages.getMessage("lsc.monitor.collect.support.file.auth.fail"));
		} else {
			//unknown failed
			response.setError(messages.getMessage("lsc.title.fail"));
		}
		return response;

    }

    /**
     * downloadWithAuth
     * @param fileAddress
     * @param downloadDir
     * @param authStringEnc
     * @return
     */
    public static DownloadResult downloadWithAuth(String fileAddress, String downloadDir, String authStringEnc ) {

		int slashIndex = fileAddress.lastIndexOf('/');
		int periodIndex = fileAddress.lastIndexOf('.');

		String fileName = fileAddress.substring(slashIndex + 1);

		// periodIndex is searched over the whole address, so a dot in the host name also passes
		// this check.
		if (periodIndex >= 1 && slashIndex >= 0
				  && slashIndex < fileAddress.length() - 1) {
			return doDownload(fileAddress, fileName, downloadDir, authStringEnc);

		} else {
    		String error = "path or file name NG.";
    		logger.error(error);

    		DownloadResult response = new DownloadResult();
    		response.setSuccess(false);
    		response.setError(error);

    		return response;
		}
	}

	/**
	 * Returns null unless both values are non-empty; otherwise returns the Base64 of 'user:pass'
	 * in UTF-8, which is the Basic scheme credential.
	 */
	private static String encodeBasicAuth(String user, String pass) throws UnsupportedEncodingException {
		String authStringEnc = null;

		if (user != null && !user.isEmpty() && pass != null && !pass.isEmpty()) {

			String authString = user + ":" + pass;

			byte[] authEncBytes = Base64.encodeBase64(authString.getBytes("UTF-8"));
			authStringEnc = new String(authEncBytes, "UTF-8");
		}
		return authStringEnc;
	}

	/**
	 * Extracts every entry into the package file's directory and maps entry name to absolute path,
	 * for files only. Any failure returns null, but files already written stay on disk. A repeated
	 * entry name overwrites both the file and its map value.
	 */
	public static Map<String, String> unzip(String packageFile) {

		Map<String, String> fileMap = Maps.newHashMap(); // <fileName, absoluteFilePath>

		ZipInputStream zin = null;
		try {
			String downloadDir = new File(packageFile).getParent();

			FileInputStream fin = new FileInputStream(packageFile);
	        BufferedInputStream bin = new BufferedInputStream(fin);
	        zin = new ZipInputStream(bin);

	        ZipEntry ze = null;
	        while ((ze = zin.getNextEntry()) != null) {
	        	File outputFile = new File(downloadDir, ze.getName());
	        	// Both paths are canonicalized so that '..' segments and symlinks resolve before
	        	// the comparison; an entry such as '../x' falls outside the directory and aborts
	        	// the whole extraction.
	        	if (!outputFile.getCanonicalFile().toPath().startsWith(new File(downloadDir, ".").getCanonicalFile().toPath())) {
	        		throw new IOException("Invalid zip entry: " + ze.getName());
	        	}
	        	if (ze.isDirectory()) {
	        		outputFile.mkdirs();
	        		continue;
	        	}
	        	// Needed because a zip may list a file before its directory entry, or without one.
	        	outputFile.getParentFile().mkdirs();
	            OutputStream out = new FileOutputStream(outputFile);

	            byte[] buffer = new byte[8192];
	            int len;
	            while ((len = zin.read(buffer)) != -1) {
	                out.write(buffer, 0, len);
	            }
	            out.close();

	            fileMap.put(ze.getName(), outputFile.getAbsolutePath());
	        }

	        return fileMap;

        } catch (Exception e) {
    		logger.error(e.getMessage(), e);

    		return null;

        } finally {
        	if (zin != null) {
	        	try {
					zin.close();
				} catch (IOException e) {
		    		logger.error(e.getMessage(), e);
				}
        	}
        }
	}
}
