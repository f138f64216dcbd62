/*
 * Checks each row of a bulk device import and appends a localized pair (field title, message) to
 * the row for every rule it breaks, so a single row can collect many errors. validateRows loads
 * the existing group name-to-ID map and the existing device names once, then runs validateRow on
 * each row that is not already registered and has no earlier error. The device name set is shared
 * by all rows and grows as they are checked, so a name repeated later in the file is reported the
 * same way as one already in the database. Apart from errors, the only change validateRow makes to
 * a row is setting its group ID. Which SNMP fields are checked depends on the version and level,
 * and which log keep condition is checked depends on the keep unit.
 */
package com.selnolia.lsc.service.bulk;

import com.selnolia.lsc.db.bulk.vo.BulkDeviceRow;
import com.selnolia.lsc.db.grpdev.service.GroupDeviceMgmtService;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.GroupMgmtVO;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * @project LSC
 * @description    장비 대량등록 row 유효성 검사
 */
public final class BulkDeviceValidator {

    // 메시지 번들 접근
    private static final GlobalMessageSourceAccessor messageAccessor = GlobalMessageSourceAccessor.instance();

    // SNMP 관련 상수
    private static final String snmpV1Code = String.valueOf(0);
    /**
     * Codes are compared as exact strings, so "03" or "3.0" passes NumberUtils.isNumber below but
     * matches no code and gets the invalid-version error.
     */
    private static final String snmpV2cCode = String.valueOf(1);
    private static final String snmpV3Code = String.valueOf(3);
    private static final String noAuthLevel = String.valueOf(1);
    private static final String authNoPrivLevel = String.valueOf(2);
    private static final String authPrivLevel = String.valueOf(3);
    /**
     * Auth protocol codes "0" to "5", matched by exact string, so " 1" or "01" is rejected.
     */
    private static final Set<String> authProtocols = new HashSet<>(Arrays.asList(
        String.valueOf(0), String.valueOf(1),
        String.valueOf(2), String.valueOf(3),
        String.valueOf(4), String.valueOf(5)
    ));
    /**
     * Privacy protocol codes "0" to "6", one more than the auth set, also matched by exact string.
     */
    private static final Set<String> privProtocols = new HashSet<>(Arrays.asList(
        String.valueOf(0), String.valueOf(1),
        String.valueOf(2), String.valueOf(3),
        String.valueOf(4), String.valueOf(5),
        String.valueOf(6)
    ));

    // 패턴/정규식 (불법 문자 등)
    private static final Pattern invalidNamePattern = Pattern.compile("[?*:|\"']");
    /**
     * The class is negated and is used with find(), so any single character outside digits, ASCII
     * letters and the listed symbols fails the value; "pass word1" fails on the space, as do '.',
     * ',', ':' and any non-ASCII letter.
     */
    private static final Pattern forbiddenCharsPattern = Pattern.compile("[^0-9A-Za-z!@#$%^&*()\\[\\]{}_\\-+=?|/\\\\]");
    /**
     * Used with find(), so the engine ID may contain only hex digits; "0x8000" fails on the 'x'.
     * Length parity is not checked here.
     */
    private static final Pattern nonHexPattern = Pattern.compile("[^0-9a-fA-F]");

