/*
 * Calls CustomImageController directly with Spring mock requests, against an in-memory SQLite
 * database built from update.sql. @BeforeClass prepares the home folder and the database once, and
 * every test shares the same controller instance. The two private helpers wrap the fileId
 * parameter. A test first uploads, then fetches and deletes by the id that the upload returned.
 */
package com.selnolia.lsc.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.mock.web.MockMultipartHttpServletRequest;

import com.selnolia.lsc.TestHome;
import com.selnolia.lsc.db.base.SqliteMemoryDatabase;
import com.selnolia.lsc.web.designer.CustomImageController;

/** Designer images: upload (resized to 1500 px), served by /custom/getImage.do, deleted. */
public class CustomImageControllerTest {

	private static CustomImageController controller;

	@BeforeClass
	public static void start() {
		TestHome.get();
		new SqliteMemoryDatabase(new File("src/main/webapp/WEB-INF/config/update.sql").getAbsolutePath());
		controller = new CustomImageController();
	}

	/**
	 * String.valueOf turns a null id from a failed upload into the text "null" instead of throwing
	 * here.
	 */
	private static MockHttpServletResponse getImage(Object id) {
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/custom/getImage.do");
		req.setParameter("fileId", String.valueOf(id));
		MockHttpServletResponse resp = new MockHttpServletResponse();
		controller.getImage(req, resp);
		return resp;
	}

	private static Map<String, Object> delete(Object id) {
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/custom/deleteCustomImage.do");
		req.setParameter("fileId", String.valueOf(id));
		return controller.deleteCustomImage(req, new MockHttpServletResponse());
	}

	@Test
	public void uploadedImageIsResizedServedAndDeleted() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 3000 x 1000 image is twice the 1500-pixel limit at a 3:1 ratio. A resize that
		// keeps the aspect therefore gives 1500 x 500, which the assertions below check.
		ImageIO.write(new BufferedImage(3000, 1000, BufferedImage.TYPE_INT_RGB), "png", png);
		MockMultipartHttpServletRequest up = new MockMultipartHttpServletRequest();
		up.addFile(new MockMultipartFile("file", "rack.png", "image/png", png.toByteArray()));
		Map<String, Object> answer = controller.imageUpload(up, new MockHttpServletResponse());
		assertEquals("s", answer.get("status"));
		Object id = answer.get("cmmFileId");

		MockHttpServletResponse served = getImage(id);
		assertEquals("image/png", served.getContentType());
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(served.getContentAsByteArray()));
		assertEquals(1500, image.getWidth());
		assertEquals(500, image.getHeight());

		assertEquals("s", delete(id).get("status"));
		// After deletion, getImage is expected to write no bytes rather than throw; an empty body
		// is how the test tells the file is gone.
		assertEquals(0, getImage(id).getContentAsByteArray().length);
		// nothing left to delete
		assertEquals("f", delete(id).get("status"));
	}

	@Test
	public void fileThatIsNoImageIsRefused() throws Exception {
		MockMultipartHttpServletRequest up = new MockMultipartHttpServletRequest();
		up.addFile(new MockMultipartFile("file", "notes.txt", "text/plain", "x".getBytes()));
		Map<String, Object> answer = controller.imageUpload(up, new MockHttpServletResponse());
		assertEquals("f", answer.get("status"));
		// A refused upload still carries the cmmFileId key, with an empty value. A missing key
		// would read as "null" through String.valueOf and fail this check.
		assertTrue(String.valueOf(answer.get("cmmFileId")).isEmpty());
	}
}
