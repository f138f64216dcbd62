/*
 * Holds the settings and result maps for a search for strings in files, including files inside
 * archives; main only builds an instance and logs at debug level once the constructor returns.
 */
package com.selnolia.lsc.utils.findStrings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.cli.Options;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StringFinder {

	private static final Logger logger = LogManager.getLogger(StringFinder.class);

	public static void main(String[] args) throws Exception {
		new StringFinder();
		logger.debug("Done");
	}
	
	private final Options options = new Options(); 
	/**
	 * Extensions listed as archives; the three Office formats here are also zip containers.
	 */
	private final List<String> archiveExtensions = new ArrayList<>(Arrays.asList("zip", "xlsx", "docx", "pptx"));
	private final Map<String, String> foundStrings = new HashMap<>();
	private final Map<String, Set<String>> fileStrings = new HashMap<>();
	private boolean recursive = true;
	private String outputPath = null;
	private OutputFormat format = OutputFormat.MARKDOWN;
}
