/*
 * Mutable pair of a source file and the numeric type code that selects how its text is extracted.
 */
package com.selnolia.lsc.scoop;

import java.io.File;

public class FileEntry {
	private int fileType;
	private File file;
	
	public int getFileType() {
		return fileType;
	}
	public void setFileType(int fileType) {
		this.fileType = fileType;
	}
	public File getFile() {
		return file;
	}
	public void setFile(File file) {
		this.file = file;
	}
}
