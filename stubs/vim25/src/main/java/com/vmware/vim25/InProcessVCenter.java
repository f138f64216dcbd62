/*
 * Stand-in for vCenter, behind the VimPortType of the vim25 stand-in: it runs in this process and
 * answers the calls LSC makes for an inventory of one host (esxi-01), one virtual machine (vm-01)
 * and one datastore (datastore1). Their figures come from this machine: the host from the
 * operating system (processor load and count, physical memory, uptime), the virtual machine from
 * this Java process, the datastore from the root file system. A login needs a user name and a
 * password; every other call needs a login first.
 */
package com.vmware.vim25;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.ws.Binding;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.EndpointReference;

class InProcessVCenter implements VimPortType, BindingProvider {

	static final String HOST_NAME = "esxi-01";
	static final String VM_NAME = "vm-01";
	static final String DATASTORE_NAME = "datastore1";

	private static final int REFRESH_RATE = 20;

	private final Map<String, Object> requestContext = new HashMap<>();
	private final Map<String, Object> responseContext = new HashMap<>();

	private final ManagedObjectReference rootFolder = ref("Folder", "group-d1");
	private final ManagedObjectReference host = ref("HostSystem", "host-10");
	private final ManagedObjectReference vm = ref("VirtualMachine", "vm-20");
	private final ManagedObjectReference datastore = ref("Datastore", "datastore-30");
	private final ManagedObjectReference perfManager = ref("PerformanceManager", "PerfMgr");
	private final ServiceContent content = new ServiceContent(
			new AboutInfo("VMware vCenter Server stand-in", "VirtualCenter", "7.0.3"), rootFolder,
			ref("PropertyCollector", "propertyCollector"), ref("ViewManager", "ViewManager"),
			ref("SessionManager", "SessionManager"), perfManager);

	/** The container views made by this session, with the objects each shows. */
	private final Map<String, List<ManagedObjectReference>> views = new HashMap<>();
	private int nextView = 1;
	private boolean loggedIn = false;

	private final List<PerfCounterInfo> counters = new ArrayList<>();

	InProcessVCenter() {
		counter(1, "cpu", "usage", "%", PerfSummaryType.AVERAGE, PerfStatsType.RATE);
		counter(2, "cpu", "usage", "%", PerfSummaryType.NONE, PerfStatsType.RATE);
		counter(3, "cpu", "usagemhz", "MHz", PerfSummaryType.AVERAGE, PerfStatsType.RATE);
		counter(4, "mem", "usage", "%", PerfSummaryType.AVERAGE, PerfStatsType.ABSOLUTE);
		counter(5, "mem", "usage", "%", PerfSummaryType.NONE, PerfStatsType.ABSOLUTE);
		counter(6, "mem", "consumed", "KB", PerfSummaryType.AVERAGE, PerfStatsType.ABSOLUTE);
		counter(7, "sys", "uptime", "s", PerfSummaryType.LATEST, PerfStatsType.ABSOLUTE);
	}

	private void counter(int key, String group, String name, String unit, PerfSummaryType rollup, PerfStatsType stats) {
		counters.add(new PerfCounterInfo(key, new ElementDescription(group, group), new ElementDescription(name, name),
				new ElementDescription(unit, unit), rollup, stats));
	}

	private static ManagedObjectReference ref(String type, String value) {
		ManagedObjectReference ref = new ManagedObjectReference();
		ref.setType(type);
		ref.setValue(value);
		return ref;
	}

	private static boolean same(ManagedObjectReference a, ManagedObjectReference b) {
		return a != null && b != null && a.getType().equals(b.getType()) && a.getValue().equals(b.getValue());
	}

	private void checkSession() throws RuntimeFaultFaultMsg {
		if (!loggedIn) {
			// A real vCenter reports an unauthenticated call as a NotAuthenticated fault; this
			// gives a RuntimeFaultFaultMsg carrying only this message.
			throw new RuntimeFaultFaultMsg("The session is not authenticated.");
		}
	}

