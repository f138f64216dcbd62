/*
 * Stores one binary file row through FileMgmtService and reads it back. Insert returns a positive
 * generated id, a select by that id returns the same mime type and bytes, and after the delete the
 * same select returns null.
 */
package com.selnolia.lsc.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.lsc.TestHome;
import com.selnolia.lsc.web.designer.db.service.FileMgmtService;

public class DesignerImageTest {

	private static FileMgmtService service;

	@BeforeClass
	public static void setUp() {
		TestHome.get();
		service = new FileMgmtService();
	}

	@Test
	public void imageIsStoredReadBackAndDeleted() {
		// A few arbitrary bytes; the test only checks that they come back exactly, byte for byte.
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', 0, 1, 2 };
		Map<String, Object> param = new HashMap<>();
		param.put("file_name", "rack.png");
		param.put("mime_type", "image/png");
		// The size is passed separately from the content, and the test keeps it equal to the array
		// length.
		param.put("file_size", png.length);
		param.put("file_cont", png);
		int id = service.insertCmmFile(param);
		assertTrue(id > 0);

		Map<String, Object> key = new HashMap<>();
		key.put("cmm_file_id", id);
		Map<String, Object> read = service.selectCmmFile(key);
		assertEquals("image/png", read.get("mime_type"));
		assertArrayEquals(png, (byte[]) read.get("file_cont"));

		assertTrue(service.deleteCmmFile(key));
		assertNull(service.selectCmmFile(key));
	}
}
