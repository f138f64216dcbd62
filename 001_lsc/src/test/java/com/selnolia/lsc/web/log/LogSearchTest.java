/*
 * Builds a group, a device and a port collect through the services, then writes five of today's
 * records through MonitorLogWriter, ten seconds apart. DataController and BgTaskController are
 * then driven through a standalone MockMvc. Every search asks for keywords between 00:00:15 and
 * 00:00:45. Of the five lines, only "port down first" (00:00:20) and "port down second" (00:00:40)
 * lie inside and contain "down"; "port up" at 00:00:30 is inside but lacks the keyword. The tests
 * check that set through the JSON list, descending order, dictionary conditions and the zipped CSV
 * of the background export. The background engine is shut down after the class.
 */
package com.selnolia.lsc.web.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selnolia.lsc.TestHome;
import com.selnolia.lsc.monitor.pattern.PatternType;
import com.selnolia.lsc.db.base.SqliteMemoryDatabase;
import com.selnolia.lsc.db.bgtask.service.BgTaskMgmtService;
import com.selnolia.lsc.db.bgtask.vo.BgTaskVO;
import com.selnolia.lsc.db.collect.service.CollectMgmtService;
import com.selnolia.lsc.db.collect.vo.AlertConditionMgmtVO;
import com.selnolia.lsc.db.collect.vo.PortMonitoringMgmtVO;
import com.selnolia.lsc.db.dict.service.CodeDictionaryMgmtService;
import com.selnolia.lsc.db.dict.vo.CodeDictionaryMgmtVO;
import com.selnolia.lsc.db.grpdev.service.GroupDeviceMgmtService;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.GroupMgmtVO;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.writer.MonitorLogWriter;

/**
 * Log search over channel files written by MonitorLogWriter: /log/list.do finds the lines with
 * the keyword between two times and nothing outside them, and the background CSV export of the
 * same search completes with a zipped CSV holding those lines.
 */
public class LogSearchTest {

	private static MockMvc mvc;
	/**
	 * Written as "groupId:deviceId:collectId", the key the search requests send as node_key.
	 */
	private static String nodeKey;
	/**
	 * Today as yyyy-MM-dd; both the written records and the search window are built on it.
	 */
	private static String day;
	private static int deviceId;
	private static int collectId;

	@BeforeClass
	public static void setUp() throws Exception {
		TestHome.get();
		new SqliteMemoryDatabase(new File("src/main/webapp/WEB-INF/config/update.sql").getAbsolutePath());
		String now = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
		GroupDeviceMgmtService grpdev = new GroupDeviceMgmtService();
		GroupMgmtVO group = new GroupMgmtVO();
		group.setParentGroupId(-1);
		group.setGroupName("logsearch");
		group.setIcon("33");
		group.setRegDate(now);
		group.setDel("0");
		grpdev.insertGroup(group);
		// insertGroup's result is not used for the id, so the group is looked up again by name;
		// get() fails if it is missing.
		Integer groupId = grpdev.selectGroupList().stream()
				.filter(g -> "logsearch".equals(g.getGroupName())).findFirst().get().getGroupId();
		DeviceMgmtVO device = new DeviceMgmtVO();
		device.setGroupId(groupId);
		device.setDeviceName("log-device");
		device.setDeviceIp("127.0.0.1");
		device.setRegDate(now);
		device.setDel("0");
		// insertDevice returns the new device id.
		deviceId = grpdev.insertDevice(device);

		PortMonitoringMgmtVO port = new PortMonitoringMgmtVO();
		port.setDeviceId(deviceId);
		port.setCollectType("PMT");
		port.setCollectName("log port");
		port.setProtocol("TCP");
		port.setTarget("80");
		port.setMonitorPattern(PatternType.PATTERN2);
		port.setMonitorInterval("60");
		port.setRegDate(now);
		AlertConditionMgmtVO cond = new AlertConditionMgmtVO();
		cond.setOperator("eq");
		cond.setAlertType("1");
		cond.setCondValue("down");
		// One condition is attached to the collect; the searches only use the collect as the owner
		// of the log lines.
		port.setAlertConditionList(Collections.singletonList(cond));
		new CollectMgmtService().insertPortMonitoring(port);
		// insertPortMonitoring fills the generated collect id into the VO.
		collectId = port.getCollectId();
		nodeKey = groupId + ":" + deviceId + ":" + collectId;

		// today's records, in time order as the collector writes them
		day = DateUtil.getCurrentDate("yyyy-MM-dd");
		// Parsed in the JVM's default time zone, so the five times fall at 00:00:10 to 00:00:50 of
		// today's date.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		MonitorLogWriter writer = MonitorLogWriter.getInstance();
		// Arguments: time, group, device, collect, collect type, collect name, device name, the
		// line, and an empty last value.
		writer.writeRecord(f.parse(day + " 00:00:10"), groupId, deviceId, collectId, "PMT", "log port", "log-device", "port down early", "");
		writer.writeRecord(f.parse(day + " 00:00:20"), groupId, deviceId, collectId, "PMT", "log port", "log-device", "port down first", "");
		writer.writeRecord(f.parse(day + " 00:00:30"), groupId, deviceId, collectId, "PMT", "log port", "log-device", "port up", "");
		writer.writeRecord(f.parse(day + " 00:00:40"), groupId, deviceId, collectId, "PMT", "log port", "log-device", "port down second", "");
		writer.writeRecord(f.parse(day + " 00:00:50"), groupId, deviceId, collectId, "PMT", "log port", "log-device", "port down late", "");
		// Flushes so all five lines are written before any search reads them.
		writer.flush();

		mvc = MockMvcBuilders.standaloneSetup(new DataController(), new BgTaskController()).build();
	}

