/*
 * Serves the bulk device registration screen: it builds a prefilled CSV template, accepts an
 * uploaded CSV for a background check or registration run, resumes or cancels the unfinished job,
 * reports progress and history, and returns the failed-row CSV. Upload handlers validate the
 * multipart file, save it under WORK_DIR with a timestamped name, count its data rows, detect its
 * charset and verify its header before asking the BulkJobManager singleton for the job slot. Once
 * the slot is granted, the handler saves a first progress summary and submits a worker Runnable.
 * That worker writes the final status, deletes recovery records and the work file when the run
 * ended, and resets the manager. The handlers use the results of isActive, start, startCheck and
 * tryAcquire, plus the running history row, as the gate against starting a second job.
 */
package com.selnolia.lsc.web.col.bulk;

import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;
import com.selnolia.lsc.db.bulk.service.BulkMgmtService;
import com.selnolia.lsc.db.bulk.vo.DeviceBulkRegistVO;
import com.selnolia.lsc.db.grpdev.vo.DeviceSkipMgmtVO;
import com.selnolia.lsc.global.DeviceCache;
import com.selnolia.lsc.security.SecurityLoginInfo;
import com.selnolia.lsc.service.bulk.BulkDeviceImporter;
import com.selnolia.lsc.service.bulk.BulkJobManager;
import com.selnolia.lsc.service.bulk.BulkJobManager.JobStatus;
import com.selnolia.lsc.sync.SyncManager;
import com.selnolia.lsc.utils.csv.CsvCharsetDetector;
import com.selnolia.lsc.utils.csv.CsvInjectionGuard;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.web.cmm.BaseController;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.InetAddressValidator;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

@Controller
public class BulkRegisterController extends BaseController {

	private Logger logger = LogManager.getLogger(BulkRegisterController.class);

	/**
	 * Constructed directly, not injected. It is called on request threads and, through the
	 * submitted Runnables, on the worker thread as well.
	 */
	private final BulkDeviceImporter bulkRegisterService = new BulkDeviceImporter();

	/**
	 * Reads and writes the history row and the per-job detail rows that resume, progress and
	 * interrupt depend on.
	 */
	private final BulkMgmtService bulkMgmtService = new BulkMgmtService();

	/**
	 * 200 MiB, i.e. 209,715,200 bytes. validateUpload passes the literal 200 as the message
	 * argument, so the message would show the old figure if only this constant changed.
	 */
	private static final long MAX_UPLOAD_FILE_SIZE_BYTES = 200L * 1024L * 1024L;
	/**
	 * Compared against the declared content type after lowercasing and dropping any ';'
	 * parameters. The .csv name check in validateUpload is separate, so a file must pass both.
	 */
	private static final Set<String> ALLOWED_CSV_CONTENT_TYPES = new HashSet<>(Arrays.asList(
			"text/csv",
			"application/csv",
			"application/vnd.ms-excel",
			"text/plain",
			"application/octet-stream"));
	/**
	 * Resolved once at class load from the sa_kallista_home system property, with the current
	 * directory as the default (giving ./data/bulk). Uploads are saved here, failed-row files and
	 * resume files are looked up here, and resolveWorkFile refuses any path outside it.
	 */
	private static final String WORK_DIR =
			System.getProperty("sa_kallista_home", ".") + File.separator + "data" + File.separator + "bulk";

