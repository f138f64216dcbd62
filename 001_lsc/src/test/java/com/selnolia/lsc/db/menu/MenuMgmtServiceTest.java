/*
 * Checks which main and sub menus MenuMgmtService returns for a user read through
 * AccountMgmtService, comparing menu ids and, in one test, menu names. The administrator account
 * comes from the database built from update.sql, and a second account is inserted with two granted
 * main menus. One test swaps the global message source accessor so menu names resolve from the
 * messages bundle, then restores it.
 */
package com.selnolia.lsc.db.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.util.ReflectionTestUtils;

import com.selnolia.lsc.TestHome;
import com.selnolia.lsc.db.account.service.AccountMgmtService;
import com.selnolia.lsc.db.account.vo.UserMgmtVO;
import com.selnolia.lsc.db.base.SqliteMemoryDatabase;
import com.selnolia.lsc.db.menu.service.MenuMgmtService;
import com.selnolia.lsc.db.menu.vo.MenuMgmtVO;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;

/** The main and sub menus the administrator from update.sql and a normal user are given. */
public class MenuMgmtServiceTest {

	/**
	 * Shared by all tests and created only after the database exists.
	 */
	private static AccountMgmtService accounts;

	@BeforeClass
	public static void start() {
		TestHome.get();
		new SqliteMemoryDatabase(new File("src/main/webapp/WEB-INF/config/update.sql").getAbsolutePath());
		accounts = new AccountMgmtService();
	}

	/**
	 * Reduces menus to their ids so the assertions compare plain strings.
	 */
	private static List<String> ids(List<MenuMgmtVO> menus) {
		return menus.stream().map(MenuMgmtVO::getMenuId).collect(Collectors.toList());
	}

	@Test
	public void administratorGetsEveryMenu() {
		UserMgmtVO admin = accounts.selectUserWithPassword("admin");
		MenuMgmtService menus = new MenuMgmtService();
		List<String> main = ids(menus.searchMainMenuList(admin, new MockHttpServletRequest()));
		// containsAll rather than equality, so further menus given to the administrator don't fail
		// the check.
		assertTrue(main.containsAll(Arrays.asList("1000", "2000", "3000", "4000")));
		List<String> sub = ids(menus.searchSubMenuList(admin, new MockHttpServletRequest()));
		assertTrue(sub.containsAll(Arrays.asList("1001", "2003", "3001", "3006", "4001")));
	}

	@Test
	public void systemSubMenusAreLabelledByTheirPages() {
		ResourceBundleMessageSource messages = new ResourceBundleMessageSource();
		messages.setBasename("messages");
		// The current accessor is read by reflection and put back in finally, so other tests see
		// the message source they started with.
		Object before = ReflectionTestUtils.getField(GlobalMessageSourceAccessor.instance(), "messageSourceAccessor");
		GlobalMessageSourceAccessor.instance().setMessageSourceAccessor(new MessageSourceAccessor(messages));
		try {
			List<MenuMgmtVO> sub = new MenuMgmtService().searchSubMenuList(accounts.selectUserWithPassword("admin"),
					new MockHttpServletRequest());
			// Joining url and name in one string ties each label to its page, and the whole list
			// becomes the failure message.
			List<String> labels = sub.stream().map(m -> m.getMenuUrl() + "=" + m.getMenuName()).collect(Collectors.toList());
			assertTrue(labels.toString(), labels.containsAll(Arrays.asList("/lsc_sys_support.html=Support",
					"/lsc_sys_troubleshooting.html=Troubleshooting", "/lsc_sys_plugin.html=Plugins")));
		} finally {
			GlobalMessageSourceAccessor.instance().setMessageSourceAccessor((MessageSourceAccessor) before);
		}
	}

	@Test
	public void normalUserGetsOnlyGrantedMainMenusAndNoSystemSettings() {
		UserMgmtVO vo = new UserMgmtVO();
		vo.setUserId("viewer1");
		vo.setUserName("Viewer");
		vo.setUserType("1");
		// The password is stored as a SHA-256 hex digest, with hashAlg naming that algorithm.
		vo.setUserPassword(DigestUtils.sha256Hex("secret"));
		vo.setHashAlg("SHA256");
		// The second argument lists the main menu ids granted to the new user.
		assertEquals(0, accounts.insertUser(vo, Arrays.asList("1000", "4000")));
		UserMgmtVO user = accounts.selectUserWithPassword("viewer1");

		MenuMgmtService menus = new MenuMgmtService();
		// Exact equality: only the two granted main menus come back, in this order.
		assertEquals(Arrays.asList("1000", "4000"), ids(menus.searchMainMenuList(user, new MockHttpServletRequest())));
		List<String> sub = ids(menus.searchSubMenuList(user, new MockHttpServletRequest()));
		// These sub menus are given even though main menus 2000 and 3000 weren't granted, while
		// 2003 and 3001 are withheld.
		assertTrue(sub.containsAll(Arrays.asList("1001", "2001", "3006", "4001")));
		assertFalse("OID master is for administrators", sub.contains("2003"));
		assertFalse(sub.contains("3001"));
	}
}
