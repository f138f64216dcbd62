package com.selnolia.lsc.utils;

import com.selnolia.lsc.monitor.plugin2.MonParam;

import java.util.List;

  /**
   * 与えられたパラメータ ID に基づいて MonParam オブジェクトを検索するためのユーティリティクラスです。
   * <p>
   * このクラスは、MonParam オブジェクトのリストから特定のIDを持つパラメータを見つけるための
   * 静的メソッドを提供します。
   * </p>
   *
   * 使用例：
   * <pre>{@code
   * List<MonParam> paramList = ...; // リストの初期化
   * int paramId = 0;
   * MonParam param = MonParamFinder.findMonParam(paramList, paramId);
   * }</pre>
   */
public class MonParamFinder {

  /**
   * 与えられたリストから、指定されたパラメータIDを持つパラメータを検索します。
   *
   * @param modParams 検索対象となるパラメータのリスト
   * @param monParamId 探すパラメータのID
   * @return 見つかった MonParam オブジェクト。見つからない場合は null を返します。
   */
  public static MonParam findMonParam(List<MonParam> modParams, int monParamId) {
    // A null list throws NullPointerException. If several entries share the id, the first in list
    // order is returned.
    for (MonParam param : modParams) {
      if (param.getId() == monParamId) {
        return param;
      }
    }
    return null; // 見つからない場合の処理
  }

}
