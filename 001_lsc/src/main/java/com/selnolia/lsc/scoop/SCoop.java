/*
 * Turns log files, plain or packed as zip, gzip, tar or bzip2, into parsed events delivered to
 * registered listeners. process first classifies each candidate file by MIME type and suffix. It
 * then unpacks the file into a scratch directory named after a per-instance random id, keeps the
 * extracted files that magic detection reports as plain text, and reads them line by line in a
 * detected charset. Each non-blank line is tried with the syslog parser and then the general
 * parser, and listeners receive an event, or the raw line when neither parser yields one.
 * Extracted files, consumed source files and finally the scratch directory are deleted.
 */
package com.selnolia.lsc.scoop;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import net.sf.jmimemagic.Magic;
import net.sf.jmimemagic.MagicException;
import net.sf.jmimemagic.MagicMatch;
import net.sf.jmimemagic.MagicMatchNotFoundException;
import net.sf.jmimemagic.MagicParseException;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.rauschig.jarchivelib.ArchiveFormat;
import org.rauschig.jarchivelib.Archiver;
import org.rauschig.jarchivelib.ArchiverFactory;
import org.rauschig.jarchivelib.CompressionType;
import org.rauschig.jarchivelib.Compressor;
import org.rauschig.jarchivelib.CompressorFactory;

import com.selnolia.lsc.scoop.charset.CharsetDetector;
import com.selnolia.lsc.scoop.event.Event;
import com.selnolia.lsc.scoop.handler.LogEventListener;
import com.selnolia.lsc.scoop.parser.general.GeneralParser;
import com.selnolia.lsc.scoop.parser.syslog.SyslogParser;

public class SCoop {
	private static final Logger log = LogManager.getLogger(SCoop.class);
	
	/**
	 * Random UUID per instance; names the scratch directory created beside the source files, so
	 * separate instances never unpack into the same folder.
	 */
	private String sessionId;
	/**
	 * Either a directory whose direct regular files are processed, or the path of a single file.
	 */
	private String repository;
	/**
	 * Listeners are notified in registration order for every event, line and error.
	 */
	private List<ScoopListener> listeners = new ArrayList<ScoopListener>();
	
	private SyslogParser syslogParser = new SyslogParser();
	private GeneralParser generalParser = new GeneralParser();
	
	public SCoop(String metaRepository) {
		repository = metaRepository;
		sessionId = UUID.randomUUID().toString();
	}
	
	/**
	 * Runs the whole pipeline once: list, extract, parse, notify, then delete.
	 */
	public void process() throws Exception {
		List<FileEntry> logFiles = listLogFiles();
		for (FileEntry fileEntry : logFiles) {
			List<File> txtFiles = extractTextFiles(fileEntry);
			// Reached when extraction threw, so this source is skipped without notifying
			// listeners.
			if (txtFiles == null) {
				continue;
			}
			for (File targetFile : txtFiles) {
	            // The charset is detected per extracted file, because files from one archive may
	            // differ in encoding.
	            Charset fileCharset = CharsetDetector.detectCharset(targetFile.getAbsolutePath());
	            BufferedReader reader = null;
	            try {
	            	FileInputStream is = new FileInputStream(targetFile);
		        	InputStreamReader isr = new InputStreamReader(is, fileCharset);

					reader = new BufferedReader(isr);
		            String msg = "";
					while ((msg = reader.readLine()) != null) {
						// Lines are trimmed and blank ones dropped, so whitespace-only lines reach
						// no listener.
						msg = msg.trim();
						if (msg.isEmpty()) {
							continue;
						}
						
						Event evt;
						
						// The syslog parser gets the first try; the general parser is the fallback
						// both when it returns null and when it throws IllegalArgumentException.
						try {
							evt = syslogParser.parseEvent(msg);
							if (evt == null) {
								evt = generalParser.parseEvent(msg);
							}
						} catch (IllegalArgumentException e) {
							evt = generalParser.parseEvent(msg);
						}
						
						// When neither parser recognises the line, listeners still get its trimmed
						// text through onLine.
						if (evt == null)
						{
							for(ScoopListener listener : listeners)
							{
								listener.onLine(msg);
							}
							continue;
						}
						
						for(ScoopListener listener : listeners)
						{
							listener.onEvent(evt);
						};
					} // while
				} catch (Exception e) {
					// Any read failure stops the rest of this file; the next extracted file is
					// still processed.
					for(ScoopListener listener : listeners)
					{
						listener.onError(targetFile, e);
					};
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (Exception e2) {
							log.error(e2.getMessage(), e2);
						}
					}
					// The extracted copy is deleted even when reading failed, because it lives in
					// the scratch directory.
					if (targetFile != null) {
						targetFile.delete();
					}
				}
	        } // for - text files
			// The source file is deleted after all its text files, whether or not reading them
			// raised errors.
			fileEntry.getFile().delete();
		} // for - log files
		
