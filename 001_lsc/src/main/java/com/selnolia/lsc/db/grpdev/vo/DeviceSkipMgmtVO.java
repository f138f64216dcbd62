/*
 * Holds one alert-suppression rule for a device and converts its stored text into Java time values
 * on demand. Start and end times, the day-of-week list and the day-of-month list each have a
 * JSON-ignored cache that the matching getter fills on its first successful call and then reuses.
 * isCrossingDay reads only those caches, so it gives a meaningful answer only after both time
 * getters have run. The setters write the raw strings and never clear a cache.
 */
package com.selnolia.lsc.db.grpdev.vo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.temporal.ChronoField;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * デバイスに対するアラート通知の除外設定情報を保持する
 *
 */
public class DeviceSkipMgmtVO {

    private Integer alertSkipId; // 通知除外情報ID
    private Integer deviceId; // デバイスID
    private Integer skipType; // 通知除外の種類
    private String skipTimeStart; // 通知除外時間帯設定用の開始時間
    private String skipTimeEnd; // 通知除外時間帯設定用の終了時間
    private String skipWeek; // 通知除外の週指定
    private String skipDow; // 通知除外の曜日指定 「曜日の数値」の配列(カンマ「,」をデリミタ)
    private String skipDay; // 通知除外の日指定 日付の配列(カンマ「,」をデリミタ)
    private String modDate; // 更新日時
    private String regDate; // 登録日時
    private String enableFlg; // 通知除外設定の有効・無効フラグ
	/**
	 * The four fields below are caches derived from the strings above; Jackson skips them, and
	 * once filled they ignore later setter calls.
	 */
	@JsonIgnore
    private LocalTime skipTimeStartForLocalTime; // 通知除外時間帯設定用の開始時間LocalTime
	@JsonIgnore
    private LocalTime skipTimeEndForLocalTime; // 通知除外時間帯設定用の終了時間LocalTime
    @JsonIgnore
    private List<DayOfWeek> skipDowForDayOfWeek; // 通知除外の曜日指定 DayOfWeekのList
    @JsonIgnore
    private List<Integer> skipDayForList; // 通知除外の日指定 日付のList

    public Integer getAlertSkipId() {
        return alertSkipId;
    }

    public void setAlertSkipId(Integer alertSkipId) {
        this.alertSkipId = alertSkipId;
    }

