/*
 * Keeps one shared authentication session and one short-lived connectivity record, and asks the
 * remote Pacific service for new ones only when the cached one has lapsed. authenticate,
 * checkConnectable and checkNssLicense all lock on the class object, so only one of them talks to
 * the service at a time. Each of them sends the host address and MAC address as header values. A
 * successful license validation also stores a fresh ConnectionStatus, which lets checkConnectable
 * skip its own network call for the next minute; reset drops both cached values.
 */
package com.selnolia.lsc.service.auth;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.global.LicenseManager;
import com.selnolia.lsc.service.pacific.PacificApi;
import com.selnolia.lsc.service.pacific.PacificResult;
import com.selnolia.lsc.utils.lic.LicenseLoader;
import com.selnolia.lsc.utils.system.HostNameUtil;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 認証と疎通確認を管理するクラス。
 */
public class AuthManager {

    /**
     * ログ。
     */
    private Logger logger = LogManager.getLogger(AuthManager.class);

    /**
     * 認証セッション情報。
     */
    private AuthSession session = null;

    /**
     * 疎通確認情報
     */
    private ConnectionStatus connectionStatus = null;

    /**
     * Created eagerly when the class loads; with the private constructor this is the only
     * instance, reached through getInstance.
     */
    private static final AuthManager instance = new AuthManager();

    /**
     * デフォルトコンストラクタ。
     */
    private AuthManager() {
    }

    /**
     * 自身のインスタンスを返却する。
     *
     * @return 自身のインスタンス
     */
    public static AuthManager getInstance() {
        return instance;
    }

    /**
     * 認証用のアクセストークンを取得する。
     * 認証済みで有効期限内はそのセッションを返却する。
     * 有効なセッション情報でなければ認証センターと接続して新しくトークンを取得する。
     *
     * @return 認証セッション
     */
    public AuthSession authenticate() {

        // Locking on the class makes the check of session and its refresh one atomic step across
        // all three network methods, so concurrent callers with an expired session wait while the
        // first refreshes, then see its result.
        synchronized (AuthManager.class) {
            // サービス終了時には処理しない。
            if (!LicenseManager.isServiceAvailable()) {
                // Callers must handle null: once the service is unavailable no session is
                // returned, not even a still-valid cached one.
                return null;
            }

            if (!this.isSessionValid()) {
                // 認証処理を行う。
                Map<String, String> headerParams = Maps.newHashMap();
                headerParams.put("ipaddress", HostNameUtil.getHostAddress());
                headerParams.put("mac", HostNameUtil.getMacAddress());

                // コマンドの本文は空白
                Map<String, String> requestParams = Maps.newHashMap();

                // 返却する属性を設定する。
                List<String> returnFields = Lists.newArrayList();
                returnFields.add("publicKey");
                returnFields.add("token");

                PacificApi connection = new PacificApi();
                // The body is empty; the service identifies the host from the header values and is
                // asked to return only the publicKey and token fields.
                PacificResult response = connection.sendToPacific(headerParams, requestParams, returnFields);

                // 成功以外の場合は認証失敗とする。
                if (!response.isSuccess()) {
                    // On failure session is left as it was, so the method returns the earlier
                    // stored value, which may be null or an expired session.
                    logger.error("authentication ng. responseCode=" + response.getResponseCode() + ", message=" + response.getMessage());
                } else {
                    logger.info("authentication ok. responseCode=" + response.getResponseCode() + ", message=" + response.getMessage());
                    try {
                        // AuthSession parses the key at once, so a malformed key surfaces here as
                        // one of the two exceptions caught below.
                        session = new AuthSession(response.getField("token"), response.getField("publicKey"));

                    } catch (InvalidKeySpecException ex) {
                        logger.error(ex.getMessage(), ex);

                        // Dropping the session makes this call return null and makes the next call
                        // retry authentication.
                        session = null;
                    } catch (NoSuchAlgorithmException ex) {
                        logger.error(ex.getMessage(), ex);

                        session = null;
                    }
                }
            }

            return session;
        }
    }

