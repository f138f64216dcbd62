/*
 * Gzips a finished log file, then encrypts the gzip with the configured password into a ".enc"
 * file and deletes the plain gzip. It then writes a ".hash" file for the encrypted file and
 * registers that hash with the tamper service. DateRollingPolicy creates this action when log
 * encryption is enabled, and TamperHashGzipAction reuses compressFile.
 */
package com.selnolia.lsc.utils.multilogger;

import com.selnolia.lsc.db.tamper.service.TamperHashService;
import com.selnolia.lsc.utils.encrypt.EncryptUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.rolling.helper.ActionBase;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 暗号化対応ファイル圧縮アクション・クラスです。
 */
public final class GzipEncryptAction extends ActionBase {
	protected static final Logger logger = LogManager.getLogger(GzipEncryptAction.class);

	/**
	 * 暗号化＆圧縮対象ファイル
	 */
	private final File sourceFile;

	/**
	 * 暗号化＆圧縮完了ファイル
	 */
	private final File destinationFile;

	/**
	 * ファイル暗号化＆圧縮完了後、圧縮対象ファイルを削除するか否かを保持します。
	 * true: 暗号化＆圧縮完了後、圧縮対象ファイルを削除する。
	 * false: 暗号化＆圧縮完了後、圧縮対象ファイルを残す。
	 */
	private final boolean deleteSource;

	/**
	 * 暗号化・復号化パスワード
	 */
	private final String passwordKey;

	/**
	 * コンストラクタ
	 * @param source 暗号化＆圧縮対象のファイル
	 * @param destination 暗号化＆圧縮済みのファイル
	 * @param deleteSource 暗号化＆圧縮ファイル作成後に暗号化＆圧縮対象のファイルを消すかどうか、<br />
	 *                     trueは削除する。
	 * @param passwordKey 暗号化パスワード
	 */
	public GzipEncryptAction(File source, File destination, boolean deleteSource, String passwordKey) {
		if (source == null) {
			throw new NullPointerException("source");
		}

		if (destination == null) {
			throw new NullPointerException("destination");
		}

		this.sourceFile = source;
		this.destinationFile = destination;
		this.deleteSource = deleteSource;
		this.passwordKey = passwordKey;
	}

	/**
	 * 実行します。アクションが成功したかどうかを返します。
	 * @return boolean trueアクションが正常に終了しました。
	 */
	@Override
	public boolean execute() throws IOException {
		// The result reflects compression only. A failed encryption leaves the plain gzip in place
		// and still returns true, and hash failures are only logged.
		boolean success = compressFile(sourceFile, destinationFile, deleteSource);

		if (success) {
			// 暗号化処理 gz fileについて暗号化を行い、.encファイルを生成します
			File hashFile = new File(destinationFile.getAbsolutePath() + ".hash");
			// Both derived files sit next to the gzip; for "x.log.gz" they are named
			// "x.log.gz.enc" and "x.log.gz.hash".
			File targetEncrypted = new File(destinationFile.getAbsolutePath() + ".enc");
			if (EncryptUtil.encryptFile(passwordKey, destinationFile, targetEncrypted)) {
				// 暗号化に成功したら暗号化されていないgz fileを削除します。
				destinationFile.delete();
				// ログ改ざんチェック機能
				TamperHashService tamperHashService = TamperHashService.getInstance();
				try {
					String hashString = EncryptUtil.createHashFile(targetEncrypted, hashFile);
					if (hashString != null) {
						if (tamperHashService.isOperational() && hashString != null) {
							tamperHashService.registerIfEnabled(targetEncrypted, TamperHashService.targetEnc(), hashString);
						}
					} else {
						logger.warn("[" + targetEncrypted.getAbsolutePath() + "] hash create fail.");
					}
				} catch (Exception ex) {
					logger.warn("[" + targetEncrypted.getAbsolutePath() + "] hash create fail.", ex);
				}
			}
		}

		return success;
	}

	/**
	 * ファイルを圧縮します。
	 * @param source 圧縮対象のファイル
	 * @param destination 圧縮済みの圧縮ファイル
	 * @param deleteSource 圧縮ファイル作成後に圧縮対象のファイルを消すかどうか、<br />
	 *                     trueは削除する。
	 * @return 状態
	 */
	public static boolean compressFile(File source, File destination,
	    boolean deleteSource) throws IOException {
		// A missing source returns false and writes nothing, so execute then skips encryption.
		if (source.exists()) {
			FileInputStream fis = new FileInputStream(source);
			FileOutputStream fos = new FileOutputStream(destination);
			GZIPOutputStream gzos = new GZIPOutputStream(fos);
			byte[] inbuf = new byte[8102];
			int n;

			while ((n = fis.read(inbuf)) != -1) {
				gzos.write(inbuf, 0, n);
			}

			// Closing the GZIPOutputStream writes the gzip trailer and also closes the underlying
			// FileOutputStream.
			gzos.close();
			fis.close();

			// The source is deleted only after the gzip is complete. A failed delete only produces
			// a warning and still counts as success.
			if (deleteSource) {
				if (!source.delete()) {
					LogLog.warn("Unable to delete " + source.toString() + ".");
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * 例外を報告します。
	 * @param ex 例外
	 */
	protected void reportException(Exception ex) {
		// Reports a failure of this action through LogLog as a warning naming the source file,
		// without rethrowing.
		LogLog.warn("Exception during compression of '" + sourceFile.toString() + "'.", ex);
	}

}
