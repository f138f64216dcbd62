/*
 * Tests the saved per-user layouts of DsvMgmtService and the default resource items. save deletes
 * the user's rows before saving, so a second save replaces the first. Copying a layout to another
 * user returns a count, and copying from a user who has no layout returns -1.
 */
package com.selnolia.lsc.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.lsc.TestHome;
import com.selnolia.lsc.db.dsv.service.DsvMgmtService;
import com.selnolia.lsc.db.dsv.vo.DsvMgmtVO;

public class DsvMgmtServiceTest {

	private static DsvMgmtService service;

	@BeforeClass
	public static void setUp() {
		TestHome.get();
		service = new DsvMgmtService();
	}

	private static void save(String user, String data, String time) {
		DsvMgmtVO dsv = new DsvMgmtVO();
		dsv.setData(data);
		dsv.setCreateUser(user);
		dsv.setCreateDate(time);
		dsv.setLastupdateUser(user);
		dsv.setLastUpdate(time);
		// the way DsvController saves a layout
		service.deleteDsvAll(user);
		service.saveDsv(dsv);
	}

	@Test
	public void networkMapLayoutIsSavedLoadedAndCopied() {
		save("alice", "{\"nodes\":[1]}", "2024-05-01 10:00:00");
		save("alice", "{\"nodes\":[1,2]}", "2024-05-01 11:00:00");
		assertEquals("{\"nodes\":[1,2]}", service.getDsv("alice").getData());
		// A user who never saved a layout reads back as null, not as an empty layout.
		assertNull(service.getDsv("bob"));

		assertEquals(9, service.insertDsvSelectedByUserId("alice", "bob"));
		assertEquals("{\"nodes\":[1,2]}", service.getDsv("bob").getData());
		assertEquals(-1, service.insertDsvSelectedByUserId("carol", "bob"));
	}

	@Test
	public void defaultResourceItemsAreGivenToAUser() {
		assertEquals(0, service.selectResourceItemList("dave").size());
		// A new user starts with no items. This call gives three displayed items, and clearing the
		// display flag then hides all three from the displayed-only query.
		service.insertDefaultResourceItemList("dave");
		assertEquals(3, service.selectResourceItemList("dave", true).size());
		service.updateAllResourceItemListDisplayFlgAsZero("dave");
		assertEquals(0, service.selectResourceItemList("dave", true).size());
	}
}