    /**
     * pacificとの接続確認を行う。
     *
     * @return その接続結果
     */
    public boolean checkConnectable() {

        synchronized (AuthManager.class) {
            // まだライセンス未取得の場合は処理しない。
            if (!LicenseManager.isPaidActive()) {
                // Connectivity is checked only once a paid license is active; otherwise the answer
                // is false with no network call.
                return false;
            }

            // 有効な疎通情報でない場合だけ。
            if (!this.isConnectionValid()) {
                // 疎通確認を行う。
                Map<String, String> headerParams = Maps.newHashMap();
                headerParams.put("ipaddress", HostNameUtil.getHostAddress());
                headerParams.put("mac", HostNameUtil.getMacAddress());

                // リクエストパラメーター組み立て。
                Map<String, String> requestParams = Maps.newHashMap();
                requestParams.put("proLic", LicenseLoader.readLscLicense());

                PacificApi connection = new PacificApi();
                PacificResult response = connection.checkProConnectable(headerParams, requestParams);

                // 成功以外の場合は認証失敗とする。
                if (!response.isSuccess()) {
                    logger.error("isConnectable ng. responseCode=" + response.getResponseCode() + ", message=" + response.getMessage());
                    // Any older ConnectionStatus must already have lapsed to reach here, so
                    // leaving it in place means the next call retries.
                    return false;
                }

                // 成功時。
                logger.info("isConnectable ok. responseCode=" + response.getResponseCode() + ", message=" + response.getMessage());
                // The new record is valid for one minute, during which later calls return true
                // from the else branch without contacting the service.
                connectionStatus = new ConnectionStatus();
                return true;

            } else {
                return true;
            }
        }
    }

    /**
     * 認証モジュールの状態をリセットする。
     */
    public void reset() {
        // Clearing both caches makes the next authenticate and checkConnectable calls contact the
        // service again.
        session = null;

        connectionStatus = null;
    }

    /**
     * 認証セッション情報の有効性を判断する。
     *
     * @return セッションの有効性を表し、セッションが存在し、有効期限以内の場合のみ
     * <code>true</code>が返却される。
     */
    protected boolean isSessionValid() {
        // サービス終了時には処理しない。
        if (!LicenseManager.isServiceAvailable()) {
            // Checked here too so that a stored session is not reported valid after the service
            // becomes unavailable.
            return false;
        }

        if (null == session) {
            return false;
        }

        if (!session.isValid()) {
            return false;
        }

        return true;
    }

    /**
     * 疎通確認状態情報の有効性を判断する。
     *
     * @return 状態情報の有効性を表し、状態情報が存在し、有効期限以内の場合のみ
     * <code>true</code>が返却される。
     */
    protected boolean isConnectionValid() {
        if (null == connectionStatus) {
            return false;
        }

        if (!connectionStatus.isValid()) {
            return false;
        }

        return true;
    }


	/**
	 * Validates the license for the given customer and lsc identifiers on every call, with no
	 * caching; a success also refreshes connectionStatus, which short-circuits checkConnectable.
	 */
	public boolean checkNssLicense( String custId,String lscId) {

		synchronized (AuthManager.class) {

			Map<String, String> headerParams = Maps.newHashMap();
			headerParams.put( "ipaddress", HostNameUtil.getHostAddress() );
			headerParams.put( "mac", HostNameUtil.getMacAddress() );

			Map<String, String> requestParams = Maps.newHashMap();

			PacificApi connection = new PacificApi();
			PacificResult 	response = connection.validateAuth(headerParams, requestParams,custId,lscId);

			if ( !response.isSuccess() ) {
				logger.error("checkNssLicenseValidation ng. responseCode=" + response.getResponseCode()
						+ ", message=" + response.getMessage());
				// 200以外の場合はライセンスが期限内にあるかを調べる。
                                // 200の場合はライセンスは無効扱いとする。
                                if (response.getResponseCode() != 200) {
                                    // A failure with a non-200 code falls back to the local
                                    // license term, so such a failure does not by itself revoke a
                                    // license still within its term.
                                    return LicenseManager.isSubsisting();
                                } else {
                                    return false;
                                }

			} else {
				logger.info("checkNssLicenseValidation ok. responseCode=" + response.getResponseCode()
						+ ", message=" + response.getMessage());
				connectionStatus = new ConnectionStatus();
				return true;
			}
		}

	}
}
