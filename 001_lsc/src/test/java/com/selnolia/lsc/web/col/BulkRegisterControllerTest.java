/*
 * Runs bulk device registration through MockMvc over GroupdevController and
 * BulkRegisterController, each given a message source read from the messages bundles. The global
 * GlobalMessageSourceAccessor is set to the same bundles too. The steps depend on their order. The
 * group must exist before the template is requested with its name. The template supplies rows in
 * the expected CSV layout. The upload starts a check that runs in the background. The test then
 * waits for BulkJobManager to go idle before it reads the registration list and the failed-rows
 * file.
 */
package com.selnolia.lsc.web.col;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

import com.selnolia.lsc.TestHome;
import com.selnolia.lsc.db.base.SqliteMemoryDatabase;
import com.selnolia.lsc.service.bulk.BulkJobManager;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.web.col.bulk.BulkRegisterController;

/**
 * Bulk device registration through BulkRegisterController as Spring maps it: the template CSV with one bad row added is
 * checked by the bulk worker, and its failed-rows file is listed and downloaded.
 */
public class BulkRegisterControllerTest {

	private static MockMvc mvc;

	@BeforeClass
	public static void start() {
		TestHome.get();
		new SqliteMemoryDatabase(new File("src/main/webapp/WEB-INF/config/update.sql").getAbsolutePath());
		ReloadableResourceBundleMessageSource source = new ReloadableResourceBundleMessageSource();
		source.setBasename("classpath:messages");
		source.setDefaultEncoding("UTF-8");
		GlobalMessageSourceAccessor.instance().setMessageSourceAccessor(new MessageSourceAccessor(source));
		mvc = MockMvcBuilders.standaloneSetup(GroupdevControllerTest.withMessages(new GroupdevController()),
				GroupdevControllerTest.withMessages(new BulkRegisterController())).build();
	}

	@Test
	public void csvWithABadRowGivesItsFailedRowsFile() throws Exception {
		mvc.perform(post("/col/groupRegister.do").param("group_name", "BulkGroup").param("icon", "33"))
				.andExpect(jsonPath("$.status").value("s"));
		byte[] template = mvc.perform(post("/col/bulk/template.do").param("group_name", "BulkGroup")
				.param("device_name", "bulk-dev").param("device_ip_from", "127.0.0.1").param("device_ip_to", "127.0.0.2")
				.param("community", "public")).andReturn().getResponse().getContentAsByteArray();
		String csv = new String(template, StandardCharsets.UTF_8);
		String[] lines = csv.split("\r?\n");
		assertTrue(csv, lines.length >= 3);
		String bad = lines[lines.length - 1].replace("bulk-dev", "bulk-bad").replace("127.0.0.2", "999.1.1.1");
		// A newline is appended only when the template lacks a trailing one. The bad row therefore
		// starts on its own line, and no blank line comes between.
		byte[] upload = (csv.endsWith("\n") ? csv : csv + "\n").concat(bad + "\n").getBytes(StandardCharsets.UTF_8);

		mvc.perform(multipart("/col/bulk/check.do")
				.file(new MockMultipartFile("file", "devices.csv", "text/csv", upload)))
				.andExpect(jsonPath("$.status").value("s"));
		// The poll waits at most 100 x 100 ms = 10 s for the job to finish, then goes on either
		// way. A slower job shows up as a null failed name at the assertNotNull below.
		for (int i = 0; i < 100 && BulkJobManager.getInstance().isActive(); i++) {
			Thread.sleep(100);
		}

		String list = mvc.perform(post("/col/bulk/csvBulkRegistList.do")).andReturn().getResponse().getContentAsString();
		JSONArray rows = new JSONObject(list).getJSONArray("data");
		String failed = null;
		for (int i = 0; i < rows.length(); i++) {
			// Column 1 of a list row is matched against the uploaded file name, and column 4 is
			// taken as the failed-rows file name. When several rows match, the last one wins;
			// optString gives null when that column is absent.
			if ("devices.csv".equals(rows.getJSONArray(i).optString(1))) {
				failed = rows.getJSONArray(i).optString(4, null);
			}
		}
		assertNotNull(list, failed);
		mvc.perform(post("/col/bulk/failedFileExists.do").param("fileName", failed)).andExpect(jsonPath("$.exists").value(true));
		mvc.perform(post("/col/bulk/downloadFailed.do").param("fileName", failed))
				.andExpect(content().string(containsString("999.1.1.1")));
	}
}
