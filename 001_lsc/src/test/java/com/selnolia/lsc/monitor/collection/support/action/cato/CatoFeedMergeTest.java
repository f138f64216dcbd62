/*
 * Exercises the Cato feed path in three steps without network access. CatoFeedClient.parseFeedPage
 * turns a raw GraphQL body into a CatoAccountPage. CatoRecordExtractor flattens each account's
 * fieldsMap records into JSON objects tagged with their feed. CatoPageMerger writes each page to a
 * work directory and merges the pages into one time-ordered file. The bodies are built in the test
 * by eventsPage or given inline, and parameters builds the parsed monitor parameters that the
 * client needs.
 */
package com.selnolia.lsc.monitor.collection.support.action.cato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.lsc.TestHome;

/**
 * Cato feed pages as CatoCollector handles them: the client's response handling, record extraction
 * and the page merge. Pages are made here; nothing is sent to the Cato API, whose host is fixed in
 * the code. CatoLogCollection waits on the MonitorCollector cycle.
 */
public class CatoFeedMergeTest {

	@BeforeClass
	public static void home() {
		TestHome.get();
	}

	/**
	 * Builds eight parameter objects, each holding one value under mon_para_value, in the
	 * positional order that CatoParameterParser reads. The third holds two Base64 parts joined by
	 * a colon, the sixth the feed list, and the last a zone name and offset joined by a semicolon.
	 */
	private static CatoMonitorParameter parameters(String feeds) {
		String[] values = { "", "5", encode("api-key") + ":" + encode("4711"), "", "", feeds, "", "UTC;+00:00" };
		List<JSONObject> raw = new ArrayList<>();
		for (String value : values) {
			JSONObject param = new JSONObject();
			param.put("mon_para_value", value);
			raw.add(param);
		}
		return CatoParameterParser.parseParameters(raw);
	}

	private static String encode(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Wraps field maps in a single-account eventsFeed response whose fetchedCount is the number of
	 * maps. For example, two maps A and B give "records":[{"fieldsMap":A},{"fieldsMap":B}] under
	 * account 4711.
	 */
	private static String eventsPage(String marker, String... fieldsMaps) {
		return "{\"data\":{\"eventsFeed\":{\"marker\":\"" + marker + "\",\"fetchedCount\":" + fieldsMaps.length
				+ ",\"accounts\":[{\"id\":\"4711\",\"records\":[{\"fieldsMap\":" + String.join("},{\"fieldsMap\":", fieldsMaps)
				+ "}]}]}}}";
	}

	@Test
	public void twoEventPagesAreMergedInTimeOrder() throws Exception {
		CatoRecordExtractor extractor = new CatoRecordExtractor();
		Path work = Files.createTempDirectory("cato");
		// Both resources are closed before the finally block runs, so the work directory is
		// deleted only after the merger has released it.
		try (CatoFeedClient client = new CatoFeedClient(parameters("eventsFeed"), 1000, 1000);
				CatoPageMerger merger = new CatoPageMerger(extractor, work)) {
			CatoAccountPage first = client.parseFeedPage("eventsFeed", eventsPage("m1",
					"{\"time\":\"2024-01-01T00:00:03Z\",\"event_type\":\"Security\"}",
					"{\"time\":\"1704067201\",\"event_type\":\"Connectivity\"}"));
			CatoAccountPage second = client.parseFeedPage("eventsFeed", eventsPage("m2",
					"{\"event_type\":\"Routing\"}",
					"{\"time_str\":\"2024-01-01T09:00:02+09:00\",\"event_type\":\"Sockets\"}"));
			assertEquals("m1", first.getMarker());
			assertEquals(2, second.getFetchedCount());
			// A page reporting two fetched records is still flagged as having more pages.
			assertTrue(second.isHasMore());

			merger.writePage(extractor.extractRecords(first.getAccounts(), "eventsFeed"));
			merger.writePage(extractor.extractRecords(second.getAccounts(), "eventsFeed"));
			Path merged = merger.mergePages();

			List<String> types = new ArrayList<>();
			for (String line : Files.readAllLines(merged, StandardCharsets.UTF_8)) {
				JSONObject record = (JSONObject) new JSONParser().parse(line);
				// Every merged line carries the _feed tag added during extraction, which is how
				// records from different feeds stay tied to their source after the merge.
				assertEquals("eventsFeed", record.get("_feed"));
				types.add((String) record.get("event_type"));
			}
			// seconds, ISO and offset times compare as instants; the record without a time is last
			assertEquals(List.of("Connectivity", "Sockets", "Security", "Routing"), types);
			// The merged file is removed inside the try because Files.deleteIfExists in the
			// finally block throws on a directory that is not empty.
			Files.delete(merged);
		} finally {
			Files.deleteIfExists(work);
		}
	}

	@Test
	public void auditChangesAreNestedWithTheirJson() throws Exception {
		JSONArray accounts = (JSONArray) new JSONParser().parse("[{\"id\":\"4711\",\"records\":[{\"fieldsMap\":"
				+ "{\"creation_date\":\"2024-01-01T00:00:00Z\",\"change.After.rules\":\"[1,2]\",\"change.After.name\":\"{bad\"}}]}]");

		List<JSONObject> records = new CatoRecordExtractor().extractRecords(accounts, "auditFeed");

		JSONObject record = records.get(0);
		assertEquals("2024-01-01T00:00:00Z", record.get("primary_time"));
		assertFalse(record.containsKey("change.After.rules"));
		JSONObject after = (JSONObject) record.get("change.After");
		assertEquals(2, ((JSONArray) after.get("rules")).size());
		assertEquals("{bad", after.get("name"));
	}

	@Test
	public void graphQlErrorsFailThePage() {
		try (CatoFeedClient client = new CatoFeedClient(parameters("auditFeed"), 1000, 1000)) {
			client.parseFeedPage("auditFeed", "{\"errors\":[{\"message\":\"denied\"}],\"data\":{\"auditFeed\":{}}}");
			fail("a page with GraphQL errors must fail");
		} catch (CatoFeedException e) {
			assertEquals("auditFeed: GraphQL errors were returned (count=1)", e.getMessage());
		}
	}
}
