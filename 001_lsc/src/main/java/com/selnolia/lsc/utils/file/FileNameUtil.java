/*
 * Builds file names and paths from dates. It makes scheduled names from an interval type, and
 * paths from a prefix, a date-formatted middle, a suffix and a compression extension. It makes
 * numbered names by counting matching files already in a directory, and resolves ${...} date
 * tokens to the current time minus an offset. Date parsing and formatting go through DateUtil, and
 * a middle that is not a valid date pattern is used literally. Two small helpers normalize slashes
 * and strip one extension.
 */
package com.selnolia.lsc.utils.file;

import com.selnolia.lsc.utils.date.DateUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileNameUtil  {
	
	private static final Logger logger = LogManager.getLogger(FileNameUtil.class);
	
	public static String buildScheduledName(int intvType, int dayOfWeek, int dayOfMonth, String currentDate, String time)
	{
		// If currentDate cannot be parsed the error is only logged and the calendar keeps the
		// current time, so cases 1 and 2 then work from today.
		Calendar calc = Calendar.getInstance();
		try
		{
			Date date = DateUtil.stringToDate(currentDate, "yyyyMMdd");
			calc.setTime(date);
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
		}
		
		// 1: uses dayOfWeek (0 = Sunday), 2: uses dayOfMonth (0 = last day of month)
		switch (intvType)
		{
		// Types 0 and 3 return currentDate plus time unchanged and never use the calendar.
		case 0:
			return currentDate + time;
		case 1:
			switch (dayOfWeek)
			{
			case 0:
				// Setting DAY_OF_WEEK moves to that weekday within the calendar's current week, so
				// the result may fall before or after currentDate depending on the locale's first
				// day of week.
				calc.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
				break;
			case 1:
				calc.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
				break;
			case 2:
				calc.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
				break;
			case 3:
				calc.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
				break;
			case 4:
				calc.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
				break;
			case 5:
				calc.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
				break;
			case 6:
				calc.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
				break;
			// Day-of-week values outside 0 to 6 yield null.
			default:
				return null;
			}
			return DateUtil.formatDate(calc.getTime(), "yyyyMMdd") + time;
			
		case 2:
			// The maximum comes from the parsed month, so a dayOfMonth of 31 in a 30-day month
			// returns null, while 0 picks day 30.
			int maxDayOfMonth = calc.getActualMaximum(Calendar.DAY_OF_MONTH);
			if(dayOfMonth == 0)
				calc.set(Calendar.DAY_OF_MONTH, maxDayOfMonth);
			else if(dayOfMonth > maxDayOfMonth)
				return null;
			else
				calc.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			
			return DateUtil.formatDate(calc.getTime(), "yyyyMMdd") + time;
			
		case 3:
			return currentDate + time;
		default:
			return null;
		}
	}

	public static String buildFilePath(String targetDir, String prefix, String middle, String suffix
									, int dateDiff, int hourDiff, String compressType, Date targetDate)
	{
		// shift targetDate back by the given number of days and hours
		if(dateDiff > 0)
			targetDate = DateUtil.getDayAgoDate(targetDate, dateDiff);
		// Days are subtracted before hours, and zero or negative offsets leave targetDate
		// unchanged.
		if(hourDiff > 0)
			targetDate = DateUtil.getHourAgoDate(targetDate, hourDiff);
		
		String targetFile = "";
		
		if(prefix != null)
			targetFile = prefix;
		
		if(middle != null){
			// If middle is not a valid date pattern the exception is caught and middle is appended
			// as plain text.
			try{
				targetFile += DateUtil.formatDate(targetDate, middle);	
			}
			catch(Exception e){
				targetFile += middle;
			}
		}
		
		if(suffix != null)
			targetFile += suffix;
		
		if(compressType != null && !compressType.isEmpty())
			targetFile += "." + compressType;
		
		// Example: targetDir "/data", prefix "log_", middle "yyyyMMdd", suffix ".txt" and
		// compressType "gz" give "/data/log_" plus eight date digits plus ".txt.gz". A dir that
		// already ends in a slash or backslash gets no extra separator.
		if(targetDir != null && !targetDir.isEmpty()){
			if(targetDir.endsWith("/") || targetDir.endsWith("\\"))
				targetFile = targetDir + targetFile;
			else
				targetFile = targetDir + "/" + targetFile;		
		}
		
		return targetFile;
	}

	/**
	 * Only names ending in .gz or .enc pass, so other files never count toward the sequence in
	 * buildSequencedName.
	 */
	static class CompressedFileFilter implements FilenameFilter{
		@Override
		public boolean accept(File dir, String fileName) {
			//accept only *.gz and *.enc
			if(fileName.endsWith(".gz")){
				return true;	
			}
			else if(fileName.endsWith(".enc")){
				return true;
			}
			else {
				return false;	
			}
		}	
	}
	
	public static String buildSequencedName(String saveDir, String prefix, String middle, String suffix
									, String compressType, Date targetDate)
	{	
		String targetFile = "";
		
		if(prefix != null)
			targetFile = prefix;
		
		if(middle != null){
			try{
				targetFile += DateUtil.formatDate(targetDate, middle);	
			}
			catch(Exception e){
				targetFile += middle;
			}
		}
		
		FilenameFilter filter = new CompressedFileFilter();
		// The sequence starts at 1 and rises once for each .gz or .enc file whose name starts with
		// prefix plus formatted middle, so two such files give "_003".
		int sequence = 1;
		//sequence counting
		File[] files = new File(saveDir).listFiles(filter);
		// listFiles returns null when saveDir is missing or is not a directory, which leaves the
		// sequence at 1.
		if (files != null)
		{
			for (File file: files)
			{			
				if(file.getName().startsWith(targetFile))
					sequence ++;
			}
		}
		
		targetFile += "_" + String.format("%03d",sequence);
		
		// Unlike buildFilePath, here suffix and compressType each get their own leading dot, e.g.
		// "rep_001.csv.gz".
		if(suffix != null)
			targetFile += "." + suffix;		
		
		if(compressType != null && !compressType.isEmpty())
			targetFile += "." + compressType;
		
		if(saveDir != null && !saveDir.isEmpty())
		{
			if(saveDir.endsWith("/") || saveDir.endsWith("\\"))
				targetFile = saveDir + targetFile;
			else
				targetFile = saveDir + "/" + targetFile;		
		}
		
		return targetFile;
	}	
	
	public static String normalizeSlashes(String filePath)
	{
		if(filePath == null || filePath.isEmpty())
			return "";
		// replaceAll takes a regex, so the four-backslash literal matches a single backslash and
		// "a\b\c" becomes "a/b/c".
		return filePath.replaceAll("\\\\", "/");
	}
	
	public static String stripExtension (String aFileName )
	
	{
	   String ret = aFileName;
	   // A dot at index 0 or at the very end leaves the name unchanged, so ".profile" and "name."
	   // come back as is, while "a.tar.gz" becomes "a.tar". The name must not be null.
	   final int i = aFileName.lastIndexOf( '.' );
	   if ((i >0) && (i < (aFileName.length()-1)))
	   {
	      ret = aFileName.substring( 0 , i );
	   }
	   return ret;
	}	

	public static String resolveDatePattern(String fileDirPathName) {
		// Matches a ${...} token of 2 to 20 date-pattern characters. The three diff patterns match
		// offsets written as "-${nM}", "-${nD}" or "-${nH}" in either case, with up to nine
		// digits.
		final String FILE_PATHNAME_PATTERN = "(\\$\\{[Y|y|M|m|d|D|h|E|Z|H|S|m|s|.|:|_|-]{2,20}\\})";
		final String FILE_PATHNAME_REPLACE_PATTERN = "\\$|\\{|\\}";
		final String FILE_PATHNAME_DIFF_PATTERN_MONTH = "(-\\$\\{\\d{1,9}[M|m]\\})";
		final String FILE_PATHNAME_DIFF_PATTERN_DAY = "(-\\$\\{\\d{1,9}[D|d]\\})";
		final String FILE_PATHNAME_DIFF_PATTERN_HOUR = "(-\\$\\{\\d{1,9}[H|h]\\})";
		
		fileDirPathName = fileDirPathName.trim();
    	
		String rtnFileDirPathName = fileDirPathName;
		String matchedDatePattern = findFirstGroup(fileDirPathName, FILE_PATHNAME_PATTERN);
		
		String matchedDiffMon = findFirstGroup(fileDirPathName, FILE_PATHNAME_DIFF_PATTERN_MONTH);
		String matchedDiffDay = findFirstGroup(fileDirPathName, FILE_PATHNAME_DIFF_PATTERN_DAY);
		String matchedDiffHour = findFirstGroup(fileDirPathName, FILE_PATHNAME_DIFF_PATTERN_HOUR);
		// Offset tokens are removed from the path whether or not a date token exists. When an
		// offset is absent its match is empty, and replace leaves the path as it is.
		rtnFileDirPathName = rtnFileDirPathName.replace(matchedDiffMon, "");
		rtnFileDirPathName = rtnFileDirPathName.replace(matchedDiffDay, "");
		rtnFileDirPathName = rtnFileDirPathName.replace(matchedDiffHour, "");
		
		if ((matchedDatePattern == null) || matchedDatePattern.isEmpty())
			return rtnFileDirPathName.trim();
		
		try 
		{
			// Strips the sign, unit letter and braces to leave only the number, e.g. "-${2d}"
			// becomes "2".
			matchedDiffMon = matchedDiffMon.replaceAll("-|M|m|\\$|\\{|\\}", "");
			matchedDiffDay = matchedDiffDay.replaceAll("-|D|d|\\$|\\{|\\}", "");
			matchedDiffHour = matchedDiffHour.replaceAll("-|H|h|\\$|\\{|\\}", "");
			int diffM = 0;
			int diffD = 0;
			int diffH = 0;
			if (!matchedDiffMon.isEmpty())
				diffM = Integer.valueOf(matchedDiffMon);
			if (!matchedDiffDay.isEmpty())
				diffD = Integer.valueOf(matchedDiffDay);
			if (!matchedDiffHour.isEmpty())
				diffH = Integer.valueOf(matchedDiffHour);
			
			Calendar cal = Calendar.getInstance();
			// Offsets are applied to the current time in the order month, day, hour, e.g.
			// "/logs/app_${yyyyMMdd}-${1d}.log" becomes "/logs/app_" plus yesterday's date plus
			// ".log".
			if (diffM > 0)
				cal.add(Calendar.MONTH, -diffM);
			if (diffD > 0)
				cal.add(Calendar.DAY_OF_MONTH, -diffD);
			if (diffH > 0)
				cal.add(Calendar.HOUR, -diffH);
			// The token is normalized before formatting: Y becomes y, D becomes d and every
			// lowercase m becomes M, so an m in the token is formatted as month.
			String output = DateUtil.formatDate(cal.getTime(), 	matchedDatePattern
														.replace("Y", "y")
														.replace("m", "M")
														.replace("D", "d")
														.replaceAll("\\$|\\{|\\}", ""));
	    	if ((output == null) || output.isEmpty())
	    		return rtnFileDirPathName;
	    	rtnFileDirPathName = rtnFileDirPathName.replace(matchedDatePattern, output);	    	    	
		}
		catch (IllegalArgumentException iae)
		{
			// On any failure, such as an invalid pattern or a count too large for int, the path
			// comes back with its offsets removed but the date token still in place.
			logger.error(iae.getMessage(), iae);
			return rtnFileDirPathName;
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
			return rtnFileDirPathName;
		}
		return rtnFileDirPathName.trim();
	}
		
	/**
	 * Returns group 1 of the first match, or an empty string when nothing matches, so callers can
	 * pass the result to replace without a null check.
	 */
	private static String findFirstGroup(String fileDirPathName, String pattern) {
		String matched = "";
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(fileDirPathName);
        if (m.find())	// found the first matched group
        	matched = m.group(1);
        return matched;
	}
	
}
