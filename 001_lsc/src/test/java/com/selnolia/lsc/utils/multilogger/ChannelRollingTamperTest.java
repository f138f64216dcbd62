/*
 * Turns on hash tampering in the stored environment and sets the channel file pattern to whole
 * seconds, so a write one second after another starts a new file. The test writes two records 1.1
 * seconds apart, waits for the compressed .log.gz and polls tamper.db for its hash row. It then
 * runs the check job on the untouched file, alters the file and runs the job again, expecting
 * check status 1 and then 2. stop removes the appender and sets the pattern back to yyyyMMdd.
 */
package com.selnolia.lsc.utils.multilogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.lsc.TestHome;
import com.selnolia.lsc.db.base.SqliteMemoryDatabase;
import com.selnolia.lsc.db.env.service.EnvironmentMgmtService;
import com.selnolia.lsc.db.tamper.TamperHashRecord;
import com.selnolia.lsc.db.tamper.service.TamperHashService;
import com.selnolia.lsc.service.job.TamperHashCheckJob;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.writer.MonitorLogWriter;

/**
 * A channel log written through MonitorLogWriter rolls over (per-second file pattern here),
 * DateRollingPolicy gzips it through TamperHashGzipAction, its hash lands in tamper.db, and the
 * tamper check job verifies it, then flags it once the file is altered.
 */
public class ChannelRollingTamperTest {

	/**
	 * Device id used for the appender and for the SYS/9101 channel directory the rolled file is
	 * looked for in.
	 */
	private static final int DEVICE_ID = 9101;

	@BeforeClass
	public static void start() {
		TestHome.get();
		new SqliteMemoryDatabase(new File("src/main/webapp/WEB-INF/config/update.sql").getAbsolutePath());
		Map<String, String> vars = new HashMap<>();
		vars.put("hash_tampering_enabled", "1");
		vars.put("tamper_db_key", "test-tamper-key");
		new EnvironmentMgmtService().updateVariables(vars);
		// With the per-second pattern, a write in a later second rolls the current file.
		TestHome.siteConfig("channel_log_pattern", "yyyyMMddHHmmss");
	}

	@AfterClass
	public static void stop() {
		MonitorLogWriter.getInstance().removeAppender(DEVICE_ID, "SYS");
		TestHome.siteConfig("channel_log_pattern", "yyyyMMdd");
	}

	private static void write(String text) {
		MonitorLogWriter.getInstance().writeRecord(new Date(), 0, DEVICE_ID, 1, "SYS", "c", "d", text, "");
	}

	private static File rolledFile(long millis) throws Exception {
		File dir = new File(ApplicationConfigUtil.getChannelDirectory(), "SYS/" + DEVICE_ID);
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// listFiles returns null while the directory does not exist yet, which the null check
			// covers.
			File[] gz = dir.listFiles((d, n) -> n.endsWith(".log.gz"));
			if (gz != null && gz.length > 0) {
				return gz[0];
			}
			Thread.sleep(100);
		}
		return null;
	}

	private static TamperHashRecord record(String path) {
		// Reads up to 1000 rows and picks the one whose path matches; null when it is absent.
		List<TamperHashRecord> rows = TamperHashService.getInstance().findTargets(1000, null);
		return rows.stream().filter(r -> path.equals(r.getFilePath())).findFirst().orElse(null);
	}

	@Test
	public void rolledLogIsCompressedRegisteredAndVerified() throws Exception {
		write("before roll");
		// 1100 ms guarantees the second write falls in a later second than the first.
		Thread.sleep(1100);
		write("after roll");
		File gz = rolledFile(5000);
		assertNotNull("rolled file compressed", gz);
		// Rolled names keep the lsc. prefix of the live file.
		assertTrue(gz.getName().startsWith("lsc."));
		try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(gz))) {
			assertTrue(IOUtils.toString(in, StandardCharsets.UTF_8).contains("before roll"));
		}

		TamperHashRecord rec = null;
		long end = System.currentTimeMillis() + 3000;
		while (rec == null && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			rec = record(gz.getAbsolutePath());
		}
		assertNotNull("hash registered in tamper.db", rec);
		assertEquals("gz", rec.getHashTarget());
		assertEquals(DEVICE_ID, rec.getDeviceId());
		// The stored size must equal the size of the compressed file on disk.
		assertEquals(gz.length(), rec.getFileSize());

		new TamperHashCheckJob().runCheck();
		// Status 1 means verified and status 2 below means flagged, as the assertion messages
		// state.
		assertEquals("unchanged file verified", 1, record(gz.getAbsolutePath()).getCheckStatus());

		try (RandomAccessFile f = new RandomAccessFile(gz, "rw")) {
			f.seek(f.length() - 1);
			// The file's contents change, so the hash stored for it no longer matches.
			f.write(f.read() ^ 0xff);
		}
		// a run checks only rows last checked before its start second
		Thread.sleep(1100);
		new TamperHashCheckJob().runCheck();
		assertEquals("altered file flagged", 2, record(gz.getAbsolutePath()).getCheckStatus());
	}
}
