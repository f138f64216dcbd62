/*
 * Stand-in for the maker's sync / licence / auth server (the "Pacific" server that LSC reaches
 * through the sync_up_url setting). The real server can't be had; this one lets LSC's client code
 * run against this machine and REFUSES every call, as a licence-server stand-in must: each request
 * (form posts, multipart relays, the login.do connection test) is answered with HTTP 403 and
 * {"status":"f","message":"refused"}. It grants nothing, issues no token, key or licence.
 *
 * HTTPS only, because LSC turns an http:// sync_up_url into https://. On first start it makes a
 * self-signed key for 127.0.0.1 with the JDK keytool in <dir> (server.p12); on each start it
 * rewrites a trust store for LSC (trust.p12, password "changeit") that holds that certificate and
 * the JDK's default CA certificates, so Maven and LSC's other HTTPS calls keep working: start LSC with
 *   -Djavax.net.ssl.trustStore=<dir>/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit
 * and sync_up_url=https://127.0.0.1:<port> in <home>/etc/lsc-site.conf.
 *
 * Run (JDK 11+ single-file program):  java stubs/sync-server/SyncServer.java <port> <dir>
 * It listens on 127.0.0.1 only, prints "listening <port>" when ready and one line per request.
 */

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SyncServer {
	private static final String PASSWORD = "changeit";

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
		File dir = new File(args.length > 1 ? args[1] : "target/sync-server");
		dir.mkdirs();
		File serverStore = new File(dir, "server.p12");
		File trustStore = new File(dir, "trust.p12");
		File cert = new File(dir, "server.cer");
		if (!serverStore.exists()) {
			keytool("-genkeypair", "-alias", "sync", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
					"-keystore", serverStore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD);
		}
		trustStore.delete();
		cert.delete();
		keytool("-exportcert", "-alias", "sync", "-keystore", serverStore.getPath(), "-storepass", PASSWORD,
				"-file", cert.getPath());
		keytool("-importcert", "-noprompt", "-alias", "sync", "-file", cert.getPath(), "-storetype", "PKCS12",
				"-keystore", trustStore.getPath(), "-storepass", PASSWORD);
		keytool("-importkeystore", "-noprompt", "-srckeystore",
				Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts").toString(),
				"-srcstorepass", "changeit", "-destkeystore", trustStore.getPath(), "-deststoretype", "PKCS12",
				"-deststorepass", PASSWORD);

		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(serverStore)) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> {
			try (InputStream body = exchange.getRequestBody()) {
				body.readAllBytes();
			}
			byte[] reply = "{\"status\":\"f\",\"message\":\"refused\"}".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(403, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " 403");
			System.out.flush();
		});
		server.start();
		System.out.println("listening " + server.getAddress().getPort());
		System.out.flush();
	}

	private static void keytool(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
		System.arraycopy(args, 0, cmd, 1, args.length);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		byte[] out = p.getInputStream().readAllBytes();
		if (p.waitFor() != 0) {
			System.err.write(out);
			throw new IllegalStateException("keytool failed: " + String.join(" ", args));
		}
	}
}
