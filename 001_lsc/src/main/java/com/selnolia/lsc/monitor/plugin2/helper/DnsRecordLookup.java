/*
 * Queries one DNS server over UDP for a name's A, CNAME, NS, MX or PTR records, keeps the record
 * values in which a regular expression finds a match, and reports them as a "status,type,values"
 * string. execute notes the start time and passes it to lookupWithRetry. That method calls itself
 * again after each failed query, as long as both a retry cap and a total time budget allow. Each
 * successful attempt writes its outcome into the shared fields status, rrType, addresses and
 * result, which getResult reads once execute has returned.
 */
package com.selnolia.lsc.monitor.plugin2.helper;

import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.CNAMERecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.MXRecord;
import org.xbill.DNS.NSRecord;
import org.xbill.DNS.PTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

class DnsRecordLookup {
    private static final Logger logger = LogManager.getLogger(DnsRecordLookup.class);

    // DNS server IP address
    private String dnsServer;
    /**
     * Matched case-insensitively; any value other than CNAME, NS, MX or PTR, including A itself,
     * queries A records.
     */
    private String recordType;
    private String domainName;
    /**
     * An empty pattern means no record is examined, so every successful query then reports status
     * 0 with no values.
     */
    private String addressPattern;
    private int port;
    /**
     * Per-query timeout, cut down before each attempt to whatever is left of the total budget.
     */
    private int timeoutMillis = 2000;
    /**
     * Attempts run for counts 1 to 5 and count 6 stops, so at most five queries are sent.
     */
    private int maxRetries = 6;
    /**
     * Budget in milliseconds for all attempts and waits together, measured from the start of
     * execute.
     */
    private int totalTimeoutMillis;

    String status = "0";
    String rrType = "";
    String addresses = "";
    private String result = "";

    public DnsRecordLookup(String dnsIpAddress, String type, String domainAddress, String addressRexp, int port, int maxTimeout) {
        this.dnsServer = dnsIpAddress;
        this.recordType = type;
        this.domainName = domainAddress;
        this.addressPattern = addressRexp;
        this.port = port;
        this.totalTimeoutMillis = maxTimeout;
    }

    public void execute() {
        final long startTime = System.currentTimeMillis();
        lookupWithRetry(startTime, 1);
    }

    /**
     * When no successful query has set result, for example after timeouts or an exception, this
     * falls back to status 0; the fallback is then always "0,," because rrType and addresses
     * change only on a successful query.
     */
    public String getResult() {
        if (result.isEmpty()) {
            result = "0" + "," + rrType + "," + addresses;
        }
        return result;
    }

    private void lookupWithRetry(long startTime, int count) {
        try {
            if (count >= maxRetries) {
                return;
            }

            // sleep before retry query
            if (count == 2 || count == 3) {
                // Waits of 1, 1, 2 and 4 seconds come before attempts 2, 3, 4 and 5, and they use
                // up the total budget too.
                Thread.sleep(1 * 1000);
            } else if (count == 4) {
                Thread.sleep(2 * 1000);
            } else if (count == 5) {
                Thread.sleep(4 * 1000);
            }

            // Example: with a 5000 ms budget and 4500 ms already spent, 500 ms remain, so this
            // attempt times out after 500 ms instead of 2000; once 5000 ms or more are spent it
            // returns without querying.
            int timeout = this.timeoutMillis;
            long currentTime = System.currentTimeMillis();
            long endTimeMillis = startTime + totalTimeoutMillis - currentTime;
            if (endTimeMillis <= 0) {
                return;
            } else if (timeout > endTimeMillis) {
                timeout = (int) endTimeMillis;
            }

            Resolver resolver = new SimpleResolver(this.dnsServer); // using default SOCKET type (UDP).
            resolver.setPort(port);
            resolver.setTimeout(0, timeout); // using msec timeout for query

            int dnsType = Type.A;
            if (this.recordType.equalsIgnoreCase("CNAME")) { // Canonical name record
                dnsType = Type.CNAME;
            } else if (this.recordType.equalsIgnoreCase("NS")) { // Name server
                dnsType = Type.NS;
            } else if (this.recordType.equalsIgnoreCase("MX")) { // Mail exchange
                dnsType = Type.MX;
            } else if (this.recordType.equalsIgnoreCase("PTR")) { // reverse IP resolving
                dnsType = Type.PTR;
            }

            Lookup lookup = new Lookup(this.domainName, dnsType);
            lookup.setResolver(resolver);
            Record[] records = lookup.run();

            // Any lookup result other than SUCCESSFUL leads to a retry, whereas a successful
            // lookup whose records all fail the pattern does not retry and stays at status 0.
            if (lookup.getResult() == Lookup.SUCCESSFUL && records != null) {
                StringBuilder sb = new StringBuilder();
                if (!this.addressPattern.isEmpty()) {
                    Pattern p = Pattern.compile(this.addressPattern, Pattern.UNICODE_CHARACTER_CLASS);
                    for (Record record : records) {
                        String value = recordValue(record);
                        // Overwritten for every record whether it matches or not, so it ends with
                        // the numeric type code of the last record, for example "1" for A.
                        rrType = record.getRRsetType() + "";

                        // pattern match for IP address or target name
                        Matcher m = p.matcher(value);
                        if (m.find()) {
                            sb.append(" " + value);
                        }
                    }
                }
                if (sb.length() > 0) {
                    status = "1";
                    addresses = sb.toString().trim().replaceAll(" ", ",");
                }

                result = status + "," + rrType + "," + addresses;

            } else { // query retry
                count++;
                lookupWithRetry(startTime, count);
            }

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Returns the address text for A records and the target name for CNAME, NS, MX and PTR
     * records; any other record type falls back to its rdata text.
     */
    private static String recordValue(Record record) {
        if (record instanceof ARecord) {
            InetAddress inetAddress = ((ARecord) record).getAddress();
            return inetAddress.getHostAddress();
        } else if (record instanceof CNAMERecord) {
            return ((CNAMERecord) record).getTarget().toString();
        } else if (record instanceof NSRecord) {
            return ((NSRecord) record).getTarget().toString();
        } else if (record instanceof MXRecord) {
            return ((MXRecord) record).getTarget().toString();
        } else if (record instanceof PTRRecord) {
            return ((PTRRecord) record).getTarget().toString();
        }
        return record.rdataToString();
    }
}
