/*
 * Tests dashboard tabs and widgets. The first read of the tab list provides default tab 1, and a
 * new tab takes its number from getMaxWidgetTabNo. One widget added to that tab reads back with
 * its info JSON and date period, and the query filters by device id.
 */
package com.selnolia.lsc.db;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.lsc.TestHome;
import com.selnolia.lsc.db.widget.service.WidgetMgmtService;
import com.selnolia.lsc.db.widget.vo.WidgetMgmtVO;
import com.selnolia.lsc.db.widget.vo.WidgetTabMgmtVO;

public class WidgetMgmtServiceTest {

	private static WidgetMgmtService service;

	@BeforeClass
	public static void setUp() {
		TestHome.get();
		service = new WidgetMgmtService();
	}

	@Test
	public void dashboardTabAndWidgetAreStoredAndRead() {
		// the first read creates the default tab 1
		List<WidgetTabMgmtVO> tabs = service.selectWidgetTabInfoList();
		assertEquals(Integer.valueOf(1), tabs.get(0).getWidgetTabNo());

		WidgetTabMgmtVO tab = new WidgetTabMgmtVO();
		// The new tab is numbered with getMaxWidgetTabNo; the count of two afterwards shows it did
		// not replace the default tab.
		tab.setWidgetTabNo(service.getMaxWidgetTabNo());
		tab.setWidgetTabOrderNo(2);
		tab.setWidgetTabNm("Servers");
		assertEquals(1, service.insertWidgetTabInfo(tab));
		assertEquals(2, service.selectWidgetTabInfoCount());

		WidgetMgmtVO widget = new WidgetMgmtVO();
		widget.setWidgetId("w-1");
		widget.setWidgetTabNo(tab.getWidgetTabNo());
		widget.setDeviceId(7);
		widget.setWidgetNo("3");
		widget.setWidgetInfo("{\"title\":\"cpu\"}");
		// a period of 7 days with no start or end date, as the widget settings send it
		widget.setDatePeriod("7,,");
		// The order number is one past the tab's current maximum, which places the widget last.
		widget.setWidgetOrderNo(service.selectMaxWidgetOrderNo(tab.getWidgetTabNo()) + 1);
		service.insertWidgetInfo(widget);

		List<WidgetMgmtVO> read = service.selectWidgetContent(tab.getWidgetTabNo());
		assertEquals(1, read.size());
		assertEquals("{\"title\":\"cpu\"}", read.get(0).getWidgetInfo());
		assertEquals("7,,", read.get(0).getDatePeriod());
		assertEquals(1, service.selectWidgetInfo(7, tab.getWidgetTabNo()).size());
		// A different device id on the same tab matches nothing, which shows the device id filters
		// the query.
		assertEquals(0, service.selectWidgetInfo(8, tab.getWidgetTabNo()).size());
	}
}
