/*
 * A Lombok bean for one result row. rowNo and deviceId are boxed, so deviceId can stay null on an
 * ERROR row.
 */
package com.selnolia.lsc.db.bulk.vo;

import lombok.Getter;
import lombok.Setter;

/**
 * One CSV row result of a bulk registration job (table DEVICE_BULK_REGIST_DETAIL): status
 * "SUCCESS" with the registered deviceId, or "ERROR" with errorDetail.
 */
@Getter
@Setter
public class DeviceBulkRegistDetailVO {
	private String jobId;
	private Integer rowNo;
	private String status;
	private Integer deviceId;
	private String errorDetail;
}
