/*
 * Checks that SCoop, pointed at a folder, reads plain and gzip-compressed files alike, handing
 * each line with a date to the listener's onEvent and each dateless line to onLine. It also checks
 * that DateDetector.detectDate finds a date inside other text or returns null. The listener fills
 * two lists that are asserted only after process returns, and onError turns any per-file failure
 * into a test failure.
 */
package com.selnolia.lsc.scoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

import com.selnolia.lsc.scoop.event.Event;
import com.selnolia.lsc.scoop.parser.date.DateDetector;

public class SCoopTest {

	@Test
	public void folderOfPlainAndGzipLogsGivesOneEventPerLineWithItsDate() throws Exception {
		File dir = Files.createTempDirectory("scoop").toFile();
		// The blank line between the two dated lines yields neither an event nor a line: three
		// events in all (two here, one from the gzip file) and a single onLine entry.
		Files.write(new File(dir, "a.log").toPath(),
				"<13>Nov 25 16:04:12 host app: started\n\n2013-11-26 08:00:01 INFO ready\n".getBytes(StandardCharsets.UTF_8));
		try (OutputStream out = new GZIPOutputStream(new FileOutputStream(new File(dir, "b.log.gz")))) {
			out.write("25/Nov/2013:16:04:12 +0000 GET /\nno date here\n".getBytes(StandardCharsets.UTF_8));
		}
		List<String> events = new ArrayList<>();
		List<String> lines = new ArrayList<>();
		SCoop scoop = new SCoop(dir.getAbsolutePath());
		scoop.addListener(new ScoopListener() {
			public void onEvent(Event evt) {
				// Each event becomes month-day and time followed by the message, so assertions
				// need no year; the message is the whole original line, leading bracketed prefix
				// included.
				events.add(new SimpleDateFormat("MM-dd HH:mm:ss").format(evt.getDate()) + " " + evt.getMessage());
			}
			public void onLine(String msg) {
				lines.add(msg);
			}
			public void onError(File targetFile, Exception e) {
				throw new AssertionError(e);
			}
		});
		scoop.process();

		assertEquals(3, events.size());
		assertTrue(events.contains("11-25 16:04:12 <13>Nov 25 16:04:12 host app: started"));
		assertTrue(events.contains("11-26 08:00:01 2013-11-26 08:00:01 INFO ready"));
		// Only the suffix of the gzip line is checked, so the assertion holds whatever time zone
		// the formatted date lands in.
		assertTrue(events.stream().anyMatch(e -> e.endsWith("GET /")));
		assertEquals(List.of("no date here"), lines);
	}

	@Test
	public void detectorTriesFormatsInOrderAndGivesNullWithoutDate() throws Exception {
		// The expected Date is parsed in the default zone from the dash form, so the
		// slash-separated date found inside the surrounding words must come out as the same local
		// instant.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2013-11-25 16:04:12"),
				DateDetector.detectDate("at 2013/11/25 16:04:12 done"));
		assertEquals(null, DateDetector.detectDate("nothing to see"));
	}
}
