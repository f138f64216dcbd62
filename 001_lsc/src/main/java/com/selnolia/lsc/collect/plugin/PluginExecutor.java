/*
 * Runs a plugin's JavaScript in Rhino on a pooled daemon thread, with a fresh scope for each call.
 * execute checks required params, builds the HTTP settings from paramJson and calls the script's
 * collect(params, checkpoint, options). It parses the returned JSON into a PluginResult, but a
 * stored event-file write error wins over both the result and a script error. callFunction, shared
 * with migrateCheckpoint, runs the script in a Context from CONTEXT_FACTORY. That Context hides
 * every Java class, caps stack depth and checks every 100000 instructions for interruption or 60
 * idle seconds. events.add refreshes the thread-local activity stamp, and toPluginException maps
 * failures to exceptions for the caller.
 */
package com.selnolia.lsc.collect.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrappedException;

/**
 * collect プラグイン (JavaScript) の実行基盤.
 *
 * 本クラスはプラグインスクリプトに独立の {@link org.mozilla.javascript.Scriptable} スコープを与え、
 * {@code http} / {@code events} を注入して {@code collect(params, checkpoint, options)} 関数を呼び出す。
 *
 * 注意事項（プラグイン作者向け）:
 * <ul>
 *   <li>Rhino インタプリタモード (optimization level -1) で動作する。</li>
 *   <li>各プラグインの実行は1スレッドに対して1つの Rhino Context を使用する。</li>
 *   <li>スクリプトは呼び出しごとに評価される。</li>
 * </ul>
 */
public class PluginExecutor {

	private static final Logger LOGGER = LogManager.getLogger(PluginExecutor.class);



	/**
	 * スクリプトが観測可能なアクティビティ（http.request / events.add）を最後に行った時刻 (nanos)。
	 * Rhino の observeInstructionCount コールバックが読み取る。起動ラウンド開始時にリセットし、
	 * イベント行を渡した時に更新する。これにより、取得件数が多いので処理をしている場合はタイムアウトせず、
	 * 60秒以上 http.request / events.add コールされない場合をエラーとして、暴走中スクリプトに伝える。
	 *
	 * observeInstructionCount は高頻度で呼ばれるため、ロック処理を入れず最低限の処理とする。
	 */
	private static final ThreadLocal<long[]> ACTIVITY = new ThreadLocal<>(); // 要素0: 最終アクティビティ(System.nanoTime)

	/**
	 * The stamp is refreshed only on a thread inside runScript, where ACTIVITY is set; on any
	 * other thread this does nothing.
	 */
	static void touchActivity() {
		final long[] a = ACTIVITY.get();
		if (null != a) { a[0] = System.nanoTime(); }
	}

