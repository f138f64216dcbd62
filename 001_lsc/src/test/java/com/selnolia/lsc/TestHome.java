package com.selnolia.lsc;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.springframework.mock.web.MockServletContext;

import com.selnolia.lsc.utils.system.ApplicationUtil;

/**
 * One home directory for the whole test JVM: a copy of the home template in a temporary folder,
 * set as sa_kallista_home, and a servlet context whose real path is the web application folder.
 */
public final class TestHome {

	private static File home;

	private TestHome() {
	}

	public static synchronized File get() {
		if (home == null) {
			try {
				home = Files.createTempDirectory("lsc-home").toFile();
				FileUtils.copyDirectory(new File("home"), home);
				System.setProperty("sa_kallista_home", home.getAbsolutePath());
				ApplicationUtil.setServletContext(
						new MockServletContext("file:" + new File("src/main/webapp").getAbsolutePath()));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return home;
	}
}
