/*
 * Evaluates JSONPath expressions that end in an aggregation call, such as "$.aaa[2:8].sum()", by
 * reading the path without the call and then aggregating the result in Java. hasSliceAggregation
 * decides whether a path needs this treatment. readAggregated uses splitAggregation to cut off the
 * trailing function, reads the rest through the given DocumentContext, and passes the value to
 * aggregate. aggregate turns the value into a List and dispatches to averaging, summing, max/min
 * or counting. Numbers are pulled out through toNumber, and ordering goes through toComparable and
 * the ComparableNumber wrapper; elements that yield no value are skipped and counted in info logs.
 */
package com.selnolia.lsc.utils;

import com.jayway.jsonpath.DocumentContext;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * JSONPath集計処理ユーティリティクラス
 * 
 * <p>目的:</p>
 * <ul>
 *   <li>JSONPathの末尾に集計関数(avg, sum, max, min, length, size)が指定され、かつスライス表記([n:m]形式)を含む場合に、
 *       集計関数部分を除いたJSONPathで対象部分を読み込み、集計処理を行う。</li>
 * </ul>
 * 
 * <p>例:</p>
 * <ul>
 *   <li>$.aaa[:].avg()</li>
 *   <li>$.aaa[3:].sum()</li>
 *   <li>$.aaa[:3].max()</li>
 *   <li>$.aaa[2:8].min()</li>
 *   <li>$.aaa[:].length()</li>
 * </ul>
 */
public class JsonPathAggregator {

  private static final Logger logger = LogManager.getLogger(JsonPathAggregator.class);

  /** JSONPath末尾の集計関数を検出する正規表現パターン */
  private static final Pattern aggregationPattern = Pattern.compile("\\.(avg|sum|max|min|length|size)\\(\\)$");

  /** サポートする集計関数名の配列 */
  private static final String[] aggregationNames = {"avg", "sum", "max", "min", "length", "size"};

  /** JSONPathスライス構文を検出する正規表現パターン */
  private static final Pattern slicePattern = Pattern.compile("\\[(-?\\d+)?:(-?\\d+)?\\]");

  /** Mapから数値を抽出する際に使用する優先フィールド名 */
  private static final String[] valueFieldNames = {"value", "data", "count", "amount", "size"};

  /**
   * JSONPathにスライス評価を伴う集計関数が含まれているかをチェック
   * 
   * @param jsonPath チェック対象のJSONPath
   * @return スライス評価を伴う集計関数が含まれる場合はtrue
   */
  public static boolean hasSliceAggregation(String jsonPath) {
    // A null or empty path returns false without matching, so the caller uses its normal reading
    // path.
    if (jsonPath == null || jsonPath.isEmpty()) {
      return false;
    }

    // JSONPath末尾に集計関数が指定されているかチェック
    Matcher aggMatcher = aggregationPattern.matcher(jsonPath);
    // The function must be the very end of the path because of the $ anchor: "$.a[1:3].sum()"
    // matches, but "$.a.sum().x" does not.
    if (!aggMatcher.find()) {
      return false;
    }

    // スライス表記([n:m]形式)が含まれているかチェック
    Matcher sliceMatcher = slicePattern.matcher(jsonPath);
    // The slice may sit anywhere in the path, with either bound omitted or negative:
    // "$.a[:].avg()" and "$.a[-2:].max()" pass, while "$.a[*].sum()" returns false because [*] has
    // no colon.
    return sliceMatcher.find();
  }

  /**
   * スライス評価と集計関数を分離して対象データを読み込み、集計処理を実行
   * 
   * @param jdoc JSONドキュメントコンテキスト
   * @param jsonPath JSONPath文字列
   * @return 集計処理済みの結果
   * @throws Exception 処理中にエラーが発生した場合
   */
  public static Object readAggregated(DocumentContext jdoc, String jsonPath) throws Exception {
    // JSONPathを分離
    String[] parts = splitAggregation(jsonPath);
    // For "$.aaa[3:].sum()", parts[0] is "$.aaa[3:]" and parts[1] is "sum".
    String slicePath = parts[0];
    String aggregationFunc = parts[1];

    // 分離に失敗した場合はフォールバックとして通常の読み込み処理
    if (slicePath == null || aggregationFunc == null) {
      // The two parts are null together only when no trailing function matched, so the unchanged
      // path is read as an ordinary JSONPath expression.
      logger.warn("スライスと集計関数の分離に失敗したため通常処理にフォールバック。JSONPath: " + jsonPath);
      return jdoc.read(jsonPath);
    }

    // スライス部分のみで読み込み
    Object slicedData = jdoc.read(slicePath);

    // 集計関数処理を実行
    return aggregate(slicedData, aggregationFunc, jsonPath);
  }

