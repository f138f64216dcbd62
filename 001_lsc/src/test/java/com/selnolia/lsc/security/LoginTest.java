/*
 * Tests login and menu access control against a home whose database the start listener sets up.
 * startDatabase runs AppServletContextListener once, then adds user1, a type 1 user granted menu
 * 3000, only when that user is missing. login builds what the login page would post by encrypting
 * the password with a mock request's session id. It authenticates through
 * LoginAuthenticationProvider and stores the result in the security context, which @After clears
 * so each test starts logged out. The tests then check what the logged-in user reaches through
 * CheckUserTypeInterceptor, MenuController, AccController and MenuMgmtService.
 */
package com.selnolia.lsc.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContextEvent;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.WebAuthenticationDetails;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.util.NestedServletException;

import com.selnolia.lsc.TestHome;
import com.selnolia.lsc.db.account.service.AccountMgmtService;
import com.selnolia.lsc.db.account.vo.UserMgmtVO;
import com.selnolia.lsc.db.menu.service.MenuMgmtService;
import com.selnolia.lsc.db.menu.vo.MenuMgmtVO;
import com.selnolia.lsc.interceptor.CheckUserTypeInterceptor;
import com.selnolia.lsc.utils.encrypt.DigestUtil;
import com.selnolia.lsc.utils.system.ApplicationUtil;
import com.selnolia.lsc.web.MenuController;
import com.selnolia.lsc.web.cmm.BaseController;
import com.selnolia.lsc.was.AppServletContextListener;
import com.selnolia.lsc.web.sys.AccController;

/**
 * Login through the form-login provider on a new home (database set up by the start listener),
 * and the menu check of CheckUserTypeInterceptor for a normal user.
 */
public class LoginTest {

	/**
	 * Shared by setup and tests to read and add accounts.
	 */
	private static final AccountMgmtService accounts = new AccountMgmtService();

	@BeforeClass
	public static void startDatabase() {
		TestHome.get();
		// This must run before any account query, because the listener prepares the database these
		// services read.
		new AppServletContextListener().contextInitialized(new ServletContextEvent(ApplicationUtil.getServletContext()));
		// The insert runs only when user1 is missing, so a database that already holds user1 is
		// left as it is.
		if (accounts.selectUserWithPassword("user1") == null) {
			UserMgmtVO user = new UserMgmtVO();
			user.setUserId("user1");
			user.setUserName("User One");
			user.setUserPassword(DigestUtil.hashPassword("user1pw"));
			// The password is stored as salted PBKDF2 with hash_alg PBKDF2, the same form that
			// verifyPassword checks at login.
			user.setHashAlg(DigestUtil.PASSWORD_HASH_ALG);
			user.setUserType("1");
			// The insert is expected to return 0. The list grants menu 3000, which the interceptor
			// test below maps to the account page.
			assertEquals(0, accounts.insertUser(user, Arrays.asList("3000")));
		}
	}

	@After
	public void logout() {
		// Without this, one test's authentication would stay in the thread's context for the next
		// test.
		SecurityContextHolder.clearContext();
	}

