/*
 * Records when a connectivity check succeeded and reports it valid for 60000 ms after that moment;
 * it carries no other data, so its mere presence marks a recent success.
 */
package com.selnolia.lsc.service.auth;

import java.util.Date;

/**
 * 疎通確認結果を表すクラス。
 */
public class ConnectionStatus {

    /**
     * 記録時刻。
     */
    protected long createdTime = 0;

    /**
     * セッションのタイムアウト時間。
     */
    protected final int timeoutMs = 1000 * 60;

    /**
     * 通常のコンストラクタ。
     */
    public ConnectionStatus() {
        createdTime = new Date().getTime();
    }

    /**
     * 返却する。
     *
     * @return セッションの生成時刻
     */
    public long getCreatedTime() {
        return createdTime;
    }

    /**
     * 状態情報が現在有効かを返却する。
     *
     * @return 状態情報の有効性を表し、有効期限以内の場合のみ
     * <code>true</code>が返却される。
     */
    public boolean isValid() {
        Date cur = new Date();
        // Inclusive bound: exactly 60000 ms after creation the record is already stale.
        if ((cur.getTime() - getCreatedTime()) >= timeoutMs) {
            return false;
        }

        return true;
    }
}
