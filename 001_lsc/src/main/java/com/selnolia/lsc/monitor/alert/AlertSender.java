/*
 * Sends alerts as a single JSON array string through PacificApi, and reports success as a boolean
 * instead of throwing. It also decides which alert conditions apply at the current moment.
 * filterConditions splits the conditions by operator. selectActiveConditions or splitByAlertType
 * then keep the ones whose month, weekday, day and hour settings include the current time, using
 * isActiveToday and its range builders. reduceToMostSpecific then cuts these down to at most one
 * warning and one caution. The condition methods are static and work only on the list they are
 * given. They do set a paired entry on condition objects through setSameGroupVo.
 */
package com.selnolia.lsc.monitor.alert;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.db.collect.vo.AlertConditionMgmtVO;
import com.selnolia.lsc.service.pacific.PacificApi;
import com.selnolia.lsc.service.pacific.PacificResult;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;

/**
 * <p>アラートオブジェクト送信用クラス
 */
public class AlertSender {
    private Logger logger = LogManager.getLogger(AlertSender.class);

    /**
     * 送信先機器の状態を更新する
     * @param objectList 通知するアラートのリスト
     * @return true=成功/false=失敗
     */
    @SuppressWarnings("unchecked")
	public boolean sendAlertList(List<AlertRecord> objectList) {

        // JSONのオブジェクトを生成する
        JSONArray jsonArray = new JSONArray();
        // Records are converted with toJsonObject in list order. An empty list still produces the
        // string "[]", which is still sent.
        for (AlertRecord alertObject : objectList) {
             jsonArray.add(alertObject.toJsonObject());
        }
        String objectString = jsonArray.toJSONString();

        // The return value is exactly sendAlertInfo's flag. No record is checked with isValidAlert
        // here.
        return sendAlertInfo(objectString);
    }

    /**
     * 送信先機器の状態を更新する
     * @param objectString 通知するアラートのJSON文字列
     * @return true=成功/false=失敗
     */
    public boolean sendAlertInfo(String objectString) {
        // Starts false and becomes true only on the success branch, so both an error response and
        // an exception give false.
        boolean result = false;

        // パラメータ設定
        PacificApi connection = new PacificApi();
        // Timeouts are in milliseconds: 60 seconds to connect and 120 seconds to read the
        // response.
        connection.setConnectTimeout(60 * 1000);
        connection.setReadTimeout(120 * 1000);
        // The header map stays empty, and the whole JSON array travels as one request parameter
        // named alertInfo.
        Map<String, String> headerParams = Maps.newHashMap();
        Map<String, String> requestParams = Maps.newHashMap();
        try {
            requestParams.put("alertInfo", objectString);

            PacificResult response = connection.setAlertInfo(headerParams, requestParams);
            if (!response.isSuccess()) {
                logger.error("setAlertInfo ng. responseCode="
                        + response.getResponseCode() + ", message=" + response.getMessage());
            } else {
                logger.info("setAlertInfo ok. responseCode="
                        + response.getResponseCode() + ", message=" + response.getMessage());
                result = true;
            }
        } catch (Exception e) {
            // Any exception thrown while sending or reading the response is logged with its stack
            // trace and not rethrown, so the caller only sees false.
            logger.error(e.getMessage(), e);
        }
        return result;
    }

    /**
     * アラートObjectに必須の値が含まれているかチェックする。
     * @param obj アラート情報
     * @return true:有効/false:無効
     */
    public boolean isValidAlert(AlertRecord obj){
        // Checks run in order and stop at the first missing field. StringUtils.isEmpty counts null
        // and "" as missing, but a string of only spaces passes. Seven string fields are required;
        // the sub-type, the values, log and contents are not checked.
        boolean result = true;

        if (obj == null) {
            result = false;
        } else if (StringUtils.isEmpty(obj.getAlertDate())) {
            result = false;
        } else if (StringUtils.isEmpty(obj.getAlertFlg())) {
            // alertFlg defaults to "", so a record whose flag was never set is rejected here.
            result = false;
        } else if (StringUtils.isEmpty(obj.getAlertType())) {
            result = false;
        } else if (StringUtils.isEmpty(obj.getCollectName())) {
            result = false;
        } else if (StringUtils.isEmpty(obj.getDeviceName())) {
            result = false;
        } else if (StringUtils.isEmpty(obj.getDeviceInfoLocalId())) {
            result = false;
        } else if (StringUtils.isEmpty(obj.getBasicSettingLocalId())) {
            result = false;
        }

        return result;
    }

