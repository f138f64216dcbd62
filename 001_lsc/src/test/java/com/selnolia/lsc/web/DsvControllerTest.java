/*
 * Exercises DsvController in-process. A user is put into the Spring Security context, and a layout
 * is saved in the encoded form the page sends. Export then copies it to a second user id, and the
 * copy is read back from the database through DsvMgmtService. The @After hook clears the security
 * context, so one test's login does not carry into the next test on the same thread.
 */
package com.selnolia.lsc.web;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

import com.selnolia.lsc.TestHome;
import com.selnolia.lsc.db.base.SqliteMemoryDatabase;
import com.selnolia.lsc.db.dsv.service.DsvMgmtService;
import com.selnolia.lsc.web.mon.DsvController;

/**
 * Network map layout through DsvController: saved by /dsv/saveDsv.do, copied by /dash/dsvExport.do.
 * Without a licence /dsv/getDsv.do gives no layout (the check stays in force).
 */
public class DsvControllerTest {

	private static final String LAYOUT = "{\"nodeDataArray\":[{\"key\":\"1.2\",\"category\":\"device\",\"loc\":\"10 20\"}],\"linkDataArray\":[]}";

	private static DsvController controller;

	@BeforeClass
	public static void start() {
		TestHome.get();
		new SqliteMemoryDatabase(new File("src/main/webapp/WEB-INF/config/update.sql").getAbsolutePath());
		controller = new DsvController();
	}

	@After
	public void logout() {
		SecurityContextHolder.clearContext();
	}

	/**
	 * The token has no credentials and no authorities. Only its principal name matters: export
	 * below names "mapuser" as its source, so the save must be stored under that login.
	 */
	private static void login(String user) {
		SecurityContextHolder.getContext().setAuthentication(
				new UsernamePasswordAuthenticationToken(user, null, Collections.emptyList()));
	}

	/** what dsv_pro.jsp sends: lsc.base64 = Base64 of the URL-encoded text */
	private static String pageBase64(String text) throws Exception {
		// The text is encoded twice. URLEncoder first turns quotes, braces and spaces into escapes
		// (for example "{" becomes "%7B"), and Base64 then wraps those ASCII bytes.
		return Base64.getEncoder().encodeToString(URLEncoder.encode(text, "UTF-8").getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void savedLayoutComesBack() throws Exception {
		login("mapuser");
		MockHttpServletRequest save = new MockHttpServletRequest("POST", "/dsv/saveDsv.do");
		save.setParameter("dsv", pageBase64(LAYOUT));
		save.setParameter("initTree", "0");
		assertEquals("s", controller.saveDsv(save, new MockHttpServletResponse()).get("status"));

		MockHttpServletRequest export = new MockHttpServletRequest("POST", "/dash/dsvExport.do");
		export.setParameter("dsv_target_id", "mapuser");
		export.setParameter("dsv_destiny_id", "mapcopy");
		assertEquals("s", controller.dsvExport(export, new MockHttpServletResponse()).get("status"));
		// The comparison is against the plain LAYOUT, so the stored data must be decoded from both
		// layers, not kept in its encoded form.
		assertEquals(LAYOUT, new DsvMgmtService().getDsv("mapcopy").getData());

		// no licence: the layout is not handed out
		Map<String, Object> got = controller.getDsv(new MockHttpServletRequest("POST", "/dsv/getDsv.do"), new MockHttpServletResponse());
		// Status "s" with empty data means the request itself succeeds and only the layout is
		// withheld.
		assertEquals("s", got.get("status"));
		assertEquals("", got.get("data"));
	}
}
