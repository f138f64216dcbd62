/*
 * MyBatis mapper for background task records: each method runs the mapped SQL statement of the
 * same name, and each @Param name is how an argument is referred to inside that SQL. The int
 * results are the affected-row counts MyBatis returns for insert, update and delete statements.
 */
package com.selnolia.lsc.db.bgtask.sqlmap;

import com.selnolia.lsc.db.bgtask.vo.BgTaskVO;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface BgTaskMapper {

    int updateBusyHandler();

    int insertTask(BgTaskVO task);

    BgTaskVO selectTask(@Param("jobId") String jobId);

    List<BgTaskVO> selectTaskList(@Param("requestUser") String requestUser);

    int countDuplicate(BgTaskVO task);

    int updateStart(@Param("jobId") String jobId);

    /**
     * doneSize is a long, so progress totals above the int range are passed through to the SQL
     * unchanged.
     */
    int updateProgress(@Param("jobId") String jobId, @Param("doneSize") long doneSize);

    /** タスクの完了情報を更新する */
    int updateComplete(BgTaskVO task);

    int updateFail(@Param("jobId") String jobId, @Param("errorMessage") String errorMessage);

    int updateCancel(@Param("jobId") String jobId);

    int updateRerun(@Param("jobId") String jobId);

    /** 起動時フェイルオーバ: 中断されたタスクをエラーメッセージ付きで更新する */
    int updateBootFailover(@Param("errorMessage") String errorMessage);

    int deleteTask(@Param("jobId") String jobId);

    int deleteCompleted(@Param("requestUser") String requestUser);

    /** パージ対象のタスクを取得する */
    List<BgTaskVO> selectPurgeTargets();
}