    /**
     * 現在の時間帯に合わせた警告アラートと注意アラートを取得
     * @param alertConditionMgmtVoList アラート条件のVOリスト
     * @return 今のアラート条件
     */
    public static List<AlertConditionMgmtVO> filterConditions(List<AlertConditionMgmtVO> alertConditionMgmtVoList){

      // An empty input returns a new empty list rather than the input list itself.
      if(alertConditionMgmtVoList.size() == 0) {
    	  List<AlertConditionMgmtVO> emtpyConditions = Lists.newArrayList();
    	  return emtpyConditions;
      }
      // VOリストの分析条件によって分ける。
      List<AlertConditionMgmtVO> analysisTypeSiteConditions = Lists.newArrayList();
      List<AlertConditionMgmtVO> analysisTypeMatchConditions = Lists.newArrayList();
      for (AlertConditionMgmtVO vo : alertConditionMgmtVoList) {
        // Operator "4" or "5" puts a condition in the match group; any other operator puts it in
        // the site group.
        if (vo.getOperator().equals("4") || vo.getOperator().equals("5")) {
          analysisTypeMatchConditions.add(vo);
        } else {
          analysisTypeSiteConditions.add(vo);
        }
      }

      // Site-group conditions take priority. If even one exists, the match-group conditions are
      // dropped instead of merged. For example, three "4" conditions plus one "1" condition give a
      // result built only from the "1" condition.
      if (analysisTypeSiteConditions.size() > 0) {
        return selectActiveConditions(analysisTypeSiteConditions);
      } else if (analysisTypeMatchConditions.size() > 0) {
        return splitByAlertType(analysisTypeMatchConditions);
      } else {
    	  List<AlertConditionMgmtVO> emtpyConditions = Lists.newArrayList();
          return emtpyConditions;
      }
    }

    /**
     * 今アクティブな条件を同じグループのペアにまとめ、警告・注意それぞれ最も細かい条件を返す
     * @param alertConditionMgmtVoList VOリスト
     * @return 最も細かい警告ないしは注意アラート
     */
    public static List<AlertConditionMgmtVO> selectActiveConditions(List<AlertConditionMgmtVO> alertConditionMgmtVoList) {
      List<AlertConditionMgmtVO> alertConditions = Lists.newArrayList();

      for (int i = 0; i < alertConditionMgmtVoList.size(); i++) {
        AlertConditionMgmtVO vo1 = alertConditionMgmtVoList.get(i);
        //  今アクティブとなっている設定のみに
        if (AlertSender.isActiveToday(vo1)) {
          if (i + 1 < alertConditionMgmtVoList.size()) {
            AlertConditionMgmtVO vo2 = alertConditionMgmtVoList.get(i + 1);
            //  次の条件が同じグループならペアにする
            if (vo1.getGroupNum().intValue() == vo2.getGroupNum().intValue()) {
              vo1.setSameGroupVo(vo2);
              i++;
            }
          }
          alertConditions.add(vo1);
        }
      }
      // 内容で一番細かい警報を選択
      alertConditions = AlertSender.reduceToMostSpecific(alertConditions);

      return alertConditions;
    }

