/*
 * Gives plugin scripts a blocking http.request function built on Apache HttpClient.
 * createHttpObject wraps request in a Rhino function. request turns the script argument into a
 * RequestBuilder, opens a fresh client from createClient for that one call, and copies the status,
 * the headers and the body read by readBody into a new JS object. Host names go through resolve on
 * the shared DNS_EXECUTOR pool, so a lookup obeys the same timeout as the connection. The pool
 * lives until shutdownDnsExecutor stops it.
 */
package com.selnolia.lsc.collect.plugin;

import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * collect プラグインへ注入する {@code http} オブジェクト.
 *
 * <pre>
 * var res = http.request({ url: "https://...", method: "POST", headers: { "Accept": "application/json" }, body: {...} });
 * // res.status (数値), res.headers (小文字のヘッダ名 → 値), res.body (文字列)
 * </pre>
 * {@code http.request("https://...")} は GET の省略形。通信エラー・応答サイズ超過は JS のエラーとなる。
 * 呼び出しの前後で {@link PluginExecutor#touchActivity()} を行い、アイドルタイムアウトの計時をリセットする。
 */
public final class HttpHelper {

	private static final Logger LOGGER = LogManager.getLogger(HttpHelper.class);

	/** 名前解決をタイムアウト付きで行うためのスレッドプール（デーモンスレッド）. */
	private static final ExecutorService DNS_EXECUTOR = Executors.newCachedThreadPool(r -> {
		final Thread t = new Thread(r, "collect-plugin-dns-" + DnsThreads.COUNTER.incrementAndGet());
		t.setDaemon(true);
		return t;
	});

	/**
	 * Holds the counter that numbers the pool threads, giving the names collect-plugin-dns-1,
	 * collect-plugin-dns-2 and so on.
	 */
	private static final class DnsThreads {
		static final AtomicInteger COUNTER = new AtomicInteger(0);
	}

	private HttpHelper() {
	}

	/** 名前解決用スレッドプールを停止する（停止処理でのみ呼ぶ）. */
	public static void shutdownDnsExecutor() {
		// shutdownNow interrupts the pool threads, and every later submit throws
		// RejectedExecutionException. resolve turns that into an UnknownHostException, so each
		// http.request after this fails as a script error.
		DNS_EXECUTOR.shutdownNow();
	}

	/**
	 * スクリプトのスコープに置く {@code http} オブジェクトを作成する.
	 *
	 * @param cx         実行中の Rhino Context
	 * @param scope      プラグインのスコープ
	 * @param httpConfig プロキシ・タイムアウト等の設定
	 */
	public static Scriptable createHttpObject(final Context cx, final Scriptable scope, final HttpConfig httpConfig) {
		final Scriptable http = cx.newObject(scope);
		// The function captures httpConfig, so every call made through this object uses the
		// settings given here.
		final BaseFunction requestFn = new BaseFunction() {
			@Override
			public Object call(final Context cx2, final Scriptable scope2, final Scriptable thisObj, final Object[] args) {
				// Only the first argument counts. A call with no arguments passes null, and
				// request then finds no url.
				final Object arg = (args == null || args.length == 0) ? null : args[0];
				PluginExecutor.touchActivity();
				try {
					return request(cx2, scope2, httpConfig, arg);
				} catch (final RhinoException e) {
					throw e;
				} catch (final Exception e) {
					LOGGER.debug("collect plugin http.request failed. err={}", e.toString());
					// Any other failure, such as an I/O error or a timeout, reaches the script as
					// a JS error whose message starts with "http.request failed: ". The exception
					// text goes only to the debug log.
					throw ScriptRuntime.throwError(cx2, scope2, "http.request failed: " + e.getMessage());
				} finally {
					// 応答待ちの時間はアイドルとみなさない
					PluginExecutor.touchActivity();
				}
			}
		};
		ScriptableObject.putProperty(http, "request", requestFn);
		return http;
	}

	/** 1件の HTTP 要求を行い、応答を JS オブジェクトとして返す. */
	private static Scriptable request(final Context cx, final Scriptable scope, final HttpConfig config, final Object arg) throws Exception {
		// With no options the request is a GET with no headers or body. A string argument is the
		// whole request, an object argument supplies url, method, headers and body, and any other
		// type leaves url null.
		String url = null;
		String method = "GET";
		Object headers = null;
		Object body = null;
		if (arg instanceof CharSequence) {
			url = arg.toString();
		} else if (arg instanceof Scriptable) {
			final Scriptable options = (Scriptable)arg;
			url = optString(options, "url");
			final String m = optString(options, "method");
			// Upper-cased with Locale.ROOT, so "post" becomes "POST" whatever the default locale
			// is. The method name itself is not checked here.
			if (StringUtils.isNotEmpty(m)) { method = m.toUpperCase(Locale.ROOT); }
			headers = ScriptableObject.getProperty(options, "headers");
			body = ScriptableObject.getProperty(options, "body");
		}
		// A missing url and an empty string both end the call here, before any client is built.
		if (StringUtils.isEmpty(url)) {
			throw new PluginException("url is required.");
		}

		final RequestBuilder builder = RequestBuilder.create(method).setUri(url);
		if (headers instanceof Scriptable) {
			final Scriptable h = (Scriptable)headers;
			// Each property of the headers object becomes one request header, with its value
			// converted by Context.toString. Properties holding null or undefined are skipped, so
			// { "X-A": 1, "X-B": null } sends only X-A: 1.
			for (final Object id : h.getIds()) {
				final Object v = ScriptableObject.getProperty(h, id.toString());
				if (v != null && !(v instanceof Undefined)) { builder.addHeader(id.toString(), Context.toString(v)); }
			}
		}
		// getProperty returns NOT_FOUND when the options have no body property, so that case
		// counts as no body, like null and undefined.
		if (body != null && !(body instanceof Undefined) && body != Scriptable.NOT_FOUND) {
			// 文字列以外（オブジェクト・配列）は JSON として送る
			final String text = (body instanceof CharSequence) ? body.toString() : String.valueOf(NativeJSON.stringify(cx, scope, body, null, null));
			// The entity is UTF-8 encoded and declares text/plain. A Content-Type given in headers
			// is sent instead, because HttpClient adds the entity's type only when the request has
			// none.
			builder.setEntity(new StringEntity(text, StandardCharsets.UTF_8));
		}

		// The response and then the client are closed when the block ends. Since every call builds
		// its own client, no connection is reused between calls.
		try (CloseableHttpClient client = createClient(config);
				CloseableHttpResponse response = client.execute(builder.build())) {
			final Scriptable result = cx.newObject(scope);
			ScriptableObject.putProperty(result, "status", Integer.valueOf(response.getStatusLine().getStatusCode()));
			final Scriptable resHeaders = cx.newObject(scope);
			for (final Header header : response.getAllHeaders()) {
				// Names are lower-cased with Locale.ROOT, so scripts can read
				// res.headers["content-type"] whatever case the server used.
				final String name = header.getName().toLowerCase(Locale.ROOT);
				final Object before = ScriptableObject.getProperty(resHeaders, name);
				// 同名ヘッダは ", " で連結する
				final String value = (before instanceof String) ? before + ", " + header.getValue() : header.getValue();
				ScriptableObject.putProperty(resHeaders, name, value);
			}
			ScriptableObject.putProperty(result, "headers", resHeaders);
			// The body must be read here, inside the try, because closing the response closes its
			// stream.
			ScriptableObject.putProperty(result, "body", readBody(response.getEntity(), config.getMaxResponseBytes()));
			return result;
		}
	}

	private static String optString(final Scriptable obj, final String key) {
		final Object v = ScriptableObject.getProperty(obj, key);
		return (v == null || v instanceof Undefined || v == Scriptable.NOT_FOUND) ? null : Context.toString(v);
	}

	/** 応答本文を文字列で読む. 上限バイト数を超える場合はエラー. */
	private static String readBody(final HttpEntity entity, final int maxBytes) throws Exception {
		// No entity, as for a HEAD request or a 204 response, gives an empty string rather than an
		// error.
		if (entity == null) { return ""; }
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = entity.getContent()) {
			final byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				// The limit is checked before a chunk is kept, so at most maxBytes bytes are ever
				// held. With maxBytes 10000, full 8192-byte reads reach 16384 on the second chunk
				// and fail, while a body of exactly 10000 bytes passes. A maxBytes of 0 rejects
				// any non-empty body.
				if (out.size() + n > maxBytes) {
					throw new PluginException("response body exceeds " + maxBytes + " bytes.");
				}
				out.write(buf, 0, n);
			}
		}
		// A charset in Content-Type is used when present. A Content-Type without a charset falls
		// back to UTF-8, while a response with no Content-Type at all gets the text/plain
		// ISO-8859-1 default of getOrDefault.
		final ContentType type = ContentType.getOrDefault(entity);
		final Charset charset = (type.getCharset() != null) ? type.getCharset() : StandardCharsets.UTF_8;
		return new String(out.toByteArray(), charset);
	}

	/** 設定に従い HTTP クライアントを作成する. */
	private static CloseableHttpClient createClient(final HttpConfig config) throws Exception {
		// One value bounds the connect, each socket read, taking a pooled connection and, through
		// resolve, the name lookup. A value of 0 means no limit for all of them.
		final int timeout = config.getTimeoutMillis();
		final RequestConfig.Builder requestConfig = RequestConfig.custom()
				.setConnectTimeout(timeout).setSocketTimeout(timeout).setConnectionRequestTimeout(timeout);
		// Every host the client connects to, the proxy included, is resolved through resolve.
		final HttpClientBuilder builder = HttpClientBuilder.create().setDnsResolver(host -> resolve(host, timeout));
		final String userAgent = ApplicationConfigUtil.getHttpUserAgent();
		if (StringUtils.isNotEmpty(userAgent)) { builder.setUserAgent(userAgent); }
		// A proxy is used only when both host and port are set. The client reaches the proxy over
		// plain http, and HTTPS targets are tunnelled through it.
		if (StringUtils.isNotEmpty(config.getProxyHost()) && config.getProxyPort() > 0) {
			final HttpHost proxy = new HttpHost(config.getProxyHost(), config.getProxyPort(), "http");
			requestConfig.setProxy(proxy);
			if (StringUtils.isNotEmpty(config.getProxyUser())) {
				final BasicCredentialsProvider credentials = new BasicCredentialsProvider();
				// The credentials are scoped to the proxy host and port, so they answer only
				// challenges from that address.
				credentials.setCredentials(new AuthScope(config.getProxyHost(), config.getProxyPort()),
						new UsernamePasswordCredentials(config.getProxyUser(), config.getProxyPassword()));
				builder.setDefaultCredentialsProvider(credentials);
			}
		}
		if (config.isIgnoreCertError()) {
			// This client accepts every certificate chain and skips the host name check on all of
			// its HTTPS connections.
			builder.setSSLSocketFactory(new SSLConnectionSocketFactory(
					SSLContexts.custom().loadTrustMaterial(null, TrustAllStrategy.INSTANCE).build(), NoopHostnameVerifier.INSTANCE));
		}
		return builder.setDefaultRequestConfig(requestConfig.build()).build();
	}

	/** 名前解決を別スレッドで行い、タイムアウトで打ち切る. */
	private static InetAddress[] resolve(final String host, final int timeoutMillis) throws UnknownHostException {
		final Future<InetAddress[]> future;
		try {
			// The lookup runs on the pool so that this thread can stop waiting after the timeout.
			// After shutdownDnsExecutor the submit is rejected and the call fails at once.
			future = DNS_EXECUTOR.submit(() -> InetAddress.getAllByName(host));
		} catch (final RejectedExecutionException e) {
			throw new UnknownHostException(host + " (name resolution stopped)");
		}
		try {
			// A timeout of 0 or less waits without limit, which matches what 0 means to
			// HttpClient.
			return (timeoutMillis > 0) ? future.get(timeoutMillis, TimeUnit.MILLISECONDS) : future.get();
		} catch (final TimeoutException e) {
			// cancel(true) interrupts the pool thread. The caller sees an UnknownHostException,
			// the only checked type a DnsResolver may throw.
			future.cancel(true);
			throw new UnknownHostException(host + " (name resolution timed out)");
		} catch (final InterruptedException e) {
			future.cancel(true);
			// The interrupt flag is restored so that code above this call can still see it.
			Thread.currentThread().interrupt();
			throw new UnknownHostException(host + " (interrupted)");
		} catch (final ExecutionException e) {
			// A failed lookup keeps its own UnknownHostException. Any other cause is wrapped with
			// the host name.
			if (e.getCause() instanceof UnknownHostException) { throw (UnknownHostException)e.getCause(); }
			throw new UnknownHostException(host + ": " + e.getCause());
		}
	}
}
