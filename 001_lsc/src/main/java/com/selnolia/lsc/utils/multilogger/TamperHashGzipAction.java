/*
 * Gzips a finished log file without encryption and, on success, registers the gzip with the tamper
 * hash service as a gz target. DateRollingPolicy uses it instead of GZCompressAction when the
 * tamper service is operational.
 */
package com.selnolia.lsc.utils.multilogger;

import com.selnolia.lsc.db.tamper.service.TamperHashService;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.rolling.helper.ActionBase;

/**
 * TamperHashService対応ファイル圧縮アクション・クラスです。
 */
public final class TamperHashGzipAction extends ActionBase {
	/**
	 * 圧縮対象ファイル
	 */
	private final File sourceFile;

	/**
	 * 圧縮完了ファイル
	 */
	private final File destinationFile;

	/**
	 * ファイル圧縮完了後、圧縮対象ファイルを削除するか否かを保持します。
	 * trueの場合: 圧縮完了後、圧縮対象ファイルを削除する。
	 * falseの場合: 圧縮完了後、圧縮対象ファイルを残す。
	 */
	private final boolean deleteSource;

	/**
	 * コンストラクタ
	 * @param source 圧縮対象のファイル
	 * @param destination 圧縮済みの圧縮ファイル
	 * @param deleteSource 圧縮ファイル作成後に圧縮対象のファイルを消すかどうか、<br />
	 *                     trueは削除する。
	 */
	public TamperHashGzipAction(File source, File destination, boolean deleteSource) {
		if (source == null) {
			throw new NullPointerException("source");
		}

		if (destination == null) {
			throw new NullPointerException("destination");
		}

		this.sourceFile = source;
		this.destinationFile = destination;
		this.deleteSource = deleteSource;
	}

	/**
	 * 実行します。アクションが成功したかどうかを返します。
	 * @return boolean trueアクションが正常に終了しました。
	 */
	@Override
	public boolean execute() throws IOException {
		// Reuses GzipEncryptAction's compression step only. It returns false when the source is
		// missing, and then nothing is registered.
		boolean success = GzipEncryptAction.compressFile(sourceFile, destinationFile, deleteSource);

		if (success) {
			// 正常終了した場合は、結果ファイルの改ざんチェック情報を登録します。
			final TamperHashService tamperService = TamperHashService.getInstance();
			// Registration happens only after the gzip is fully written and the source delete has
			// been attempted.
			tamperService.registerIfEnabled(destinationFile, TamperHashService.targetGz());
		}

		return success;
	}
}
