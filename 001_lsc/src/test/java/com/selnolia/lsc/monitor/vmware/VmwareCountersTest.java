/*
 * Reads performance data from a vCenter endpoint at the loopback address, for host esxi-01 and
 * datastore datastore1. The test lists counter names and expands the cpu group into name.rollup
 * entries. It also reads host CPU usage and datastore usage, checking only that they fall in
 * range.
 */
package com.selnolia.lsc.monitor.vmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.selnolia.vmware.performance.VmwareDatastore;
import com.selnolia.vmware.performance.VmwareGetCounters;
import com.selnolia.vmware.performance.VmwareHost;

/**
 * Counter discovery (the VMware settings screen) and a host query, against the in-process vCenter
 * stand-in of stubs/vim25 (host esxi-01, datastore datastore1).
 */
public class VmwareCountersTest {

	@Test
	public void countersOfTheServerAreListed() throws Exception {
		VmwareGetCounters counters = new VmwareGetCounters("127.0.0.1", "esxi-01", "monitor", "secret");
		assertEquals(Arrays.asList("cpu.usage", "mem.usage"), counters.getCounternameList());
		List<String> full = counters.getFullCounternameList("cpu");
		// The expected list expands each counter once per rollup type, so cpu.usage appears with
		// both AVERAGE and NONE.
		assertEquals(Arrays.asList("cpu.usage.AVERAGE", "cpu.usage.NONE", "cpu.usagemhz.AVERAGE"), full);
	}

	@Test
	public void hostAndDatastoreFiguresAreRead() throws Exception {
		VmwareHost host = new VmwareHost("127.0.0.1", "esxi-01", "monitor", "secret");
		assertTrue(host.getMaxCpuMhz() > 0);
		String cpu = host.getCpuUsage("", 0.01);
		assertNotNull(cpu);
		// The CPU usage comes back as a string and must parse to a percentage between 0 and 100.
		assertTrue(Double.parseDouble(cpu) >= 0 && Double.parseDouble(cpu) <= 100);
		Double usage = new VmwareDatastore("127.0.0.1", "datastore1", "monitor", "secret").getDatastoreUsage();
		// Both bounds are strict: a datastore that is empty or full fails the test.
		assertTrue(usage > 0 && usage < 100);
	}
}