    /**
     * 警告アラートと注意アラートをそれぞれチェックして、細かい方を返す
     * @param alertConditionMgmtVoList VOリスト
     * @return 最も細かい注意と警告アラート
     */
    public static List<AlertConditionMgmtVO> splitByAlertType(List<AlertConditionMgmtVO> alertConditionMgmtVoList){
      List<AlertConditionMgmtVO> cautionConditions = Lists.newArrayList();
      List<AlertConditionMgmtVO> wariningConditions = Lists.newArrayList();

      for(AlertConditionMgmtVO vo: alertConditionMgmtVoList){
        if(!AlertSender.isActiveToday(vo)){
          continue;
        }
        // Inactive entries are skipped. Entries whose type is neither "1" nor "2" are dropped.
        if(vo.getAlertType().equals("1")){
          cautionConditions.add(vo);
        }
        if(vo.getAlertType().equals("2")){
          wariningConditions.add(vo);
        }
      }

      // Each list holds only one type, so each reduction returns at most one entry. The combined
      // result has at most two entries, caution first and then warning.
      cautionConditions = AlertSender.reduceToMostSpecific(cautionConditions);
      wariningConditions = AlertSender.reduceToMostSpecific(wariningConditions);
      List<AlertConditionMgmtVO> totalConditions = Lists.newArrayList();
      totalConditions.addAll(cautionConditions);
      totalConditions.addAll(wariningConditions);
      return totalConditions;
    }

    /**
     * 今の日時と一致しているか
     * @param vo　アラート条件のVO
     * @return　true:アクティブ/false:アクティブじゃない
     */
    private static boolean isActiveToday(AlertConditionMgmtVO vo) {
        // Reads the current time with the JVM default time zone at the moment of the call.
        Calendar today = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so adding 1 gives "01" to "12". DAY_OF_WEEK runs from
        // Sunday=1 to Saturday=7, so subtracting 1 gives "00" for Sunday up to "06" for Saturday.
        String todayM = AlertSender.formatTwoDigits(today.get(Calendar.MONTH) + 1);
        String todayW = AlertSender.formatTwoDigits(today.get(Calendar.DAY_OF_WEEK) - 1);
        String todayD = AlertSender.formatTwoDigits(today.get(Calendar.DAY_OF_MONTH));
        String todayH = AlertSender.formatTwoDigits(today.get(Calendar.HOUR_OF_DAY));
        String retM = vo.getMonth();
        String retW = vo.getDayOfWeek();
        String retD = vo.getDay();
        String retH = vo.getHour();
        // Each field is either a two-part "begin:end" range, which is expanded below, or any other
        // text, which is kept as it is.
        String[] arryM = retM.split(":");
        String[] arryW = retW.split(":");
        String[] arryD = retD.split(":");
        String[] arryH = retH.split(":");
        // Exactly two parts are always read as a range, so month "03:07" becomes "03:04:05:06:07".
        // A non-numeric part becomes 0 through NumberUtils.toInt.
        if (arryM.length == 2) {
          int begin = NumberUtils.toInt(arryM[0]);
          int end = NumberUtils.toInt(arryM[1]);

          // When begin is greater than end, the range wraps past the top of the range. For
          // example, month "11:02" becomes buildWrappedRange(11, 2, 1, 12), which is
          // "01:02:11:12".
          if (begin > end) {
            retM = buildWrappedRange(begin, end, 1, 12);
          } else {
            retM = buildRange(begin, end);
          }
        }
        if (arryW.length == 2) {
          int begin = NumberUtils.toInt(arryW[0]);
          int end = NumberUtils.toInt(arryW[1]);

          if (begin > end) {
            retW = buildWrappedRange(begin, end, 0, 6);
          } else {
            retW = buildRange(begin, end);
          }
        }
        if (arryD.length == 2) {
          int begin = NumberUtils.toInt(arryD[0]);
          int end = NumberUtils.toInt(arryD[1]);

          if (begin > end) {
            retD = buildWrappedRange(begin, end, 1, 31);
          } else {
            retD = buildRange(begin, end);
          }
        }
        if (arryH.length == 2) {
          int begin = NumberUtils.toInt(arryH[0]);
          int end = NumberUtils.toInt(arryH[1]);

          if (begin > end) {
            // For example, hour "22:03" becomes "00:01:02:03:22:23", so 23:00 and 01:00 both
            // match.
            retH = buildWrappedRange(begin, end, 0, 23);
          } else {
            retH = buildRange(begin, end);
          }
        }
        // Each check is a substring test with String.contains on the expanded text. The result is
        // true only if all four fields include the current value.
        if (!retM.contains(todayM)) {
          return false;
        }
        if (!retW.contains(todayW)) {
          return false;
        }
        if (!retD.contains(todayD)) {
          return false;
        }
        if (!retH.contains(todayH)) {
          return false;
        }

        return true;
    }