	@AfterClass
	public static void tearDown() {
		// Stops the engine behind the background CSV export.
		BgTaskEngine.shutdown();
	}

	private static MockHttpServletRequestBuilder search(String url) throws Exception {
		// The default search: the keyword "down" with condition code 1.
		return search(url, "down§1");
	}

	/** keywords as the screen joins them: keyword§condition code, conditions joined by ※ */
	private static MockHttpServletRequestBuilder search(String url, String conditions) throws Exception {
		// Encoded as the screen does: URL-encoded as UTF-8, then Base64. "down§1" becomes
		// "down%C2%A71" before Base64, since § is the two bytes C2 A7 in UTF-8.
		String keywords = Base64.getEncoder().encodeToString(
				URLEncoder.encode(conditions, "UTF-8").getBytes(StandardCharsets.UTF_8));
		// Fixed parameters: ascending order, page 1 of up to 100 rows, and the 00:00:15 to
		// 00:00:45 window that decides which lines qualify.
		return post(url).param("view_type", "logview").param("ctp_flg", "0").param("order[0][dir]", "asc")
				.param("node_key", nodeKey).param("search_type_select", "a").param("normal_search_keywords", keywords)
				.param("start_date", day + " 00:00:15").param("end_date", day + " 00:00:45")
				.param("page_num", "1").param("row_num", "100").param("draw", "1").param("csv_dte_yn", "true");
	}

	@Test
	public void searchFindsKeywordLinesBetweenTheTwoTimesOnly() throws Exception {
		String body = mvc.perform(search("/log/list.do")).andReturn().getResponse().getContentAsString();
		Map<?, ?> answer = new ObjectMapper().readValue(body, Map.class);
		assertEquals(body, "s", answer.get("status"));
		String lines = String.valueOf(answer.get("data"));
		// Exactly two rows. "early" (00:00:10) and "late" (00:00:50) fall outside the window, and
		// "port up" lacks "down".
		assertEquals(body, 2, ((List<?>) answer.get("data")).size());
		assertTrue(lines, lines.contains("port down first"));
		assertTrue(lines, lines.contains("port down second"));
		assertFalse(lines, lines.contains("early") || lines.contains("late") || lines.contains("port up"));
	}

	/** The screen's conditions (code dictionary 12) are the codes the search applies. */
	@Test
	public void screenConditionsNarrowTheSearch() throws Exception {
		// Maps each display message id to its code value from dictionary 12 in English; toMap
		// would throw on a duplicate id.
		Map<String, String> code = new CodeDictionaryMgmtService().selectCodeDictionary(12, Locale.ENGLISH).stream()
				.collect(Collectors.toMap(CodeDictionaryMgmtVO::getDicDispMsgId, CodeDictionaryMgmtVO::getDicValue));
		assertEquals(8, code.size());
		// Two conditions joined by ※. Of the two windowed "down" lines, the one with "first" is
		// dropped, which leaves only "port down second".
		String body = mvc.perform(search("/log/list.do", "down§" + code.get("lsc.title.search.cond.accord.part")
				+ "※first§" + code.get("lsc.title.search.cond.accord.part.not"))).andReturn().getResponse().getContentAsString();
		Map<?, ?> answer = new ObjectMapper().readValue(body, Map.class);
		assertEquals(body, 1, ((List<?>) answer.get("data")).size());
		assertTrue(body, String.valueOf(answer.get("data")).contains("port down second"));

		// a regex condition keeps its upper-case escapes: \S is a non-space, \D a non-digit
		body = mvc.perform(search("/log/list.do", "^port \\S+ \\D+nd$§" + code.get("lsc.title.search.cond.accord.regx")))
				.andReturn().getResponse().getContentAsString();
		answer = new ObjectMapper().readValue(body, Map.class);
		assertEquals(body, 1, ((List<?>) answer.get("data")).size());
	}