    public Integer getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Integer deviceId) {
        this.deviceId = deviceId;
    }

    public Integer getSkipType() {
        return skipType;
    }

    public void setSkipType(Integer skipType) {
        this.skipType = skipType;
    }

    public String getSkipTimeStart() {
        return skipTimeStart;
    }

    public void setSkipTimeStart(String skipTimeStart) {
        this.skipTimeStart = skipTimeStart;
    }

    public String getSkipTimeEnd() {
        return skipTimeEnd;
    }

    public void setSkipTimeEnd(String skipTimeEnd) {
        this.skipTimeEnd = skipTimeEnd;
    }

    public String getSkipWeek() {
        return skipWeek;
    }

    public void setSkipWeek(String skipWeek) {
        this.skipWeek = skipWeek;
    }

    public String getSkipDow() {
        return skipDow;
    }

    public void setSkipDow(String skipDow) {
        this.skipDow = skipDow;
    }

    public String getSkipDay() {
        return skipDay;
    }

    public void setSkipDay(String skipDay) {
        this.skipDay = skipDay;
    }

    public String getModDate() {
        return modDate;
    }

    public void setModDate(String modDate) {
        this.modDate = modDate;
    }

    public String getRegDate() {
        return regDate;
    }

    public void setRegDate(String regDate) {
        this.regDate = regDate;
    }

    public String getEnableFlg() {
        return enableFlg;
    }

    public void setEnableFlg(String enableFlg) {
        this.enableFlg = enableFlg;
    }

    /**
     * 通知除外設定が有効かチェックする
     *
     * @return true:有効フラグが"1", false:上記以外
     */
    public boolean isEnableAlertSkip() {
        // Null-safe; only the exact text "1" counts as enabled, so "01", " 1" or null give false.
        return StringUtils.equals(enableFlg, "1");
    }

    /**
     * 通知除外時間帯設定の開始時間をString型から変換する
     *
     * @return 通知除外時間帯設定の開始時間LocalTime(変換できない場合はnull)
     */
    public LocalTime getSkipTimeStartForLocalTime() {
        // A parse failure, including a null skipTimeStart, returns null without caching, so the
        // parse is retried on every call.
        if(skipTimeStartForLocalTime == null) {
            try {
                skipTimeStartForLocalTime = LocalTime.parse(skipTimeStart);
            } catch(Exception e) {
                return null;
            }
        }
        return skipTimeStartForLocalTime;
    }

    /**
     * 通知除外時間帯設定の終了時間をString型から変換する 秒とナノ秒は最大値にする
     *
     * @return 通知除外時間帯設定の終了時間LocalTime(変換できない場合はnull)
     */
    public LocalTime getSkipTimeEndForLocalTime() {
        if(skipTimeEndForLocalTime == null) {
            try {
                skipTimeEndForLocalTime = LocalTime.parse(skipTimeEnd);
                // Pushes the end to the last instant of its minute: "18:00" becomes
                // 18:00:59.999999999, so times inside the end minute still fall before it.
                skipTimeEndForLocalTime = skipTimeEndForLocalTime.with(ChronoField.SECOND_OF_MINUTE, ChronoField.SECOND_OF_MINUTE.range().getMaximum());
                skipTimeEndForLocalTime = skipTimeEndForLocalTime.with(ChronoField.NANO_OF_SECOND, ChronoField.NANO_OF_SECOND.range().getMaximum());
            } catch(Exception e) {
                return null;
            }
        }
        return skipTimeEndForLocalTime;
    }

    /**
     * 通知除外の曜日指定をString型から変換する
     *
     * @return 通知除外の曜日指定DayOfWeekのList
     */
    public List<DayOfWeek> getSkipDowForDayOfWeek() {
        if(skipDowForDayOfWeek == null) {
            // skipDow must not be null; split would throw here, and nothing catches it.
            List<String> weekList = Arrays.asList(skipDow.split(","));
            skipDowForDayOfWeek = convertToDayOfWeek(weekList);
        }
        return skipDowForDayOfWeek;
    }

    /**
     * 通知除外の日指定をString型から変換する
     *
     * @return 通知除外の日指定のList
     */
    public List<Integer> getSkipDayForList() {
        if(skipDayForList == null) {
            // Every comma-separated entry must parse: "1,15" gives [1, 15], while "1,,15" or a
            // null skipDay throws before anything is cached.
            skipDayForList = Arrays.stream(skipDay.split(",")).map(Integer::parseInt).collect(Collectors.toList());
        }
        return skipDayForList;
    }


    /**
     * 通知開始時刻が通知終了時刻より後、つまり翌日の通知終了時刻を示しているかチェックする
     *
     * @return true:通知開始時刻が通知終了時刻より後であること, false:上記以外
     */
    public boolean isCrossingDay() {
        // Reads the caches, not the getters, so it returns false until both time getters have
        // parsed successfully. With start 22:00 and end 06:00 the end becomes 06:00:59.999999999,
        // which is before 22:00, so the range crosses midnight.
        if(skipTimeStartForLocalTime != null && skipTimeEndForLocalTime != null) {
            return skipTimeEndForLocalTime.isBefore(skipTimeStartForLocalTime);
        }
        return false;
    }


    /*********************************************************************
     * 以下はPrivateメソッド
     *********************************************************************/
    /**
     * 通知除外の曜日指定をString型のListから変換する 日:0 月:1 火:2 水:3 木:4 金:5 土:6
     *
     * @param weekList
     *            通知除外の曜日指定
     * @return 通知除外の曜日指定DayOfWeekのList
     */
    private List<DayOfWeek> convertToDayOfWeek(List<String> weekList) {
        // Numbers 0 to 6 map Sunday through Saturday, unlike DayOfWeek's own numbering where
        // Monday is 1 and Sunday is 7.
        Map<Integer, DayOfWeek> dayOfWeekMap = new LinkedHashMap<>();
        dayOfWeekMap.put(0, DayOfWeek.SUNDAY);
        dayOfWeekMap.put(1, DayOfWeek.MONDAY);
        dayOfWeekMap.put(2, DayOfWeek.TUESDAY);
        dayOfWeekMap.put(3, DayOfWeek.WEDNESDAY);
        dayOfWeekMap.put(4, DayOfWeek.THURSDAY);
        dayOfWeekMap.put(5, DayOfWeek.FRIDAY);
        dayOfWeekMap.put(6, DayOfWeek.SATURDAY);
        // Entries keep input order and duplicates; non-numeric text or numbers outside 0 to 6
        // become null and are filtered out, so "1,3,x,9" gives [MONDAY, WEDNESDAY] and " 1" with a
        // space is dropped.
        return weekList.stream().map(week -> {
            try {
                int num = Integer.parseInt(week);
                return dayOfWeekMap.getOrDefault(num, null);
            } catch(Exception e) {
                return null;
            }
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }

}
