/*
 * Runs SupportController standalone under the test home, writes a one-line application log first,
 * then downloads the support zip, lists its entry names and asserts that four of them are present.
 */
package com.selnolia.lsc.web.sys;

import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

import com.selnolia.lsc.TestHome;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

/**
 * The support data download (/support_download.do) is a zip of the report, the application log,
 * the configuration and the sbin scripts.
 */
public class SupportControllerTest {

	@Test
	public void supportZipHoldsLogAndConfigurationFiles() throws Exception {
		TestHome.get();
		// The log file is written before the request so the zip has a file to pack for lsc.log
		// even when nothing has logged yet.
		FileUtils.writeStringToFile(new File(ApplicationConfigUtil.getApplicationLogFileName()), "started\n", "UTF-8");
		MockMvc mvc = MockMvcBuilders.standaloneSetup(new SupportController()).build();

		// The body is read whatever the HTTP status, so a failed download shows up below as
		// missing entries rather than as a status error.
		byte[] zip = mvc.perform(get("/support_download.do")).andReturn().getResponse().getContentAsByteArray();

		Set<String> names = new HashSet<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			// Walks the entries until getNextEntry() returns null; only names are collected, so
			// entry contents are not checked and a repeated name counts once in the set.
			for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
				names.add(e.getName());
			}
		}
		// names.toString() is the failure message, so a failing assert prints every entry that was
		// found.
		assertTrue(names.toString(), names.contains("support_info.txt"));
		assertTrue(names.toString(), names.contains("lsc.log"));
		assertTrue(names.toString(), names.contains("lsc-site.conf"));
		assertTrue(names.toString(), names.contains("kallista_env.sh"));
	}
}
