/*
 * Writes the readable content of one file into a directory. The choice comes from the stream's
 * content, not from the file name. detect asks the compressor factory first and then the archive
 * factory, and its answer picks one of three branches in decompressFile: copy the file as it is,
 * extract every non-directory archive entry, or decompress a single stream. The returned list
 * holds every file written, in the order written.
 */
package com.selnolia.lsc.web.log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Unpacks a collected file into a directory by its content: the entries of an archive (zip, tar,
 * …), the content of a compressed file (gzip, bzip2, …), or a copy of a plain file.
 */
public class CompressionTool {

	/** A compressed or archive format that is recognised but cannot be read. */
	public static class UnsupportedCompressionType extends Exception {
		private static final long serialVersionUID = 1L;

		public UnsupportedCompressionType(String message, Throwable cause) {
			super(message, cause);
		}
	}

	public static List<File> decompressFile(File outputDirectory, File file) throws IOException, UnsupportedCompressionType {
		List<File> files = new ArrayList<File>();
		// Created up front so every branch can write into it; mkdirs just returns false when the
		// directory already exists.
		outputDirectory.mkdirs();
		// The buffered stream supports mark and reset, which the factories' detect methods use to
		// look at the leading bytes; the same stream is then read by whichever branch is chosen.
		try (InputStream in = new BufferedInputStream(Files.newInputStream(file.toPath()))) {
			String type = detect(in);
			if (type == null) {
				File copy = new File(outputDirectory, file.getName());
				FileUtils.copyFile(file, copy);
				files.add(copy);
			} else if (type.startsWith("a:")) {
				// Removing the two-character "a:" prefix gives back the archiver name that detect
				// found.
				try (ArchiveInputStream<?> archive = new ArchiveStreamFactory().createArchiveInputStream(type.substring(2), in)) {
					ArchiveEntry entry;
					while ((entry = archive.getNextEntry()) != null) {
						if (!entry.isDirectory()) {
							// Only the last path element of the entry name is kept, so the folder
							// layout inside the archive is flattened into outputDirectory.
							File target = new File(outputDirectory, FilenameUtils.getName(entry.getName()));
							// Reads only the current entry's bytes, because the archive stream
							// reports end of stream at the entry boundary.
							FileUtils.copyToFile(archive, target);
							files.add(target);
						}
					}
				}
			} else {
				// The output name drops the last extension of the input name, so app.log.gz is
				// written as app.log.
				File target = new File(outputDirectory, FilenameUtils.getBaseName(file.getName()));
				FileUtils.copyToFile(new CompressorStreamFactory().createCompressorInputStream(type, in), target);
				files.add(target);
			}
		} catch (ArchiveException | CompressorException e) {
			// Reached when a factory fails while opening the stream; the exception is rethrown as
			// the checked type declared above, keeping the cause.
			throw new UnsupportedCompressionType(e.getMessage(), e);
		}
		return files;
	}

	/** "a:" and the archiver name, the compressor name, or null for a plain file. */
	private static String detect(InputStream in) {
		// The compressor check runs first. A stream that neither factory recognises falls through
		// both catches, and null then selects the plain-copy branch.
		try {
			return CompressorStreamFactory.detect(in);
		} catch (CompressorException e) {
			try {
				return "a:" + ArchiveStreamFactory.detect(in);
			} catch (ArchiveException e2) {
				return null;
			}
		}
	}
}
