/*
 * Starts the application the way the container would: the servlet context listener runs first,
 * then a Spring web context is built from the two dispatcher files and refreshed on the same
 * servlet context. The test then checks the rows and folders that this start left behind. The
 * group count is read between the listener and the refresh, so it sees the table before the
 * refresh can add the default group. Teardown sits in finally, so the listener is destroyed and
 * the context closed even when the refresh or an assertion throws.
 */
package com.selnolia.lsc.was;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.junit.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

import com.selnolia.lsc.TestHome;
import com.selnolia.lsc.db.env.service.EnvironmentMgmtService;
import com.selnolia.lsc.db.grpdev.service.GroupDeviceMgmtService;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.utils.system.ApplicationUtil;

/**
 * The start as web.xml runs it: AppServletContextListener, then the dispatcher's Spring context
 * (lsc-servlet.xml, lsc-security.xml) whose refresh runs ApplicationListenerBean.
 */
public class StartTest {

	@Test
	public void contextStartsOnNewHomeAndLeavesItsRowsAndFolders() {
		File home = TestHome.get();
		ServletContext servletContext = ApplicationUtil.getServletContext();
		AppServletContextListener listener = new AppServletContextListener();
		listener.contextInitialized(new ServletContextEvent(servletContext));

		GroupDeviceMgmtService groups = new GroupDeviceMgmtService();
		// other tests of this JVM may have made groups first; the default group comes only into an empty table
		int groupsBefore = groups.selectGroupListCount();

		XmlWebApplicationContext context = new XmlWebApplicationContext();
		context.setServletContext(servletContext);
		context.setConfigLocations("/WEB-INF/spring/lsc-servlet.xml", "/WEB-INF/spring/lsc-security.xml");
		try {
			context.refresh();

			String defaultGroup = GlobalMessageSourceAccessor.instance().getMessage("lsc.group.default", Locale.getDefault());
			assertFalse(defaultGroup.isEmpty());
			// Both outcomes are accepted. An empty table must gain a group named by the message
			// key; a table that already had groups must keep exactly its count.
			if (groupsBefore == 0) {
				assertTrue(groups.selectGroupList().stream().anyMatch(g -> defaultGroup.equals(g.getGroupName())));
			} else {
				assertEquals(groupsBefore, groups.selectGroupListCount());
			}
			// "0" is only the fallback that getValue is given. A missing row therefore fails this
			// check, and only a stored "1" passes it.
			assertEquals("1", new EnvironmentMgmtService().getValue("channel_rename_opt", "0"));
			assertTrue(new File(ApplicationConfigUtil.getChannelDirectory()).isDirectory());
			assertTrue(new File(home, "etc/db/kallista.data").isFile());
			assertNotNull(context.getBean("springSecurityFilterChain"));
		} finally {
			listener.contextDestroyed(new ServletContextEvent(servletContext));
			context.close();
		}
	}
}
