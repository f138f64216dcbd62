package com.selnolia.lsc.monitor.func.cloudwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.lsc.TestHome;

/**
 * AwsCloudWatchClient's error path and dimension list through the aws stand-in of stubs/aws (the
 * collects themselves run in monitor.collection.CloudWatchCollectTest).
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

	/**
	 * The dimension list has no command setting: it runs "sudo aws", and sudo finds the stand-in in
	 * its secure_path (README, Start).
	 */
	@Test
	public void dimensionListComesThroughSudo() throws Exception {
		List<Map<String, Object>> dims = new AwsCloudWatchClient().listMetrics("AWS/EC2", "CPUUtilization", "default", "");
		assertEquals(2, dims.size());
		assertEquals("InstanceId", dims.get(0).get("Name"));
	}
}
