/*
 * Loads plugin definitions (manifest JSON, script body and screen layout JSON) from DB rows
 * through SyncDataService and caches them by id@version. load checks both identifiers, resolves an
 * empty or "active" version to the registered active one, and fills the cache with
 * computeIfAbsent. Load failures are rethrown unwrapped and never cached. invalidate bumps a
 * per-id generation, then drops every cached version of that id. load compares the generation
 * before and after loading and retries if it changed, so a load overlapping an invalidate does not
 * keep a stale entry.
 */
package com.selnolia.lsc.collect.plugin;

import com.selnolia.lsc.db.sync.service.SyncDataService;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * collect プラグインを DB 上のスクリプトからロードするローダ.
 *
 * プラグインは DB に保存する
 * （MANIFEST_JSON / SCRIPT_BODY / SCREEN_CONFIG_JSON）。
 */
public class PluginLoader {
	/** computeIfAbsent 内で発生した読込失敗を呼び出し元へ伝えるためのラッパー. */
	private static final class LoadFailure extends RuntimeException {
		/**
		 * Unchecked so it can leave the computeIfAbsent lambda; the map records no entry when the
		 * function throws.
		 */
		LoadFailure(final Exception cause) { super(cause); }

		public synchronized Exception getException() {
			return (Exception)super.getCause();
		}
		/**
		 * getCause is overridden to return the same instance that load unwraps and rethrows.
		 */
		@Override public Throwable getCause() { return getException(); }
	}

	private static final Logger LOGGER = LogManager.getLogger(PluginLoader.class);