	/** Unticked "oldest first", the screen sends desc and the rows come newest first. */
	@Test
	public void descendingSearchReadsNewestFirst() throws Exception {
		// The post-processor overrides the ascending order set by search with "desc".
		String body = mvc.perform(search("/log/list.do").with(r -> {
			r.setParameter("order[0][dir]", "desc");
			return r;
		})).andReturn().getResponse().getContentAsString();
		String lines = String.valueOf(new ObjectMapper().readValue(body, Map.class).get("data"));
		// The indexOf >= 0 check keeps a missing line from passing: -1 would otherwise compare as
		// earlier.
		assertTrue(body, lines.indexOf("port down second") >= 0 && lines.indexOf("port down second") < lines.indexOf("port down first"));
	}

	@Test
	public void backgroundExportCompletesWithCsvOfTheLines() throws Exception {
		// Registers the export with the same search and reads the job id from the JSON answer.
		String body = mvc.perform(search("/log/bgTaskRegisterCsv.do")).andReturn().getResponse().getContentAsString();
		Map<?, ?> answer = new ObjectMapper().readValue(body, Map.class);
		assertEquals(body, "s", answer.get("status"));
		String jobId = (String) answer.get("jobId");

		BgTaskMgmtService tasks = new BgTaskMgmtService();
		BgTaskVO task = tasks.selectTask(jobId);
		// Polls up to 100 times, 100 ms apart (about ten seconds), until the task row has a
		// non-empty end date.
		for (int i = 0; i < 100 && (task.getEndDate() == null || task.getEndDate().isEmpty()); i++) {
			Thread.sleep(100);
			task = tasks.selectTask(jobId);
		}
		// The task's error message is included, so a failed task shows why.
		assertTrue("task ended: " + task.getErrorMessage(), task.getEndDate() != null && !task.getEndDate().isEmpty());

		// Downloads by job id and the task's file name; the bytes are read as a zip.
		byte[] zip = mvc.perform(get("/log/bgTaskDownload.do").param("job_id", jobId).param("file_name", task.getFileName()))
				.andReturn().getResponse().getContentAsByteArray();
		StringBuilder csv = new StringBuilder();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			// Every entry must be a .csv, and all of them are concatenated before the checks.
			for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
				assertTrue(e.getName(), e.getName().endsWith(".csv"));
				csv.append(IOUtils.toString(in, StandardCharsets.UTF_8));
			}
		}
		assertTrue(csv.toString(), csv.toString().contains("port down first"));
		assertTrue(csv.toString(), csv.toString().contains("port down second"));
		assertFalse(csv.toString(), csv.toString().contains("early") || csv.toString().contains("late") || csv.toString().contains("port up"));
	}

	@Test
	public void storedLogFileOfTheCollectIsDownloaded() throws Exception {
		// Placed in the channel directory under PMT/<deviceId>/<year-month>/<day>/<collectId>/.
		// The folders match the targetDate sent below.
		File gz = new File(ApplicationConfigUtil.getChannelDirectory(),
				"PMT/" + deviceId + "/202405/01/" + collectId + "/saved.log.gz");
		gz.getParentFile().mkdirs();
		try (OutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
			out.write("port down stored".getBytes(StandardCharsets.UTF_8));
		}
		// fileName is sent without ".gz", and the body must be the uncompressed text, so the
		// endpoint finds the gzip and unpacks it.
		String body = mvc.perform(get("/log/download.do").param("collectId", String.valueOf(collectId))
				.param("fileName", "saved.log").param("targetDate", "20240501")).andReturn().getResponse().getContentAsString();
		assertEquals("port down stored", body);
	}
}