  /**
   * JSONPathからスライス評価部分と集計関数部分を分離
   * 
   * @param jsonPath 分離対象のJSONPath
   * @return [スライス評価部分, 集計関数名]の配列。分離に失敗した場合は[null, null]
   */
  public static String[] splitAggregation(String jsonPath) {
    // Requires a non-null path; unlike hasSliceAggregation, this does not check for one and does
    // not require a slice either.
    Matcher aggMatcher = aggregationPattern.matcher(jsonPath);
    if (aggMatcher.find()) {
      String aggregationFunc = aggMatcher.group(1); // 集計関数名を取得
      // start() is the index of the leading dot, so "$.aaa[2:8].min()" becomes "$.aaa[2:8]".
      String pathWithoutAgg = jsonPath.substring(0, aggMatcher.start()); // 集計関数部分を除いたパス
      return new String[] {pathWithoutAgg, aggregationFunc};
    }
    // Two nulls mean no trailing function was found; readAggregated tests for this to fall back.
    return new String[] {null, null};
  }

  /**
   * データに対して集計処理を実行
   * 
   * @param data 集計対象のデータ
   * @param aggregationFunc 集計関数名
   * @param jsonPath ログ出力用のJSONPath文字列
   * @return 集計処理済みの結果
   * @throws Exception 処理中にエラーが発生した場合
   */
  public static Object aggregate(Object data, String aggregationFunc, String jsonPath) throws Exception {
    // A null value or a null function name is returned unchanged rather than raising an error.
    if (data == null || aggregationFunc == null) {
      return data;
    }

    // データをListに変換
    List<?> list = null;
    if (data instanceof List) {
      list = (List<?>) data;
    } else if (data instanceof JSONArray) {
      list = (JSONArray) data;
    } else if (data.getClass().isArray()) {
      Object[] array = (Object[]) data;
      list = Arrays.asList(array);
    } else {
      // Single values and objects are rejected, because every aggregation here needs a sequence of
      // elements.
      throw new Exception("集計関数 '" + aggregationFunc + "' は配列にのみ適用できます。JSONPath: " + jsonPath + ", 実際の型: " + data.getClass().getName());
    }

    // 集計関数別の処理
    switch (aggregationFunc) {
      case "avg":
        return computeAvg(list, jsonPath);

      case "sum":
        return computeSum(list, jsonPath);

      case "max":
        return computeMax(list, jsonPath);

      case "min":
        return computeMin(list, jsonPath);

      // Both names count every element, numeric or not, unlike avg and sum, which skip
      // non-numbers; an empty list gives 0 without an exception.
      case "length":
      case "size":
        return list.size();

      // Via readAggregated the regex already limits the names to the six listed, so this branch is
      // reached only by direct callers of aggregate.
      default:
        // 未知の集計関数の場合はエラー
        String supportedList = String.join(", ", aggregationNames);
        throw new Exception("サポートされていない集計関数: " + aggregationFunc + "。サポートされている関数: " + supportedList);
    }
  }

  /**
   * JSONPath集計処理用のプライベートコンストラクタ（ユーティリティクラスのため）
   */
  private JsonPathAggregator() {}

  /**
   * 任意の値から数値を抽出する
   * 
   * @param item 数値抽出対象のアイテム
   * @return Numberオブジェクト。抽出できない場合はnull
   */
  private static Number toNumber(Object item) {
    // Maps are searched in valueFieldNames order and the first Number wins:
    // {"value":"x","count":3} yields 3, because "value" is not a Number and "data" is missing.
    if (item instanceof Number) {
      return (Number) item;
    } else if (item instanceof Map) {
      Map<?, ?> map = (Map<?, ?>) item;
      // 優先フィールド名で数値を検索
      for (String fieldName : valueFieldNames) {
        Object value = map.get(fieldName);
        if (value instanceof Number) {
          return (Number) value;
        }
      }
      return null;
    } else if (item instanceof JSONObject) {
      JSONObject jsonObj = (JSONObject) item;
      // 優先フィールド名で数値を検索
      for (String fieldName : valueFieldNames) {
        Object value = jsonObj.get(fieldName);
        if (value instanceof Number) {
          return (Number) value;
        }
      }
      return null;
    } else {
      // Strings such as "5", booleans and nested lists give null, so the element is skipped and
      // not parsed.
      return null;
    }
  }

