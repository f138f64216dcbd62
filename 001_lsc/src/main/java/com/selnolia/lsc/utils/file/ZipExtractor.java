/*
 * Unpacks a zip archive into a directory with Commons Compress, streams each entry to a file and
 * returns the names of the file entries written. extractZip opens the archive file and hands the
 * stream to extractStream, which does the work for any input stream. Debug logging of each entry
 * happens only when debugEnabled is set.
 */
package com.selnolia.lsc.utils.file;

import com.google.common.collect.Lists;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ZipExtractor {
    private static final Logger logger = LogManager.getLogger(ZipExtractor.class);
    
    /**
     * Gates logDebug, so while it is false entry names are not logged.
     */
    private static boolean debugEnabled = false;

    
	public List<String> extractZip(File zippedFile, File destDir) throws IOException
	{
		List<String> fileList = null;
		InputStream is = null;
		try
		{
			is = new FileInputStream(zippedFile);
			// Entry names are decoded with the platform default charset.
			fileList = extractStream(is, destDir, Charset.defaultCharset().name());
		}
		finally
		{
			if (is != null)
				is.close();
		}
		return fileList;
	}

	public List<String> extractStream(InputStream is, File destDir, String charsetName) throws IOException
	{
		List<String> fileList = Lists.newArrayList();
	    int nWritten = 0;
	    byte[] buf = new byte[8192];
	    ZipArchiveEntry entry;
	    // The false argument turns off reading Unicode extra fields, so names are decoded with
	    // charsetName alone.
	    ZipArchiveInputStream zis = new ZipArchiveInputStream(is, charsetName, false);
	    String destPath = destDir.getCanonicalPath();
	
	    while ((entry = zis.getNextZipEntry()) != null)
	    {
	        String name = entry.getName();
	        File target = new File(destDir, name);
	
	        // reject entries that would be written outside destDir
	        String targetPath = target.getCanonicalPath();
	        // Canonical paths resolve "..", so an entry such as "../x" falls outside destPath and
	        // stops the whole extraction with an IOException. Entries extracted before it stay on
	        // disk.
	        if (!targetPath.equals(destPath) && !targetPath.startsWith(destPath + File.separator)) {
	            throw new IOException("Entry is outside of the target dir: " + name);
	        }
	
	        if (entry.isDirectory()) {
	            target.mkdirs();
	            logDebug("dir  : " + name);
	        }
	        else {
	            File parent = target.getParentFile();
	            if (parent != null) {
	                parent.mkdirs();
	            }
	            target.createNewFile();
	            
	            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(target));
	
	            // read returns -1 at the end of the current entry, so this loop copies exactly one
	            // entry.
	            while ((nWritten = zis.read(buf)) >= 0){
	                bos.write(buf, 0, nWritten); 
	            }
	
	            bos.close();
	            logDebug("file : " + name);
	            // Only file entries are recorded, by their name inside the archive and in archive
	            // order. Directory entries are not recorded.
	            fileList.add(name);
	        }
	    }
	    zis.close();
	    return fileList;
	}

	private static void logDebug(String msg) {
		if (debugEnabled) {
			logger.debug(msg);	
		}

	}
}
