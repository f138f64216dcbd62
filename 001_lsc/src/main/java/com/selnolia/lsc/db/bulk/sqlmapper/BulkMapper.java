/*
 * Declares the MyBatis mapper for bulk device registration. It covers job-level DeviceBulkRegistVO
 * records and per-row DeviceBulkRegistDetailVO records, both keyed by a string job id, and the
 * write calls return int results.
 */
package com.selnolia.lsc.db.bulk.sqlmapper;

import com.selnolia.lsc.db.bulk.vo.DeviceBulkRegistDetailVO;
import com.selnolia.lsc.db.bulk.vo.DeviceBulkRegistVO;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface BulkMapper {

	int insertDeviceBulkRegistHistory(DeviceBulkRegistVO vo);

	int updateDeviceBulkRegistHistory(DeviceBulkRegistVO vo);

	List<DeviceBulkRegistVO> selectDeviceBulkRegistHistoryList();

	DeviceBulkRegistVO selectDeviceBulkRegistHistoryByJobId(@Param("jobId") String jobId);

	DeviceBulkRegistVO selectRunningOrCheckingLatestDeviceBulkRegistHistory();

	int upsertDeviceBulkRegistDetail(DeviceBulkRegistDetailVO vo);

	List<DeviceBulkRegistDetailVO> selectDeviceBulkRegistDetails(@Param("jobId") String jobId,
			@Param("status") String status);

	int deleteDeviceBulkRegistDetails(@Param("jobId") String jobId);
}