    /**
     * 一桁の数字を二桁に変換
     * @param fieldVal 変換する数字
     * @return 変換された数字
     */
    private static String formatTwoDigits(int fieldVal) {
      // Pads only values below 10. For example, 7 becomes "07" and 12 stays "12", matching how the
      // today values are built.
      if (fieldVal < 10) {
        return "0" + fieldVal;
      } else {
        return String.valueOf(fieldVal);
      }
    }

    /**
     * 時間帯を文字列に変換(超える場合ではない)
     * @param begin アラートの有効期間　始まり
     * @param end　アラートの有効期間　終わり
     * @return　有効期間の文字列
     */
    private static String buildRange(int begin, int end) {
      String result = "";
      // Both ends are included, so buildRange(9, 11) gives "09:10:11". The caller passes begin no
      // greater than end; otherwise the result is "".
      for (int i = begin; i <= end; i++) {
        if (!result.isEmpty()) {
          result = result + ":";
        }
        result = result + formatTwoDigits(i);
      }
      return result;
    }

    /**
     * 時間帯を文字列に変換(超える場合)
     * @param begin アラートの有効期間　始まり
     * @param end アラートの有効期間　終わり
     * @param beginVal 値の範囲　最小
     * @param endVal 値の範囲　最大
     * @return 有効期間の文字列
     */
    private static String buildWrappedRange(int begin, int end, int beginVal, int endVal) {
      String result = "";
      // Walks the whole allowed range and keeps values at or above begin or at or below end. The
      // output therefore stays in ascending order.
      for (int i = beginVal; i <= endVal; i++) {
        if ((i >= begin) || (i <= end)) {
          if (!result.isEmpty()) {
            result = result + ":";
          }
          result = result + formatTwoDigits(i);
        }
      }
      return result;
    }

    /**
     * 警告アラートと注意アラートのそれぞれで一番細かい条件を選ぶ
     * @param alertConditions 今アクティブのアラート条件
     * @return アクティブ一番小さい警告アラートと注意アラート
     */
    private static List<AlertConditionMgmtVO> reduceToMostSpecific(List<AlertConditionMgmtVO> alertConditions) {
      List<AlertConditionMgmtVO> list = Lists.newArrayList();

      AlertConditionMgmtVO warningVo = null;
      AlertConditionMgmtVO cautionVo = null;

      for (AlertConditionMgmtVO vo : alertConditions) {
        // Any type other than "2" goes to the caution slot.
        if (vo.getAlertType().equals("2")) {
          if (warningVo == null) {
            warningVo = vo;
          } else {
            // The current pick is replaced only when every one of the candidate's raw hour, day,
            // weekday and month strings is no longer than the pick's. The lengths are of the
            // stored text, not of the expanded ranges, and ties go to the later entry. For
            // example, pick hour "08:18" (5 chars) loses to candidate "09" (2) when the other
            // fields are equal in length. But if the candidate's month text is longer, the pick
            // stays.
            if ( (warningVo.getHour().length() >= vo.getHour().length()) &&
                 (warningVo.getDay().length() >= vo.getDay().length()) &&
                 (warningVo.getDayOfWeek().length() >= vo.getDayOfWeek().length()) &&
                 (warningVo.getMonth().length() >= vo.getMonth().length())) {
              warningVo = vo;
            }
          }
        } else {
          if (cautionVo == null) {
            cautionVo = vo;
          } else {
            if ( (cautionVo.getHour().length() >= vo.getHour().length()) &&
                 (cautionVo.getDay().length() >= vo.getDay().length()) &&
                 (cautionVo.getDayOfWeek().length() >= vo.getDayOfWeek().length()) &&
                 (cautionVo.getMonth().length() >= vo.getMonth().length())) {
              cautionVo = vo;
            }
          }
        }
      }
      // The output lists the warning first and then the caution. Either is left out when no entry
      // of that kind was given.
      if (warningVo != null) {
        list.add(warningVo);
      }
      if (cautionVo != null) {
        list.add(cautionVo);
      }

      return list;
    }

}