		try {
			// The scratch path is rebuilt the same way extraction built it: for a directory
			// repository it is repository/sessionId, and for a single file it is that file's
			// parent/sessionId.
			File meta = new File(repository);
			if (meta.isDirectory()) {
				FileUtils.deleteDirectory(new File(repository, sessionId));
			} else {
				FileUtils.deleteDirectory(new File(meta.getParent(), sessionId));
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Classifies candidate files into type codes; files whose MIME type matches no branch below
	 * are left out of the result.
	 */
	protected List<FileEntry> listLogFiles() {
		List<FileEntry> fileList = new ArrayList<FileEntry>();

        File[] files = null;
        File dir = new File(repository);
		if (dir.isDirectory()) {
			files = dir.listFiles(new FileFilter() {
	            @Override
	            public boolean accept(File pathname) {
	                return pathname.isFile();
	            }
	        });
		} else {
			files = new File[]{dir};
		}

        for (File f : files) {
        	try {
				// The platform content-type probe is tried first; jMimeMagic is consulted only
				// when it returns null.
				String mimeType = Files.probeContentType(Paths.get(f.getAbsolutePath()));

				if (mimeType == null) {
					try {
						MagicMatch match = Magic.getMagicMatch(f, true, false);
						if (match != null) {
							mimeType = match.getMimeType();
						}
					} catch (MagicParseException e) {
						log.error(e.getMessage(), e);
					} catch (MagicMatchNotFoundException e) {
						log.error(e.getMessage(), e);
					} catch (MagicException e) {
						log.error(e.getMessage(), e);
					}
				}

				// A file neither detector can identify is treated as plain text.
				if (mimeType == null) {
					mimeType = "text/plain";
				}
				
				log.debug(mimeType);
				
				// file types: 0 text, 1 zip, 2 gzip, 3 tar, 4 tar.gz, 5 bzip2, 6 tar.bzip2
				if (mimeType.contains("text") || mimeType.equalsIgnoreCase("application/vnd.ms-excel")) {
					FileEntry fileEntry = new FileEntry();
						fileEntry.setFileType(0);
					fileEntry.setFile(f);
					fileList.add(fileEntry);
				} else if (mimeType.equalsIgnoreCase("application/zip")) {
					FileEntry fileEntry = new FileEntry();
						fileEntry.setFileType(1);
					fileEntry.setFile(f);
					fileList.add(fileEntry);
				} else if (mimeType.equalsIgnoreCase("application/x-gzip") || mimeType.equalsIgnoreCase("application/gzip")) {
					String filePath = f.getAbsolutePath();
					
					// The suffix check is case-sensitive, so "/logs/a.tar.gz" or "/logs/a.tgz"
					// become type 4, while "/logs/a.log.gz" stays type 2.
					int fileType = 2;
					
					if (filePath.endsWith(".tar.gz")) {
						fileType = 4;
					} else if (filePath.endsWith(".tgz")) {
						fileType = 4;
					}
					FileEntry fileEntry = new FileEntry();
						fileEntry.setFileType(fileType);
					fileEntry.setFile(f);
					fileList.add(fileEntry);
				} else if (mimeType.equalsIgnoreCase("application/x-tar")) {
					FileEntry fileEntry = new FileEntry();
						fileEntry.setFileType(3);
					fileEntry.setFile(f);
					fileList.add(fileEntry);
				} else if (mimeType.equalsIgnoreCase("application/x-bzip2")) {
					String filePath = f.getAbsolutePath();
					
					FileEntry fileEntry = new FileEntry();
					
					// Only the ".tar.bzip2" and ".tar.bz2" suffixes mark a tarball; every other bzip2 is type 5.
					if (filePath.endsWith(".tar.bzip2") || filePath.endsWith(".tar.bz2")) {
						fileEntry.setFileType(6);
					} else {
						fileEntry.setFileType(5);
					}
					fileEntry.setFile(f);
					fileList.add(fileEntry);
				}
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
        } // for
		return fileList;
	}

	/**
	 * Unpacks or copies one source into parent/sessionId and returns the files there that magic
	 * detection reports as "text/plain".
	 */
	private List<File> extractTextFiles(FileEntry fileEntry) {
		List<File> txtFiles = new ArrayList<File>();
		
		File archive = fileEntry.getFile();
		File destination = new File(FilenameUtils.concat(fileEntry.getFile().getParent(), sessionId));
		try {
			switch (fileEntry.getFileType()) {
			case 0: {
				// plain text
				File destDir = new File(fileEntry.getFile().getParent(), sessionId);
				// Plain text is copied rather than used in place, because process deletes each
				// returned file after reading it.
				FileUtils.copyFileToDirectory(fileEntry.getFile(), destDir);
				txtFiles.add(new File(destDir.getAbsoluteFile(), fileEntry.getFile().getName()));
				break;
			}
			case 1:
				// zip
				Archiver archiver = ArchiverFactory.createArchiver(ArchiveFormat.ZIP);
				archiver.extract(archive, destination);
				txtFiles = filterByMimeType(destination, "text/plain");
				break;
			case 2:
				// gzip
				decompress(archive, destination, CompressionType.GZIP);
				txtFiles = filterByMimeType(destination, "text/plain");
				break;
			case 3: {
				// tar
				untar(archive, destination);
				txtFiles = filterByMimeType(destination, "text/plain");
				break;
			}
			case 4: {
				// tar.gz: decompress
				if (!destination.exists()){
					destination.mkdir();
				}
				// The inflated tar is written beside the archive with ".tar" appended, for example
				// "/logs/a.tar.gz.tar", and removed once untarred.
				File tempFileName = new File( archive.getAbsoluteFile() + ".tar");
				// A 10240-byte copy buffer; case 6 below uses 1024 bytes.
				int buffersize = 10240;
				
				FileInputStream fin = new FileInputStream(archive);
		        BufferedInputStream in = new BufferedInputStream(fin);
		        FileOutputStream out = new FileOutputStream(tempFileName);
		        GzipCompressorInputStream gzIn = new GzipCompressorInputStream(in);
		        
		        byte[] buffer = new byte[buffersize];
		        int n = 0;
		        while (-1 != (n = gzIn.read(buffer))) {
		            out.write(buffer, 0, n);
		        }
		        out.close();
		        gzIn.close();
		        in.close();
		        // untar
		        untar(tempFileName, destination);
		        tempFileName.delete();
		        txtFiles = filterByMimeType(destination, "text/plain");
		        break;
			}
			// Single-file bzip2 goes through decompress, so the output is named by the archive's
			// base name.
			case 5:
				// bzip2
				decompress(archive, destination, CompressionType.BZIP2);
				txtFiles = filterByMimeType(destination, "text/plain");
				break;
			case 6: {
				// tar.bzip2: decompress
				if (!destination.exists()){
					destination.mkdir();
				}
				File tempFileName = new File( archive.getAbsoluteFile() + ".tar");
				
				FileInputStream fin = new FileInputStream(archive);
		        BufferedInputStream in = new BufferedInputStream(fin);
		        FileOutputStream out = new FileOutputStream(tempFileName);
		        BZip2CompressorInputStream bzIn = new BZip2CompressorInputStream(in);
		        
		        byte[] buffer = new byte[1024];
		        int n = 0;
		        while (-1 != (n = bzIn.read(buffer))) {
		            out.write(buffer, 0, n);
		        }
		        out.close();
		        bzIn.close();
		        in.close();
		        // untar
		        untar(tempFileName, destination);
		        tempFileName.delete();
		        txtFiles = filterByMimeType(destination, "text/plain");
		        break;
			}
			default:
				break;
			}
		} catch (Exception e) {
			// On failure null is returned, so the source file is kept.
			log.error(e.getMessage(), e);
			return null;
		}
		return txtFiles;
	}

	/**
	 * Only direct children of dir that are regular files are checked, and a file is kept only when
	 * jMimeMagic's type equals mimeType exactly.
	 */
	protected List<File> filterByMimeType(File dir, String mimeType){
		List<File> filteredFiles = new ArrayList<File>();
		try {
			File[] files = dir.listFiles(new FileFilter() {
	            @Override
	            public boolean accept(File pathname) {
	                return pathname.isFile();
	            }
	        });
			// listFiles returns null when dir is not a directory; the loop then throws, and the
			// outer catch returns the empty list.
			for (File f : files) {
				try {
					log.debug("check f : " + f.getAbsolutePath());
					MagicMatch match = Magic.getMagicMatch(f, true, false);
					if (match != null) {
						log.debug("mime.type - " + match.getMimeType());
						if (match.getMimeType().equals(mimeType)) {
							filteredFiles.add(f);
						}
					}
				} catch (Exception e) {
					log.error("exception in testFile(). message: " + e.getMessage(), e);
				} catch (Error e) {
					log.error("error in testFile(). message: " + e.getMessage(), e);
				}
			}
			return filteredFiles;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return filteredFiles;
	}
	
	/**
	 * Extracts every tar entry under destination and returns the created paths in archive order.
	 */
	private List<File> untar(File archive, File destination) throws FileNotFoundException, IOException, ArchiveException {
		if (!destination.exists()){
			// mkdir creates only one level; here destination is always a child of the archive's
			// own existing directory.
			destination.mkdir();
		}
		List<File> untaredFiles = new LinkedList<File>();
		
		InputStream is = new FileInputStream(archive);
		TarArchiveInputStream debInputStream = (TarArchiveInputStream) new ArchiveStreamFactory().createArchiveInputStream("tar", is);
		TarArchiveEntry entry = null;
		try {
			// Canonical paths resolve "..", so entry names are compared after resolution.
			final String destinationPath = destination.getCanonicalPath();
			while ((entry = (TarArchiveEntry)debInputStream.getNextEntry()) != null) {
				final File outputFile = new File(destination, entry.getName());
				final String outputPath = outputFile.getCanonicalPath();
				// An entry must resolve to destination itself or below it. With destination
				// "/logs/S", the entry "../x" resolves to "/logs/x" and aborts the whole archive.
				// Appending the separator stops "/logs/S2/x" from passing the prefix test.
				if (!outputPath.equals(destinationPath) && !outputPath.startsWith(destinationPath + File.separator)) {
					throw new IOException(String.format("Entry %s is outside of the target directory.", entry.getName()));
				}
				if (entry.isDirectory()) {
					if (!outputFile.exists()) {
						if (!outputFile.mkdirs()) {
							throw new IllegalStateException(String.format("Couldn't create directory %s.", outputFile.getAbsolutePath()));
						}
					}
				} else {
					final OutputStream outputFileStream = new FileOutputStream(outputFile); 
					// TarArchiveInputStream reads only up to the end of the current entry, so the
					// copy stops at that entry's bytes.
					IOUtils.copy(debInputStream, outputFileStream);
					outputFileStream.close();
				}
				untaredFiles.add(outputFile);
			}
			return untaredFiles;
		} finally {
			if (is != null){
				is.close();
			}
			if (debInputStream != null){
				debInputStream.close();
			}
		}
	}
	
	/**
	 * Writes the single decompressed file into destination under the archive's base name. For
	 * example, "a.log.gz" becomes destination/"a.log".
	 */
	public void decompress(File archive, File destination, CompressionType compressType){
		try {
			if (!destination.exists()){
			    destination.mkdir();
			}
			String fileNameOnly = FilenameUtils.getBaseName(archive.getPath());
			
		    Compressor compressor = CompressorFactory.createCompressor(compressType);
		    compressor.decompress(archive, new File(FilenameUtils.concat(destination.getAbsolutePath(), fileNameOnly)));
		} catch (IOException ex) {
			log.error(ex.getMessage(), ex);
		}  
	}

	/**
	 * Listeners must be added before process runs to receive anything.
	 */
	public void addListener(ScoopListener listener) {
		listeners.add(listener);
	}
	
	/**
	 * Runs one pass over a fixed path with a LogEventListener attached.
	 */
	public static void main(String[] args)
	{
		try {
			String metaRepository = "G:/tmp/log/InterScan_Web_Security_Suite_access.log.2007.07.01";
			SCoop scoop = new SCoop(metaRepository);
			ScoopListener listener = new LogEventListener();
			scoop.addListener(listener);
			scoop.process();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
}
