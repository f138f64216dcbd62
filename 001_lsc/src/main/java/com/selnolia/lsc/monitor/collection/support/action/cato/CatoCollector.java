/*
 * Runs one collection: loads the monitor's saved feed state, pages through each configured feed
 * with one shared feed client, writes every page's extracted records through one page merger, and
 * returns the merged file with the new state per feed. Any feed name other than eventsFeed is
 * treated as the audit feed. checkConnectivity sends one request per feed and reports each outcome
 * without throwing.
 */
package com.selnolia.lsc.monitor.collection.support.action.cato;

import com.selnolia.lsc.db.sync.service.CatoStateService;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;

public class CatoCollector {

	private static final Logger LOG = LogManager.getLogger(CatoCollector.class);

	/**
	 * Page cap for one events run or one audit time range; hitting it without a stop condition
	 * throws CatoFeedException.
	 */
	private static final int MAX_PAGES_PER_STREAM = 100000;

	private final CatoStateService stateService;

	private final CatoRecordExtractor transformer;

	public CatoCollector() {
		this(new CatoStateService(), new CatoRecordExtractor());
	}

	CatoCollector(CatoStateService stateService, CatoRecordExtractor transformer) {
		this.stateService = stateService;
		this.transformer = transformer;
	}

	/**
	 * New states are only gathered into the result here, not saved. If any feed throws, the whole
	 * call fails and the states gathered so far are dropped. Events state is the last marker, and
	 * audit state is collectionStart in ISO-8601 form, which resolveAuditStart parses back on a
	 * later run.
	 */
	public CollectionResult collect(int monitorId, CatoMonitorParameter parameters,
			Instant collectionStart, int connectTimeout, int requestTimeout) throws Exception {

		CatoStateService.CatoState state = stateService.load(monitorId);

		Map<String, String> pendingStates = new HashMap<>();
		// Both resources close when the block ends, merger first, so mergePages has to run inside
		// the block.
		try (CatoFeedClient client = new CatoFeedClient(parameters, connectTimeout, requestTimeout);
				CatoPageMerger merger = createMerger()) {

			for (String feedName : parameters.getFeeds()) {
				if ("eventsFeed".equals(feedName)) {
					String marker = collectEventsPages(client, merger, state.getEventsMarker(), collectionStart);
					pendingStates.put(feedName, marker);
				} else {
					collectAuditPages(client, merger, state.getAuditEndTime(), collectionStart);
					pendingStates.put(feedName, collectionStart.toString());
				}
			}

			Path mergedFile = merger.mergePages();
			return new CollectionResult(mergedFile, pendingStates);
		}
	}

	/**
	 * Each feed gets one request with an empty marker. A failure is logged and its message is
	 * stored instead of OK, so one failing feed does not stop the others.
	 */
	public Map<String, String> checkConnectivity(CatoMonitorParameter parameters,
			Instant now, int connectTimeout, int requestTimeout) {
		Map<String, String> results = new HashMap<>();
		try (CatoFeedClient client = new CatoFeedClient(parameters, connectTimeout, requestTimeout)) {
			for (String feedName : parameters.getFeeds()) {
				try {
					if ("eventsFeed".equals(feedName)) {
						client.fetchEvents("");
					} else {
						TimeFrameUtil.TimeRange range = TimeFrameUtil.createFrameAround(now);
						client.fetchAudit("", TimeFrameUtil.formatRangeName(
								range.getStart(), range.getEnd()));
					}
					results.put(feedName, "OK");
				} catch (Exception e) {
					LOG.error("Cato connectivity check failed: feed={}", feedName, e);
					results.put(feedName, e.getMessage());
				}
			}
		}
		return results;
	}

	/**
	 * Overridable; the default work directory is temp under the application home, made absolute
	 * and normalized.
	 */
	protected CatoPageMerger createMerger() throws IOException {
		Path workDir = Paths.get(ApplicationConfigUtil.getHomeDirectory(), "temp").toAbsolutePath().normalize();
		return new CatoPageMerger(transformer, workDir);
	}

