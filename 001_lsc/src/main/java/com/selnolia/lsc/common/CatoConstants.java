package com.selnolia.lsc.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Constants for Cato log collection. MAX_EXEC_INTERVAL_MINUTES is 1440, one day.
 * MAX_RESPONSE_BYTES is 52,428,800, and the long literal keeps the product out of int arithmetic.
 * ALLOWED_FEEDS is unmodifiable and holds only EVENTS_FEED and AUDIT_FEED. AUDIT_QUERY needs a
 * $timeFrame variable and also asks for hasMore, which EVENTS_QUERY does not.
 */
public final class CatoConstants {

    /**
     * The private constructor blocks instantiation from outside the class.
     */
    private CatoConstants() {}

    // LSC Cato 로그 수집 전용 상수 클래스

    // ── Cato API Feed 유형 ────────────────────────────────────────────────────────

    /** Cato GraphQL API 엔드포인트 */
    public static final String API_URL = "https://api.catonetworks.com/api/v1/graphql2";

    /** 이벤트 피드 유형 식별자 */
    public static final String EVENTS_FEED = "eventsFeed";

    /** 감사 피드 유형 식별자 */
    public static final String AUDIT_FEED  = "auditFeed";

    // ── 수집 주기 제한 ───────────────────────────────────────────────────────────

    /** Cato execution_interval 최대값 (분) */
    public static final int MAX_EXEC_INTERVAL_MINUTES = 24 * 60;

    // ── 프록시 제한 ──────────────────────────────────────────────────────────────

    /** TCP 포트 번호 상한 */
    public static final int MAX_PROXY_PORT = 65535;

    /** 프록시 host:port 구분자 */
    public static final String PROXY_SETTING_SEPARATOR = ":";

    // ── API 호출 제한 ────────────────────────────────────────────────────────────

    /** 1회 실행당 페이지네이션 최대 호출 횟수 */
    public static final int MAX_PAGE_COUNT = 100000;

    /** Cato API 단일 응답 본문 상한 (50 MB) */
    public static final long MAX_RESPONSE_BYTES = 50L * 1024 * 1024;

    // ── 허용 Feed 유형 집합 ──────────────────────────────────────────────────────

    /** 허용 Feed 유형 화이트리스트 */
    public static final Set<String> ALLOWED_FEEDS =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList(EVENTS_FEED, AUDIT_FEED)));

    // ── GraphQL 쿼리 ─────────────────────────────────────────────────────────────

    /**
     * eventsFeed GraphQL 쿼리.
     */
    public static final String EVENTS_QUERY = "query ($accountIDs: [ID!]!, $marker: String!)"
            + " { eventsFeed(accountIDs: $accountIDs, marker: $marker)"
            + " { marker fetchedCount accounts { id records { fieldsMap } } }}";

    /**
     * auditFeed GraphQL 쿼리.
     */
    public static final String AUDIT_QUERY  = "query ($accountIDs: [ID!]!, $marker: String!, $timeFrame: TimeFrame!)"
            + " { auditFeed(accountIDs: $accountIDs, marker: $marker, timeFrame: $timeFrame)"
            + " { marker fetchedCount hasMore accounts { id records { fieldsMap } } }}";

}
