package com.selnolia.lsc.server.syslog.event;

import java.net.InetAddress;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.joda.time.format.DateTimeFormatter;
import org.graylog2.syslog4j.server.impl.event.structured.StructuredSyslogServerEvent;

/**
 * Structured syslog event that also accepts classic BSD-style timestamps.
 *
 */
public class RfcSyslogServerEvent extends StructuredSyslogServerEvent {

    /**
     * Constructor.
     *
     * @param message string
     * @param inetAddress address
     */
    public RfcSyslogServerEvent(final String message, final InetAddress inetAddress) {
        super(message, inetAddress);
    }

    /**
     * Parse priorities.
     */
    @Override
    protected void parsePriority() {

        if (this.message.charAt(0) != '<') {
            return;
        }
        int i = this.message.indexOf(">");
        // The closing '>' must sit at index 1 to 4, so the priority has at most three digits. "<>"
        // yields an empty string, which fails to parse and is ignored.
        if (i > 4 || i <= -1) {
            return;
        }

        String priorityStr = this.message.substring(1, i);
        int priority = 0;
        try {
            priority = Integer.parseInt(priorityStr);
            // The priority packs facility * 8 + level. For example, <134> gives facility 16 and
            // level 6.
            this.facility = priority >> 3;
            this.level = priority - (this.facility << 3);

            this.message = this.message.substring(i + 1);

            // 다음 " "의 위치를 찾는다.
            i = this.message.indexOf(' ');

            // Drops the version token after the priority, unless it starts with a letter as a
            // classic month name does. If there is no space, indexOf gives -1 and the whole
            // message is kept.
            if (this.message.isEmpty() || !Character.isLetter(this.message.charAt(0))) {
                this.message = this.message.substring(i + 1);
            }
            // The date is parsed only when the priority parsed. On a bad priority the message is
            // left as it was.
            parseFormattedDate(this.message);
        } catch (NumberFormatException e) {
            // invalid priority is ignored
        }
    }

    /**
     * Parse formatted date.
     *
     * @param theMessage target message
     */
    protected void parseFormattedDate(final String theMessage) {

        int i = theMessage.indexOf(' ');

        // Without a space no date is parsed, and the date fields are left unchanged.
        if (i > -1) {
            String dateString = theMessage.substring(0, i).trim();
            try {
                DateTimeFormatter formatter = this.getDateTimeFormatter();
                this.dateTime = formatter.parseDateTime(dateString);
                this.date = this.dateTime.toDate();
            } catch (Exception e) {
                // Tries the classic form next, then parseDateAndStrip only if that throws.
                try {
                    parseClassicDate(theMessage);
                } catch (ParseException pe) {
                    parseDateAndStrip(theMessage);
                }
            }
        }
    }

    /**
     * Parse classic date (Jul 17 14:00:00).
     *
     * @param theMessage target message
     * @throws ParseException If fail parsing date
     */
    protected void parseClassicDate(final String theMessage) throws ParseException {

        // "Jul 17 14:00:00" is 15 characters. These early returns leave the date unset without
        // throwing, so parseDateAndStrip is not reached.
        if (theMessage.length() < 16) {
            return;
        }
        if (theMessage.charAt(3) != ' ' || theMessage.charAt(6) != ' ') {
            return;
        }
        // Classic timestamps carry no year, so the current year is appended. A December message
        // received in January therefore gets the new year.
        String year = Integer.toString(Calendar.getInstance().get(Calendar.YEAR));
        String originalDate = theMessage.substring(0, 15) + " " + year;

        // Locale.ENGLISH lets month abbreviations such as "Jul" parse whatever the default locale.
        DateFormat dateFormat = new SimpleDateFormat("MMM dd HH:mm:ss yyyy", Locale.ENGLISH);
        try {
            this.date = dateFormat.parse(originalDate);
        } catch (ParseException e) {
            throw e;
        }
    }

    /**
     * Parse date, falling back to the parent's date parsing.
     *
     * @param theMessage target message
     */
    protected void parseDateAndStrip(String theMessage) {

        int i = theMessage.indexOf(' ');

        if (i > -1) {
            String dateString = theMessage.substring(0, i).trim();
            try {
                DateTimeFormatter formatter = this.getDateTimeFormatter();
                this.dateTime = formatter.parseDateTime(dateString);
                this.date = this.dateTime.toDate();
                theMessage = theMessage.substring(dateString.length() + 1);
            } catch (Exception e) {
                // On failure the parent's own date parsing runs.
                super.parseDate();
            }
        }
    }
}