  /**
   * 任意の値からComparableオブジェクトを抽出する
   * 
   * @param item 比較対象のアイテム
   * @return Comparableオブジェクト。抽出できない場合はnull
   */
  @SuppressWarnings("unchecked")
  private static Comparable<Object> toComparable(Object item) {
    // Numbers are wrapped in ComparableNumber so that an Integer and a Double compare by value
    // instead of failing on mixed types.
    if (item instanceof Number) {
      return new ComparableNumber((Number) item);
    } else if (item instanceof Map) {
      Map<?, ?> map = (Map<?, ?>) item;
      // まず数値フィールドを検索
      for (String fieldName : valueFieldNames) {
        // Unlike toNumber, a non-numeric Comparable also ends the search: {"value":"b","count":9}
        // yields "b", not 9.
        Object value = map.get(fieldName);
        if (value instanceof Number) {
          return new ComparableNumber((Number) value);
        }
        // 数値以外のComparableオブジェクトも対応（Booleanを除く）
        if (value instanceof Comparable && !(value instanceof Boolean)) {
          return (Comparable<Object>) value;
        }
      }
      return null;
    } else if (item instanceof JSONObject) {
      JSONObject jsonObj = (JSONObject) item;
      // まず数値フィールドを検索
      for (String fieldName : valueFieldNames) {
        Object value = jsonObj.get(fieldName);
        if (value instanceof Number) {
          return new ComparableNumber((Number) value);
        }
        // 数値以外のComparableオブジェクトも対応（Booleanを除く）
        if (value instanceof Comparable && !(value instanceof Boolean)) {
          return (Comparable<Object>) value;
        }
      }
      return null;
    } else {
      // 直接Comparableな要素の場合（Booleanを除く）
      if (item instanceof Comparable && !(item instanceof Boolean)) {
        // Booleans are excluded here as in the map branches; Strings compare lexicographically.
        return (Comparable<Object>) item;
      }
      return null;
    }
  }

  /**
   * 数値を内部的にComparableとして扱うためのラッパークラス
   */
  private static class ComparableNumber implements Comparable<Object> {
    private final Number value;

    /**
     * 数値をComparableとしてラップするコンストラクタ
     * 
     * @param number ラップする数値
     */
    ComparableNumber(Number number) {
      this.value = number;
    }

    @Override
    public int compareTo(Object o) {
      // Both sides are rebuilt as BigDecimal from their text, so 2 and 2.0 compare equal and large
      // longs keep their exact order. For example, Integer 10 against Double 9.5 gives 1. A Double
      // NaN or Infinity makes the BigDecimal constructor throw NumberFormatException.
      BigDecimal thisValue = new BigDecimal(value.toString());
      if (o instanceof ComparableNumber) {
        ComparableNumber other = (ComparableNumber) o;
        BigDecimal otherValue = new BigDecimal(other.value.toString());
        return thisValue.compareTo(otherValue);
      } else if (o instanceof Number) {
        BigDecimal otherValue = new BigDecimal(((Number) o).toString());
        return thisValue.compareTo(otherValue);
      } else {
        // Any other operand, such as a String taken from a map field, throws, so max or min over a
        // mix of strings and numbers fails.
        throw new ClassCastException("Cannot compare Number with " + o.getClass().getName());
      }
    }

    /**
     * 元の Number 値を返す
     *
     * @return 元の Number 値
     */
    public Number getValue() {
      // computeMax and computeMin use this to hand back the original Number type instead of the
      // wrapper.
      return value;
    }

    @Override
    public String toString() {
      return value.toString();
    }
  }

  /**
   * 平均値を計算する
   * 
   * @param list 数値のリスト
   * @param jsonPath ログ出力用のJSONPath文字列
   * @return 平均値
   */
  private static Double computeAvg(List<?> list, String jsonPath) {
    // Non-numeric elements are left out of the divisor as well as the total: [2, "x", 4] gives a
    // sum of 6 and a count of 2, so the result is 3.0, not 2.0.
    double sum = 0;
    int count = 0;
    int totalSize = list.size();
    for (Object item : list) {
      Number numValue = toNumber(item);
      if (numValue != null) {
        sum += numValue.doubleValue();
        count++;
      }
    }
    // A count of zero covers both an empty list and a list with no extractable numbers; it throws
    // instead of returning NaN from 0/0.
    if (count == 0) {
      // 空配列に対して集計関数が適用された場合
      logger.error("集計関数 avg() が空配列に対して適用されました。JSONPath: " + jsonPath);
      throw new RuntimeException("Aggregation function attempted to calculate value using empty array");
    }
    // スキップされた要素数をINFOログに出力
    if (count < totalSize) {
      logger.info("集計関数 avg() 処理完了。総要素数: " + totalSize + ", 数値として抽出できた要素数: " + count + ", スキップされた要素数: "
          + (totalSize - count) + " (数値として抽出できない要素のため), JSONPath: " + jsonPath);
    } else {
      logger.info("集計関数 avg() 処理完了。総要素数: " + totalSize + ", 数値として抽出できた要素数: " + count + ", スキップされた要素数: 0, JSONPath: " + jsonPath);
    }
    return sum / count;
  }

