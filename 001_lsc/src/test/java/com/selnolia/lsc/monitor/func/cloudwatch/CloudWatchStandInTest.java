package com.selnolia.lsc.monitor.func.cloudwatch;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.lsc.TestHome;

/**
 * AwsCloudWatchClient's error path through the aws stand-in of stubs/aws (the collects themselves run
 * in monitor.collection.CloudWatchCollectTest).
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
}
