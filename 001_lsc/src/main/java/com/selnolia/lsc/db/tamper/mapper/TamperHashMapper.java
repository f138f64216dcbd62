package com.selnolia.lsc.db.tamper.mapper;

import com.selnolia.lsc.db.tamper.TamperHashRecord;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 改ざん検知DB(LOG_FILE_HASH)へのアクセッサ。
 */
public interface TamperHashMapper {

    /**
     * 登録: INSERT INTO LOG_FILE_HASH
     */
    int insertLogFileHash(TamperHashRecord record);

    /**
     * チェック対象取得: 最終チェックが checkedBefore より前のレコードを最大 limit 件返す
     * @param checkedBefore 最終チェック日時の基準値
     * @param limit 最大件数
     * @return 対象レコードリスト
     */
    List<TamperHashRecord> selectTargets(@Param("checkedBefore") String checkedBefore, @Param("limit") int limit);

    /**
     * チェック結果反映: 当該レコードのチェック状態をバッチ更新
     */
    int updateStatusBatch(@Param("list") List<TamperHashRecord> list);

    /**
     * 登録解除: 指定ファイルパスのレコードを削除
     */
    int deleteByPath(@Param("filePath") String filePath);

    /**
     * 登録解除: ディレクトリ配下（ディレクトリ自身・子孫すべて）のレコードを一括削除。
     *
     * @param filePath       ディレクトリ自身パス
     * @param likePrefix     配下のパスに一致させるLIKEパターン
     */
    int deleteByPathPrefix(@Param("filePath") String filePath,
                           @Param("likePrefix") String likePrefix);

    /**
     * 構成削除整合: 孤立候補のレコードを返す
     * @param limit 最大件数
     * @return 孤立候補レコード
     */
    List<TamperHashRecord> selectOrphanCandidates(@Param("limit") int limit);

    /**
     * 構成削除整合: 指定HASH_IDのレコードを一括削除
     * @param hashIds 削除対象の HASH_ID リスト
     * @return 削除件数
     */
    int deleteOrphans(@Param("hashIds") List<Long> hashIds);

    /**
     * LOG_FILE_HASH の全件数(再暗号化対象件数)
     */
    long countAll();

    /**
     * HASH_ID 昇順で hashId より大きいレコードをバッチ取得（再暗号化用）
     */
    List<TamperHashRecord> selectHashBatchAfter(@Param("lastHashId") long lastHashId, @Param("limit") int limit);

    /**
     * 単一レコードの HASH_VALUE を更新
     */
    int updateHashValue(@Param("hashId") long hashId, @Param("hashValue") String hashValue);

    /**
     * HASH_VALUE のみをバッチ更新
     */
    int updateHashValueBatch(@Param("list") List<TamperHashRecord> list);
}