	/**
	 * The first character must be a letter or digit and the rest letters, digits, dots,
	 * underscores or hyphens; "my-plugin_1.0" passes, while ".x", "a/b" and anything with "@"
	 * fail.
	 */
	private static final Pattern ID_PATTERN = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9._-]*$");

	/** key: pluginId@version */
	private static final ConcurrentHashMap<String, LoadedPlugin> cache = new ConcurrentHashMap<>();

	/** invalidate ({@link #invalidate}) ごとに加算する世代カウンタ. */
	private static final ConcurrentHashMap<String, Long> generations = new ConcurrentHashMap<>();
	/**
	 * An id that was never invalidated is at generation 0.
	 */
	private static long getGeneration(final String pluginId) {
		final Long g = generations.get(pluginId);
		return (null == g) ? 0L : g.longValue();
	}

	/** 読み込み済みプラグイン (マニフェスト + スクリプト + 画面設定). */
	public static class LoadedPlugin {
		private final PluginManifest manifest;
		private final String scriptSource;
		private final ScreenLayout screenConfig;

		/**
		 * Package-private, so instances come from loadFromDb in this class or from other package
		 * code.
		 */
		LoadedPlugin(final PluginManifest manifest, final String scriptSource, final ScreenLayout screenConfig) {
			this.manifest = manifest;
			this.scriptSource = scriptSource;
			this.screenConfig = screenConfig;
		}

		public PluginManifest getManifest() { return this.manifest; }
		public String getScriptSource() { return this.scriptSource; }
		public ScreenLayout getScreenConfig() { return this.screenConfig; }
	}

	/**
	 * プラグインをロードする（プロセス内キャッシュ）.
	 *
	 * @param pluginId プラグインID
	 * @param version  バージョン（空または "active" の場合は ACTIVE なバージョンを採用する）
	 */
	public static LoadedPlugin load(final String pluginId, final String version) throws Exception {
		if (org.apache.commons.lang3.StringUtils.isEmpty(pluginId)) {
			throw new PluginException("pluginId is required.");
		}
		if (!ID_PATTERN.matcher(pluginId).matches()) {
			// 識別子として妥当な文字のみ許可
			throw new PluginException("invalid pluginId: " + pluginId);
		}
		// "active" matches in any case; the active version comes from the DB.
		final String ver = (org.apache.commons.lang3.StringUtils.isEmpty(version) || PluginLoader.ACTIVE.equalsIgnoreCase(version))
				? resolveActiveVersion(pluginId)
				: version;
		// The version is checked even when it came from the DB.
		if (!ID_PATTERN.matcher(ver).matches()) {
			throw new PluginException("invalid plugin version: " + ver);
		}

		final String key = pluginId + "@" + ver;
		final String resolvedVer = ver;
		// ロード前の世代を取っておき、ロード中に invalidate された場合は再実行する.
		final long generationBefore = getGeneration(pluginId);
		final LoadedPlugin loaded;
		// Loading runs inside computeIfAbsent, so concurrent loads of the same key wait and the DB
		// is read once.
		try { loaded = cache.computeIfAbsent(key, k -> {
			try {
				final LoadedPlugin pi = loadFromDb(pluginId, resolvedVer);
				LOGGER.info("collect plugin loaded. {} ({})", k, pi.getManifest().getName(Locale.getDefault()));
				return pi;
			} catch (final Exception e) {
				// 読込失敗はキャッシュせず、次回実行時に再読込する
				throw new LoadFailure(e);
			}
		});} catch(final LoadFailure f) { throw f.getException(); }
		// computeIfAbsent 中に invalidate された場合、取得したインスタンスは古い可能性があるので再実行する.
		if (getGeneration(pluginId) != generationBefore) {
			// The two-argument remove deletes the entry only if it is still this instance, so a
			// newer one stored by another thread stays.
			cache.remove(key, loaded);
			// The retry uses the caller's original version, so "active" is resolved again; it
			// repeats while invalidations keep arriving.
			return load(pluginId, version);
		}
		return loaded;
	}

	/** 文字列が識別子 ({@code pluginId} / version) の許可文字列に該当するか. */
	public static boolean isValidId(final String s) {
		return (org.apache.commons.lang3.StringUtils.isNotEmpty(s) && ID_PATTERN.matcher(s).matches());
	}

	/**
	 * プラグインのキャッシュを無効化する。プラグインの登録・更新・削除後に呼ぶ。
	 * 該当プラグインの全バージョン分のキャッシュを破棄する。
	 */
	public static void invalidate(final String pluginId) {
		// generations マップ更新後、cache マップ内を削除.
		generations.merge(pluginId, 1L, Long::sum);
		int removed = 0;
		for (final Iterator<String> it = cache.keySet().iterator(); it.hasNext();) {
			// Matching on id plus "@" keeps invalidate("abc") from removing entries of "abcd".
			if (it.next().startsWith(pluginId + "@")) {
				it.remove();
				removed++;
			}
		}
		if (removed > 0) { LOGGER.info("collect plugin cache invalidated. pluginId={} versions={}", pluginId, Integer.valueOf(removed)); }
	}





	private static final SyncDataService dataService = new SyncDataService();



	/** ACTIVE なバージョンの指定を表す値. */
	private static final String ACTIVE = "active";

	/** DB に登録された ACTIVE なバージョンを取得する. */
	private static String resolveActiveVersion(final String pluginId) throws PluginException {
		final String ver = dataService.selectActivePluginVersion(pluginId);
		if (org.apache.commons.lang3.StringUtils.isEmpty(ver)) {
			throw new PluginException("no ACTIVE version registered for plugin: " + pluginId);
		}
		// Surrounding whitespace in the stored version is dropped before the version is validated
		// and used as a key.
		return ver.trim();
	}

	/** DB からプラグインを読み込み、マニフェストの pluginId / version が DB 上の値と一致することを確認する. */
	private static LoadedPlugin loadFromDb(final String pluginId, final String version) throws PluginException {
		final Map<String, Object> row = dataService.selectPlugin(pluginId, version);
		// A missing row is reported as not found; load does not cache it, so the next load reads
		// the DB again.
		if (null == row) { throw new PluginException("plugin not found in DB: " + pluginId + "/" + version); }

		// Missing columns become empty strings, which are handed to the parsers.
		final String manifestJson = Objects.toString(row.get("MANIFEST_JSON"), "");
		final String scriptSource = Objects.toString(row.get("SCRIPT_BODY"), "");
		final PluginManifest manifest = PluginManifest.parse(manifestJson);
		// Exact, case-sensitive comparison; a row whose manifest names another id or version is
		// rejected and not cached.
		if (!pluginId.equals(manifest.getPluginId()) || !version.equals(manifest.getVersion())) {
			throw new PluginException("manifest mismatch. db=" + pluginId + "/" + version
					+ " manifest=" + manifest.getPluginId() + "/" + manifest.getVersion());
		}
		final ScreenLayout screenConfig = ScreenLayout.parse(Objects.toString(row.get("SCREEN_CONFIG_JSON"), ""));
		return new LoadedPlugin(manifest, scriptSource, screenConfig);
	}
}
