/*
 * Builds an SSL context from a JKS key store and trust store named in the server configuration,
 * and hands its server socket factory to the framing TCP server it extends. initialize must run
 * first. It calls the parent initialize, loads both stores, sets up key and trust manager
 * factories with the platform default algorithms, and keeps the resulting SSLContext in a field.
 * getServerSocketFactory later reads that field. Any failure while loading or initializing is
 * wrapped in a SyslogRuntimeException.
 */
package com.selnolia.lsc.server.syslog.net.tls;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.selnolia.lsc.server.syslog.net.tcp.FramingTcpSyslogServer;

import org.apache.commons.io.IOUtils;
import org.graylog2.syslog4j.SyslogRuntimeException;
import org.graylog2.syslog4j.server.impl.net.tcp.ssl.SSLTCPNetSyslogServerConfigIF;

/**
 * SSL/TLS syslog server.
 */
public class TlsSyslogServer extends FramingTcpSyslogServer {
    
    private SSLContext sslContext;

    @Override
    public void initialize() throws SyslogRuntimeException {
        super.initialize();
        
        // The cast sits outside the try, so a configuration that does not implement the SSL TCP
        // config interface fails with ClassCastException rather than SyslogRuntimeException.
        SSLTCPNetSyslogServerConfigIF config = (SSLTCPNetSyslogServerConfigIF) tcpNetSyslogServerConfig;

        try {
            char[] keystorePwd = config.getKeyStorePassword().toCharArray();
            KeyStore keystore = loadKeyStore(config.getKeyStore(), keystorePwd);
            
            char[] truststorePassword = config.getTrustStorePassword().toCharArray();
            KeyStore truststore = loadKeyStore(config.getTrustStore(), truststorePassword);

            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());            
            // The key store password also unlocks the private key entries inside it, so each key
            // must share the store's password.
            keyManagerFactory.init(keystore, keystorePwd);

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(truststore);
            
            sslContext = SSLContext.getInstance("SSL");
            sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), new SecureRandom());
        } catch(Exception e) {
            throw new SyslogRuntimeException(e);
        }
    }

    @Override
    protected ServerSocketFactory getServerSocketFactory() throws IOException {
        // sslContext stays null until initialize completes, so calling this earlier throws
        // NullPointerException.
        return sslContext.getServerSocketFactory();
    }
    
	/**
	 * Opens the path as a file and loads it as a JKS store. The finally block closes the stream
	 * even when load throws, and closeQuietly also copes with the null left when the file cannot
	 * be opened.
	 */
	private static KeyStore loadKeyStore(String keystoreFile, char[] keystorePwd) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		KeyStore keystore = KeyStore.getInstance("JKS");
		InputStream is = null;
		try {
			is = new FileInputStream(keystoreFile);
			keystore.load(is, keystorePwd);
		} finally {
			IOUtils.closeQuietly(is);
		}
		return keystore;
	}
}