	/** What index.jsp posts: the password encrypted with the session id. */
	private Authentication login(String userId, String password) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		// getSession creates the session so that an id exists. WebAuthenticationDetails built from
		// the same request records that id next to the token.
		String sessionId = request.getSession().getId();
		UsernamePasswordAuthenticationToken token = new UsernamePasswordAuthenticationToken(userId,
				lscEncrypt(password, sessionId));
		token.setDetails(new WebAuthenticationDetails(request));
		// On a wrong password this throws BadCredentialsException before anything reaches the
		// context, as wrongPasswordFails expects.
		Authentication result = new LoginAuthenticationProvider().authenticate(token);
		SecurityContextHolder.getContext().setAuthentication(result);
		return result;
	}

	/**
	 * Does the reverse of DigestUtil.decryptWithSessionKey: it XORs the UTF-8 bytes with the key
	 * bytes repeated, then Base64 encodes the result. With a 3-byte key, text byte index 3 uses
	 * key byte 0 (3 % 3 = 0). An empty key would make the modulo throw ArithmeticException.
	 */
	private static String lscEncrypt(String text, String key) {
		byte[] data = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		byte[] k = key.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		for (int i = 0; i < data.length; i++) {
			data[i] ^= k[i % k.length];
		}
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	@Test
	public void seededAdministratorLogsIn() {
		// This logs in the administrator created by the listener. SecurityLoginInfo must read its
		// id back from the context, and its first authority must be ROLE_ADMIN.
		Authentication auth = login("admin", "Lsc-Admin1");
		assertEquals("admin", SecurityLoginInfo.instance().getUserId());
		assertEquals("ROLE_ADMIN", auth.getAuthorities().iterator().next().getAuthority());
	}

	@Test(expected = BadCredentialsException.class)
	public void wrongPasswordFails() {
		login("admin", "not-the-password");
	}

	@Test
	public void normalUserGetsOnlyGrantedMenus() throws Exception {
		login("user1", "user1pw");
		CheckUserTypeInterceptor interceptor = new CheckUserTypeInterceptor();
		Map<String, String> map = new HashMap<String, String>();
		map.put("/lsc_mon_dsv.html", "1000");
		map.put("/lsc_sys_account.html", "3000");
		// The map ties each page to the menu id that grants it. user1 holds only 3000.
		interceptor.setAuthorizationRequestMap(map);
		interceptor.setForbiddenRequests(Collections.singleton("/acc/userRegister.do"));

		// Allowed, because /lsc_sys_account.html maps to 3000.
		assertTrue(interceptor.preHandle(new MockHttpServletRequest("GET", "/lsc_sys_account.html"), new MockHttpServletResponse(), null));
		MockHttpServletRequest denied = new MockHttpServletRequest("GET", "/lsc_mon_dsv.html");
		try {
			// 1000 is not granted, so preHandle must throw AccessDeniedException; reaching the
			// next line fails the test.
			interceptor.preHandle(denied, new MockHttpServletResponse(), null);
			throw new AssertionError("not granted page was allowed");
		} catch (AccessDeniedException e) {
			// set for the error page (its text is empty while no message source is set in this JVM)
			assertNotNull(denied.getAttribute("error"));
		}
	}

	/** A user granted the system menu opens its accounts page but not the administrator's environment page. */
	@Test
	public void userGrantedSystemMenuOpensOnlyAccounts() throws Exception {
		login("user1", "user1pw");
		MenuController menus = new MenuController();
		ResourceBundleMessageSource messages = new ResourceBundleMessageSource();
		messages.setBasename("messages");
		// Standalone MockMvc injects nothing, so the message source is set by reflection on the
		// field declared in BaseController. The messages bundle supplies the refusal text checked
		// below.
		ReflectionTestUtils.setField(menus, BaseController.class, "messageSourceAccessor", new MessageSourceAccessor(messages),
				MessageSourceAccessor.class);
		MockMvc mvc = MockMvcBuilders.standaloneSetup(menus).build();
		// A granted page forwards to the tab layout JSP.
		mvc.perform(get("/lsc_sys_account.html")).andExpect(forwardedUrl("/WEB-INF/views/template/tab_lay_out.jsp"));
		try {
			mvc.perform(get("/lsc_sys_environment.html"));
			throw new AssertionError("environment page was allowed");
		} catch (NestedServletException e) {
			// The refusal is thrown out of the controller, and MockMvc wraps it in
			// NestedServletException. The cause's message names the refused page.
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("no access right to /lsc_sys_environment.html"));
		}
	}

	/** The account page adds a user (password encrypted with the session id); it logs in and sees only its own row and menus. */
	@Test
	public void userAddedThroughAccountPageLogsInAndSeesOnlyItsOwn() throws Exception {
		// The nanoTime suffix gives an id not yet present, so registration is not refused as a
		// duplicate on repeated runs.
		String userId = "acc_" + System.nanoTime();
		MockMvc mvc = MockMvcBuilders.standaloneSetup(new AccController()).build();
		// Registration is done as the administrator.
		login("admin", "Lsc-Admin1");
		MockHttpSession session = new MockHttpSession();
		// The password is encrypted with the id of the MockHttpSession that the request carries,
		// and user_name is sent Base64 encoded. Status "s" marks success.
		mvc.perform(post("/acc/userRegister.do").session(session).param("user_id", userId)
				.param("user_name", java.util.Base64.getEncoder().encodeToString("account user".getBytes()))
				.param("user_password", lscEncrypt("account-pass", session.getId())).param("menu_list", "1000"))
				.andExpect(jsonPath("$.status").value("s"));
		// a page of one, sorted descending, holds the last of all the accounts, not of the first page
		String last = accounts.selectUserList().stream().map(UserMgmtVO::getUserId).max(String::compareTo).get();
		mvc.perform(post("/acc/userSelect.do").param("draw", "1").param("start", "0").param("length", "1")
				.param("order[0][column]", "0").param("order[0][dir]", "desc"))
				.andExpect(jsonPath("$.data[0][0]").value(last));

		// Logged in as the new user, the list must count one record, its own, even though other
		// accounts exist.
		login(userId, "account-pass");
		mvc.perform(post("/acc/userSelect.do").param("draw", "1").param("start", "0").param("length", "100")
				.param("order[0][column]", "0").param("order[0][dir]", "asc"))
				.andExpect(jsonPath("$.recordsTotal").value(1)).andExpect(jsonPath("$.data[0][0]").value(userId));
		List<MenuMgmtVO> menus = new MenuMgmtService().searchMainMenuList(accounts.selectUser(userId), new MockHttpServletRequest());
		assertEquals(1, menus.size());
		// The new user's main menus must be exactly the one granted at registration, 1000.
		assertEquals("1000", menus.get(0).getMenuId());
	}
}