    // 다양한 형태의 체크 정규표현식
    private static final Pattern iconPattern          = Pattern.compile("^(22|23|24|25|27|28|29|30|31|32|41|42|43|51|52|53|54|55|56)$");
    /**
     * Exactly one uppercase letter; "d" or "DD" is rejected.
     */
    private static final Pattern keepUnitPattern      = Pattern.compile("^[DWMY]$");
    /**
     * Day of week as two digits "00" to "06"; "3" fails and "03" passes.
     */
    private static final Pattern dayOfWeekPattern     = Pattern.compile("^0[0-6]$");
    /**
     * Day of month as two digits "01" to "31"; "1" fails and "01" passes.
     */
    private static final Pattern dayOfMonthPattern    = Pattern.compile("^(0[1-9]|[12][0-9]|3[01])$");
    /**
     * 24-hour HH:MM with two-digit hours; "9:05" and "24:00" both fail.
     */
    private static final Pattern timePattern          = Pattern.compile("^(?:([01][0-9]|2[0-3]):([0-5][0-9]))$");
    /**
     * Week number is one digit from 0 to 5.
     */
    private static final Pattern weekPattern          = Pattern.compile("^[0-5]$");
    /**
     * Comma-separated single digits 0 to 6 with no spaces; "1,3,5" passes and "1, 3" fails.
     * Repeats such as "1,1" are not rejected.
     */
    private static final Pattern dowListPattern       = Pattern.compile("^[0-6](?:,[0-6])*$");
    /**
     * Days 1 to 31 without leading zeros, the reverse of dayOfMonthPattern; "1,15,31" passes and
     * "01" fails.
     */
    private static final Pattern dateListPattern      = Pattern.compile("^(?:[1-9]|[12][0-9]|3[01])(?:,(?:[1-9]|[12][0-9]|3[01]))*$");
    private static final Pattern ipv4Pattern          = Pattern.compile("^(([1-9]?\\d|1\\d\\d|2[0-5][0-5]|2[0-4]\\d)\\.){3}([1-9]?\\d|1\\d\\d|2[0-5][0-5]|2[0-4]\\d)$");
    private static final Pattern hostnamePattern      = Pattern.compile("^([a-zA-Z0-9][a-zA-Z0-9-]*[a-zA-Z0-9]*\\.)+[a-zA-Z]{2,}$|^([a-zA-Z0-9][a-zA-Z0-9-]*[a-zA-Z0-9]*)$");
    
    /**
     * Used only by the two load methods. validateRow is static and needs no service.
     */
    private final GroupDeviceMgmtService groupDeviceMgmtService;

    public BulkDeviceValidator() {
        // Each validator creates its own service, and both loads go through it.
        this.groupDeviceMgmtService = new GroupDeviceMgmtService();
    }

    // 전체 row에 대해 1차 유효성 체크 및 job 진행률 업데이트
    public void validateRows(List<BulkDeviceRow> rows, BulkJobManager job, Set<Integer> registeredRowNos, Locale locale) {
        // Both lookups run once per call, before the loop, so every row is checked against the
        // same database snapshot.
        Map<String, Integer> groupIndex = loadGroupIndex();
        // Mutable set handed to validateRow, which adds each checked row's name to it.
        Set<String> checkedDeviceNameSet = loadDeviceNames();
        for (BulkDeviceRow row : rows) {
            // Skipped rows do not advance progress and do not add their names to the set, so a
            // skipped row never makes a later row with the same name a duplicate.
            if (registeredRowNos.contains(row.getRowNo()) || row.hasError()) continue;
            validateRow(row, groupIndex, checkedDeviceNameSet, locale);
            // The job may be null. Progress grows by one per checked row, so for 10 rows with 2
            // skipped it grows by 8.
            if (job != null) job.addCheckProgress(1);
        }
    }

    // 그룹명-ID 인덱스 조회
    public Map<String, Integer> loadGroupIndex() {
        // Group names are keys exactly as stored. When two groups share a name, put keeps the ID
        // of the one listed last.
        Map<String, Integer> groupIndex = new HashMap<>();
        for (GroupMgmtVO vo : groupDeviceMgmtService.selectGroupList()) {
            groupIndex.put(vo.getGroupName(), vo.getGroupId());
        }
        return groupIndex;
    }

    // 기존 장비명 Set 로딩
    /** 모든 디바이스명 로드 (초기 DB 기준) */
    public Set<String> loadDeviceNames() {
        Set<String> deviceNames = new HashSet<>();
        // Null entries and blank names are left out. Names are stored as-is, so later matching is
        // exact and case-sensitive.
        for (DeviceMgmtVO vo : groupDeviceMgmtService.selectDeviceCommon()) {
            if (vo != null && StringUtils.isNotBlank(vo.getDeviceName())) {
                deviceNames.add(vo.getDeviceName());
            }
        }
        return deviceNames;
    }

