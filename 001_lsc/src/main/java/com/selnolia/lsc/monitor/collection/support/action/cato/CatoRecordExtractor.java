/*
 * Turns raw account pages into flat records and converts their timestamps for ordering.
 * extractRecords walks accounts, their records arrays and each record's fieldsMap. It copies each
 * fieldsMap and tags the copy with the feed name and a primary_time. For auditFeed it also folds
 * prefixed change keys into nested objects. toEpochMillis turns that primary_time into
 * milliseconds, and CatoPageMerger sorts by the result.
 */
package com.selnolia.lsc.monitor.collection.support.action.cato;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class CatoRecordExtractor {
    private static final Logger logger = LogManager.getLogger(CatoRecordExtractor.class);
    private final JSONParser parser = new JSONParser();

    /**
     * A null accounts array gives an empty list, and entries without records or fieldsMap are
     * skipped. A value of the wrong JSON type throws CatoFeedException naming the feed.
     */
    public List<JSONObject> extractRecords(JSONArray accounts, String feedName) throws CatoFeedException {
        List<JSONObject> records = new ArrayList<>();
        if (accounts == null) {
            return records;
        }
        for (Object accountValue : accounts) {
            if (!(accountValue instanceof JSONObject)) {
                throw new CatoFeedException(feedName + ": account is not an object");
            }
            Object recordsValue = ((JSONObject) accountValue).get("records");
            if (recordsValue == null) {
                continue;
            }
            if (!(recordsValue instanceof JSONArray)) {
                throw new CatoFeedException(feedName + ": records is not an array");
            }
            for (Object recordValue : (JSONArray) recordsValue) {
                if (!(recordValue instanceof JSONObject)) {
                    throw new CatoFeedException(feedName + ": record is not an object");
                }
                Object fieldsMapValue = ((JSONObject) recordValue).get("fieldsMap");
                if (fieldsMapValue == null) {
                    continue;
                }
                if (!(fieldsMapValue instanceof JSONObject)) {
                    throw new CatoFeedException(feedName + ": fieldsMap is not an object");
                }
                // Shallow copy, so keys added or removed below do not alter the parsed page's
                // top-level map.
                JSONObject record = copyRecord((JSONObject) fieldsMapValue);
                record.put("_feed", feedName);
                // primary_time is set only when a source field exists; without it the record later
                // sorts last in CatoPageMerger.
                Object primaryTime = findPrimaryTime(record, feedName);
                if (primaryTime != null) {
                    record.put("primary_time", primaryTime);
                }
                if ("auditFeed".equals(feedName)) {
                    nestChanges(record, "change.After.",
                        "change.After");
                    nestChanges(record, "change.Before.",
                        "change.Before");
                }
                records.add(record);
            }
        }
        return records;
    }

    /**
     * Tries a JSON number, numeric text, an ISO instant ending in Z, then an ISO date-time with an
     * offset such as +09:00. Anything else, including blank text, returns null. Fractional numbers
     * are truncated by longValue.
     */
    public Long toEpochMillis(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            long number = ((Number) value).longValue();
            return normalizeEpoch(number);
        }
        String text = String.valueOf(value).trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return normalizeEpoch(Long.parseLong(text));
        } catch (NumberFormatException ignored) {
            // Not a numeric timestamp.
        }
        try {
            return Instant.parse(text).toEpochMilli();
        } catch (DateTimeParseException ignored) {
            // Not an ISO instant; try a timestamp with an offset.
        }
        try {
            return OffsetDateTime.parse(text).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /**
     * Values below 100000000000 in magnitude are multiplied by 1000, so 1700000000 becomes
     * 1700000000000; larger values pass through unchanged.
     */
    private long normalizeEpoch(long value) {
        return Math.abs(value) < 100000000000L ? value * 1000 : value;
    }

    /**
     * eventsFeed prefers time and falls back to time_str; every other feed uses creation_date.
     */
    private Object findPrimaryTime(JSONObject record, String feedName) {
        if ("eventsFeed".equals(feedName)) {
            Object time = record.get("time");
            return time != null ? time : record.get("time_str");
        }
        return record.get("creation_date");
    }

    private JSONObject copyRecord(JSONObject source) {
        JSONObject copy = new JSONObject();
        copy.putAll(source);
        return copy;
    }

    /**
     * Moves prefixed keys into one nested object, so change.After.name becomes name inside
     * change.After. Nothing happens if the target already exists or no key matches. Matched keys
     * are removed only after the loop, so the entry set is not modified while iterating.
     */
    private void nestChanges(JSONObject record, String prefix, String targetField) {
        if (record.containsKey(targetField)) {
            return;
        }
        JSONObject changes = new JSONObject();
        List<String> matchedKeys = new ArrayList<>();
        Iterator<?> iterator = record.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iterator.next();
            String key = String.valueOf(entry.getKey());
            if (key.startsWith(prefix)) {
                changes.put(key.substring(prefix.length()), parseEmbeddedJson(entry.getValue()));
                matchedKeys.add(key);
            }
        }
        if (changes.isEmpty()) {
            return;
        }
        for (String key : matchedKeys) {
            record.remove(key);
        }
        record.put(targetField, changes);
    }

    /**
     * Only strings whose trimmed text starts with [ or { are parsed. Other values, and text that
     * fails to parse, are returned unchanged.
     */
    private Object parseEmbeddedJson(Object value) {
        if (!(value instanceof String)) {
            return value;
        }
        String text = ((String) value).trim();
        if (!(text.startsWith("[") || text.startsWith("{"))) {
            return value;
        }
        try {
            return parser.parse(text);
        } catch (ParseException e) {
            logger.debug("Cato change value was kept as text because JSON parsing failed");
            return value;
        }
    }

}
