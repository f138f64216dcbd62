/*
 * Holds the settings that one plugin's http object is built from. HttpHelper.createClient reads
 * the proxy, timeout and certificate fields each time it builds a client, and readBody reads the
 * size limit. Instances never change after construction and carry no checks, so what a zero or
 * empty value means is decided where it is read.
 */
package com.selnolia.lsc.collect.plugin;

/**
 * プラグインの {@code http} オブジェクトの設定（プロキシ・応答サイズ上限・タイムアウト・証明書エラー無視）.
 */
public class HttpConfig {

	private final String proxyHost;
	private final int proxyPort;
	private final String proxyUser;
	private final String proxyPassword;
	private final int maxResponseBytes;
	private final int timeoutMillis;
	private final boolean ignoreCertError;

	/**
	 * @param proxyHost        プロキシホスト（null または空でプロキシなし）
	 * @param proxyPort        プロキシポート（0 以下でプロキシなし）
	 * @param proxyUser        プロキシ認証ユーザ（null または空で認証なし）
	 * @param proxyPassword    プロキシ認証パスワード
	 * @param maxResponseBytes 応答本文の最大バイト数
	 * @param timeoutMillis    接続・応答待ちのタイムアウト（ミリ秒）
	 * @param ignoreCertError  true の場合、サーバ証明書とホスト名を検証しない
	 */
	public HttpConfig(final String proxyHost, final int proxyPort, final String proxyUser, final String proxyPassword,
			final int maxResponseBytes, final int timeoutMillis, final boolean ignoreCertError) {
		// Values are stored as given. A proxyPort of 0 or an empty proxyHost turns the proxy off
		// only because createClient tests them, and a timeoutMillis of 0 reaches HttpClient and
		// the name lookup as no limit.
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.proxyUser = proxyUser;
		this.proxyPassword = proxyPassword;
		this.maxResponseBytes = maxResponseBytes;
		this.timeoutMillis = timeoutMillis;
		this.ignoreCertError = ignoreCertError;
	}

	public String getProxyHost() { return this.proxyHost; }
	public int getProxyPort() { return this.proxyPort; }
	public String getProxyUser() { return this.proxyUser; }
	public String getProxyPassword() { return this.proxyPassword; }
	public int getMaxResponseBytes() { return this.maxResponseBytes; }
	public int getTimeoutMillis() { return this.timeoutMillis; }
	public boolean isIgnoreCertError() { return this.ignoreCertError; }
}