	/** プラグインスクリプトを実行するスレッドプール（デーモンスレッド）. */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
		// Pool threads are numbered from 1, giving names such as collect-plugin-1 and
		// collect-plugin-2.
		private final AtomicInteger counter = new AtomicInteger(0);
		public Thread newThread(final Runnable r) {
			final Thread t = new Thread(r, "collect-plugin-" + this.counter.incrementAndGet());
			t.setDaemon(true); // JVM の終了を妨げない
			return t;
		}
	});

	/** 実行スレッドへの割り込みを検出した際にスクリプトを停止させるためのシグナル. */
	private static class InterruptSignal extends Error {}

	/** 無アクティビティ時間がしきい値を超えた際にスクリプトを停止させるためのシグナル. */
	private static class IdleTimeoutSignal extends Error {}

	// アイドル判定のしきい値（エラーとする無アクティビティ秒）
	private static final long IDLE_TIMEOUT_SEC = 60;

	/** スクリプトから Java クラスを一切参照させない. */
	private static final ClassShutter CLASS_SHUTTER = new ClassShutter() {
		// Returning false for every name means a script cannot reach any Java class through
		// Rhino's Java access.
		@Override
		public boolean visibleToScripts(final String fullClassName) { return false; }
	};

	// プラグイン実行用の Context を生成するファクトリ
	private static final ContextFactory CONTEXT_FACTORY = new ContextFactory() {
		// Every Context entered through this factory gets these limits, so each plugin call in
		// callFunction runs under them.
		@Override
		protected Context makeContext() {
			final Context cx = super.makeContext();
			// インタープリタモードで実行し、スタック深さを制限する
			cx.setOptimizationLevel(-1);
			// Recursion deeper than 1000 interpreter frames fails with a Rhino error, which
			// toPluginException reports as a script error.
			cx.setMaximumInterpreterStackDepth(1000);
			// observeInstructionCount を呼び出す命令数の間隔
			cx.setInstructionObserverThreshold(100000);
			// The instruction threshold is set just above; interpreted mode is what lets Rhino
			// call observeInstructionCount.
			cx.setClassShutter(CLASS_SHUTTER);
			return cx;
		}

		// Both signals extend Error and unwind through the script; callFunction receives them as
		// the cause of an ExecutionException.
		@Override
		protected void observeInstructionCount(final Context cx, final int instructionCount) {
			// The interrupt flag is set by future.cancel(true) in callFunction or by shutdownNow
			// in shutdownExecutor.
			if (Thread.currentThread().isInterrupted()) {
				throw new InterruptSignal();
			}
			// 無限ループ緩和策
			final long[] a = PluginExecutor.ACTIVITY.get();
			// For example, if the stamp is t0 and the next check runs at t0 + 61 s, the gap
			// exceeds 60 000 000 000 ns and the script stops; a thread without a stamp is never
			// stopped here.
			if (null != a && System.nanoTime() - a[0] > TimeUnit.SECONDS.toNanos(IDLE_TIMEOUT_SEC)) {
				throw new IdleTimeoutSignal();
			}
		}
	};

	/** EXECUTOR を停止する（プラグインの実行も中断されるため停止処理でのみ呼ぶ）. */
	public static void shutdownExecutor() {
		// Waits up to 10 seconds for running scripts, then interrupts them, which the instruction
		// observer turns into InterruptSignal. Later submits from callFunction are rejected
		// because the pool is static and cannot restart.
		EXECUTOR.shutdown();
		try {
			if (false == EXECUTOR.awaitTermination(10, TimeUnit.SECONDS)) {
				EXECUTOR.shutdownNow();
			}
		} catch (final InterruptedException ex) {
			// The caller's interrupt status is restored after forcing the shutdown.
			EXECUTOR.shutdownNow();
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * プラグインスクリプトを1ラウンド分実行する.
	 *
	 * @param plugin     {@link PluginLoader#load} が返したプラグイン
	 * @param paramJson  設定画面の入力値 JSON
	 * @param checkpoint 前回保存された checkpoint JSON（初回は null）
	 * @param timeoutSec 1ラウンドの最大実行秒数。0 以下の場合、マニフェストの値
	 *                   ({@code timeoutSec}) を使用する
	 * @param test       true の場合は {@code options.test = true} をスクリプトへ渡す
	 * @param eventFile  プラグインが events.add で書き出すイベントファイル
	 */
	public static PluginResult execute(
			final PluginLoader.LoadedPlugin plugin,
			final String paramJson,
			final String checkpoint,
			final int timeoutSec,
			final boolean test,
			final EventFile eventFile) throws Exception {
		// マニフェストで宣言した必須パラメータが未設定の場合、スクリプト実行に入らず即エラーにする
		validateRequiredParams(plugin, paramJson);

		// The resolved timeout reaches the script only through the HTTP settings; the script run
		// itself is limited by the idle check.
		final HttpConfig httpConfig = buildHttpConfig(plugin, paramJson, resolveTimeout(plugin, timeoutSec));
		// The map becomes a plain JS object in convertArgs, e.g. {test: true, maxEvents: 10} for a
		// test run.
		final Map<String, Object> options = new LinkedHashMap<>();
		options.put("test", test);
		// テスト実行時はスクリプトが maxEvents を見て取得件数を制限できるようにする
		if (test) { options.put("maxEvents", 10); }
		try {
			// A missing checkpoint is passed as an empty string, so on the first round the script
			// sees "" rather than null.
			final String resultJson = callFunction(plugin, "collect", true, new Object[] { paramJson, (null == checkpoint ? "" : checkpoint), options }, httpConfig, eventFile);
			final PluginResult r = PluginResult.parse(resultJson);
			// The write error is checked after parsing, so a failed write overrides even a
			// parseable result.
			checkFailure(eventFile);
			return r;
		} catch(final Exception e) {
			checkFailure(eventFile); // scriptエラーで例外が上がってきたときも、書き込みエラーが発生していればそちらを投げる
			throw e;
		}
	}

	/**
	 * イベントファイルへの書き込みエラーを確認し、発生していれば例外として投げる。
	 */
	private static void checkFailure(final EventFile eventFile) throws Exception {
		// The same stored IOException instance is rethrown, not a wrapper.
		final Exception exp = eventFile.getWriteError();
		if (exp != null) { throw exp; }
	}

	/** プラグインが events.add(value) で1イベント分の入力を渡すためのJSオブジェクトを作成する. */
	private static Scriptable createEventsObject(final Context cx, final Scriptable scope, final EventFile eventFile) {
		final Scriptable events = cx.newObject(scope);
		// Each call writes through toJsonValue and append2; after a write failure append2 rejects
		// every later call.
		final BaseFunction addFn = new BaseFunction() {
			@Override
			public Object call(final Context cx2, final Scriptable scope2, final Scriptable thisObj, final Object[] args) {
				// events.add({...}) の第1引数（イベントJSオブジェクト）
				final Object arg = (args == null || args.length == 0) ? null : args[0];
				try {
					// NativeJSON で文字列化 => Java コレクションに変換し、イベントファイルへ JSON で書き込む
					final Object event = toJsonValue(cx2, scope2, arg);
					eventFile.append2(event);
					// Calls that write nothing, such as events.add() or events.add(null), do not
					// reset the idle clock.
					if (event != null) { touchActivity(); } // null 以外を渡した場合のみアクティビティとして記録する
				} catch (final Exception e) {
					// The failure becomes a JS error the script can catch, but the stored write
					// error still makes execute fail.
					throw ScriptRuntime.throwError(cx2, scope2, "events.add failed: " + e.getMessage());
				}
				return Undefined.instance;
			}
		};
		ScriptableObject.putProperty(events, "add", addFn);
		return events;
	}

	/** events.add 等へ渡された JS 値を、イベントファイルに書き出す JSON Value に変換する. */
	private static Object toJsonValue(final Context cx, final Scriptable scope, final Object arg) throws ParseException {
		// A missing argument, null and undefined all return null, which append2 skips.
		if (arg == null || arg instanceof Undefined) { return null; }
		// Strings stay Java Strings, so events.add("abc") writes the row "abc" and decodeLine
		// restores abc.
		if (arg instanceof CharSequence) {
			// 文字列はパースせずそのまま書き込む
			return arg.toString();
		}
		// NativeJSON で文字列化し、undefined の場合は null とする
		final Object js = NativeJSON.stringify(cx, scope, arg, null, null);
		// A value that stringify cannot represent, such as a function, comes back undefined and is
		// dropped as null.
		if (js == null || js instanceof Undefined) { return null; }
		// The result is a json-simple value, e.g. {a: 1} becomes a JSONObject whose a is the Long
		// 1.
		return (new JSONParser()).parse(js.toString());
	}

	/**
	 * paramJson のプロキシ設定・証明書エラー無視設定から {@code http} 用の設定を作成する.
	 * 解析に失敗した場合はプロキシなしとする.
	 */
	private static HttpConfig buildHttpConfig(final PluginLoader.LoadedPlugin plugin, final String paramJson, final int timeoutSec) {
		// The certificate setting is honored only when the screen layout declares its checkbox,
		// whatever paramJson says.
		final boolean ignoreCertErrorDeclared = plugin.getScreenConfig().hasIgnoreCertCheckbox();
		boolean ignoreCertError = false;
		String proxyHost = null;
		int proxyPort = 0;
		String proxyUser = null;
		String proxyPassword = null;
		try {
			if (StringUtils.isNotEmpty(paramJson)) {
				final Object parsed = new JSONParser().parse(paramJson);
				if (parsed instanceof JSONObject) {
					final JSONObject p = (JSONObject)parsed;
					final Object host = p.get("proxyHost");
					final Object port = p.get("proxyPort");
					final Object user = p.get("proxyUser");
					final Object password = p.get("proxyPassword");
					if (host != null) { proxyHost = host.toString(); }
					// A port such as 8080 or "8080" parses; a value such as "80a" logs a warning
					// and leaves the port at 0.
					if (port != null) {
						try {
							proxyPort = Integer.parseInt(port.toString());
						} catch (final NumberFormatException nfe) {
							LOGGER.warn("collect plugin proxyPort is not a number. proxy will be disabled. value={}", port);
							proxyPort = 0;
						}
					}
					if (user != null) { proxyUser = user.toString(); }
					if (password != null) { proxyPassword = password.toString(); }
					// 画面設定で宣言されている場合のみ証明書エラー無視を有効にする
					final Object ignore = p.get("ignoreCertError");
					// Only boolean true or the exact string "true" enable it; "TRUE" or 1 do not.
					ignoreCertError = ignoreCertErrorDeclared && (Boolean.TRUE.equals(ignore) || "true".equals(ignore));
				}
			}
		} catch (final Exception e) {
			// Every field is reset, so values read before the failure are not used.
			LOGGER.warn("collect plugin config parse failed while resolving proxy settings. fallback to no-proxy. err={}", e.getMessage(), e);
			proxyHost = null;
			proxyPort = 0;
			proxyUser = null;
			proxyPassword = null;
			ignoreCertError = false;
		}
		// The timeout is turned into milliseconds, e.g. 60 seconds becomes 60000.
		return new HttpConfig(proxyHost, proxyPort, proxyUser, proxyPassword, 10485760, toTimeoutMillis(timeoutSec), ignoreCertError);
	}

	/** 秒をミリ秒に変換する（int の上限で打ち切る）. */
	private static int toTimeoutMillis(final int timeoutSec) {
		// Multiplying as long avoids int overflow; 3000000 seconds would be 3000000000 ms, so it
		// is clamped to 2147483647.
		return (int)Math.min(timeoutSec * 1000L, Integer.MAX_VALUE);
	}

	/**
	 * マニフェストの {@code requiredParams} (キー {@code key}/{@code required}) に従い、必須パラメータの
	 * 設定値が空でないことを確認する。未設定の必須パラメータがあれば即エラー
	 * （プラグインのスクリプト実行に入らない）。
	 */
	private static void validateRequiredParams(final PluginLoader.LoadedPlugin plugin, final String paramJson) throws PluginException {
		final JSONArray required = plugin.getManifest().getRequiredParams();
		// With no requiredParams array, or an empty one, nothing is checked and even invalid
		// paramJson passes here.
		if (required == null || required.isEmpty()) { return; } // 宣言がなければ検証しない

		final JSONObject param;
		try {
			// An empty or null paramJson is read as an empty object, so every required key is
			// reported missing.
			final Object p = new JSONParser().parse(org.apache.commons.lang3.StringUtils.isEmpty(paramJson) ? "{}" : paramJson);
			// Valid JSON that is not an object, such as an array, is also treated as having no
			// params.
			param = (p instanceof JSONObject) ? (JSONObject)p : new JSONObject();
		} catch (final ParseException pe) {
			throw new PluginException("plugin config is not valid JSON (position " + pe.getPosition() + ").", pe);
		}

		final List<String> missing = new ArrayList<>();
		for (final Object o : required) {
			// Entries that are not objects, are not marked required, or have no key are skipped
			// rather than rejected.
			if (!(o instanceof JSONObject)) { continue; }
			final JSONObject rp = (JSONObject)o;
			// Only the JSON boolean true marks an entry required; the string "true" does not.
			if (!Boolean.TRUE.equals(rp.get("required"))) { continue; }
			final Object key = rp.get("key");
			if (key == null) { continue; }
			final Object v = param.get(key.toString());
			// A missing key or empty string counts as unset, while 0, false or a single space
			// count as set.
			if (v == null || v.toString().isEmpty()) { missing.add(key.toString()); }
		}
		if (!missing.isEmpty()) {
			// All missing keys are reported together, e.g. [apiKey, host].
			throw new PluginException("plugin config is missing required params: " + missing + " (" + plugin.getManifest().getPluginId() + ")");
		}
	}

	/**
	 * タイムアウトを解決する. 引数の秒数を優先し、0 以下の場合はマニフェストの {@code timeoutSec}、
	 * それもなければ 60 秒.
	 */
	private static int resolveTimeout(final PluginLoader.LoadedPlugin plugin, final int timeoutSec) {
		// Examples: (30, any manifest) gives 30; (0, manifest 120) gives 120; (0, manifest 0)
		// gives 60.
		int timeout = timeoutSec;
		if (timeout <= 0) {
			timeout = ((plugin.getManifest().getTimeoutSec() > 0) ? plugin.getManifest().getTimeoutSec() : 60);
		}
		return timeout;
	}

	/**
	 * プラグインが checkpoint のスキーマバージョンを上げた際、保存済みの旧 checkpoint を
	 * プラグイン自身の {@code migrateCheckpoint} の戻り値へ書き換える。プラグインが
	 * {@code migrateCheckpoint} を定義していない場合は例外となる。
	 */
	public static String migrateCheckpoint(final PluginLoader.LoadedPlugin plugin, final String oldCheckpoint, final long oldVersion) throws Exception {
		// No http or events objects are passed, so the function runs without them; the version
		// reaches the script as a Long.
		final String json = callFunction(plugin, "migrateCheckpoint", true, new Object[] { oldCheckpoint, Long.valueOf(oldVersion) }, null, null);
		return json; // null (null返答) または 新 checkpoint JSON
	}

	/**
	 * プラグインスクリプトを評価して指定関数を呼び出す. スクリプトは呼び出しごとの独立スコープ
	 * に評価しグローバルを汚染しない. Java クラスは ClassShutter によりスクリプトから参照できず、
	 * プラグインからの HTTP/イベントは {@code http} / {@code events} のみを通して行う.
	 *
	 * @param plugin        プラグイン
	 * @param functionName  呼び出す関数名
	 * @param requireFunction true の場合、未定義・非関数は例外、false の場合は null を返す
	 * @param args          関数へ渡す引数（配列要素が java.util.Map の場合はプロパティを持つ JS オブジェクトに変換）
	 * @param httpConfig    {@code http} を生成するための設定。null の場合は {@code http} を定義しない
	 * @param eventFile     {@code events.add} でイベントを書き出す先のイベントファイル。null の場合は {@code events} を定義しない
	 * @return 関数の戻り値の JSON 文字列、または null（スクリプト側で null/undefined を返した場合）
	 */
	private static String callFunction(
			final PluginLoader.LoadedPlugin plugin,
			final String functionName,
			final boolean requireFunction,
			final Object[] args,
			final HttpConfig httpConfig,
			final EventFile eventFile) throws Exception {
		// The id@version key is the script's source name, so Rhino errors and messages show which
		// plugin version failed.
		final String pluginKey = plugin.getManifest().getPluginId() + "@" + plugin.getManifest().getVersion();
		// The call runs on a pool thread because a Rhino Context is bound to the thread that
		// enters it.
		final Future<String> future = EXECUTOR.submit(new Callable<String>() {
			@Override
			public String call() throws Exception { return runScript(); }
			private String runScript() throws Exception {
				// enterContext binds the Context to this worker thread, and the finally block must
				// exit it on every path.
				final Context cx = CONTEXT_FACTORY.enterContext();
				// アイドルタイムオーバー監視用のアクティビティ初期化
				PluginExecutor.ACTIVITY.set(new long[] { System.nanoTime() });

				try {
					// 呼び出しごとに新しいスコープを生成する
					final Scriptable scope = cx.initStandardObjects();

					if (null != httpConfig) {
						ScriptableObject.putProperty(scope, "http", HttpHelper.createHttpObject(cx, scope, httpConfig));
					}
					if (null != eventFile) {
						ScriptableObject.putProperty(scope, "events", PluginExecutor.createEventsObject(cx, scope, eventFile));
					}

					// The whole script is evaluated on every call, so its top-level code runs each
					// time before the function is looked up.
					cx.evaluateString(scope, plugin.getScriptSource(), pluginKey, 1, null);

					// An undefined name yields Rhino's not-found marker, which is not a Function
					// and so takes the check below.
					final Object fn = scope.get(functionName, scope);
					if (!(fn instanceof Function)) {
						if (requireFunction) {
							throw new PluginException("plugin must define function " + functionName + ": " + pluginKey);
						}
						return null;
					}

					// The scope serves as both the scope and the this value of the call.
					final Object ret = ((Function)fn).call(cx, scope, scope, convertArgs(cx, scope, args));
					if (null == ret || ret instanceof Undefined) { return null; }
					// A returned string is passed on unchanged; any other value is stringified,
					// e.g. {a: 1} becomes {"a":1}.
					if (ret instanceof CharSequence) { return ret.toString(); } // 関数が JSON 文字列で返す場合
					final Object js = NativeJSON.stringify(cx, scope, ret, null, null);
					return (null == js || js instanceof Undefined ? null : js.toString());
				} finally {
					// The stamp is removed before exiting the Context, so a reused pool thread
					// starts without a stale stamp.
					PluginExecutor.ACTIVITY.remove(); // スレッドプールの再利用によるリークを防ぐ
					Context.exit();
				}
			}
		});
		try {
			// get has no timeout, so the caller waits until the script returns, fails, or is
			// stopped by the idle check or an interrupt.
			return future.get();
		} catch (final InterruptedException t) {
			future.cancel(true); // 実行中の JS を割り込みで途中停止させる
			Thread.currentThread().interrupt(); // 割り込み状態を保つ
			throw new Exception("collect plugin interrupted: " + pluginKey, t);
		} catch (final ExecutionException e) {
			// The worker's real failure is the cause; the ExecutionException wrapper is only used
			// when there is none.
			final Throwable cause = e.getCause();
			throw toPluginException(cause, e, pluginKey);
		}
	}

	/** 引数のうち Java の Map をプロパティを持つ JS オブジェクトに変換する. */
	private static Object[] convertArgs(final Context cx, final Scriptable scope, final Object[] args) {
		// args must not be null; only top-level Maps are converted, and their values, such as
		// Boolean and Integer, are stored as given.
		final Object[] converted = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			if (args[i] instanceof Map) {
				final Scriptable obj = cx.newObject(scope);
				for (final Map.Entry<?, ?> e : ((java.util.Map<?, ?>)args[i]).entrySet()) {
					ScriptableObject.putProperty(obj, e.getKey().toString(), e.getValue());
				}
				converted[i] = obj;
			} else {
				converted[i] = args[i];
			}
		}
		return converted;
	}

	/** スクリプト実行で発生した例外を PluginException / Exception に変換する. */
	private static Exception toPluginException(final Throwable cause, final ExecutionException e, final String pluginKey) {
		// Checks run in order: PluginException as is, then idle timeout, then script errors, then
		// any other Exception.
		if (cause instanceof PluginException) { return (PluginException)cause; }
		if (cause instanceof IdleTimeoutSignal) {
			LOGGER.error("collect plugin stopped: script ran {}s without http.request or events.add. plugin={}", Long.valueOf(IDLE_TIMEOUT_SEC), pluginKey);
			return new PluginException("collect plugin stopped: script ran " + IDLE_TIMEOUT_SEC + "s without calling http.request or events.add (infinite loop?): " + pluginKey);
		}
		// A WrappedException carries a Java exception and is not reported as a script error, so it
		// reaches the next check and is returned as is.
		if (cause instanceof RhinoException && !(cause instanceof WrappedException)) {
			final RhinoException re = (RhinoException)cause;
			return new PluginException("plugin script error: " + re.details() + " (" + pluginKey + " line " + re.lineNumber() + ")", re);
		}
		if (cause instanceof Exception) { return (Exception)cause; }
		// Other Throwables, such as InterruptSignal or a stack overflow, become a plain Exception
		// whose message is the cause's toString.
		return new Exception(null == cause ? e.getMessage() : cause.toString(), cause);
	}
}
