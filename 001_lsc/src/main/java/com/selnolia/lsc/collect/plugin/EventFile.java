/*
 * Writes plugin events as one JSON text per line to a new UTF-8 file in the application home's
 * temp directory, and reads such files back. create opens the file, then append2 serializes each
 * non-null value, counts rows and keeps the first row. The first write failure is stored, so every
 * later append fails too and the executor can rethrow it after the script ends. close may be
 * called more than once, and delete closes before removing the file. openReader and decodeLine
 * read rows back; decodeLine unwraps rows that hold a JSON string.
 */
package com.selnolia.lsc.collect.plugin;

import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

/**
 * プラグインが書き出す 1 行 1 JSON 形式のイベントファイル. {@link #append2} で JSON Value を書き込む.
 */
public final class EventFile implements Closeable {

	/**
	 * The stream is kept alongside the writer so close can still release the file handle if
	 * closing the writer fails.
	 */
	private final File file;
	private final FileOutputStream outputStream;
	private final BufferedWriter writer;

	/**
	 * Counts only rows whose write succeeded; null values never add to it.
	 */
	private int rowCount = 0; // 書き込み後行数. 0 は書き込みなし.
	private String firstRow = null;

	/**
	 * プラグインスクリプトが events.add 時に失敗した場合のエラー.
	 * スクリプト側で例外を握り潰された場合でも、呼び出し元に渡すために保持する.
	 */
	private Exception writeError = null;

	private boolean closed;

	/**
	 * Opening the stream creates or truncates the file at once, so the file exists even if nothing
	 * is appended.
	 */
	private EventFile(final File file) throws IOException {
		this.file = file;
		this.outputStream = new FileOutputStream(file);
		this.writer = new BufferedWriter(new OutputStreamWriter(this.outputStream, StandardCharsets.UTF_8));
	}

	/**
	 * 一時ディレクトリ上に新規のイベントファイルを作成し、開く. 呼び出し元が削除について責任を持つこと
	 * （{@link #delete()} を呼ぶ）.
	 */
	public static EventFile create() throws IOException {
		final File tmpDir = new File(ApplicationConfigUtil.getHomeDirectory(), "temp");
		// Locking on the class stops two concurrent creates in this class from both running
		// mkdirs; a failed mkdirs is not checked here and surfaces when the stream opens.
		synchronized (EventFile.class) {
			if (tmpDir.exists() == false) {
				tmpDir.mkdirs();
			}
		}
		// The random UUID keeps concurrent rounds from sharing a file, e.g. plugin-<uuid>-events.
		final File tmpFile = new File(tmpDir, "plugin-" + UUID.randomUUID().toString() + "-events");
		return new EventFile(tmpFile);
	}

	/**
	 * JSON Value をファイルへ書き込む.
	 * なお、IOException が throw された場合の書き込み失敗は getWriteError で保持される.
	 */
	void append2(final Object value) throws IOException {
		// 既にエラー発生に伴い、処理を抑制する
		if (writeError != null) { throw new IOException(writeError.getMessage()); }
		// null は書き込まない
		if (null == value) { return; }
		// A Java String becomes a quoted, escaped JSON string, for example abc is written as "abc"
		// with the quotes, which decodeLine later unwraps.
		final String row = JSONValue.toJSONString(value);
		try {
			this.writer.write(row);
			this.writer.newLine();
		} catch (final IOException e) {
			// The first failure is stored before rethrowing, so the error survives even if the
			// script catches the JS error raised from it.
			this.writeError = e;
			throw e;
		}
		// The counters change only after both the row and its line break were written.
		rowCount++;
		if (null == firstRow) { firstRow = row; }
	}

	public Exception getWriteError() { return this.writeError; }

	public int getRowCount() { return rowCount; }

	/** 最初に書き込んだ 1 行。書き込みがなければ null. */
	public String getFirstRow() { return firstRow; }

	/** イベントファイルの絶対パス. */
	public String getPath() { return file.getAbsolutePath(); }

	@Override
	public void close() throws IOException {
		// The flag makes a second close, such as the one from delete, do nothing.
		if (!this.closed) {
			this.closed = true;
			try {
				this.writer.close();
			} finally {
				this.outputStream.close();
			}
		}
	}

	/** ファイルを削除する. 例外は握り潰す. */
	public void delete() {
		// The file is closed first so its handle is released before the file is deleted.
		try { close(); } catch (final IOException e) { /* best effort */ }
		FileUtils.deleteQuietly(this.file);
	}

	/**
	 * イベントファイルを 1 行ずつ読み出すためのリーダーを開く.
	 * {@link EventFile#append2} の書き込みと同じ UTF-8 で読む。
	 */
	public static BufferedReader openReader(final String path) throws IOException {
		// An 81920-character buffer is used for line-by-line reading of large event files.
		return new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8), 81920);
	}

	/** 指定パスのイベントファイルを削除する. */
	public static void deleteFile(final String path) { FileUtils.deleteQuietly(new File(path)); }

	/**
	 * イベントファイルの 1 行を送出用文字列に戻す.
	 * - 値がオブジェクト／配列: 行は JSON のまま返す。
	 * - 値が文字列（例: {@code events.add("テスト")}）:
	 *   {@code JSONValue.toJSONString} で引用符付きエスケープされるため、JSON 文字列として復号する。
	 */
	public static String decodeLine(final String line) {
		// Only a row that starts with a quote can be a JSON string; objects and arrays are
		// returned unchanged without parsing.
		if (!line.startsWith("\"")) { return line; }
		try {
			final Object v = new JSONParser().parse(line);
			// If the row parses to something other than a string, or fails to parse, the raw row
			// is returned.
			return (v instanceof String) ? (String)v : line;
		} catch (final Exception e) {
			return line;
		}
	}
}
