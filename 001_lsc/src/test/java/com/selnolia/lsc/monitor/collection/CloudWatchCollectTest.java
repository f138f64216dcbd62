/*
 * Runs CloudWatch metric (ACW) and log (ACL) collections end to end through MonitorCollector, and
 * also calls AwsCloudWatchClient directly. setUp starts the collect fixture, points acw_cmd and
 * acl_cmd at the aws script under ../stubs/aws, and picks one device that the collect tests share.
 * The collect helper fills a polling configuration from the monitoring parameters stored for a
 * collect id and runs one collection, so a test first stores parameters with insertParamCollect
 * and then collects. The last test changes acw_cmd and the watchdog timeout and sets them back in
 * finally, because site settings outlive a single test.
 */
package com.selnolia.lsc.monitor.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.lsc.TestHome;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.monitor.collection.support.action.ActionResult;
import com.selnolia.lsc.monitor.configuration.CliConfiguration;
import com.selnolia.lsc.monitor.configuration.CliShellConfiguration;
import com.selnolia.lsc.monitor.configuration.CollectionConfiguration;
import com.selnolia.lsc.monitor.func.cloudwatch.AwsCloudWatchClient;
import com.selnolia.lsc.monitor.plugin2.helper.ModValueObject;
import com.selnolia.lsc.monitor.status.MonitorStatus;

/**
 * CloudWatch metrics (ACW) and CloudWatch Logs (ACL) collects through MonitorCollector with
 * the configurations MonitorThread.collectCloudWatch / collectCloudWatchLog build, the aws
 * stand-in of stubs/aws set as acw_cmd and acl_cmd.
 */
public class CloudWatchCollectTest {

	/**
	 * Set once in setUp and used by every test that stores a collect.
	 */
	private static DeviceMgmtVO device;

	@BeforeClass
	public static void setUp() {
		CollectFixture.start();
		// Made absolute because the relative path resolves against the test's working directory,
		// and the setting must name the same file wherever the collector runs the command from.
		String aws = new File("../stubs/aws/aws").getAbsolutePath();
		TestHome.siteConfig("acw_cmd", aws);
		TestHome.siteConfig("acl_cmd", aws);
		device = CollectFixture.device("127.0.0.1");
	}

