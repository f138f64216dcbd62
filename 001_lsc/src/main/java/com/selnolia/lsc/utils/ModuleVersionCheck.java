package com.selnolia.lsc.utils;

/**
 * モジュールバージョンを判定するユーティリティクラス。
 */
public class ModuleVersionCheck {

  /**
   * 指定した文字列が未定義かどうかを判定します。
   * 未定義と判断する基準：
   * - null もしくは空文字("")の場合。
   * - 明示的に未定義を表す文字列 "null" の場合。
   * - 文字列 "0" の場合。
   *
   * @param moduleVersion モジュールバージョンの文字列。
   * @return 未定義の場合は true、それ以外は false。
   */
  public static boolean isUnsetVersion(String moduleVersion) {
    // Only these exact strings count as unset, so " " or "0.0" counts as a set version.
    return moduleVersion == null || moduleVersion.isEmpty()
            || moduleVersion.equals("null") || moduleVersion.equals("0");
  }

}
