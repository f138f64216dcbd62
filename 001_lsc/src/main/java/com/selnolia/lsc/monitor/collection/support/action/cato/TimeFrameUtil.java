/*
 * Splits and labels time spans along UTC calendar-month boundaries, working at whole-second
 * precision. splitByMonth cuts an interval into TimeRange pieces, one per month touched.
 * formatRangeName renders one piece as a single-month label and rejects a span that crosses a
 * month. createFrameAround builds a one-minute window that stays inside one UTC month, so
 * formatRangeName can always label its result.
 */
package com.selnolia.lsc.monitor.collection.support.action.cato;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TimeFrameUtil {
  /**
   * Gives the year-month part of the label; timeFormatter gives the day and time of each end.
   */
  private static final DateTimeFormatter monthFormatter = DateTimeFormatter.ofPattern("yyyy-MM");
  private static final DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("dd/HH:mm:ss");

  /**
   * Returns an empty list when either bound is null or start is not strictly before end. Each
   * piece except the last ends one second before the next month begins. For example, the 20th of
   * one month to the 5th of the month after next gives three pieces: 20th to the last day at
   * 23:59:59, the 1st to the last day at 23:59:59, and the 1st at 00:00:00 to the 5th.
   */
  public static List<TimeRange> splitByMonth(Instant start, Instant end) {
    if (start == null || end == null || !start.isBefore(end)) {
      return Collections.emptyList();
    }
    List<TimeRange> ranges = new ArrayList<>();
    // Sub-second parts are dropped, so two instants inside the same second become equal and the
    // result is empty.
    Instant current = start.truncatedTo(ChronoUnit.SECONDS);
    Instant finalEnd = end.truncatedTo(ChronoUnit.SECONDS);

    while (current.isBefore(finalEnd)) {
      OffsetDateTime currentUtc = current.atOffset(ZoneOffset.UTC);
      Instant nextMonth = currentUtc.withDayOfMonth(1)
          .withHour(0)
          .withMinute(0)
          .withSecond(0)
          .withNano(0)
          .plusMonths(1)
          .toInstant();
      // If end falls exactly on a month start, the last piece stops one second earlier. The loop
      // then sets current equal to finalEnd and exits, so that boundary second is never covered.
      Instant rangeEnd = nextMonth.isAfter(finalEnd) ? finalEnd : nextMonth.minusSeconds(1);
      ranges.add(new TimeRange(current, rangeEnd));
      if (!rangeEnd.isBefore(finalEnd)) {
        break;
      }
      current = nextMonth;
    }

    return ranges;
  }

  /**
   * Builds "utc.yyyy-MM-{dd/HH:mm:ss--dd/HH:mm:ss}". For example, 08:00:00 to 08:01:00 on the 5th
   * gives "utc.<year>-<month>-{05/08:00:00--05/08:01:00}".
   */
  public static String formatRangeName(Instant start, Instant end) {
    OffsetDateTime startUtc = start.truncatedTo(ChronoUnit.SECONDS).atOffset(ZoneOffset.UTC);
    OffsetDateTime endUtc = end.truncatedTo(ChronoUnit.SECONDS).atOffset(ZoneOffset.UTC);
    if (startUtc.getYear() != endUtc.getYear()) {
      throw new IllegalArgumentException("Cato timeFrame cannot span UTC months");
    }
    if (startUtc.getMonthValue() != endUtc.getMonthValue()) {
      throw new IllegalArgumentException("Cato timeFrame cannot span UTC months");
    }
    return "utc." + startUtc.format(monthFormatter)
        + "-{"
        + startUtc.format(timeFormatter)
        + "--"
        + endUtc.format(timeFormatter)
        + "}";
  }

  /**
   * Prefers the minute after now. Only when that crosses into the next UTC month, as in a month's
   * last minute, does it use the minute before now.
   */
  public static TimeRange createFrameAround(Instant now) {
    Instant forwardEnd = now.plus(1, ChronoUnit.MINUTES);
    if (sameUtcMonth(now, forwardEnd)) {
      return new TimeRange(now, forwardEnd);
    }

    Instant backwardStart = now.minus(1, ChronoUnit.MINUTES);
    if (sameUtcMonth(backwardStart, now)) {
      return new TimeRange(backwardStart, now);
    }

    throw new IllegalArgumentException("Unable to create a single-month timeFrame");
  }

  /**
   * Year is compared as well as month, because the same month number in different years is a
   * different month.
   */
  private static boolean sameUtcMonth(Instant first, Instant second) {
    OffsetDateTime firstUtc = first.atOffset(ZoneOffset.UTC);
    OffsetDateTime secondUtc = second.atOffset(ZoneOffset.UTC);
    if (firstUtc.getYear() != secondUtc.getYear()) {
      return false;
    }
    return firstUtc.getMonthValue() == secondUtc.getMonthValue();
  }

  /**
   * Holds the two instants as given, without checking their order.
   */
  public static final class TimeRange {
    private final Instant start;
    private final Instant end;

    public TimeRange(Instant start, Instant end) {
      this.start = start;
      this.end = end;
    }

    public Instant getStart() {
      return start;
    }

    public Instant getEnd() {
      return end;
    }
  }
}