	@Override
	public ServiceContent retrieveServiceContent(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
		if (!"ServiceInstance".equals(_this.getType())) {
			throw new RuntimeFaultFaultMsg("Unknown managed object: " + _this);
		}
		return content;
	}

	@Override
	public void login(ManagedObjectReference _this, String userName, String password, String locale)
			throws InvalidLocaleFaultMsg, InvalidLoginFaultMsg, RuntimeFaultFaultMsg {
		// Any non-empty user name and password are accepted; a real vCenter checks them against
		// its accounts and answers a wrong pair with this fault.
		if (userName == null || userName.isEmpty() || password == null || password.isEmpty()) {
			throw new InvalidLoginFaultMsg("Cannot complete login due to an incorrect user name or password.");
		}
		loggedIn = true;
	}

	@Override
	public ManagedObjectReference createContainerView(ManagedObjectReference _this, ManagedObjectReference container,
			List<String> type, boolean recursive) throws RuntimeFaultFaultMsg {
		checkSession();
		if (!same(container, rootFolder)) {
			throw new RuntimeFaultFaultMsg("Unknown container: " + container);
		}
		List<ManagedObjectReference> shown = new ArrayList<>();
		// The recursive flag is ignored, so all three objects are shown even when it is false,
		// whereas a real vCenter would then list only the root folder's direct children.
		for (ManagedObjectReference ref : new ManagedObjectReference[] { host, vm, datastore }) {
			if (type == null || type.isEmpty() || type.contains(ref.getType())) {
				shown.add(ref);
			}
		}
		ManagedObjectReference view = ref("ContainerView", "session[stand-in]view-" + nextView++);
		views.put(view.getValue(), shown);
		return view;
	}

	@Override
	public void destroyView(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
		checkSession();
		views.remove(_this.getValue());
	}