  /**
   * 合計値を計算する
   * 
   * @param list 数値のリスト
   * @param jsonPath ログ出力用のJSONPath文字列
   * @return 合計値
   */
  private static Double computeSum(List<?> list, String jsonPath) {
    // Values are added as doubles, so longs above 2^53 lose precision. Unlike avg, a list with no
    // numbers returns 0.0 without throwing.
    double sum = 0;
    int count = 0;
    int totalSize = list.size();
    for (Object item : list) {
      Number numValue = toNumber(item);
      if (numValue != null) {
        sum += numValue.doubleValue();
        count++;
      }
    }
    // スキップされた要素数をINFOログに出力
    if (count < totalSize) {
      logger.info("集計関数 sum() 処理完了。総要素数: " + totalSize + ", 数値として抽出できた要素数: " + count + ", スキップされた要素数: "
          + (totalSize - count) + " (数値として抽出できない要素のため), JSONPath: " + jsonPath);
    } else {
      logger.info("集計関数 sum() 処理完了。総要素数: " + totalSize + ", 数値として抽出できた要素数: " + count + ", スキップされた要素数: 0, JSONPath: " + jsonPath);
    }
    return sum;
  }

  /**
   * 最大値を計算する
   * 
   * @param list 比較対象のリスト
   * @param jsonPath ログ出力用のJSONPath文字列
   * @return 最大値
   */
  private static Object computeMax(List<?> list, String jsonPath) {
    // The first extracted value seeds max, and only a strictly greater value replaces it, so the
    // earliest of equal values is kept. For example, [3, {"value":7}, 7] returns the 7 taken from
    // the map.
    Comparable<Object> max = null;
    int count = 0;
    int totalSize = list.size();
    for (Object item : list) {
      Comparable<Object> compValue = toComparable(item);
      if (compValue != null) {
        if (max == null || compValue.compareTo(max) > 0) {
          max = compValue;
        }
        count++;
      }
    }
    // The same zero-count rule as avg: an empty list, or one with nothing comparable, throws.
    if (count == 0) {
      // 空配列に対して集計関数が適用された場合
      logger.error("集計関数 max() が空配列に対して適用されました。JSONPath: " + jsonPath);
      throw new RuntimeException("Aggregation function attempted to calculate value using empty array");
    }
    // スキップされた要素数をINFOログに出力
    if (count < totalSize) {
      logger.info("集計関数 max() 処理完了。総要素数: " + totalSize + ", 比較可能な値として抽出できた要素数: " + count + ", スキップされた要素数: "
          + (totalSize - count) + " (比較可能な値として抽出できない要素のため), JSONPath: " + jsonPath);
    } else {
      logger.info("集計関数 max() 処理完了。総要素数: " + totalSize + ", 比較可能な値として抽出できた要素数: " + count + ", スキップされた要素数: 0, JSONPath: "
          + jsonPath);
    }
    // ComparableNumberの場合は元のNumber値を返す
    if (max instanceof ComparableNumber) {
      // Unwrapping means [1, 2.5] returns the Double 2.5 itself; non-numeric winners such as
      // Strings are returned as they are.
      return ((ComparableNumber) max).getValue();
    } else {
      return max;
    }
  }

  /**
   * 最小値を計算する
   * 
   * @param list 比較対象のリスト
   * @param jsonPath ログ出力用のJSONPath文字列
   * @return 最小値
   */
  private static Object computeMin(List<?> list, String jsonPath) {
    // Mirrors computeMax, replacing only on a strictly smaller value, so the earliest of equal
    // minimums is kept.
    Comparable<Object> min = null;
    int count = 0;
    int totalSize = list.size();
    for (Object item : list) {
      Comparable<Object> compValue = toComparable(item);
      if (compValue != null) {
        if (min == null || compValue.compareTo(min) < 0) {
          min = compValue;
        }
        count++;
      }
    }
    if (count == 0) {
      // 空配列に対して集計関数が適用された場合
      logger.error("集計関数 min() が空配列に対して適用されました。JSONPath: " + jsonPath);
      throw new RuntimeException("Aggregation function attempted to calculate value using empty array");
    }
    // スキップされた要素数をINFOログに出力
    if (count < totalSize) {
      logger.info("集計関数 min() 処理完了。総要素数: " + totalSize + ", 比較可能な値として抽出できた要素数: " + count + ", スキップされた要素数: "
          + (totalSize - count) + " (比較可能な値として抽出できない要素のため), JSONPath: " + jsonPath);
    } else {
      logger.info("集計関数 min() 処理完了。総要素数: " + totalSize + ", 比較可能な値として抽出できた要素数: " + count + ", スキップされた要素数: 0, JSONPath: "
          + jsonPath);
    }
    // ComparableNumberの場合は元のNumber値を返す
    if (min instanceof ComparableNumber) {
      return ((ComparableNumber) min).getValue();
    } else {
      return min;
    }
  }
}
