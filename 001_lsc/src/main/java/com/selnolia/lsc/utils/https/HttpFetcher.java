/*
 * Sends one HTTP request with optional Basic credentials and returns its status, status text and
 * body as an HttpResult without throwing. On any failure the exception message replaces the status
 * text.
 */
package com.selnolia.lsc.utils.https;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpFetcher extends HttpBase {

    private static Logger logger = LogManager.getLogger(HttpFetcher.class);


    public static HttpResult fetch(String urlString) {
    	return fetchWithAuth(urlString, null, null);
    }

    public static HttpResult fetchWithAuth(String urlString, String user, String pass) {

        HttpResult response = new HttpResult();

        String result = null;

        String authStringEnc = null;

        // Credentials are added only when both user and pass are non-empty.
        if (user != null && !user.isEmpty() && pass != null && !pass.isEmpty()) {
        	String authString = user + ":" + pass;

        	byte[] authEncBytes = Base64.encodeBase64(authString.getBytes());
        	authStringEnc = new String(authEncBytes);
        }

        try {
            URL url = new URL(urlString);

            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

            if (urlConn != null) {
                // Only a 5-second read timeout is set; the connect timeout keeps the connection's
                // default.
                urlConn.setReadTimeout(5000);
            }

            urlConn.setDoInput(true); //服务器返回流,setDoOutput(true)
            urlConn.setDoOutput(true);//向服务端写出流(POST写数据)

            urlConn.setUseCaches(false); //不使用缓寸
            urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (authStringEnc != null) {
            	urlConn.setRequestProperty("Authorization", "Basic " + authStringEnc);
            }

            // getResponseCode sends the request, so the status is recorded before the body is
            // read. For an error status getInputStream then throws; the catch keeps that code but
            // overwrites resMessage. statusCode stays -1 only when no response arrived.
            logger.info("resCode=" + urlConn.getResponseCode() + ", resMessage=" + urlConn.getResponseMessage());

            response.setStatusCode(urlConn.getResponseCode());
            response.setResMessage(urlConn.getResponseMessage());

            InputStream is = urlConn.getInputStream(); //get response body as stream
            InputStreamReader isr = new InputStreamReader(is);

            char[] charArray = new char[1024];
            StringBuffer sb = new StringBuffer();
            int numCharsRead;
            // read returns -1 at end of stream, which ends the loop; with a non-empty buffer it
            // never returns 0.
            while ((numCharsRead = isr.read(charArray)) > 0) { //ストリームが閉じるまでループ
                sb.append(charArray, 0, numCharsRead);
            }
            result = sb.toString();
            response.setMessage(result);

            logger.debug("*** BEGIN ***");
            logger.debug(result);
            logger.debug("*** END ***");
        } catch (Exception e) {
                logger.error(e.getMessage(), e);

                response.setResMessage(e.getMessage());
        }

        return response;
    }
}
