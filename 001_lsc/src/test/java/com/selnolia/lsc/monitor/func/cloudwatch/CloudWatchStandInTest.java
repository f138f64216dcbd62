package com.selnolia.lsc.monitor.func.cloudwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.map.CaseInsensitiveMap;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.lsc.TestHome;
import com.selnolia.lsc.monitor.collection.support.action.acl.AclMonitorParams;
import com.selnolia.lsc.utils.date.DateUtil;

/**
 * CloudWatch metrics (ACW) and CloudWatch Logs (ACL) through the aws stand-in of stubs/aws, set as
 * acw_cmd and acl_cmd. The actions themselves (CloudWatchMonitorAction, AclLogMonitorCollector) wait
 * on the MonitorCollector cycle; these run the client and the fetcher they call.
 */
public class CloudWatchStandInTest {

	@BeforeClass
	public static void setUp() {
		TestHome.get();
		String aws = new File("../stubs/aws/aws").getAbsolutePath();
		TestHome.siteConfig("acw_cmd", aws);
		TestHome.siteConfig("acl_cmd", aws);
	}

	@Test
	public void metricsFetchGivesTheLatestDatapoint() throws Exception {
		CaseInsensitiveMap datapoint = new AwsCloudWatchClient().getMetricStatistics("AWS/EC2", "CPUUtilization",
				"default", "InstanceId=i-0123", "Average", "2024-01-01T00:00:00+09:00", "2024-01-01T00:15:00+09:00",
				"300", "");

		assertNotNull(datapoint);
		// three periods of 300 s; the newest comes first
		assertEquals("2023-12-31T15:10:00Z", datapoint.get("timestamp"));
		assertTrue(datapoint.get("average") instanceof Number);
		assertEquals("Percent", datapoint.get("unit"));
	}

	@Test
	public void failingCliIsAnError() {
		try {
			new AwsCloudWatchClient().getMetricStatistics("AWS/EC2", "CPUUtilization", "default", "InstanceId=i-0123",
					"Average", "2024-01-01T00:00:00+09:00", "2024-01-01T00:15:00+09:00", "0", "");
			fail("a CLI exit code other than 0 must fail");
		} catch (Exception e) {
			assertTrue(e instanceof AwsCloudWatchException);
			assertTrue(e.getMessage().contains("exitCode=252"));
		}
	}

	@Test
	public void logsFetchWritesEachLine() throws Exception {
		List<JSONObject> params = new ArrayList<>();
		for (String value : new String[] { "default", "/aws/lambda/orders", "app-", "ERROR" }) {
			JSONObject param = new JSONObject();
			param.put("mon_para_value", value);
			params.add(param);
		}
		String since = DateUtil.formatTimeZoneDate(new Date(System.currentTimeMillis() - 10 * 60 * 1000L),
				"yyyy-MM-dd'T'HH:mm:ss.SSS+00:00", "UTC");

		CaseInsensitiveMap<String, Object> response = new CloudWatchLogFetcher()
				.fetchLogs(new AclMonitorParams(null, params), since);

		File file = new File((String) response.get("fileName"));
		try {
			List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
			// one event a minute, every third one an ERROR
			assertTrue(lines.size() >= 3);
			assertEquals(lines.size(), response.get("rowCount"));
			JSONObject last = null;
			for (String line : lines) {
				last = (JSONObject) new JSONParser().parse(line);
				assertEquals("ERROR", ((JSONObject) last.get("event-data")).get("level"));
				assertTrue(((String) last.get("log-stream")).startsWith("app-orders-"));
			}
			assertEquals(last.get("timestamp"), response.get("lastTime"));
			assertTrue(((String) last.get("timestamp")).compareTo(since) > 0);
		} finally {
			file.delete();
		}
	}
}