	@Override
	public RetrieveResult retrievePropertiesEx(ManagedObjectReference _this, List<PropertyFilterSpec> specSet,
			RetrieveOptions options) throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
		checkSession();
		// The options are never read, so every match comes back in this one result, unlike
		// vCenter, which pages by options.maxObjects.
		RetrieveResult result = new RetrieveResult();
		for (PropertyFilterSpec spec : specSet) {
			for (ObjectSpec objectSpec : spec.getObjectSet()) {
				List<ManagedObjectReference> objects = new ArrayList<>();
				if (!Boolean.TRUE.equals(objectSpec.isSkip())) {
					objects.add(objectSpec.getObj());
				}
				// Only a TraversalSpec whose path is view and which starts from a known container
				// view is followed, and only one level deep. Its type, its skip flag and any
				// nested selectSet are ignored, while vCenter follows any traversal path
				// recursively.
				for (SelectionSpec selection : objectSpec.getSelectSet()) {
					if (selection instanceof TraversalSpec && "view".equals(((TraversalSpec) selection).getPath())
							&& views.containsKey(objectSpec.getObj().getValue())) {
						objects.addAll(views.get(objectSpec.getObj().getValue()));
					}
				}
				for (ManagedObjectReference obj : objects) {
					for (PropertySpec propertySpec : spec.getPropSet()) {
						if (!propertySpec.getType().equals(obj.getType())) {
							continue;
						}
						Map<String, Object> properties = properties(obj);
						ObjectContent oc = new ObjectContent(obj);
						List<String> paths = Boolean.TRUE.equals(propertySpec.isAll())
								? new ArrayList<>(properties.keySet()) : propertySpec.getPathSet();
						for (String path : paths) {
							if (!properties.containsKey(path)) {
								throw new InvalidPropertyFaultMsg("Invalid property: " + obj.getType() + "." + path);
							}
							oc.getPropSet().add(new DynamicProperty(path, properties.get(path)));
						}
						result.getObjects().add(oc);
					}
				}
			}
		}
		return result;
	}

	/** Every result is answered whole, without a token, so no token is known here. */
	@Override
	public RetrieveResult continueRetrievePropertiesEx(ManagedObjectReference _this, String token)
			throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
		checkSession();
		throw new InvalidPropertyFaultMsg("Unknown token: " + token);
	}

	@Override
	public List<PerfEntityMetricBase> queryPerf(ManagedObjectReference _this, List<PerfQuerySpec> querySpec)
			throws RuntimeFaultFaultMsg {
		checkSession();
		List<PerfEntityMetricBase> result = new ArrayList<>();
		// Only a spec's entity and metric ids are read, and each counter gets one sample taken
		// now; vCenter returns a series over the spec's interval and time range.
		for (PerfQuerySpec spec : querySpec) {
			boolean isHost = same(spec.getEntity(), host);
			if (!isHost && !same(spec.getEntity(), vm)) {
				throw new RuntimeFaultFaultMsg("No performance data for " + spec.getEntity());
			}
			PerfEntityMetric metric = new PerfEntityMetric(spec.getEntity());
			for (PerfMetricId asked : spec.getMetricId()) {
				PerfCounterInfo info = null;
				for (PerfCounterInfo counter : counters) {
					if (counter.getKey() == asked.getCounterId()) {
						info = counter;
					}
				}
				// only the aggregate instance ("") is kept; "*" asks for every instance
				if (info == null || !("*".equals(asked.getInstance()) || "".equals(asked.getInstance()))) {
					continue;
				}
				PerfMetricId id = new PerfMetricId();
				id.setCounterId(info.getKey());
				id.setInstance("");
				PerfMetricIntSeries series = new PerfMetricIntSeries(id);
				series.getValue().add(sample(info, isHost));
				metric.getValue().add(series);
			}
			result.add(metric);
		}
		return result;
	}

	@Override
	public PerfProviderSummary queryPerfProviderSummary(ManagedObjectReference _this, ManagedObjectReference entity)
			throws RuntimeFaultFaultMsg {
		checkSession();
		if (!same(entity, host) && !same(entity, vm)) {
			throw new RuntimeFaultFaultMsg("No performance provider for " + entity);
		}
		return new PerfProviderSummary(REFRESH_RATE);
	}

	// ---- the inventory, valued from this machine ----

	private static com.sun.management.OperatingSystemMXBean os() {
		return (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
	}

	private static String cpuInfo(String field, String otherwise) {
		try {
			for (String line : Files.readAllLines(Paths.get("/proc/cpuinfo"), StandardCharsets.UTF_8)) {
				if (line.startsWith(field) && line.contains(":")) {
					return line.substring(line.indexOf(':') + 1).trim();
				}
			}
		} catch (Exception e) {
			// no /proc here: the default stands
		}
		return otherwise;
	}

	private static long cpuMhz() {
		return Math.round(Double.parseDouble(cpuInfo("cpu MHz", "2000")));
	}

	/** A load of 0..1, or 0 while the system does not know it yet. */
	private static double load(double value) {
		return value < 0 ? 0 : value;
	}

	private long sample(PerfCounterInfo info, boolean isHost) {
		com.sun.management.OperatingSystemMXBean os = os();
		int cores = Runtime.getRuntime().availableProcessors();
		double cpu = isHost ? load(os.getCpuLoad()) : load(os.getProcessCpuLoad());
		long memKb = isHost ? (os.getTotalMemorySize() - os.getFreeMemorySize()) / 1024 : Runtime.getRuntime().totalMemory() / 1024;
		long memTotalKb = isHost ? os.getTotalMemorySize() / 1024 : Runtime.getRuntime().maxMemory() / 1024;
		switch (info.getGroupInfo().getKey() + "." + info.getNameInfo().getKey()) {
		case "cpu.usage":
			return Math.round(cpu * 10000);
		case "cpu.usagemhz":
			return Math.round(cpu * cpuMhz() * cores);
		case "mem.usage":
			return memTotalKb == 0 ? 0 : memKb * 10000 / memTotalKb;
		case "mem.consumed":
			return memKb;
		default:
			return isHost ? hostUptimeSeconds() : ManagementFactory.getRuntimeMXBean().getUptime() / 1000;
		}
	}

	private static long hostUptimeSeconds() {
		try {
			String uptime = new String(Files.readAllBytes(Paths.get("/proc/uptime")), StandardCharsets.UTF_8);
			return (long) Double.parseDouble(uptime.split(" ")[0]);
		} catch (Exception e) {
			return ManagementFactory.getRuntimeMXBean().getUptime() / 1000;
		}
	}

	private Map<String, Object> properties(ManagedObjectReference obj) {
		Map<String, Object> p = new LinkedHashMap<>();
		com.sun.management.OperatingSystemMXBean os = os();
		int cores = Runtime.getRuntime().availableProcessors();
		File root = new File("/");
		if (same(obj, host)) {
			p.put("name", HOST_NAME);
			p.put("config.product.productLineId", "embeddedEsx");
			p.put("summary.hardware.cpuMhz", (int) cpuMhz());
			p.put("summary.hardware.numCpuCores", (short) cores);
			p.put("summary.hardware.cpuModel", cpuInfo("model name", os.getArch()));
			p.put("summary.hardware.uuid", UUID.nameUUIDFromBytes(HOST_NAME.getBytes(StandardCharsets.UTF_8)).toString());
			p.put("summary.hardware.vendor", "stand-in");
			p.put("summary.hardware.model", os.getName() + " " + os.getVersion());
			p.put("summary.hardware.memorySize", os.getTotalMemorySize());
			p.put("summary.hardware.numNics", 1);
			p.put("summary.config.name", HOST_NAME);
			p.put("summary.config.product.osType", "vmnix-x86");
			p.put("summary.config.vmotionEnabled", false);
			p.put("summary.quickStats.overallCpuUsage", (int) Math.round(load(os.getCpuLoad()) * cpuMhz() * cores));
			p.put("summary.quickStats.overallMemoryUsage",
					(int) ((os.getTotalMemorySize() - os.getFreeMemorySize()) / 1024 / 1024));
		} else if (same(obj, vm)) {
			p.put("name", VM_NAME);
			// This is a String here, whereas vim25 reports the power state as a
			// VirtualMachinePowerState value.
			p.put("summary.runtime.powerState", "POWERED_ON");
			p.put("summary.quickStats.overallCpuUsage",
					(int) Math.round(load(os.getProcessCpuLoad()) * cpuMhz() * cores));
			p.put("summary.quickStats.hostMemoryUsage", (int) (Runtime.getRuntime().totalMemory() / 1024 / 1024));
			p.put("summary.storage.committed", root.getTotalSpace() - root.getFreeSpace());
		} else if (same(obj, datastore)) {
			p.put("summary.name", DATASTORE_NAME);
			p.put("summary.capacity", root.getTotalSpace());
			p.put("summary.freeSpace", root.getFreeSpace());
		} else if (same(obj, perfManager)) {
			ArrayOfPerfCounterInfo all = new ArrayOfPerfCounterInfo();
			all.getPerfCounterInfo().addAll(counters);
			p.put("perfCounter", all);
		}
		return p;
	}

	// ---- BindingProvider: the endpoint settings are kept but lead nowhere ----

	@Override
	public Map<String, Object> getRequestContext() {
		return requestContext;
	}

	@Override
	public Map<String, Object> getResponseContext() {
		return responseContext;
	}

	@Override
	public Binding getBinding() {
		// This stub returns null, whereas a JAX-WS port returns its Binding.
		return null;
	}

	@Override
	public EndpointReference getEndpointReference() {
		throw new UnsupportedOperationException("in-process stand-in: no endpoint reference");
	}

	@Override
	public <T extends EndpointReference> T getEndpointReference(Class<T> clazz) {
		throw new UnsupportedOperationException("in-process stand-in: no endpoint reference");
	}
}
