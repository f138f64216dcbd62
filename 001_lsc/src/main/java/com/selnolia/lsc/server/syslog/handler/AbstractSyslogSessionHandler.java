/*
 * Shared logic for syslog session handlers: deciding which registered application receives an
 * incoming event, formatting an event as text, turning facility and severity codes into names, and
 * keeping the newest excluded message for each device in the shared store. findMatchingApplication
 * looks up the sender's applications and sorts them by registration time. It then keeps those
 * whose facility and level match, drops those whose exclusion patterns hit, and applies inclusion
 * patterns. Its finally block logs an unregistered-device warning depending on how the lookup
 * ended. recordExclusion does its read-modify-write of the shared list under the SharedDataStore
 * class lock.
 */
package com.selnolia.lsc.server.syslog.handler;

import com.google.common.collect.Lists;
import com.selnolia.lsc.db.collect.vo.SyslogApplicationMgmtVO;
import com.selnolia.lsc.db.collect.vo.SyslogOptionMgmtVO;
import com.selnolia.lsc.global.SharedDataStore;
import com.selnolia.lsc.global.SyslogMessage;
import com.selnolia.lsc.server.syslog.SyslogApplicationManager;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.graylog2.syslog4j.server.SyslogServerEventIF;
import org.graylog2.syslog4j.server.SyslogServerIF;
import org.graylog2.syslog4j.server.SyslogServerSessionEventHandlerIF;
import org.graylog2.syslog4j.util.SyslogUtility;

/**
 * Abstract Syslog session handler class.
 *
 */
public abstract class AbstractSyslogSessionHandler implements SyslogServerSessionEventHandlerIF {

    /**
     * Logger instance.
     */
    private static final Logger LOGGER = LogManager.getLogger(AbstractSyslogSessionHandler.class);

    /**
     * Nothing is held at this level, so there is nothing to release.
     */
    @Override
    public void destroy(final SyslogServerIF syslogServer) {
    }

    /**
     * Get source IP.
     *
     * @param socketAddress address
     * @return IP
     */
    protected String getSourceIp(final SocketAddress socketAddress) {
        // The cast comes before the null check: a null address casts to null and returns null,
        // while a non-Inet address would throw ClassCastException.
        InetSocketAddress isa = (InetSocketAddress) socketAddress;
        if (isa == null) {
            return null;
        }
        return isa.getAddress().getHostAddress();
    }