	/**
	 * Streams a CSV template whose rows repeat the posted form values, one row per IPv4 address in
	 * the from/to range. A reversed range or too many rows is reported through sendError before
	 * any header is set, so the client gets an HTTP 400 rather than a partial file.
	 */
	@RequestMapping(value="/col/bulk/template.do", method = {RequestMethod.POST})
	public void template(HttpServletRequest req, HttpServletResponse resp) {
		// Used only to localize the header row; error messages below are built in English.
		final Locale locale = req.getLocale();

		// Prepare values for each column
		String groupName        = getParamString(req, "group_name", "");
		String deviceName       = getParamString(req, "device_name", "");
		String deviceIpFrom     = getParamString(req, "device_ip_from", "");
		String deviceIpTo       = getParamString(req, "device_ip_to", "");
		String icon             = getParamString(req, "icon", "28");
		String monitorInterval  = getParamString(req, "monitor_interval", "180");
		String collLogKeepUnit  = getParamString(req, "coll_log_keep_unit", "D");
		String collLogKeepDay   = getParamString(req, "coll_log_keep_day", String.valueOf(10));
		String collLogKeepCond  = getParamString(req, "coll_log_keep_cond", "");

		String skipTimeList = getParamString(req, "skip_time_list", "");
		// The skip schedule arrives Base64-encoded. If parsing fails the VO comes back empty, so
		// enableFlg is null, it becomes "0" here, and the schedule columns are written blank.
		DeviceSkipMgmtVO deviceSkipMgmtVO = this.getDeviceSkipMgmtVO(skipTimeList);
		String skipEnableFlg = Objects.toString(deviceSkipMgmtVO.getEnableFlg(), "0");
		// Only an enable flag of exactly "1" fills the six schedule columns. Any other value
		// writes the flag itself, followed by blank start, end, type, week, day-of-week and day.
		boolean skipEnabled = Objects.equals(skipEnableFlg, "1");
		String skipTimeStart = skipEnabled ? Objects.toString(deviceSkipMgmtVO.getSkipTimeStart(), "") : "";
		String skipTimeEnd = skipEnabled ? Objects.toString(deviceSkipMgmtVO.getSkipTimeEnd(), "") : "";
		String skipType = skipEnabled ? Objects.toString(deviceSkipMgmtVO.getSkipType(), "") : "";
		String skipWeek = skipEnabled ? Objects.toString(deviceSkipMgmtVO.getSkipWeek(), "") : "";
		String skipDow = skipEnabled ? Objects.toString(deviceSkipMgmtVO.getSkipDow(), "") : "";
		String skipDay = skipEnabled ? Objects.toString(deviceSkipMgmtVO.getSkipDay(), "") : "";

		// Maps the form value to the template value: 0 becomes 1, 1 becomes 2, 3 stays 3, and
		// anything else becomes 2. An absent parameter defaults to "1" and so is written as 2.
		String snmpVersion = getParamString(req, "snmp_version", "1");
		if (snmpVersion.equals("0")) {
			snmpVersion = "1";
		} else if (snmpVersion.equals("1")) {
			snmpVersion = "2";
		} else if (snmpVersion.equals("3")) {
			snmpVersion = "3";
		} else {
			snmpVersion = "2";
		}
		String community        = getParamString(req, "community", "");
		String snmpUserid       = getParamString(req, "snmp_userid", "");
		String snmpSecurityLevel= getParamString(req, "snmp_level", "1");
		String snmpAuthProtocol = getParamString(req, "snmp_auth_protocol", "");
		String snmpAuthPassword = getParamString(req, "snmp_auth_password", "");
		String snmpPrivProtocol = getParamString(req, "snmp_priv_protocol", "");
		String snmpPrivPassword = getParamString(req, "snmp_priv_password", "");
		String snmpContextname  = getParamString(req, "snmp_contextname", "");
		String snmpEngineid     = getParamString(req, "snmp_engineid", "");

		// Same figure as csvRowCountLimit in check and register, so a full template still fits
		// within the upload limit, which does not count the header.
		final int TEMPLATE_ROW_COUNT_LIMIT = 100000;
		// For an IPv4 range the template has one line per address; otherwise
		// it has 2 lines, or 1 line when both values are the same.
		// More than 100,000 lines is an error.
		long templateRowCount;
		try {
			// Throws only for a reversed IPv4 range, and its localized message becomes the 400
			// error text.
			templateRowCount = countTemplateRows(deviceIpFrom, deviceIpTo);
		} catch (IllegalArgumentException e) {
			sendTemplateError(resp, HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
			return;
		}
		if (templateRowCount > TEMPLATE_ROW_COUNT_LIMIT) {
			sendTemplateError(resp, HttpServletResponse.SC_BAD_REQUEST,
					  GlobalMessageSourceAccessor.instance().getMessage(
							  "lsc.bulk.device.template.row.count.over",
							  new Object[]{TEMPLATE_ROW_COUNT_LIMIT}, Locale.ENGLISH));
			return;
		}

		// Headers are set only after both checks, so the sendError calls above can still replace
		// the response.
		resp.setContentType("text/csv; charset=UTF-8");
		resp.setHeader("Content-Disposition", "attachment; filename=\"device_bulk_template.csv\"");

		String[] headers = bulkRegisterService.getCsvHeaders(locale);
		// Same test as in countTemplateRows. Whenever isIpv4Range is true, that method has already
		// rejected ipFrom > ipTo, so the range branch in the loop is the one taken.
		boolean isIpv4Range = IP_ADDRESS_VALIDATOR.isValidInet4Address(deviceIpFrom)
				&& IP_ADDRESS_VALIDATOR.isValidInet4Address(deviceIpTo);
		long ipFrom = isIpv4Range ? ipToLong(deviceIpFrom) : 0L;
		long ipTo = isIpv4Range ? ipToLong(deviceIpTo) : 0L;
		// Width of the zero-padded suffix, taken from the largest index used. 5 rows use indexes 1
		// to 4, giving width 1. 100,000 rows reach 99,999, giving width 5, e.g. name_00001. The
		// max with 1 keeps the width at 1 for a single row.
		int digit = String.valueOf(Math.max(templateRowCount - 1, 1L)).length();
		try (OutputStreamWriter osw = new OutputStreamWriter(resp.getOutputStream(), StandardCharsets.UTF_8);
				// Open/close CSVWriter one time
				CSVWriter csvWriter = new CSVWriter(osw)) {
			// The UTF-8 byte order mark goes through the raw writer before the CSVWriter emits
			// anything, so it comes first in the stream.
			osw.write('\uFEFF');
			// The false argument quotes only the fields that need quoting. neutralizeAll is
			// applied to the header and to every row alike.
			csvWriter.writeNext(CsvInjectionGuard.neutralizeAll(headers), false);
			// Flushing both the writer and the response sends the header before the loop, so the
			// download starts even for a long range.
			csvWriter.flush();
			resp.flushBuffer();

			// When true, each row gets seven alert-skip columns between the log-keep and SNMP
			// columns. The column order built here has to line up with the header from
			// getCsvHeaders.
			boolean includeAlertSkip = this.bulkRegisterService.isMailAlertEnabled();
			for (long i = 0; i < templateRowCount; i++) {
				String row_deviceIpFrom;
				if (isIpv4Range && ipFrom <= ipTo) {
					row_deviceIpFrom = longToIp(ipFrom + i);
				} else {
					row_deviceIpFrom = i == 0 ? deviceIpFrom : deviceIpTo;
				}
				// The first row keeps the plain name. Later rows get a padded index, e.g. with
				// width 2, row 7 becomes name_07.
				String targetDeviceName = i == 0 ? deviceName : deviceName + "_" + String.format("%0" + digit + "d", i);

				List<String> lineNo = new ArrayList<String>();
				lineNo.add(groupName);
				lineNo.add(targetDeviceName);
				lineNo.add(row_deviceIpFrom);
				lineNo.add(icon);
				lineNo.add(monitorInterval);
				lineNo.add(collLogKeepUnit);
				lineNo.add(collLogKeepDay);
				lineNo.add(collLogKeepCond);

				if (includeAlertSkip) {
					lineNo.add(skipEnableFlg);
					lineNo.add(skipTimeStart);
					lineNo.add(skipTimeEnd);
					lineNo.add(skipType);
					lineNo.add(skipWeek);
					lineNo.add(skipDow);
					lineNo.add(skipDay);
				}

				lineNo.add(snmpVersion);
				lineNo.add(community);
				lineNo.add(snmpUserid);
				lineNo.add(snmpSecurityLevel);
				lineNo.add(snmpAuthProtocol);
				lineNo.add(snmpAuthPassword);
				lineNo.add(snmpPrivProtocol);
				lineNo.add(snmpPrivPassword);
				lineNo.add(snmpContextname);
				lineNo.add(snmpEngineid);

				// Every cell, including the SNMP credentials entered in the form, passes through
				// neutralizeAll before it is written.
				csvWriter.writeNext(CsvInjectionGuard.neutralizeAll(lineNo.toArray(new String[0])), false);
			}
		} catch (IOException e) {
			// Headers and part of the body are already sent at this point, so nothing can be
			// reported to the client and the error is only logged.
			logger.warn("Template CSV download was interrupted.", e);
		}
	}

	/**
	 * Failures from sendError, such as an IllegalStateException on an already committed response,
	 * are caught and logged instead of propagating.
	 */
	private void sendTemplateError(HttpServletResponse resp, int status, String message) {
		try {
			resp.sendError(status, message);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Decodes the skip schedule in three steps: Base64, then URL decoding as UTF-8, then JSON
	 * whose timeList object holds the fields. Any failure, such as bad Base64, a missing timeList
	 * or a non-string value, is logged. The VO is then returned with whatever was set before the
	 * failure.
	 */
	private DeviceSkipMgmtVO getDeviceSkipMgmtVO(String skipTimeList) {

		DeviceSkipMgmtVO deviceSkipMgmtVO = new DeviceSkipMgmtVO();

		try {
			if (StringUtils.isEmpty(skipTimeList)) {
				return deviceSkipMgmtVO;
			}

			skipTimeList = URLDecoder.decode(new String(Base64.decode(skipTimeList)), "UTF-8");

			JSONParser parser = new JSONParser();
			JSONObject skipObj = (JSONObject) parser.parse(skipTimeList);
			JSONObject skipTimeListObj = (JSONObject) skipObj.get("timeList");

			deviceSkipMgmtVO.setEnableFlg(ObjectUtils.toString(skipTimeListObj.get("enable_flg")));
			deviceSkipMgmtVO.setSkipTimeStart((String)skipTimeListObj.get("skip_time_start"));
			deviceSkipMgmtVO.setSkipTimeEnd((String)skipTimeListObj.get("skip_time_end"));
			// NumberUtils.toInt turns a missing or non-numeric skip_type into 0.
			deviceSkipMgmtVO.setSkipType(NumberUtils.toInt((String)skipTimeListObj.get("skip_type")));
			deviceSkipMgmtVO.setSkipDay((String)skipTimeListObj.get("skip_day"));
			deviceSkipMgmtVO.setSkipDow((String)skipTimeListObj.get("skip_dow"));
			deviceSkipMgmtVO.setSkipWeek((String)skipTimeListObj.get("skip_week"));

			deviceSkipMgmtVO.setModDate(DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
			deviceSkipMgmtVO.setRegDate(DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));

		} catch (Exception e) {
			logger.error(e.getMessage(),e);
		}

		return deviceSkipMgmtVO;
	}

	/**
	 * Shared by template and countTemplateRows. isValidInet4Address accepts only four dotted
	 * decimal octets from 0 to 255, which is the form ipToLong parses.
	 */
	private static final InetAddressValidator IP_ADDRESS_VALIDATOR = InetAddressValidator.getInstance();

	/**
	 * Calculates the number of CSV rows to output to the template according to the Device IP address range.
	 * - Both IPv4: one line per address in the range
	 * - Otherwise: 2 lines, or 1 line when both values are the same
	 *
	 * @param ipAddressFrom Device IP address (from)
	 * @param ipAddressTo Device IP address (to)
	 * @return Number of lines in CSV
	 * @throws IllegalArgumentException If both are IPv4 addresses and the order of ipAddressFrom and ipAddressTo is reversed
	 */
	private static long countTemplateRows(String ipAddressFrom, String ipAddressTo) {
		// Only a pair of valid IPv4 addresses counts as a range. A reversed pair aborts template
		// generation.
		if (IP_ADDRESS_VALIDATOR.isValidInet4Address(ipAddressFrom) && IP_ADDRESS_VALIDATOR.isValidInet4Address(ipAddressTo)) {
			long ipFrom = ipToLong(ipAddressFrom);
			long ipTo = ipToLong(ipAddressTo);
			if (ipFrom > ipTo) {
				throw new IllegalArgumentException(
						GlobalMessageSourceAccessor.instance().getMessage("lsc.bulk.device.ip.range.order.invalid", Locale.ENGLISH));
			}
			return ipTo - ipFrom + 1L;
		}
		// Covers blank, IPv6 or mixed input. Two blanks compare equal and give 1 row, while a
		// blank from value with an IPv6 to value gives 2.
		return StringUtils.equals(ipAddressFrom, ipAddressTo) ? 1 : 2;
	}

	private static long ipToLong(String ip) {
		String[] parts = ip.split("\\.");
		long result = 0;
		for (String part : parts) {
			result = (result << 8) + Integer.parseInt(part);
		}
		return result;
	}

	/**
	 * Inverse of ipToLong, reading the low 32 bits one octet at a time: 3232235786 gives
	 * 192.168.1.10.
	 */
	private static String longToIp(long ip) {
		return String.format("%d.%d.%d.%d",
				(ip >> 24 & 0xff),
				(ip >> 16 & 0xff),
				(ip >> 8 & 0xff),
				(ip & 0xff));
	}

	@RequestMapping(value="/col/bulk/check.do", method = {RequestMethod.POST})
	@ResponseBody
	public Map<String, Object> check(HttpServletRequest req, HttpServletResponse resp) {
		Map<String, Object> model = new HashMap<String, Object>();
		try {
			final Locale requestLocale = req.getLocale();
			// Refuses while a job is active in memory, and also while history still holds an
			// unfinished job, which has to be resumed or interrupted first.
			if (BulkJobManager.getInstance().isActive()) {
				model.put("status", "f");
				model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.bulk.device.process.in.progress", requestLocale));
				return model;
			}
			if (hasInterruptTargetHistory()) {
				model.put("status", "f");
				model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.bulk.device.interrupt.required", requestLocale));
				return model;
			}

			// A non-null result is an error model that is returned to the client unchanged.
			Map<String, Object> invalidUploadResult = validateUpload(req);
			if (invalidUploadResult != null) {
				return invalidUploadResult;
			}

			final Map<String, File> fileMap = saveUpload(req);
			// saveUpload returns a single entry or throws, so the first key is the original name
			// and its value is the saved file.
			final String originalName = (String)fileMap.keySet().iterator().next();
			final File saved = fileMap.get(originalName);

			try {
				// This first count decodes the file as ISO-8859-1, which maps every byte to a
				// character, so an oversized file is refused before charset detection. The count
				// is repeated below with the detected charset.
				final int csvRowCountLimit = 100000;
				if (countLines(saved, StandardCharsets.ISO_8859_1) > csvRowCountLimit) {
					deleteUploadFile(saved);
					return createUploadValidationError("lsc.bulk.device.csv.row.count.over", new Object[]{csvRowCountLimit}, requestLocale);
				}
			} catch (IOException e) {
				logger.warn(e.getMessage(), e);
				deleteUploadFile(saved);
				return createUploadValidationError("lsc.bulk.device.process.fail", requestLocale);
			}

			// Null means no supported charset was detected. The saved file is deleted on this
			// rejection and on each later one in this handler.
			final Charset charset = CsvCharsetDetector.detectCharset(saved);
			if (charset == null) {
				deleteUploadFile(saved);
				return createUploadValidationError("lsc.bulk.device.csv.encoding.invalid", requestLocale);
			}

			// Reject the file if the header does not match
			if (!bulkRegisterService.validateCsv(saved, charset)) {
				deleteUploadFile(saved);
				return createInvalidCsvHeaderError(requestLocale);
			}

			// Millisecond timestamp id. The chk_ prefix keeps check jobs apart from reg_
			// registration jobs.
			final String jobId = "chk_" + System.currentTimeMillis();
			final String executor = getLoginUser();

			int total;
			try {
				total = countLines(saved, charset);
			} catch (IOException e) {
				logger.warn(e.getMessage(), e);
				deleteUploadFile(saved);
				return createUploadValidationError("lsc.bulk.device.process.fail", requestLocale);
			}
			final int csvRowCountLimit = 100000;
			if (total > csvRowCountLimit) {
				deleteUploadFile(saved);
				return createUploadValidationError("lsc.bulk.device.csv.row.count.over", new Object[]{csvRowCountLimit}, requestLocale);
			}
			// Negative counts are clamped to 0. A false result means the slot is taken, so the
			// file is deleted and the in-progress message is returned.
			boolean acquired = BulkJobManager.getInstance().startCheck(executor, originalName, saved.getName(), Math.max(total, 0));
			if (!acquired) {
				deleteUploadFile(saved);
				model.put("status", "f");
				model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.bulk.device.process.in.progress", requestLocale));
				return model;
			}

			// If saveProgress or submit throws, the finally block frees the manager and deletes
			// the file, and then the outer catch reports the failure.
			boolean workerSubmitted = false;
			try {
				bulkRegisterService.saveProgress(jobId, BulkJobManager.getInstance().toSummary());

				BulkJobManager.getInstance().submit("bulk-check-worker", new Runnable() {
					@Override
					public void run() {
						BulkJobManager job = BulkJobManager.getInstance();
						// CHECK_ERROR is a normal result when the NG count is 1 or more,
						// so start from DONE; an exception sets CHECK_ERROR.
						String failedFileName = null;
						JobStatus finalStatus = JobStatus.DONE;

						try {
							// The check starts at row 0. The result map must carry ngCount as an
							// Integer and failedFileName, which is the NG-row file that
							// downloadFailed serves.
							Map<String, Object> checkResult = bulkRegisterService.checkCsv(saved, jobId, originalName, 0, requestLocale, charset);

							int ngCount = (int)checkResult.get("ngCount");
							failedFileName = (String)checkResult.get("failedFileName");

							// Example: 3 NG rows end as CHECK_ERROR, and 0 NG rows end as
							// CHECK_DONE.
							finalStatus = (ngCount > 0) ? JobStatus.CHECK_ERROR : JobStatus.CHECK_DONE;

							job.setFailedFileName(failedFileName);

						} catch (Throwable t) {
							logger.error(GlobalMessageSourceAccessor.instance().getMessage("lsc.bulk.device.process.fail", requestLocale) + ": jobId=" + jobId, t);
							// A thrown check ends as CHECK_ERROR, with no failed file name set on
							// the manager.
							finalStatus = JobStatus.CHECK_ERROR;
							final Map<String, Object> result = new HashMap<String, Object>();
							result.put("checkStatus", "error");
							result.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.bulk.device.process.fail", requestLocale));
						} finally {
							// The status is set before the summary is saved, so the stored history
							// shows the terminal state.
							job.setStatus(finalStatus);
							try {
								bulkRegisterService.saveProgress(jobId, job.toSummary());
								// Terminal state: delete the detail records; a failure is only logged.
								bulkMgmtService.deleteDeviceBulkRegistDetails(jobId);
							} catch (Exception e) {
								logger.warn(e.getMessage(), e);
							}

							// Reset follows the save attempt whether it succeeded or not,
							// returning the manager to idle for the next upload.
							job.reset();

							// CSV is also unnecessary, so delete it
							if (saved != null && saved.exists()) saved.delete();
						}
					}
				});

				workerSubmitted = true;
			} finally {
				if (!workerSubmitted) {
					BulkJobManager.getInstance().reset();
					deleteUploadFile(saved);
				}
			}

			model.put("status", "s");
			model.put("jobId", jobId);
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
			model.put("status", "f");
			model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.bulk.device.process.fail", req.getLocale()));
 		}
		return model;
	}

	// Restart the latest REGISTERING or CHECKING status job
	@RequestMapping(value="/col/bulk/resume.do", method = {RequestMethod.POST})
	@ResponseBody
	public Map<String, Object> resume(HttpServletRequest req, HttpServletResponse resp) {
		Map<String, Object> model = new HashMap<String, Object>();
		try {
			final Locale requestLocale = req.getLocale();
			if (BulkJobManager.getInstance().isActive()) {
				model.put("status", "f");
				model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.bulk.device.process.in.progress", requestLocale));
				return model;
			}

			final DeviceBulkRegistVO history = bulkMgmtService.selectRunningDeviceBulkRegistHistory();
			// All four conditions must hold: a history row, a job id, status REGISTERING or
			// CHECKING, and a stored work file name.
			if (history == null || StringUtils.isBlank(history.getJobId()) || !isRunningStatus(history.getStatus()) || StringUtils.isBlank(history.getExecFileName())) {
				model.put("status", "f");
				model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.bulk.device.resume.not.available", requestLocale));
				return model;
			}

			// Null when the stored name is not a plain file name inside WORK_DIR, or when the file
			// no longer exists.
			final File saved = resolveWorkFile(history.getExecFileName());
			if (saved == null) {
				model.put("status", "f");
				model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.bulk.device.resume.file.not.found", requestLocale));
				return model;
			}

			final Charset charset = CsvCharsetDetector.detectCharset(saved);
			if (charset == null) {
				model.put("status", "f");
				model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.bulk.device.csv.encoding.invalid", requestLocale));
				return model;
			}

			// A null stored progress means nothing was done yet, and a negative value is clamped
			// to 0.
			final int registerResumeFrom = history.getProgress() == null ? 0 : Math.max(0, history.getProgress());
			final int checkResumeFrom = history.getCheckProgress() == null ? 0 : Math.max(0, history.getCheckProgress());
			// The total is never below the stored progress. Example: a file now counting 80 rows
			// with stored progress 95 gives a total of 95.
			final int total = Math.max(countLines(saved, charset), Math.max(registerResumeFrom, checkResumeFrom));
			final String jobId = history.getJobId();
			final String executor = history.getExecutor();
			final String originalName = history.getOriginalFileName();
			// After the test above, any status other than CHECKING is REGISTERING. This flag
			// chooses both startCheck or start and checkCsv or registerCsv.
			final boolean resumeCheck = JobStatus.CHECKING.name().equals(history.getStatus());

			// Resume from the progress recorded in the history.
			boolean acquired = resumeCheck
					? BulkJobManager.getInstance().startCheck(executor, originalName, saved.getName(), total)
					: BulkJobManager.getInstance().start(executor, originalName, saved.getName(), total);
			if (!acquired) {
				model.put("status", "f");
				model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.bulk.device.process.in.progress", requestLocale));
				return model;
			}

			boolean workerSubmitted = false;
			try {
				// The stored progress is pushed into the manager and saved before the worker runs,
				// so progress.do shows the resume position immediately.
				BulkJobManager.getInstance().setProgress(registerResumeFrom);
				BulkJobManager.getInstance().setCheckProgress(checkResumeFrom);
				bulkRegisterService.saveProgress(jobId, BulkJobManager.getInstance().toSummary());

				BulkJobManager.getInstance().submit("bulk-resume-worker", new Runnable() {
					@Override
					public void run() {
						final BulkJobManager job = BulkJobManager.getInstance();
						// CHECK_DONE/CHECK_ERROR are normal terminal states for check jobs.
						// Default to DONE for register resume.
						JobStatus finalStatus = resumeCheck ? JobStatus.CHECK_DONE : JobStatus.DONE;
						try {
							// registerCsv receives both offsets, the check offset first and the
							// register offset second, in the same positions where register.do
							// passes 0, 0.
							Map<String, Object> result = resumeCheck
									? bulkRegisterService.checkCsv(saved, jobId, originalName, checkResumeFrom, requestLocale, charset)
									: bulkRegisterService.registerCsv(saved, jobId, executor, originalName, checkResumeFrom, registerResumeFrom, requestLocale, charset);
							int ngCount = (int)result.get("ngCount");
							job.setFailedFileName((String)result.get("failedFileName"));
							finalStatus = resumeCheck
									? (ngCount > 0 ? JobStatus.CHECK_ERROR : JobStatus.CHECK_DONE)
									: getRegistrationFinalStatus(result);
						} catch (Throwable t) {
							// A failed registration takes job.deriveStatus(). If that status is
							// not terminal, finalizeRegisterOrResumeWorker keeps the file and the
							// detail rows for another resume.
							finalStatus = resumeCheck ? JobStatus.CHECK_ERROR : job.deriveStatus();
							logger.error("{}: jobId={}", GlobalMessageSourceAccessor.instance().getMessage("lsc.bulk.device.process.fail", requestLocale), jobId, t);
						} finally {
							finalizeRegisterOrResumeWorker(job, jobId, saved, finalStatus);
						}
					}
				});
				workerSubmitted = true;
			} finally {
				if (!workerSubmitted) {
					// Unlike check and register, this handler does not delete the work file here,
					// because the history row still points to it for a later resume.
					BulkJobManager.getInstance().reset();
				}
			}

			model.put("status", "s");
			model.put("jobId", jobId);
			// Reports the row the worker restarts from in the chosen mode.
			model.put("resumeFrom", resumeCheck ? checkResumeFrom : registerResumeFrom);
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
			model.put("status", "f");
			model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.bulk.device.process.fail", req.getLocale()));
 		}
		return model;
	}

	@RequestMapping(value="/col/bulk/register.do", method = {RequestMethod.POST})
	@ResponseBody
	public Map<String, Object> register(HttpServletRequest req, HttpServletResponse resp) {
		Map<String, Object> model = new HashMap<String, Object>();
		try {
			final Locale requestLocale = req.getLocale();
			if (BulkJobManager.getInstance().isActive()) {
				model.put("status", "f");
				model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.bulk.device.process.in.progress", requestLocale));
				return model;
			}
			if (hasInterruptTargetHistory()) {
				model.put("status", "f");
				model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.bulk.device.interrupt.required", requestLocale));
				return model;
			}

			Map<String, Object> invalidUploadResult = validateUpload(req);
			if (invalidUploadResult != null) {
				return invalidUploadResult;
			}

			final Map<String, File> fileMap = saveUpload(req);
			final String originalName = (String)fileMap.keySet().iterator().next();
			final File saved = fileMap.get(originalName);

			try {
				final int csvRowCountLimit = 100000;
				// Pre-count on raw bytes, as in check.do, before the charset is known.
				if (countLines(saved, StandardCharsets.ISO_8859_1) > csvRowCountLimit) {
					deleteUploadFile(saved);
					return createUploadValidationError("lsc.bulk.device.csv.row.count.over", new Object[]{csvRowCountLimit}, requestLocale);
				}
			} catch (IOException e) {
				logger.warn(e.getMessage(), e);
				deleteUploadFile(saved);
				return createUploadValidationError("lsc.bulk.device.process.fail", requestLocale);
			}

			final Charset charset = CsvCharsetDetector.detectCharset(saved);
			if (charset == null) {
				deleteUploadFile(saved);
				return createUploadValidationError("lsc.bulk.device.csv.encoding.invalid", requestLocale);
			}

			// Reject the file if the header does not match
			if (!bulkRegisterService.validateCsv(saved, charset)) {
				deleteUploadFile(saved);
				return createInvalidCsvHeaderError(requestLocale);
			}

			final String executor = getLoginUser();
			final String jobId = "reg_" + System.currentTimeMillis();
			int total;
			try {
				total = countLines(saved, charset);
			} catch (IOException e) {
				logger.warn(e.getMessage(), e);
				deleteUploadFile(saved);
				return createUploadValidationError("lsc.bulk.device.process.fail", requestLocale);
			}
			final int csvRowCountLimit = 100000;
			if (total > csvRowCountLimit) {
				deleteUploadFile(saved);
				return createUploadValidationError("lsc.bulk.device.csv.row.count.over", new Object[]{csvRowCountLimit}, requestLocale);
			}
			// start, not startCheck, puts the manager into registration mode. A false result
			// deletes the file and reports that a job is in progress.
			boolean acquired = BulkJobManager.getInstance().start(executor, originalName, saved.getName(), Math.max(total, 0));
			if (!acquired) {
				deleteUploadFile(saved);
				model.put("status", "f");
				model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.bulk.device.process.in.progress", requestLocale));
				return model;
			}

			boolean workerSubmitted = false;
			try {
				bulkRegisterService.saveProgress(jobId, BulkJobManager.getInstance().toSummary());

				BulkJobManager.getInstance().submit("bulk-register-worker", new Runnable() {
					@Override
					public void run() {
						BulkJobManager job = BulkJobManager.getInstance();
						String failedFileName = null;
						JobStatus finalStatus = JobStatus.DONE;

						try {
							// Zero check and register offsets mean a fresh run. The result map
							// supplies total, ngCount, failedFileName and, optionally,
							// unexpectedError.
							Map<String, Object> registResult = bulkRegisterService.registerCsv(saved, jobId, executor, originalName, 0, 0, requestLocale, charset);
							failedFileName = (String)registResult.get("failedFileName");
							finalStatus = getRegistrationFinalStatus(registResult);
							job.setFailedFileName(failedFileName);

						} catch (Throwable t) {
							// After an exception, the manager's derived status decides whether the
							// run is final or stays resumable through resume.do.
							finalStatus = job.deriveStatus();
							logger.error("{}: jobId={}", GlobalMessageSourceAccessor.instance().getMessage("lsc.bulk.device.process.fail", requestLocale), jobId, t);
						} finally {
							finalizeRegisterOrResumeWorker(job, jobId, saved, finalStatus);
						}
					}
				});

				workerSubmitted = true;
			} finally {
				if (!workerSubmitted) {
					BulkJobManager.getInstance().reset();
					deleteUploadFile(saved);
				}
			}

			model.put("status", "s");
			model.put("jobId", jobId);
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
			model.put("status", "f");
			model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.bulk.device.process.fail", req.getLocale()));
 		}
		return model;
	}

	@RequestMapping(value="/col/bulk/progress.do", method = {RequestMethod.POST})
	@ResponseBody
	public Map<String, Object> progress(HttpServletRequest req, HttpServletResponse resp) {
		Map<String, Object> model = new HashMap<String, Object>();
		Map<String, Object> job = BulkJobManager.getInstance().toSummary();
		if (JobStatus.IDLE.name().equals(job.get("status"))) {
			// getRunningJobFromHistory writes into the singleton through restore, so a poll can
			// change the manager's state and not only read it.
			job = getRunningJobFromHistory();
		}
		model.put("status", "s");
		model.put("job", createClientJobSnapshot(job));
		return model;
	}

	@RequestMapping(value="/col/bulk/interrupt.do", method = {RequestMethod.POST})
	@ResponseBody
	public Map<String, Object> interrupt(HttpServletRequest req, HttpServletResponse resp) {
		Map<String, Object> model = new HashMap<String, Object>();
		final BulkJobManager job = BulkJobManager.getInstance();
		boolean acquired = false;
		boolean devicesRemoved = false;
		Locale locale = req.getLocale();
		try {
			// A false result is reported as in-progress. The manager is reset in finally only when
			// this call succeeded, so another job's state is not cleared here.
			acquired = job.tryAcquire();
			if (!acquired) {
				model.put("status", "f");
				model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.bulk.device.process.in.progress", locale));
				return model;
			}

			DeviceBulkRegistVO history = bulkMgmtService.selectRunningDeviceBulkRegistHistory();
			if (history == null || StringUtils.isBlank(history.getJobId())) {
				model.put("status", "f");
				model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.bulk.device.process.fail", locale));
				return model;
			}

			// Remove the devices registered by the job first;
			// the cleanup below runs only after that has succeeded.
			List<Integer> registeredDeviceIds = bulkMgmtService.getDeviceIds(history.getJobId());
			// A non-zero return counts as failure and is thrown, leaving the history row unchanged
			// so interrupt can be called again.
			if (bulkRegisterService.removeDevices(registeredDeviceIds) != 0) {
				throw new IllegalStateException(GlobalMessageSourceAccessor.instance().getMessage("lsc.bulk.device.process.fail", locale));
			}
			devicesRemoved = true;

			SyncManager.startSync();
			DeviceCache.getInstance().loadAvailDevices();
			bulkMgmtService.deleteDeviceBulkRegistDetails(history.getJobId());
			// CANCEL is neither REGISTERING nor CHECKING, so isRunningStatus no longer matches
			// this row.
			history.setStatus(JobStatus.CANCEL.name());
			history.setModDate(DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
			bulkMgmtService.updateDeviceBulkRegistHistory(history);
			model.put("status", "s");
			model.put("jobId", history.getJobId());
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
			model.put("status", "f");
			// A failure after the devices were removed is reported as a partial failure.
			model.put("message", GlobalMessageSourceAccessor.instance().getMessage(
					devicesRemoved ? "lsc.bulk.device.interrupt.partial.fail" : "lsc.bulk.device.process.fail", locale));
 		} finally {
			if (acquired) {
				job.reset();
			}
		}
		return model;
	}

	/**
	 * Rebuilds the manager from the unfinished history row, or returns the current summary when
	 * there is none. An unknown status string is logged and restore is skipped, so the summary
	 * reflects the manager as it was.
	 */
	private Map<String, Object> getRunningJobFromHistory() {
		final DeviceBulkRegistVO history = bulkMgmtService.selectRunningDeviceBulkRegistHistory();
		if (history == null || StringUtils.isBlank(history.getJobId())) {
			return BulkJobManager.getInstance().toSummary();
		}

		final int progress = history.getProgress() == null ? 0 : history.getProgress();
		final int checkProgress = history.getCheckProgress() == null ? 0 : history.getCheckProgress();
		// The total is the work file's data-row count, but never less than the larger progress.
		// Example: progress 40, check progress 55 and a 50-row file give a total of 55.
		final int total = getHistoryTotal(history.getExecFileName(), Math.max(progress, checkProgress));
		try {
			JobStatus status = JobStatus.valueOf(history.getStatus());
			BulkJobManager.getInstance().restore(history.getExecutor(), history.getOriginalFileName(), history.getExecFileName(),
					history.getFailedFileName(), total, progress, checkProgress, status);
		} catch (IllegalArgumentException e) {
			logger.warn("{}: status={}", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.unknown"), history.getStatus(), e);
		}
		return BulkJobManager.getInstance().toSummary();
	}

	/**
	 * check.do and register.do refuse new uploads while this returns true.
	 */
	private boolean hasInterruptTargetHistory() {
		final DeviceBulkRegistVO history = bulkMgmtService.selectRunningDeviceBulkRegistHistory();
		return history != null && StringUtils.isNotBlank(history.getJobId());
	}

	/**
	 * Only these two statuses make a history row resumable.
	 */
	private static boolean isRunningStatus(String status) {
		return JobStatus.REGISTERING.name().equals(status) || JobStatus.CHECKING.name().equals(status);
	}

	/**
	 * Shared final step of the register and resume workers. It sets the final status and tries to
	 * save it, deletes detail rows and the work file only when a terminal status was saved, and
	 * resets the manager.
	 */
	private void finalizeRegisterOrResumeWorker(BulkJobManager job, String jobId, File saved, JobStatus finalStatus) {
		job.setStatus(finalStatus);
		boolean statusSaved = false;
		try {
			bulkRegisterService.saveProgress(jobId, job.toSummary());
			statusSaved = true;
		} catch (Throwable t) {
			logger.error("{}: jobId={}", GlobalMessageSourceAccessor.instance().getMessage("lsc.bulk.device.process.fail"), jobId, t);
		}

		// Recovery records and the work file are deleted only when a terminal status
		// has been saved; otherwise they are kept so the job can be resumed.
		boolean shouldDeleteRecoveryData = statusSaved && (BulkJobManager.isFinished(finalStatus)
				|| finalStatus == JobStatus.CHECK_DONE || finalStatus == JobStatus.CHECK_ERROR);
		try {
			if (shouldDeleteRecoveryData) {
				try {
					bulkMgmtService.deleteDeviceBulkRegistDetails(jobId);
				} catch (Throwable t) {
					logger.warn("{}: jobId={}", GlobalMessageSourceAccessor.instance().getMessage("lsc.bulk.device.process.fail"), jobId, t);
				}
				// A failed delete is only logged, and the file stays in WORK_DIR.
				if (saved != null && saved.exists() && !saved.delete()) {
					logger.warn("{}: jobId={}", GlobalMessageSourceAccessor.instance().getMessage("lsc.bulk.device.process.fail"), jobId);
				}
			}
		} finally {
			// Reset sits in finally, so an error during cleanup still frees the manager.
			job.reset();
		}
	}

	/**
	 * Maps a register result to a status. unexpectedError true gives ERROR. Otherwise, with total
	 * 10: ngCount 0 gives DONE, 3 gives PARTIAL_SUCCESS and 10 gives FAILED. total and ngCount
	 * must be present as numbers.
	 */
	private static JobStatus getRegistrationFinalStatus(Map<String, Object> result) {
		if (Boolean.TRUE.equals(result.get("unexpectedError"))) {
			return JobStatus.ERROR;
		}
		int total = ((Number)result.get("total")).intValue();
		int ngCount = ((Number)result.get("ngCount")).intValue();
		if (ngCount == 0) {
			return JobStatus.DONE;
		}
		return ngCount < total ? JobStatus.PARTIAL_SUCCESS : JobStatus.FAILED;
	}

	/**
	 * Returns the larger of the file's data-row count and done. A blank name, a missing file, a
	 * name outside WORK_DIR, or a read or charset error falls back to done.
	 */
	private int getHistoryTotal(String execFileName, int done) {
		if (StringUtils.isBlank(execFileName)) {
			return done;
		}
		try {
			File execFile = resolveWorkFile(execFileName);
			if (execFile == null) {
				return done;
			}
			return Math.max(countLines(execFile), done);
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
			return done;
		}
	}

	@RequestMapping(value="/col/bulk/downloadFailed.do", method = {RequestMethod.POST})
	public void downloadFailed(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// Sends 404 when getFailedFile finds nothing, and otherwise copies the file bytes
		// unchanged.
		File f = getFailedFile(req);
		if (f == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		resp.setContentType("text/csv; charset=UTF-8");
		// The name put into the header has passed resolveWorkFile and the suffix test, so it is a
		// bare file name.
		resp.setHeader("Content-Disposition", "attachment; filename=\"" + f.getName() + "\""); //header set
		try (OutputStream os = resp.getOutputStream()) {
			Files.copy(f.toPath(), os);
		}
	}

	@RequestMapping(value="/col/bulk/failedFileExists.do", method = {RequestMethod.POST})
	@ResponseBody
	public Map<String, Object> failedFileExists(HttpServletRequest req) throws IOException {
		Map<String, Object> result = new HashMap<>();
		result.put("exists", getFailedFile(req) != null);
		return result;
	}

	/**
	 * Uses the fileName parameter when given, otherwise the manager's failedFileName. Only names
	 * ending in _check_ng.csv or _failed.csv are served, e.g. list_check_ng.csv passes while
	 * list.csv gives null, and a null name fails the suffix test too.
	 */
	private File getFailedFile(HttpServletRequest req) throws IOException {
		Map<String, Object> snapshot = BulkJobManager.getInstance().toSummary();
		String fileName = getParamString(req, "fileName", "");
		if (StringUtils.isBlank(fileName)) {
			fileName = (String)snapshot.get("failedFileName");
		}
		if (!StringUtils.endsWith(fileName, "_check_ng.csv") &&
			!StringUtils.endsWith(fileName, "_failed.csv")) {
			return null;
		}
		return resolveWorkFile(fileName);
	}

	/**
	 * Accepts only a bare name: ../x_failed.csv differs from its getName() result x_failed.csv and
	 * is refused. The canonical path must then lie under the canonical WORK_DIR plus a separator,
	 * and the file must exist as a regular file.
	 */
	private static File resolveWorkFile(String fileName) throws IOException {
		if (StringUtils.isBlank(fileName) ||
				!StringUtils.equals(fileName, new File(fileName).getName())) {
			return null;
		}
		File file = new File(WORK_DIR, fileName);
		String filePath = file.getCanonicalPath();
		String workDirPath = new File(WORK_DIR).getCanonicalPath();
		if (!filePath.startsWith(workDirPath + File.separator) || !file.exists() || !file.isFile()) {
			return null;
		}
		return file;
	}

	// Returns the bulk registration history list
	@RequestMapping(value="/col/bulk/csvBulkRegistList.do", method = {RequestMethod.POST})
	@ResponseBody
	public Map<String, Object> csvBulkRegistList(HttpServletRequest req, HttpServletResponse resp) {
		// Each row is a positional list of executor, original name, status, modification date and
		// failed file name. No filtering happens here, so both record counts equal the list size.
		List<DeviceBulkRegistVO> historyList = bulkMgmtService.selectDeviceBulkRegistHistoryList();

		List<List<String>> list = new ArrayList<List<String>>();
		for (DeviceBulkRegistVO history : historyList) {
			List<String> item = new ArrayList<>();
			item.add(history.getExecutor()); // Executor
			item.add(history.getOriginalFileName()); // CSV file name
			item.add(history.getStatus());   // Status
			item.add(history.getModDate());  // Execution date and time
			item.add(history.getFailedFileName());
			list.add(item);
		}

		Map<String, Object> model = new HashMap<String, Object>();
		model.put("data", list);
		model.put("recordsTotal", list.size());
		model.put("recordsFiltered", list.size());

		return model;
	}

	private static Map<String, Object> createClientJobSnapshot(Map<String, Object> snapshot) {
		// The summary is copied, so removing the key leaves the manager's own map untouched.
		Map<String, Object> clientSnapshot = new HashMap<>(snapshot);
		// The client does not need the internal file name.
		clientSnapshot.remove("execFileName");
		return clientSnapshot;
	}

	/**
	 * Checks whether the request carries no uploaded file.
	 *
	 * @param   req Httpservlet request
	 * @return  true if the request is not multipart or the file is missing or empty
	 */
	private static boolean isUploadEmpty(HttpServletRequest req) {
		if (!(req instanceof MultipartHttpServletRequest)) return true;
		MultipartFile file = ((MultipartHttpServletRequest)req).getFile("file");
		return file == null || file.isEmpty();
	}

	/**
	 * Returns null when the upload passes, or else an error model. Checks run in order: presence,
	 * .csv name, size, then declared type. The name tested is the decoded originalFileName
	 * parameter when one is sent, so DATA.CSV passes because the test lowercases first.
	 */
	private Map<String, Object> validateUpload(HttpServletRequest req) {
		Locale locale = req.getLocale();
		if (isUploadEmpty(req)) {
			return createTemplateCsvRequiredError(locale);
		}
		MultipartFile file = ((MultipartHttpServletRequest)req).getFile("file");
		String originalFilename = getUploadOriginalFilename(req, file);
		if (StringUtils.isBlank(originalFilename) ||
				!originalFilename.toLowerCase(Locale.ENGLISH).endsWith(".csv")) {
			return createUploadValidationError("lsc.bulk.device.csv.extension.invalid", locale);
		}
		if (file.getSize() > MAX_UPLOAD_FILE_SIZE_BYTES) {
			return createUploadValidationError("lsc.bulk.device.csv.size.over", new Object[]{200L}, locale);
		}
		String contentType = StringUtils.defaultString(file.getContentType()).toLowerCase(Locale.ENGLISH);
		// "text/csv; charset=UTF-8" becomes "text/csv". A missing type becomes an empty string,
		// which is refused.
		int parameterIndex = contentType.indexOf(';');
		if (parameterIndex >= 0) {
			contentType = contentType.substring(0, parameterIndex).trim();
		}
		if (!ALLOWED_CSV_CONTENT_TYPES.contains(contentType)) {
			return createUploadValidationError("lsc.bulk.device.csv.content.type.invalid", locale);
		}
		return null;
	}

	private static Map<String, Object> createTemplateCsvRequiredError(Locale locale) {
		Map<String, Object> model = new HashMap<>();
		model.put("status", "f");
		model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.bulk.device.csv.template.required", locale));
		return model;
	}

	private static Map<String, Object> createInvalidCsvHeaderError(Locale locale) {
		Map<String, Object> model = new HashMap<>();
		model.put("status", "f");
		model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.bulk.device.csv.header.invalid", locale));
		return model;
	}

	/**
	 * Overload for messages without arguments.
	 */
	private static Map<String, Object> createUploadValidationError(String messageKey, Locale locale) {
		return createUploadValidationError(messageKey, new Object[0], locale);
	}

	private static Map<String, Object> createUploadValidationError(String messageKey, Object[] messageArguments, Locale locale) {
		Map<String, Object> model = new HashMap<>();
		model.put("status", "f");
		model.put("message", GlobalMessageSourceAccessor.instance().getMessage(messageKey, messageArguments, locale));
		return model;
	}

	/**
	 * A failed delete is logged with its path and does not change the caller's response.
	 */
	private void deleteUploadFile(File file) {
		try {
			Files.deleteIfExists(file.toPath());
		} catch (IOException e) {
			logger.warn("{}: path={}", GlobalMessageSourceAccessor.instance().getMessage("lsc.bulk.device.process.fail"), file.getAbsolutePath(), e);
		}
	}

	/**
	 * Saves the transmitted file.
	 *
	 * @param   req Httpservlet request
	 * @return  Map from the original file name to the saved file
	 * @throws  java.io.IOException If the file is not saved
	 */
	private Map<String, File> saveUpload(HttpServletRequest req) throws IOException {
		// Throws when the request has no non-empty file part. Both callers run validateUpload
		// first.
		Map<String, File> savedFiles = new HashMap<String, File>();
		if (req instanceof MultipartHttpServletRequest) {
			MultipartHttpServletRequest mptReq = (MultipartHttpServletRequest)req;
			MultipartFile mf = mptReq.getFile("file");
			if (mf != null && !mf.isEmpty()) {
				String originalFilename = getUploadOriginalFilename(req, mf);
				File dir = new File(WORK_DIR);
				if (!dir.exists()) dir.mkdirs();

				String timestamp = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
				String baseName = sanitizeFileName(originalFilename);
				// Save under a fixed .csv extension.
				File saved = new File(dir, baseName + "_" + timestamp + ".csv");
				// The map key is the unsanitized original name, which later becomes the job's
				// originalName in history.
				mf.transferTo(saved);
				savedFiles.put(originalFilename, saved);
				return savedFiles;
			}
		}
		throw new IOException(GlobalMessageSourceAccessor.instance().getMessage("lsc.bulk.device.process.fail"));
	}

	/**
	 * Prefers the URL-encoded originalFileName parameter over the multipart name. A decoding error
	 * returns an empty string, which validateUpload rejects as a bad extension.
	 */
	private String getUploadOriginalFilename(HttpServletRequest req, MultipartFile file) {
		String encodedOriginalFilename = getParamString(req, "originalFileName", "");
		if (StringUtils.isBlank(encodedOriginalFilename)) {
			return file.getOriginalFilename();
		}
		try {
			return URLDecoder.decode(encodedOriginalFilename, StandardCharsets.UTF_8.name());
		} catch (IllegalArgumentException | UnsupportedEncodingException e) {
			logger.warn(GlobalMessageSourceAccessor.instance().getMessage("lsc.bulk.device.process.fail"), e);
			return "";
		}
	}

	/**
	 * Strips directory parts, the extension and characters not allowed in file names,
	 * returning only the base name (at most 100 characters).
	 *
	 * @param name Original file name
	 * @return Base name, or "upload" if nothing remains
	 */
	private static String sanitizeFileName(String name) {
		if (StringUtils.isBlank(name)) return "upload";
		// Example: "C:\dir\My:List.v2.csv" becomes "My:List.v2.csv", then "My:List.v2" after the
		// extension is cut, then "My_List.v2" after replacement.
		int lastSlash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		if (lastSlash >= 0) name = name.substring(lastSlash + 1);
		int dotIdx = name.lastIndexOf('.');
		// dotIdx > 0 leaves a name that starts with its only dot, such as .csv, whole.
		if (dotIdx > 0) name = name.substring(0, dotIdx);
		// Replace control characters and characters reserved on Windows
		name = name.replaceAll("[\\\\/:*?\"'<>|\\p{Cntrl}]", "_");
		// The cut comes after replacement, so a saved name is at most 100 + 1 + 17 + 4 = 122
		// characters.
		if (name.length() > 100) name = name.substring(0, 100);
		return StringUtils.isBlank(name) ? "upload" : name;
	}

	/**
	 * Returns the number of CSV data records, reading the file with its detected charset.
	 *
	 * <p>
	 * The header and blank records are not counted.
	 * </p>
	 *
	 * @param   file Storage CSV file
	 * @return  The number of data records (1st line excluded)
	 * @throws  java.io.IOException If the charset is invalid or reading fails
	 */
	private static int countLines(File file) throws IOException {
		// Used where no charset is known yet, such as getHistoryTotal.
		Charset charset = CsvCharsetDetector.detectCharset(file);
		if (charset == null) {
			throw new IOException(GlobalMessageSourceAccessor.instance().getMessage("lsc.bulk.device.csv.encoding.invalid"));
		}
		return countLines(file, charset);
	}

	/**
	 * Counts CSV records, not physical lines, so a quoted field spanning several lines counts
	 * once. Example: a header, two data rows and one empty line give 2.
	 */
	private static int countLines(File file, Charset charset) throws IOException {
		int dataRecordCount = 0;
		int recordNo = 0;
		// Try-with-resources closes the file even when parsing throws.
		try (CSVReader reader = new CSVReader(new InputStreamReader(new FileInputStream(file), charset))) {
			String[] tokens;
			while ((tokens = reader.readNext()) != null) {
				recordNo++;
				// Skip the header and blank records
				if (recordNo == 1 || tokens.length == 0 || tokens.length == 1 && StringUtils.isBlank(tokens[0])) {
					continue; 
				}
				dataRecordCount++;
			}
			return dataRecordCount;
		}
	}

	/**
	 * Returns the user ID of the login user, or "unknown" if it is blank.
	 *
	 * @return  User ID
	 */
	private static String getLoginUser() {
		// A blank user id becomes unknown, so the executor stored with a job is never blank.
		String userId = SecurityLoginInfo.instance().getUserId();
		return StringUtils.isBlank(userId) ? "unknown" : String.valueOf(userId);
	}
}