	/**
	 * Fills the fields a monitor thread would set: type, id, display name taken from the stored
	 * parameters, target "0", TCP and a 300 second interval. It then runs one collection with the
	 * fixture's device configuration. The caller chooses the configuration class: the metrics test
	 * passes a CliShellConfiguration and the logs test a CliConfiguration.
	 */
	private static ActionResult collect(String type, int collectId, CollectionConfiguration pollingConfiguration)
			throws Exception {
		// This must find the row stored by insertParamCollect. With no row, the next
		// getCollectDispName call fails the test with a NullPointerException.
		MonitoringParamMgmtVO paramMgmt = CollectFixture.collectService.selectCollectMonitoringParamByCollectId(collectId);
		pollingConfiguration.setCollectType(type);
		pollingConfiguration.setCollectId(collectId);
		pollingConfiguration.setCollectName(paramMgmt.getCollectDispName());
		pollingConfiguration.setTarget("0");
		pollingConfiguration.setProtocol("TCP");
		pollingConfiguration.setMonitoringParam(paramMgmt);
		pollingConfiguration.setMonitorInterval("300");
		return new MonitorCollector(CollectFixture.config(device, pollingConfiguration)).collect();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void metricsCollectGivesDatapoint() throws Exception {
		// namespace, metric name, profile, dimensions, statistics
		int collectId = CollectFixture.insertParamCollect(device, "ACW", CollectFixture.itemParams(
				"AWS/EC2", "CPUUtilization", "default", "InstanceId=i-0123", "Average"), 5);
		ActionResult result = collect("ACW", collectId, new CliShellConfiguration());
		// The decision reason is passed as the failure message, so a non-OK status shows why the
		// collector decided it.
		assertEquals(result.getAction().getDecisionReason(), MonitorStatus.OK, result.getAction().getStatus());
		List<ModValueObject> values = (List<ModValueObject>) result.getAction().getValue();
		// Index 1 is read as the datapoint. It must be digits with exactly four decimals, for
		// example 12.3456, while index 2 must be the unit Percent.
		assertTrue(values.get(1).getValue(), values.get(1).getValue().matches("\\d+\\.\\d{4}"));
		assertEquals("Percent", values.get(2).getValue());
		String log = CollectFixture.channelLog(device, "ACW");
		// The ACW channel log must carry the same formatted number, which ties the logged line to
		// the returned value.
		assertTrue(log, log.contains(values.get(1).getValue()));
	}

	@Test
	public void logsCollectMatchesItsLines() throws Exception {
		// The regex filter is sent as Base64 of the URL-encoded text. "request failed" first
		// becomes request+failed, and the UTF-8 bytes of that are Base64 encoded.
		String regex = Base64.getEncoder().encodeToString(
				URLEncoder.encode("request failed", "UTF-8").getBytes(StandardCharsets.UTF_8));
		// profile, log group, stream prefix, filter pattern, -, case insensitive, regex filters
		int collectId = CollectFixture.insertParamCollect(device, "ACL", CollectFixture.itemParams(
				"default", "/aws/lambda/orders", "app-", "", "", "", regex), 5);
		ActionResult result = collect("ACL", collectId, new CliConfiguration());
		assertEquals(result.getAction().getDecisionReason(), MonitorStatus.WARNING, result.getAction().getStatus());
		String log = CollectFixture.channelLog(device, "ACL");
		// The log must hold both a matching line and one that does not match the filter, "request
		// served".
		assertTrue(log, log.contains("request failed") && log.contains("request served"));
	}

	/**
	 * The dimension list of the settings screen has no command setting: it runs "sudo aws", and sudo
	 * finds the stand-in in its secure_path (README, Start).
	 */
	@Test
	public void dimensionListComesThroughSudo() throws Exception {
		// The last argument is the proxy string, and empty means none. Two dimensions are
		// expected, the first named InstanceId, as the aws command this call runs returns them.
		List<Map<String, Object>> dims = new AwsCloudWatchClient().listMetrics("AWS/EC2", "CPUUtilization", "default", "");
		assertEquals(2, dims.size());
		assertEquals("InstanceId", dims.get(0).get("Name"));
		// a proxy with a user: sudo keeps the proxy variables of the environment
		assertEquals(dims, new AwsCloudWatchClient().listMetrics("AWS/EC2", "CPUUtilization", "default", "127.0.0.1:3128:puser:ppass"));
	}

	/** A metric without dimensions, and aws warning on stderr while the watchdog runs it, still give the newest datapoint. */
	@Test
	public void statisticsWithoutDimensionsAndWithWarningsOnStderr() throws Exception {
		// A 900 second window ending now with a 300 second period covers up to three datapoints.
		String end = Instant.now().toString();
		String start = Instant.now().minusSeconds(900).toString();
		AwsCloudWatchClient client = new AwsCloudWatchClient();
		// An empty dimension string is used for a metric without dimensions; only a non-null
		// result is checked.
		assertNotNull(client.getMetricStatistics("AWS/Billing", "EstimatedCharges", "default", "", "Maximum", start, end, "300", ""));

		File warning = File.createTempFile("aws-warning", ".sh");
		// The script prints one line to stderr and then execs the aws script with all its
		// arguments. This leaves stdout unchanged and only adds a line on stderr.
		FileUtils.writeStringToFile(warning, "#!/bin/sh\necho 'aws: warning: a newer version is out' >&2\nexec "
				+ new File("../stubs/aws/aws").getAbsolutePath() + " \"$@\"\n", StandardCharsets.UTF_8);
		// Without the execute bit the command could not be started.
		warning.setExecutable(true);
		TestHome.siteConfig("acw_cmd", warning.getAbsolutePath());
		// A non-zero timeout of 30000 ms makes the client run the command under its watchdog.
		TestHome.siteConfig("acw_watch_dog_timeout", "30000");
		try {
			assertNotNull(client.getMetricStatistics("AWS/EC2", "CPUUtilization", "default", "InstanceId=i-0123", "Average", start, end, "300", ""));
		} finally {
			// These settings are restored even when the assertion fails, so later tests run the
			// plain aws script again with the timeout at 0.
			TestHome.siteConfig("acw_cmd", new File("../stubs/aws/aws").getAbsolutePath());
			TestHome.siteConfig("acw_watch_dog_timeout", "0");
		}
	}
}