    /**
     * Find matching application.
     *
     * @param socketAddress address
     * @param syslogEvent event
     * @param createNullObject boolean
     * @return SyslogApplicationMgmtVO
     */
    protected SyslogApplicationMgmtVO findMatchingApplication(final SocketAddress socketAddress, final SyslogServerEventIF syslogEvent,
            final boolean createNullObject) {
        // Read by the finally block after the return value is fixed; each exit path sets it to say
        // whether the sender should be reported as unregistered.
        boolean needToPrintUnregisterMessage = false;
        try {
            /*
             * server/syslog/SyslogApplicationManager Class 를 통해 Socket Address를 Key 값으로 가지는 List<SyslogApplicationMgmtVO>
             * Object를 반환 받는다.
             */

            /*
             * syslogEvent가 없으면 수신 정책과 관계없이 기본 Application 을 반환한다.
             */
            if (syslogEvent == null) {
                needToPrintUnregisterMessage = true;
                // With no event there is nothing to match, so a default application is returned
                // regardless of createNullObject.
                return createDefaultApplication(socketAddress);
            }

            List<SyslogApplicationMgmtVO> syslogList = SyslogApplicationManager.instance().getSyslogReceive(socketAddress);

            if (syslogList == null || syslogList.size() == 0) {
                // No application is registered for this sender; createNullObject chooses between a
                // default placeholder and null, and either way a warning is logged.
                needToPrintUnregisterMessage = true;
                if (createNullObject) {
                    return createDefaultApplication(socketAddress);
                }
                return null;
            }

            // 최초 등록인지 확인 하기 위해 등록 시간으로 순소 정렬 한다.
            Collections.sort(syslogList, new Comparator() {
                // Compares regDate strings parsed as yyyy-MM-dd HH:mm:ss. If either fails to
                // parse, the error is logged and the pair counts as equal, so the stable
                // Collections.sort leaves them in their current relative order. The sort reorders
                // the manager's returned list in place.
                public int compareByRegDate(final SyslogApplicationMgmtVO syslogApp1, final SyslogApplicationMgmtVO syslogApp2) {
                    Date date1 = null;
                    Date date2 = null;
                    try {
                        date1 = DateUtils.parseDate(syslogApp1.getRegDate(), "yyyy-MM-dd HH:mm:ss");
                        date2 = DateUtils.parseDate(syslogApp2.getRegDate(), "yyyy-MM-dd HH:mm:ss");
                        return date1.compareTo(date2);
                    } catch (Exception e) {
                        LOGGER.error(e.getMessage(), e);
                    }
                    return 0;
                }

                @Override
                public int compare(final Object arg0, final Object arg1) {
                    // The raw Comparator receives Objects, so both arguments are cast before
                    // comparing.
                    return compareByRegDate((SyslogApplicationMgmtVO) arg0, (SyslogApplicationMgmtVO) arg1);
                }
            });

            // Missing or non-numeric settings fall back to 0 (disabled), 23 (local7 in
            // facilityName) and 7 (debug in severityName).
            int allowNullFac = NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("syslog.allow.no.facility.severity"), 0);
            int defaultFac = NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("syslog.default.facility.code"), 23);
            int defaultSea = NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("syslog.default.severity.code"), 7);

            String syslogMessage = syslogEvent.getMessage();
            int facility = syslogEvent.getFacility();
            int level = syslogEvent.getLevel();

            // When set to 1, a facility or level of -1 is matched as the configured default. For
            // example, facility -1 and level 3 is matched as 23 and 3. The event itself is
            // unchanged, so the warning still prints -1.
            if (allowNullFac == 1) {
                if (facility == -1) {
                    facility = defaultFac;
                }
                if (level == -1) {
                    level = defaultSea;
                }
            }

            // Counts applications that matched facility and level but were then dropped by an
            // exclusion keyword.
            int excludedCount = 0;

            // 설정된 정책과 매칭되는 리스트를 뽑아낸다.
            List<SyslogApplicationMgmtVO> matchedList = Lists.newArrayList();

            for (SyslogApplicationMgmtVO syslogApp : syslogList) {
                SyslogOptionMgmtVO syslogOpt = syslogApp.getOption();
                // Both sets must contain the event's values. For example, facility 4 with level 6
                // needs 4 in facilities and 6 in priorities.
                if (syslogOpt.getFacilities().contains(facility) && syslogOpt.getPriorities().contains(level)) {
                    boolean isExclude = false;
                    List<String> keywordList = syslogOpt.getExcFilters();
                    for (String keyword : keywordList) {
                        // case insensitive 인 경우
                        if (syslogOpt.getExcCaseInsensitive() == 1) {
                            // The inline (?i) flag makes this one pattern case-insensitive.
                            keyword = "(?i)" + keyword;
                        }
                        // keyword의 포함 조건은 OR 이다.
                        Pattern p = Pattern.compile(keyword, Pattern.DOTALL | Pattern.MULTILINE | Pattern.UNICODE_CHARACTER_CLASS);
                        // Each keyword is compiled as a regex on every call and searched anywhere
                        // in the message, so one hit is enough to exclude the application.
                        Matcher m = p.matcher(syslogMessage);
                        if (m.find()) {
                            isExclude = true;
                            break;
                        }
                    }
                    if (isExclude) {
                        excludedCount++;
                    } else {
                        matchedList.add(syslogApp);
                    }
                }
            }

            // Any exclusion implies the device is known, so no warning is logged. Otherwise an
            // empty matched list means nothing accepts this facility and level, and the warning is
            // logged.
            if (excludedCount > 0) {
                needToPrintUnregisterMessage = false;
            } else if (matchedList.isEmpty()) {
                needToPrintUnregisterMessage = true;
            }

            // Null here means no application takes the event, either because all candidates were
            // excluded or because none matched.
            if (matchedList.isEmpty()) {
                return null;
            }

            // Set as soon as any matched application has at least one inclusion keyword; this
            // decides below whether an unmatched message is dropped.
            boolean hasIncludeFilterSetting = false;

            // Applications are tried in registration order, so the earliest-registered one whose
            // inclusion keyword matches wins.
            for (SyslogApplicationMgmtVO syslogApp : matchedList) {
                boolean isTarget = false;
                SyslogOptionMgmtVO syslogOpt = syslogApp.getOption();

                List<String> keywordList = syslogOpt.getFilters();
                for (String keyword : keywordList) {
                    hasIncludeFilterSetting = true;
                    // case insensitive 인 경우
                    if (syslogOpt.getCaseInsensitive() == 1) {
                        keyword = "(?i)" + keyword;
                    }
                    // keyword의 포함 조건은 OR 이다.
                    Pattern p = Pattern.compile(keyword, Pattern.DOTALL | Pattern.MULTILINE | Pattern.UNICODE_CHARACTER_CLASS);
                    Matcher m = p.matcher(syslogMessage);
                    if (m.find()) {
                        isTarget = true;
                        break;
                    }
                }

                if (isTarget) {
                    return syslogApp;
                }
            }
            /*
             * Include 정책이 한 개 이상 설정되어 있지만 포함 대상이 아닌 경우.
             */
            if (hasIncludeFilterSetting) {
                // Some inclusion filter exists but none matched, so the event is dropped. This
                // happens even if another matched application has no filters at all.
                return null;
            }

           /*
            * include filter 정책이 모두 없는 경우,
            */
           SyslogApplicationMgmtVO decided = matchedList.get(0);
           // No matched application has inclusion keywords, so the earliest-registered match is
           // used.
           return decided;
        } finally {
            // Runs after every return, including the early ones, and reports the event's original
            // facility and level codes with their names.
            if (needToPrintUnregisterMessage) {
                String deviceIp = getDeviceIp(socketAddress);
                if (syslogEvent == null) {
                    LOGGER.warn("syslog from unregistered device. from=" + deviceIp);
                } else {
                    LOGGER.warn("syslog from unregistered device. from=" + deviceIp + ", facility=" + facilityName(syslogEvent.getFacility()) + "("
                            + syslogEvent.getFacility() + ")" + ", level=" + severityName(syslogEvent.getLevel()) + "(" + syslogEvent.getLevel() + ")");
                }
            }
        }
    }

    /**
     * Format syslog message.
     *
     * @param syslogDate date
     * @param event event
     * @param encoding string
     * @return message
     */
    protected String formatMessage(final String syslogDate, final SyslogServerEventIF event, final String encoding) {
        // The result has the shape "{facility} level message". For example, facility 4 gives
        // "{auth} " followed by SyslogUtility's level string and the message.
        String facility = facilityName(event.getFacility());
        String level = SyslogUtility.getLevelString(event.getLevel());
        String message = event.getMessage();

        String host = event.getHost();
        if (host == null) {
            String eventHost = null;

            int pos = message.indexOf(":");
            if (pos > 0) {
                String tmp = message.substring(0, pos);
                String parts[] = tmp.split(" ");

                if (parts.length == 2) {
                    eventHost = parts[0];
                }
            }

            host = eventHost;
        } else {
            // The message is trimmed only when a host is known. Otherwise its leading spaces stay
            // between level and text, because the final trim only touches the ends of the whole
            // string.
            message = message.trim();
        }

        String syslogMessage = "{" + facility + "} " + level + " " + message;
        return syslogMessage.trim();
    }

    /**
     * Create SyslogApplicationMgmtVO for default.
     *
     * @param socketAddress address
     * @return SyslogApplicationMgmtVO
     */
    protected SyslogApplicationMgmtVO createDefaultApplication(final SocketAddress socketAddress) {
        // socketAddress must be a non-null InetSocketAddress; there is no null check before the
        // cast.
        String sourceIp = ((InetSocketAddress) socketAddress).getAddress().getHostAddress();
        SyslogApplicationMgmtVO syslogApp = new SyslogApplicationMgmtVO();
        // The device name is the same IP text as the device IP, because no other name is available
        // for an unregistered sender.
        String deviceName = getSourceIp(socketAddress);
        // Every default application gets zero ids and the fixed names SSYS and Syslog.
        syslogApp.setDeviceId(0);
        syslogApp.setDeviceIp(sourceIp);
        syslogApp.setDeviceName(deviceName);
        syslogApp.setGroupId(0);
        syslogApp.setGroupName("SSYS");
        syslogApp.setCollectName("Syslog");
        syslogApp.setCollectId(0);
        return syslogApp;
    }

    /**
     * Change syslog facility to String.
     *
     * @param syslogFacility facility code
     * @return facility string
     */
    public static final String facilityName(final int syslogFacility) {
        // Standard syslog facility numbers. Codes 12 to 15, and any other unlisted value such as
        // -1, yield UNKNOWN.
        switch (syslogFacility) {
            case 0:
                return "kern";
            case 1:
                return "user";
            case 2:
                return "mail";
            case 3:
                return "daemon";
            case 4:
                return "auth";
            case 5:
                return "syslog";
            case 6:
                return "lpr";
            case 7:
                return "news";
            case 8:
                return "uucp";
            case 9:
                return "cron";
            case 10:
                return "authpriv";
            case 11:
                return "ftp";
            case 16:
                return "local0";
            case 17:
                return "local1";
            case 18:
                return "local2";
            case 19:
                return "local3";
            case 20:
                return "local4";
            case 21:
                return "local5";
            case 22:
                return "local6";
            case 23:
                return "local7";
        }

        return "UNKNOWN";
    }

    /**
     * Change syslog level to String.
     *
     * @param syslogLevel level code
     * @return level string
     */
    public static final String severityName(final int syslogLevel) {
        // Only codes 0 to 7 have names; -1 or any other value gives UNKNOWN.
        switch (syslogLevel) {
            case 0:
                return "emergency";
            case 1:
                return "alert";
            case 2:
                return "critical";
            case 3:
                return "error";
            case 4:
                return "warn";
            case 5:
                return "notice";
            case 6:
                return "info";
            case 7:
                return "debug";
        }

        return "UNKNOWN";
    }

    /**
     * Get device IP string.
     *
     * @param socketAddress address
     * @return IP
     */
    protected String getDeviceIp(final SocketAddress socketAddress) {
        // Like getSourceIp, but returns "n/a" for a null address so log lines always have a value.
        InetSocketAddress isa = (InetSocketAddress) socketAddress;
        if (isa == null) {
            return "n/a";
        }
        return isa.getAddress().getHostAddress();
    }

    /**
     * Record the latest excluded syslog of a device.
     *
     * @param socketAddress address
     * @param syslogEvent event
     */
    protected void recordExclusion(final SocketAddress socketAddress, final SyslogServerEventIF syslogEvent) {
        // An earlier entry for the same device is replaced
        String deviceIp = getDeviceIp(socketAddress);

        // A snapshot of the excluded event, stamped with the current time rather than the event's
        // own date.
        SyslogMessage exclObject = new SyslogMessage();
        exclObject.setDeviceIp(deviceIp);
        exclObject.setFacility(syslogEvent.getFacility());
        exclObject.setLevel(syslogEvent.getLevel());
        exclObject.setMessage(syslogEvent.getMessage());
        exclObject.setTimestamp(DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));

        // Locking on the class object makes the get, replace and put sequence atomic among callers
        // that use the same lock.
        synchronized (SharedDataStore.class) {
            List<SyslogMessage> sysExclList = (List<SyslogMessage>) SharedDataStore.get("syslog-excl");
            if (sysExclList == null) {
                sysExclList = Lists.newArrayList();
            }

            // Removing any earlier entry for this IP before adding keeps at most one entry per
            // device, as long as entries are added only through this method.
            SyslogMessage existExcl = sysExclList.stream().filter(excl -> (deviceIp.equals(excl.getDeviceIp()))).findAny().orElse(null);

            if (existExcl != null) {
                sysExclList.remove(existExcl);
            }
            sysExclList.add(exclObject);

            // Put back in every case, since the list may have just been created when the store had
            // none.
            SharedDataStore.put("syslog-excl", sysExclList);
        }
    }
}