	/**
	 * Pages forward from the saved marker, or from an empty one when none is saved. Each page is
	 * written before the stop checks, so its records are kept. It stops when fetchedCount is zero
	 * or once a record time reaches collectionStart, and it throws if the marker repeats.
	 */
	private String collectEventsPages(CatoFeedClient client, CatoPageMerger merger,
			String savedMarker, Instant collectionStart) throws CatoFeedException, IOException {

		String marker = savedMarker == null ? "" : savedMarker;
		for (int page = 0; page < MAX_PAGES_PER_STREAM; page++) {
			CatoAccountPage feedPage = client.fetchEvents(marker);
			List<JSONObject> records = transformer.extractRecords(
					feedPage.getAccounts(), "eventsFeed");
			merger.writePage(records);

			String nextMarker = feedPage.getMarker();
			if (feedPage.getFetchedCount() == 0) {
				return nextMarker;
			}
			// Example: the request sent m1 and got m1 back; without this check the same page would
			// repeat until the page limit.
			if (marker.equals(nextMarker)) {
				throw new CatoFeedException("eventsFeed: marker did not advance");
			}
			marker = nextMarker;

			// Stop once the page has reached records at or after the collection start
			Long latestPageTime = latestRecordTime(records);
			if (latestPageTime != null && latestPageTime >= collectionStart.toEpochMilli()) {
				return marker;
			}
		}

		LOG.error("eventsFeed: page limit exceeded. lastMarker={}", marker);
		throw new CatoFeedException("eventsFeed: page limit exceeded");
	}

	private void collectAuditPages(CatoFeedClient client, CatoPageMerger merger,
			String savedEndTime, Instant collectionStart) throws CatoFeedException, IOException {

		Instant rangeStart = resolveAuditStart(savedEndTime, collectionStart);
		// A start that is not before collectionStart, such as a saved end time equal to it,
		// fetches nothing.
		if (!rangeStart.isBefore(collectionStart)) {
			return;
		}

		List<TimeFrameUtil.TimeRange> ranges = TimeFrameUtil.splitByMonth(rangeStart, collectionStart);
		for (TimeFrameUtil.TimeRange range : ranges) {
			String marker = "";
			String timeFrame = TimeFrameUtil.formatRangeName(range.getStart(), range.getEnd());
			boolean completed = false;
			for (int page = 0; page < MAX_PAGES_PER_STREAM; page++) {
				CatoAccountPage feedPage = client.fetchAudit(marker, timeFrame);
				List<JSONObject> records = transformer.extractRecords(
						feedPage.getAccounts(), "auditFeed");
				merger.writePage(records);

				// A range ends on an empty page or when hasMore is false. Only this break sets
				// completed, so leaving the loop any other way means the page limit was hit.
				if (feedPage.getFetchedCount() == 0 || !feedPage.isHasMore()) {
					completed = true;
					break;
				}
				if (marker.equals(feedPage.getMarker())) {
					throw new CatoFeedException("auditFeed: marker did not advance");
				}
				marker = feedPage.getMarker();
			}
			if (!completed) {
				LOG.error("auditFeed: page limit exceeded. timeFrame={}, lastMarker={}",
						timeFrame, marker);
				throw new CatoFeedException("auditFeed: page limit exceeded");
			}
		}
	}

	/**
	 * With no saved end time, the start is one minute before collectionStart; an unparsable saved
	 * value throws rather than restarting.
	 */
	private Instant resolveAuditStart(String savedEndTime, Instant collectionStart)
			throws CatoFeedException {

		Instant start;
		if (savedEndTime == null) {
			start = collectionStart.minusSeconds(60L);
		} else {
			try {
				start = Instant.parse(savedEndTime);
			} catch (DateTimeParseException e) {
				throw new CatoFeedException("auditFeed: invalid saved end time", e);
			}
		}

		// The start is clamped to one year (less one hour) before the collection start
		Instant minimumStart = collectionStart.atOffset(ZoneOffset.UTC)
				.minusYears(1L)
				.plusHours(1L)
				.toInstant();
		// Example: a saved time two years back is raised to collectionStart less one year plus one
		// hour, in UTC; a saved time one day back is kept.
		return start.isBefore(minimumStart) ? minimumStart : start;
	}

	/**
	 * Returns the greatest primary_time in epoch millis among the records that can be converted,
	 * else null. Example: 1000, an unconvertible value and 3000 give 3000; an empty list gives
	 * null with no warning.
	 */
	private Long latestRecordTime(List<JSONObject> records) {
		Long latest = null;
		for (JSONObject record : records) {
			Long current = transformer.toEpochMillis(record.get("primary_time"));
			if (current != null && (latest == null || current > latest)) {
				latest = current;
			}
		}
		if (latest == null && !records.isEmpty()) {
			LOG.warn("eventsFeed page contained no valid record time: count={}", records.size());
		}
		return latest;
	}
}