    // 1row 유효성 검사
    public static void validateRow(BulkDeviceRow row,
                                    Map<String, Integer> groupIndex,
                                    Set<String> checkedDeviceNameSet,
                                    Locale locale)
    {
        // 그룹명 유효성
        if (StringUtils.isBlank(row.getGroupName())) {
            // Every check adds its error and carries on rather than returning, so one row can end
            // with errors for many fields.
            row.addError(messageAccessor.getMessage("lsc.title.group_name", locale), messageAccessor.getMessage("lsc.device.group_name_required", locale));
        } else {
            // Exact, untrimmed lookup: " Core" does not find a group named "Core".
            Integer gid = groupIndex.get(row.getGroupName());
            if (gid == null) {
                row.addError(messageAccessor.getMessage("lsc.title.group_name", locale), messageAccessor.getMessage("lsc.device.group_name_not_found", locale));
            } else {
                // Set only when the name resolves. Rows with a missing or unknown group keep
                // whatever group ID they already had.
                row.setGroupId(gid);
            }
        }

        // 장비명 유효성
        if (StringUtils.isBlank(row.getDeviceName())) {
            row.addError(messageAccessor.getMessage("lsc.title.device_name", locale), messageAccessor.getMessage("lsc.device.device_name_required", locale));
        } else {
            // 256 characters is still allowed and 257 fails.
            if (row.getDeviceName().length() > 256) {
                row.addError(messageAccessor.getMessage("lsc.title.device_name", locale), messageAccessor.getMessage("lsc.device.device_name_max_length_error", locale));
            }
            // find() flags any one of ? * : | " ' anywhere in the name.
            if (invalidNamePattern.matcher(row.getDeviceName()).find()) {
                row.addError(messageAccessor.getMessage("lsc.title.device_name", locale), messageAccessor.getMessage("lsc.device.device_name_invalid", locale));
            }
            // 중복 방지: 파일 내 중복포함 검사
            if (!checkedDeviceNameSet.add(row.getDeviceName())) {
                // add returns false when the name is already present, from the database or an
                // earlier row. For a name in rows 3 and 7, only row 7 fails. A name is added even
                // if it failed the length or character checks.
                row.addError(messageAccessor.getMessage("lsc.title.device_name", locale), messageAccessor.getMessage("lsc.device.device.duplicated", locale));
            }
        }

        // IP 주소 유효성 (IPv4/Hostname)
        if (StringUtils.isBlank(row.getDeviceIp())) {
            // A blank value gets only the required error and never reaches the format checks.
            row.addError(messageAccessor.getMessage("lsc.title.ip_address", locale), messageAccessor.getMessage("lsc.device.device_ip_required", locale));
        } else if (!ipv4Pattern.matcher(row.getDeviceIp()).matches() && !hostnamePattern.matcher(row.getDeviceIp()).matches()) {
            row.addError(messageAccessor.getMessage("lsc.title.ip_address", locale), messageAccessor.getMessage("lsc.device.device_ip_error", locale));
        }

        // 아이콘(icon) 유효성
        if (StringUtils.isBlank(row.getIcon())) {
            // Blank and unknown icons get different messages so the user can tell them apart.
            row.addError(messageAccessor.getMessage("lsc.title.icon", locale), messageAccessor.getMessage("lsc.bulk.device.icon.required", locale));
        } else if (!iconPattern.matcher(row.getIcon()).matches()) {
            row.addError(messageAccessor.getMessage("lsc.title.icon", locale), messageAccessor.getMessage("lsc.bulk.device.icon.invalid", locale));
        }

        // 감시 주기 유효성 (10~3600)
        if (StringUtils.isBlank(row.getMonitorInterval())) {
            // Range is 10 to 3600 inclusive. Blank, non-numeric and out-of-range values each get
            // their own message.
            row.addError(messageAccessor.getMessage("lsc.title.monitor_interval", locale), messageAccessor.getMessage("lsc.device.monitor_interval.required", locale));
        } else if (!NumberUtils.isNumber(row.getMonitorInterval())) {
            // NumberUtils.isNumber also accepts forms such as "12.5" or "1e2", so those go on to
            // the range check.
            row.addError(messageAccessor.getMessage("lsc.title.monitor_interval", locale), messageAccessor.getMessage("lsc.device.monitor_interval.half_number.required", locale));
        } else {
            // toInt returns 0 when the text is not a plain integer. "12.5" becomes 0, is below 10,
            // and gets the range error.
            int interval = NumberUtils.toInt(row.getMonitorInterval());
            if(interval < 10 || interval > 3600) { 
                row.addError(messageAccessor.getMessage("lsc.title.monitor_interval", locale), messageAccessor.getMessage("lsc.device.monitor_interval.min_max.invalid", locale));
            }
        }

        // 로그보관단위(coll_log_keep_unit) 유효성 (D/W/M/Y)
        if (StringUtils.isBlank(row.getCollLogKeepUnit())) {
            row.addError(messageAccessor.getMessage("lsc.title.coll_log_keep_unit", locale), messageAccessor.getMessage("lsc.bulk.device.coll_log_keep_unit.required", locale));
        } else if (!keepUnitPattern.matcher(row.getCollLogKeepUnit()).matches()) {
            row.addError(messageAccessor.getMessage("lsc.title.coll_log_keep_unit", locale), messageAccessor.getMessage("lsc.bulk.device.coll_log_keep_unit.invalid", locale));
        }

        // 로그 보관일 (coll_log_keep_day) 유효성
        if (StringUtils.isBlank(row.getCollLogKeepDay())) {
            row.addError(messageAccessor.getMessage("lsc.title.coll_log_keep_day", locale), messageAccessor.getMessage("lsc.device.coll_log_keep_day.required", locale));
        } else if (!NumberUtils.isNumber(row.getCollLogKeepDay())) {
            row.addError(messageAccessor.getMessage("lsc.title.coll_log_keep_day", locale), messageAccessor.getMessage("lsc.device.coll_log_keep_day.half_number.required", locale));
        } else {
            // Same parsing as the interval, with an inclusive range of 0 to 9999.
            int keepDay = NumberUtils.toInt(row.getCollLogKeepDay());
            if(keepDay < 0 || keepDay > 9999) { 
                row.addError(messageAccessor.getMessage("lsc.title.coll_log_keep_day", locale), messageAccessor.getMessage("lsc.device.coll_log_keep_day.min_max.invalid", locale));
            }
        }

        // 로그 보관 조건 (coll_log_keep_cond) 유효성
        if ("W".equals(row.getCollLogKeepUnit())) {
            // The keep condition is checked only for units W and M. For D, Y or an invalid unit
            // the column is ignored. W needs a two-digit weekday such as "03".
            validateCollLogKeepCond(row, dayOfWeekPattern, locale);
        } else if ("M".equals(row.getCollLogKeepUnit())) {
            // M needs a two-digit day of month such as "15".
            validateCollLogKeepCond(row, dayOfMonthPattern, locale);
        }

        // alert skip period start / end / type
        // 보류 설정이 1이면 보류 기간 검사
        if (StringUtils.isNotBlank(row.getAlertSkipPeriodSetting()) && row.getAlertSkipPeriodSetting().equals("1")) {
            // 보류 시작 종료시간 설정
            if (StringUtils.isBlank(row.getAlertSkipPeriodStart()) || StringUtils.isBlank(row.getAlertSkipPeriodEnd())) {
                // The skip-period block runs only when the setting is exactly "1"; blank, "0" and
                // any other value skip every check in it. A missing start or end is reported under
                // the start title.
                row.addError(messageAccessor.getMessage("lsc.title.alert.skip.period.start", locale), messageAccessor.getMessage("lsc.title.alert.skip.msg.set_correct_start_end_time", locale));
            }

            // The format checks do not depend on the blank check, so a blank start with end
            // "25:00" gives two errors. No check compares start with end.
            if (StringUtils.isNotBlank(row.getAlertSkipPeriodStart()) && !timePattern.matcher(row.getAlertSkipPeriodStart()).matches()) {
                row.addError(messageAccessor.getMessage("lsc.title.alert.skip.period.start", locale), messageAccessor.getMessage("lsc.title.alert.skip.msg.set_correct_start_end_time", locale));
            }

            if (StringUtils.isNotBlank(row.getAlertSkipPeriodEnd()) && !timePattern.matcher(row.getAlertSkipPeriodEnd()).matches()) {
                row.addError(messageAccessor.getMessage("lsc.title.alert.skip.period.end", locale), messageAccessor.getMessage("lsc.title.alert.skip.msg.set_correct_start_end_time", locale));
            }

            // 보류 종료 타입 선택
            if (StringUtils.isBlank(row.getAlertSkipPeriodType())) {
                // The type must be given before any type-specific fields are checked.
                row.addError(messageAccessor.getMessage("lsc.title.alert.skip.period.type", locale), messageAccessor.getMessage("lsc.title.alert.skip.msg.set_skip_type", locale));
            } else {
                switch (row.getAlertSkipPeriodType()) {
                    // Type "1" needs only the start and end times already checked.
                    case "1" :
                        break;
                    // Type "2" needs both a week number and a weekday list, each checked on its
                    // own.
                    case "2" :
                        // 보류 주차 선택
                        if (StringUtils.isBlank(row.getAlertSkipPeriodWeek())) {
                            row.addError(messageAccessor.getMessage("lsc.title.alert.skip.period.week", locale), messageAccessor.getMessage("lsc.title.alert.skip.msg.set_skip_week", locale));
                        } else if (!weekPattern.matcher(row.getAlertSkipPeriodWeek()).matches()) {
                            row.addError(messageAccessor.getMessage("lsc.title.alert.skip.period.week", locale), messageAccessor.getMessage("lsc.title.alert.skip.msg.set_skip_week", locale));
                        }
                        // 보류 요일 선택
                        if (StringUtils.isBlank(row.getAlertSkipPeriodDow())) {
                            row.addError(messageAccessor.getMessage("lsc.title.alert.skip.period.dow", locale), messageAccessor.getMessage("lsc.title.alert.skip.msg.set_skip_dow", locale));
                        } else if (!dowListPattern.matcher(row.getAlertSkipPeriodDow()).matches()) {
                            row.addError(messageAccessor.getMessage("lsc.title.alert.skip.period.dow", locale), messageAccessor.getMessage("lsc.title.alert.skip.msg.set_skip_dow", locale));
                        }                        
                        break;
                    // Type "3" needs a list of days of the month, such as "1,15".
                    case "3" :
                        // 특정 일자(1~31일 목록) 보류
                        if (StringUtils.isBlank(row.getAlertSkipPeriodDate())) {
                            row.addError(messageAccessor.getMessage("lsc.title.alert.skip.period.date", locale), messageAccessor.getMessage("lsc.title.alert.skip.msg.set_designat_date", locale));
                        } else if (!dateListPattern.matcher(row.getAlertSkipPeriodDate()).matches()) {
                            row.addError(messageAccessor.getMessage("lsc.title.alert.skip.period.date", locale), messageAccessor.getMessage("lsc.title.alert.skip.msg.set_accurate_designat_date", locale));
                        }
                        break;
                    // Any other type, such as "4" or "01", is reported with the same message as a
                    // blank type.
                    default :
                        row.addError(messageAccessor.getMessage("lsc.title.alert.skip.period.type", locale), messageAccessor.getMessage("lsc.title.alert.skip.msg.set_skip_type", locale));
                        break;
                }
            }
        }

        // SNMP 버전, 프로토콜 등 2차 연관 필드 검증
        if (StringUtils.isBlank(row.getSnmpVersion())) {
            // Blank and non-numeric versions share one message.
            row.addError(messageAccessor.getMessage("lsc.title.snmp.version", locale), messageAccessor.getMessage("lsc.device.snmp_version.number_required", locale));
        } else if (!NumberUtils.isNumber(row.getSnmpVersion())) {
            row.addError(messageAccessor.getMessage("lsc.title.snmp.version", locale), messageAccessor.getMessage("lsc.device.snmp_version.number_required", locale));
        } else if (!(row.getSnmpVersion().equals(snmpV1Code))
                && !(row.getSnmpVersion().equals(snmpV2cCode))
                && !(row.getSnmpVersion().equals(snmpV3Code))) {
            // Numeric but not one of the three codes: for example "2" fails here.
            row.addError(messageAccessor.getMessage("lsc.title.snmp.version", locale), messageAccessor.getMessage("lsc.device.snmp_version.invalid", locale));
        }

        //v3일경우
        if (snmpV3Code.equals(row.getSnmpVersion())) {
            // When the level is blank or unknown, the flag stays false and the auth checks are
            // skipped, so the row gets one level error instead of several auth errors as well.
            boolean isValidSnmpLevel = true;
            if (StringUtils.isBlank(row.getSnmpLevel())) {
                isValidSnmpLevel = false;
                row.addError(messageAccessor.getMessage("lsc.title.snmp.level", locale), messageAccessor.getMessage("lsc.bulk.device.snmp_level.required", locale));
            } else if (!(noAuthLevel.equals(row.getSnmpLevel()))
                    && !(authNoPrivLevel.equals(row.getSnmpLevel()))
                    && !(authPrivLevel.equals(row.getSnmpLevel()))) {
                isValidSnmpLevel = false;
                row.addError(messageAccessor.getMessage("lsc.title.snmp.level", locale), messageAccessor.getMessage("lsc.bulk.device.snmp_level.invalid", locale));
            }

            // no_auth_no_priv 가 아닐 경우에는 인증 규칙 적용
            if (isValidSnmpLevel && !noAuthLevel.equals(row.getSnmpLevel())) {
                // These checks run for levels "2" and "3".
                if (StringUtils.isBlank(row.getSnmpAuthProtocol())) {
                    row.addError(messageAccessor.getMessage("lsc.title.snmp.auth.protocol", locale), messageAccessor.getMessage("lsc.bulk.device.snmp_auth_protocol.required", locale));
                } else if (!authProtocols.contains(row.getSnmpAuthProtocol())) {
                    row.addError(messageAccessor.getMessage("lsc.title.snmp.auth.protocol", locale), messageAccessor.getMessage("lsc.bulk.device.snmp_auth_protocol.invalid", locale));
                }
                if (StringUtils.isBlank(row.getSnmpAuthPassword())) {
                    row.addError(messageAccessor.getMessage("lsc.title.snmp.auth.password", locale), messageAccessor.getMessage("lsc.device.snmp_auth_password_required", locale));
                } else {
                    // Any character outside the allowed set rejects the password.
                    if (forbiddenCharsPattern.matcher(row.getSnmpAuthPassword()).find()) {
                        row.addError(messageAccessor.getMessage("lsc.title.snmp.auth.password", locale), messageAccessor.getMessage("lsc.device.snmp_auth_password.mismatch", locale));
                    }
                    // Length must be 8 to 256 characters inclusive. A 7-character password fails
                    // the minimum, and an invalid character adds a second error.
                    if (row.getSnmpAuthPassword().length()<8) {
                        row.addError(messageAccessor.getMessage("lsc.title.snmp.auth.password", locale), messageAccessor.getMessage("lsc.device.snmp_auth_password.length_min_error", locale));
                    }
                    if (row.getSnmpAuthPassword().length()>256) {
                        row.addError(messageAccessor.getMessage("lsc.title.snmp.auth.password", locale), messageAccessor.getMessage("lsc.device.snmp_auth_password.length_max_error", locale));
                    }
                }
            }

            // auth_priv (암호화 레벨) 추가 인증
            if(authPrivLevel.equals(row.getSnmpLevel())){
                // Only level "3" reaches this block, so that level gets both the auth checks and
                // these privacy checks. An invalid level such as "4" gets neither.
                if (StringUtils.isBlank(row.getSnmpPrivProtocol())) {
                    row.addError(messageAccessor.getMessage("lsc.title.snmp.priv.protocol", locale), messageAccessor.getMessage("lsc.bulk.device.snmp_priv_protocol.required", locale));
                } else if (!privProtocols.contains(row.getSnmpPrivProtocol())) {
                    row.addError(messageAccessor.getMessage("lsc.title.snmp.priv.protocol", locale), messageAccessor.getMessage("lsc.bulk.device.snmp_priv_protocol.invalid", locale));
                }
                if (StringUtils.isBlank(row.getSnmpPrivPassword())) {
                    row.addError(messageAccessor.getMessage("lsc.title.snmp.priv.password", locale), messageAccessor.getMessage("lsc.device.snmp_priv_password_required", locale));
                } else {
                    // Same character set and the same 8 to 256 length limits as the auth password.
                    if (forbiddenCharsPattern.matcher(row.getSnmpPrivPassword()).find()) {
                        row.addError(messageAccessor.getMessage("lsc.title.snmp.priv.password", locale), messageAccessor.getMessage("lsc.device.snmp_priv_password.mismatch", locale));
                    }
                    if (row.getSnmpPrivPassword().length()<8) {
                        row.addError(messageAccessor.getMessage("lsc.title.snmp.priv.password", locale), messageAccessor.getMessage("lsc.device.snmp_priv_password.length_min_error", locale));
                    }
                    if (row.getSnmpPrivPassword().length()>256) {
                        row.addError(messageAccessor.getMessage("lsc.title.snmp.priv.password", locale), messageAccessor.getMessage("lsc.device.snmp_priv_password.length_max_error", locale));
                    }
                }
            }

            // context name
            if (StringUtils.isNotBlank(row.getSnmpContextname())) {
                // The context name is optional. When present it uses the password character set,
                // but its limit is 255 characters, not 256.
                if (forbiddenCharsPattern.matcher(row.getSnmpContextname()).find()) {
                    row.addError(messageAccessor.getMessage("lsc.title.snmp.contextname", locale), messageAccessor.getMessage("lsc.device.snmp_contextname.mismatch", locale));
                }
                if (row.getSnmpContextname().length()>255) {
                    row.addError(messageAccessor.getMessage("lsc.title.snmp.contextname", locale), messageAccessor.getMessage("lsc.device.snmp_contextname.length_error", locale));
                }
            }

            // engine id
            if (StringUtils.isNotBlank(row.getSnmpEngineid())) {
                // The engine ID is optional. When present it must be hex only, at most 255
                // characters.
                if (nonHexPattern.matcher(row.getSnmpEngineid()).find()) {
                    row.addError(messageAccessor.getMessage("lsc.title.snmp.engineid", locale), messageAccessor.getMessage("lsc.device.snmp_engineid.mismatch", locale));
                }
                if (row.getSnmpEngineid().length()>255) {
                    row.addError(messageAccessor.getMessage("lsc.title.snmp.engineid", locale), messageAccessor.getMessage("lsc.device.snmp_engineid.length_error", locale));
                }
            }
        } else if (snmpV1Code.equals(row.getSnmpVersion()) || snmpV2cCode.equals(row.getSnmpVersion())) { //v1, v2c
            // community 체크
            if (StringUtils.isBlank(row.getCommunity())) {
                // For v1 and v2c, only the community is checked: it is required and limited to 255
                // characters, with no character rules. A blank or invalid version reaches neither
                // branch, so no SNMP detail is checked.
                row.addError(messageAccessor.getMessage("lsc.title.community", locale), messageAccessor.getMessage("lsc.device.community_required", locale));
            } else if (row.getCommunity().length()>255) {
                row.addError(messageAccessor.getMessage("lsc.title.community", locale), messageAccessor.getMessage("lsc.device.community_max_length_error", locale));
            }
        }
    }

    /**
     * Shared by units W and M. A blank condition gets the required error, and anything else must
     * match the whole pattern passed in.
     */
    private static void validateCollLogKeepCond(BulkDeviceRow row, Pattern allowedPattern, Locale locale) {
        if (StringUtils.isBlank(row.getCollLogKeepCond())) {
            row.addError(messageAccessor.getMessage("lsc.title.coll_log_keep_cond", locale), messageAccessor.getMessage("lsc.bulk.device.coll_log_keep_cond.required", locale));
        } else if (!allowedPattern.matcher(row.getCollLogKeepCond()).matches()) {
            row.addError(messageAccessor.getMessage("lsc.title.coll_log_keep_cond", locale), messageAccessor.getMessage("lsc.bulk.device.coll_log_keep_cond.invalid", locale));
        }
    }
}
