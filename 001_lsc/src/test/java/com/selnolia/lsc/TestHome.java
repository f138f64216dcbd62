/*
 * Builds a writable home for the tests lazily, once per JVM, and points the application at it.
 * Every test class calls get in its setup, so all of them share one home and the databases inside
 * it. siteConfig appends settings to that home's site config, then resets two private static
 * fields of ApplicationConfigUtil by reflection so that its next lookup reads the file again.
 */
package com.selnolia.lsc;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;

import org.apache.commons.io.FileUtils;
import org.springframework.mock.web.MockServletContext;

import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.utils.system.ApplicationUtil;

/**
 * One home directory for the whole test JVM: a copy of the home template in a temporary folder,
 * set as sa_kallista_home, and a servlet context whose real path is the web application folder.
 */
public final class TestHome {

	/**
	 * Null until the first get; after that, every caller receives the same folder.
	 */
	private static File home;

	private TestHome() {
	}

	/**
	 * synchronized so that the null check and the creation run as one step when callers race.
	 */
	public static synchronized File get() {
		if (home == null) {
			try {
				home = Files.createTempDirectory("lsc-home").toFile();
				// The template folder is copied relative to the working directory, so tests change
				// only the temp copy.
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

	/**
	 * Adds a line to the home's lsc-site.conf and makes ApplicationConfigUtil read the file again at
	 * its next lookup instead of after its refresh interval.
	 */
	public static synchronized void siteConfig(String key, String value) {
		try {
			// The newline before and after keeps the new pair on its own line even if the file
			// does not end in one. Because the line is appended, a repeated key adds a later line
			// rather than editing the earlier one.
			FileUtils.writeStringToFile(new File(get(), "etc/lsc-site.conf"), "\n" + key + "=" + value + "\n",
					StandardCharsets.UTF_8, true);
			Field checked = ApplicationConfigUtil.class.getDeclaredField("beforeCheckTime");
			checked.setAccessible(true);
			// A check time far in the past makes the refresh interval count as already elapsed.
			checked.set(null, LocalDateTime.of(2000, 1, 1, 1, 1));
			Field modified = ApplicationConfigUtil.class.getDeclaredField("lastModified");
			modified.setAccessible(true);
			((java.util.concurrent.atomic.AtomicLong) modified.get(null)).set(0L);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
