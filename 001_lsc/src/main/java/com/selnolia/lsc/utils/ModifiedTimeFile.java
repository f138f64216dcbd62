/*
 * A File whose natural ordering is its last-modified time, oldest first; files with equal times
 * compare as 0, and missing files, with a time of 0, sort first.
 */
package com.selnolia.lsc.utils;

import java.io.File;
import java.io.Serializable;

/**
 * クラス名：ファイルの最終更新日付ごとにファイルをソートする
 *
 */
public class ModifiedTimeFile extends File implements Serializable, Comparable<File> {

	/**
	 * コンストラクタ
	 *
	 * @param filePath ファイルのパス
	 */
	public ModifiedTimeFile(String filePath) {
		super(filePath);
	}

	@Override
	public int compareTo(File anotherPathName) {
		long thisVal = this.lastModified();
		long anotherVal = anotherPathName.lastModified();
		return (thisVal<anotherVal ? -1 : (thisVal==anotherVal ? 0 : 1));
	}
}
