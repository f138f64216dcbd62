/*
 * Stores and restores two pieces of progress state for each collector through MyBatis mapped
 * statements: a marker for the events feed and a last-collect end time for the audit feed. Each
 * row is keyed by the collect id plus a feed key. load reads both values into an immutable
 * CatoState. save writes only the feed keys present in its map, opening a separate session for
 * each feed. Every write first checks for an existing row and then chooses insert or update.
 */
package com.selnolia.lsc.db.sync.service;

import com.selnolia.lsc.utils.date.DateUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.session.SqlSession;

public class CatoStateService extends SyncDataService {

	/**
	 * Immutable snapshot returned by load; either field may be null when nothing usable is stored.
	 */
	public static final class CatoState {
		private final String eventsMarker;
		private final String auditEndTime;

		public CatoState(String eventsMarker, String auditEndTime) {
			this.eventsMarker = eventsMarker;
			this.auditEndTime = auditEndTime;
		}

		public String getEventsMarker() {
			return eventsMarker;
		}

		public String getAuditEndTime() {
			return auditEndTime;
		}
	}

	public CatoStateService() {
		super();
	}

	protected CatoStateService(boolean init) {
		super(init);
	}

	/**
	 * Uses only the first audit row. A marker that is blank becomes null through trimToNull, so a
	 * feed with no stored state comes back as null.
	 */
	public CatoState load(int collectId) throws Exception {
		try (SqlSession session = getSession()) {
			Map<String, Object> markerParam = parameter(collectId, "eventsFeed");
			String marker = session.selectOne("sync.sql.selectMarkerHistory", markerParam);

			Map<String, Object> auditParam = parameter(collectId, "auditFeed");
			List<Map<String, Object>> rows = session.selectList("sync.sql.selectLastExecTimeByExecKey", auditParam);
			String auditEndTime = null;
			if (rows != null && !rows.isEmpty()) {
				Object value = rows.get(0).get("LAST_COLLECT_ENDTIME");
				// A whitespace-only end time counts as absent, so callers see null and never an
				// empty string.
				if (value != null && !String.valueOf(value).trim().isEmpty()) {
					auditEndTime = String.valueOf(value).trim();
				}
			}
			return new CatoState(StringUtils.trimToNull(marker), auditEndTime);
		}
	}

	/**
	 * A null or empty map does nothing. A key that is present with a null value still triggers a
	 * write, which stores an empty string.
	 */
	public void save(int collectId, Map<String, String> states, Date execTime) throws Exception {
		if (states == null || states.isEmpty()) {
			return;
		}

		if (states.containsKey("eventsFeed")) {
			saveEventsState(collectId, states.get("eventsFeed"), execTime);
		}

		if (states.containsKey("auditFeed")) {
			saveAuditState(collectId, states.get("auditFeed"), execTime);
		}
	}

	private void saveEventsState(int collectId, String marker, Date execTime) throws Exception {
		try (SqlSession session = getSession()) {
			saveMarker(session, collectId, marker);
			saveExecBookkeeping(session, collectId, "eventsFeed", "", execTime);
		}
	}

	private void saveAuditState(int collectId, String endTime, Date execTime) throws Exception {
		try (SqlSession session = getSession()) {
			saveExecBookkeeping(session, collectId, "auditFeed", endTime, execTime);
		}
	}

	/**
	 * Reads before writing, so the first save for a collect id inserts and later saves update. A
	 * null marker is stored as an empty string, which load then reads back as null.
	 */
	private void saveMarker(SqlSession session, int collectId, String marker) {
		Map<String, Object> params = parameter(collectId, "eventsFeed");
		String currentMarker = session.selectOne("sync.sql.selectMarkerHistory", params);
		params.put("marker", marker == null ? "" : marker);
		if (currentMarker == null) {
			session.insert("sync.sql.insertMarkerHistory", params);
		} else {
			session.update("sync.sql.updateMarkerHistory", params);
		}
	}

	/**
	 * The events feed passes an empty end time. An existing row is changed by two separate update
	 * statements, one for the end time and one for the execution time.
	 */
	private void saveExecBookkeeping(
			SqlSession session,
			int collectId,
			String lastExecKey,
			String endTime,
			Date execTime) {
		Map<String, Object> params = parameter(collectId, lastExecKey);
		List<Map<String, Object>> rows = session.selectList("sync.sql.selectLastExecTimeByExecKey", params);
		params.put("endTime", endTime == null ? "" : endTime);
		// Stored as text in yyyy-MM-dd HH:mm:ss form, not as a Date.
		params.put("lastExecDate", DateUtil.formatDate(execTime, "yyyy-MM-dd HH:mm:ss"));
		// The interval-update flag is reset to 0 on every write.
		params.put("intvUpdFlg", 0);
		if (rows == null || rows.isEmpty()) {
			session.insert("sync.sql.insertLastExecTime", params);
		} else {
			session.update("sync.sql.updateLastCollectEndTimeByExecKey", params);
			session.update("sync.sql.updateLastExecTimeByExecKey", params);
		}
	}

	/**
	 * Builds a fresh map on every call, because callers add more keys to it before running
	 * statements.
	 */
	private Map<String, Object> parameter(int collectId, String lastExecKey) {
		Map<String, Object> params = new HashMap<>();
		params.put("collectId", collectId);
		params.put("lastExecKey", lastExecKey);
		return params;
	}
}
