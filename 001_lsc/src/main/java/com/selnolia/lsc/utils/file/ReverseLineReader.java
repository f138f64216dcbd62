/*
 * Reads a text file line by line from its end toward its start, using a RandomAccessFile and a
 * byte position that each call moves backward. The constructor places the position on the last
 * byte, and close releases the file.
 */
package com.selnolia.lsc.utils.file;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReverseLineReader 
{
	private static final Logger logger = LogManager.getLogger(ReverseLineReader.class);
	
	private RandomAccessFile file;
	private long position;
	
	public ReverseLineReader(String filename) throws Exception 
	{
		file = new RandomAccessFile( filename, "r" );
		// After the loop the position is the last byte's index, length minus 1, for a non-empty
		// file. For an empty file it is -1, and readPreviousLine then returns null at once.
		position = file.length();
		file.seek(position);
		String thisLine = file.readLine();
		
		// step back from the end until a line can be read
		while (thisLine == null) 
		{
			position--;
			if (position < 0)
				break;
			file.seek(position);
			thisLine = file.readLine();
			file.seek(position);
		}
    }
	
	public void close()
	{
		if(file != null)
		{
			try
			{
				file.close();
			}
			catch (IOException e)
			{
				logger.error(e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Collects bytes backward until a CR or LF, casting each byte to one char, so multi-byte
	 * characters are not decoded. A CRLF or LFCR pair counts as a single break. Once the file's
	 * first line has been returned the position is -1 and later calls return null.
	 */
	public String readPreviousLine() throws Exception
	{
		int c = -1;
		int d = -1;
		String finalLine = "";
		char thisChar;

		if(position < 0)
			return null;
		
		while (position >= 0)
		{
			file.seek(position);
			c = file.readByte();
			thisChar = (char) c;
			if (c != '\r' && c != '\n') 
			{
				finalLine = thisChar + finalLine;
				position--;
			}
            else 
            {            	
            	if (position > 0)
            	{
            		file.seek(position-1);
            		d = file.readByte();
            	}
            	
            	if((c == '\n' && d == '\r') || (c == '\r' && d == '\n'))
            		position--;	//for double check carriage return & new line
            	position--;
            	break;
            }
        }
		return finalLine;
	}
}
