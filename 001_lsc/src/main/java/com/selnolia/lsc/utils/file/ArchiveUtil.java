/*
 * Turns compressed files into plain ones and back. A zip archive is unpacked through ZipExtractor
 * and its first extracted file is returned, while single-file formats are decompressed through
 * jarchivelib compressors. gzipFile compresses one file to gzip. The static decompress methods log
 * an IOException instead of throwing it and return null, so callers must check for null.
 */
package com.selnolia.lsc.utils.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.rauschig.jarchivelib.CompressionType;
import org.rauschig.jarchivelib.Compressor;
import org.rauschig.jarchivelib.CompressorFactory;

public class ArchiveUtil
{
	private static final Logger logger = LogManager.getLogger(ArchiveUtil.class);

	private String tempDir;
	
	public ArchiveUtil()
	{
		tempDir = System.getProperty("java.io.tmpdir") + "kallista";		
	}

	public static File unzipFirstEntry(File archive, File destination)
	{
		ZipExtractor zipCompress = new ZipExtractor();
		
		try {
            // mkdir creates only the last directory level, so the parent of destination must
            // already exist.
            if (!destination.exists())
            	destination.mkdir();
			
	       	List<String> list = zipCompress.extractZip(archive, destination);
        	// The list holds file entries only, in archive order, so an archive with no file
        	// entries lands in the else branch.
        	if (list.size() > 0) {
        		String fileNameOnly = list.get(0);
        		// The entry name may contain subdirectories, e.g. "a/b.txt" becomes
        		// destination/a/b.txt.
        		File decompressedFile = new File(FilenameUtils.concat(destination.getAbsolutePath(), fileNameOnly));
        		return decompressedFile;
        	}
        	else {
        		logger.warn("not zip format!");
        		return null;
        	}
        }
        catch (IOException e)
        {
        	logger.error(e.getMessage(), e);
        	return null;
        }
	}
		
	/* with org.rauschig.jarchivelib */
	public static File decompressFile(File archive, File destination, CompressionType compressType)
	{
		File decompressedFile = null;
		try 
		{
			// Decompress file
			String fileNameOnly = FilenameUtils.getBaseName(archive.getPath());
			// getBaseName drops only the last extension, so "data.csv.gz" decompresses to
			// destination/data.csv.
			decompressedFile = new File(FilenameUtils.concat(destination.getAbsolutePath(), fileNameOnly));
			
			if (!destination.exists())
            	destination.mkdir();
            
            Compressor compressor = CompressorFactory.createCompressor(compressType);            
            compressor.decompress(archive, decompressedFile);
        }
		catch (IOException ex)
		{
			logger.error(ex.getMessage(), ex);
			// Removes a partly written output so that a failed run leaves no truncated file
			// behind.
			if (decompressedFile.exists())
			{
				boolean result = decompressedFile.delete();
				if (result == false)
					logger.warn("[" + decompressedFile + "] cannot delete.");
			}				
			return null;
		} 
		
		return decompressedFile;
	}
	
	/* with org.rauschig.jarchivelib */
	public static File decompressWithSuffix(File archive, String decompressFileExt, CompressionType compressType)
	{
		File decompressedFile = null;
		try 
		{
			// Decompress file
			decompressedFile = new File(archive.getAbsolutePath() + decompressFileExt);
            Compressor compressor = CompressorFactory.createCompressor(compressType);            
            compressor.decompress(archive, decompressedFile);
        }
		catch (IOException ex)
		{
			logger.error(ex.getMessage(), ex);
			if (decompressedFile.exists())
			{
				boolean result = decompressedFile.delete();
				if (result == false)
					logger.warn("[" + decompressedFile + "] cannot delete.");
			}				
			return null;
		} 		
		return decompressedFile;
	}
	
	
	public static String gzipFile(String inputFile, String outputFile) throws IOException 
	{
		FileInputStream input = null;
		OutputStream output = null;
		try
		{
			input = new FileInputStream(new File(inputFile));
			output = new GZIPOutputStream(new FileOutputStream(outputFile));
			IOUtils.copy(input, output);
		}
		finally
		{
			// Closing output finishes the gzip stream and writes its trailer, so the file is only
			// complete after this block runs.
			if (input != null)
				input.close();
			if (output != null)
				output.close();
		}
		// Returns the output path exactly as it was passed in, not a resolved one.
		return outputFile;
	}

}
