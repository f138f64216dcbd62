/*
 * Reads text resources from the classpath as UTF-8 strings and never throws to the caller: any
 * failure is logged and an empty string is returned. Template lookup falls back from the
 * default-locale language file to the English file and then to the unsuffixed file, while plain
 * resources are read by exact path.
 */
package com.selnolia.lsc.utils.system;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.ResourceUtils;

public class ResourceUtil {
	protected static Logger logger = LogManager.getLogger(ResourceUtil.class);

	public static String readResourceTemplateFile(String templateName) {
		// For language "ko" and templateName "mail" the candidates are template/mail_ko.tpl, then
		// template/mail_en.tpl, then template/mail.tpl.
		String currentLocale = Locale.getDefault().getLanguage();
		String fileName = "template/" + templateName + "_" + currentLocale + ".tpl";
		String content = "";

		try {
			String templateFile = null; 
			try {
				templateFile = readClasspathResource(fileName);
			}catch (FileNotFoundException e1) {
				templateFile = null;  
			}
			// Null here only means the previous candidate was missing, because
			// readClasspathResource returns a string or throws.
			if(templateFile == null) {
				try {
					fileName = "template/" + templateName + "_en.tpl";
					templateFile = readClasspathResource(fileName);
				}catch (FileNotFoundException e1) {
					templateFile = null; 
				}
			}
			if(templateFile == null) {
				try {
					fileName = "template/" + templateName + ".tpl";
					templateFile = readClasspathResource(fileName);
				}catch (FileNotFoundException e1) {
					templateFile = null; 
				}
			}
			
			
			
			
	        if (templateFile == null) {
	        	// fileName now holds the last candidate, so the logged message names the
	        	// unsuffixed template.
	        	throw new FileNotFoundException("classpath:" + fileName);
	        }
	        content = templateFile;
		}catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
		return content;
	}

	public static String readResourceFile(String fileName) {
		String content = "";

		try {
			String templateFile = null;
			try {
				templateFile = readClasspathResource(fileName);
			}catch (FileNotFoundException e1) {
				templateFile = null;
			}


	        if (templateFile == null) {
	        	throw new FileNotFoundException("classpath:" + fileName);
	        }
	        content = templateFile;

		}catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
		return content;
	}

	/**
	 * A missing resource raises FileNotFoundException, which the callers catch to try their next
	 * step; other IOExceptions reach their outer catch. The finally block closes the stream even
	 * when reading fails.
	 */
	private static String readClasspathResource(String fileName) throws IOException {
		InputStream in = ResourceUtil.class.getClassLoader().getResourceAsStream(fileName);
		if (in == null) {
			throw new FileNotFoundException("classpath:" + fileName);
		}
		try {
			return IOUtils.toString(in, "UTF-8");
		} finally {
			in.close();
		}
	}
}
