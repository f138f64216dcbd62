/*
 * Connects to a vSphere server's web-service endpoint, logs in, and serves performance counters
 * and host summary properties to subclasses. The constructor does all the remote work in a fixed
 * order. It sets up the shared port and session, caches the host's summary properties, then loads
 * the server's full counter catalogue into two lookup maps. Queries turn dotted names such as
 * "cpu.usage.AVERAGE" into counter ids through countersIdMap. They ask the performance manager for
 * samples, then regroup the latest sample of each series by counter group, using countersInfoMap
 * to attach units and names. The public getters read only the cached host summary and return null
 * when a value is missing or unparsable.
 */
package com.selnolia.vmware.performance.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.vmware.vim25.ArrayOfPerfCounterInfo;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.InvalidLocaleFaultMsg;
import com.vmware.vim25.InvalidLoginFaultMsg;
import com.vmware.vim25.InvalidPropertyFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PerfCompositeMetric;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfEntityMetric;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfMetricIntSeries;
import com.vmware.vim25.PerfMetricSeries;
import com.vmware.vim25.PerfProviderSummary;
import com.vmware.vim25.PerfQuerySpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RetrieveOptions;
import com.vmware.vim25.RetrieveResult;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VimService;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.ws.BindingProvider;

import org.apache.log4j.Logger;

public class QueryPerfBase {
	private final Logger logger = Logger.getLogger(QueryPerfBase.class);

	protected String serverName;
	protected String hostName;
	protected String userName;
	protected String password;
	protected String url;

	/**
	 * Shared by every instance in the JVM and created lazily on first construction; each instance
	 * still obtains its own port and login session from it.
	 */
	protected static VimService s_vimService = null;
	protected VimPortType apiMethods;
	protected ServiceContent serviceContent;
	
	protected ManagedObjectReference propCollector;
	protected ManagedObjectReference perfManager;
	
	protected GetMOREFEx getMOREFs;
	
	private static class TrustAllTrustManager implements
	TrustManager, X509TrustManager {

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}

		public boolean isServerTrusted(
				X509Certificate[] certs) {
			return true;
		}

		public boolean isClientTrusted(
				X509Certificate[] certs) {
			return true;
		}

		@Override
		public void checkServerTrusted(
				X509Certificate[] certs, String authType)
						throws CertificateException {
			return;
		}

		@Override
		public void checkClientTrusted(
				X509Certificate[] certs, String authType)
						throws CertificateException {
			return;
		}
	}
	
	/**
	 * Keyed by "group.name.ROLLUP", built in createCountersIdMap from each counter's group key,
	 * name key and rollup type. If two counters produce the same key, the later one wins.
	 */
	protected HashMap<String, Integer> countersIdMap = Maps.newHashMap();
	/**
	 * Maps each counter key to its full description; handleRetrivedStats relies on it to turn a
	 * returned series id back into a group, a name, a rollup and a unit label.
	 */
	protected HashMap<Integer, PerfCounterInfo> countersInfoMap = Maps.newHashMap();
	
	private List<String> hostSystemAttributesArr = Lists.newArrayList();
	/**
	 * Holds the properties of the single host whose name matches hostName. It stays empty if no
	 * host matches, which makes every getter below return null.
	 */
	private Map<String, Object> hostProductDetails = Maps.newHashMap();
	
	/**
	 * Order matters: initObject must log in and create getMOREFs before createCountersIdMap can
	 * use apiMethods, propCollector and perfManager.
	 */
	public QueryPerfBase(String serverName, String hostName, String userName, String password) throws KeyManagementException, NoSuchAlgorithmException, RuntimeFaultFaultMsg, InvalidLocaleFaultMsg, InvalidLoginFaultMsg, InvalidPropertyFaultMsg{
		this.serverName = serverName;
		this.hostName = hostName;
		this.userName = userName;
		this.password = password;
		
		this.url = new StringBuilder("https://").append(this.serverName).append("/sdk/vimService").toString();
		initObject();
		createCountersIdMap();
	}
	
	private void initObject() throws NoSuchAlgorithmException, KeyManagementException, RuntimeFaultFaultMsg, InvalidLocaleFaultMsg, InvalidLoginFaultMsg, InvalidPropertyFaultMsg{
		// The lock keeps concurrent constructors from each creating their own shared VimService.
		synchronized (HostPerfBase.class) {
			if (s_vimService == null) {
				s_vimService = new VimService();
			}
        }
		ManagedObjectReference SVC_INST_REF = new ManagedObjectReference();
		
		final HostnameVerifier hv = new HostnameVerifier() {
			@Override
			public boolean verify(String urlHostName, SSLSession session) {
				return true;
			}
		};
		
		TrustManager[] trustAllCerts =
				new TrustManager[] { new TrustAllTrustManager() };

		SSLContext sc = SSLContext.getInstance("SSL");

		SSLSessionContext sslsc = sc.getServerSessionContext();
		
		sslsc.setSessionTimeout(0);
		sc.init(null, trustAllCerts, null);

		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		HttpsURLConnection.setDefaultHostnameVerifier(hv);
		
		SVC_INST_REF.setType("ServiceInstance");
		SVC_INST_REF.setValue("ServiceInstance");

		apiMethods = s_vimService.getVimPort();
		Map<String, Object> ctxt = ((BindingProvider) apiMethods)
				.getRequestContext();

		// Sending requests to this instance's url and keeping the session cookie makes later calls
		// on apiMethods run under the login done below.
		ctxt.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url);
		ctxt.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, true);

		// The service content must be fetched first: the session manager, performance manager,
		// property collector and root folder used throughout all come from it.
		serviceContent = apiMethods.retrieveServiceContent(SVC_INST_REF);
		apiMethods.login(serviceContent.getSessionManager(), userName, password, null);
		logger.debug(serviceContent.getAbout().getFullName());
		logger.debug("Server type is "
				+ serviceContent.getAbout().getApiType());
		logger.debug("API version is " + serviceContent.getAbout().getVersion());
		
		perfManager = serviceContent.getPerfManager();
		propCollector = serviceContent.getPropertyCollector();
		
		getMOREFs = new GetMOREFEx(apiMethods, serviceContent);
		// Needs getMOREFs and serviceContent set just above.
		queryHostProductDetails();
	}
	/**
	 * Property paths fetched for each host. Each call appends to the list again, so a second call
	 * would repeat every path.
	 */
	protected void setHostSystemAttributesList(){
		hostSystemAttributesArr.add("name");
		hostSystemAttributesArr.add("config.product.productLineId");
		hostSystemAttributesArr.add("summary.hardware.cpuMhz");
		hostSystemAttributesArr.add("summary.hardware.numCpuCores");
		hostSystemAttributesArr.add("summary.hardware.cpuModel");
		hostSystemAttributesArr.add("summary.hardware.uuid");
		hostSystemAttributesArr.add("summary.hardware.vendor");
		hostSystemAttributesArr.add("summary.hardware.model");
		hostSystemAttributesArr.add("summary.hardware.memorySize");
		hostSystemAttributesArr.add("summary.hardware.numNics");
		hostSystemAttributesArr.add("summary.config.name");
		hostSystemAttributesArr.add("summary.config.product.osType");
		hostSystemAttributesArr.add("summary.config.vmotionEnabled");
		hostSystemAttributesArr.add("summary.quickStats.overallCpuUsage");
		hostSystemAttributesArr.add("summary.quickStats.overallMemoryUsage");
	}
	/**
	 * Walks every HostSystem under the root folder and copies the properties of the first one
	 * whose name matches hostName, ignoring case. It stops at that first match, so of several
	 * hosts with the same name only one is kept.
	 */
	protected void queryHostProductDetails() throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg{ 
		setHostSystemAttributesList();
		Map<ManagedObjectReference, Map<String, Object>> hosts = getMOREFs.inContainerByType(serviceContent.getRootFolder(), "HostSystem", hostSystemAttributesArr.toArray(new String[0]));
		for (ManagedObjectReference host : hosts.keySet()) {
			Map<String, Object> hostprops = hosts.get(host);
			for (String prop : hostprops.keySet()) {
				logger.debug(prop + " : " + hostprops.get(prop));
			}

			logger.debug("\n\n***************************************************************");

			String currentHostName = (String) hostprops.get("name");
			if (currentHostName.equalsIgnoreCase(this.hostName)) {
				hostProductDetails.putAll(hostprops);
				return;
			}
		}
	}
	/**
	 * Pads names that do not split into exactly three dot-separated parts, for example "cpu.usage"
	 * becomes "cpu.usage.NONE". Any other part count, such as four, also just gets ".NONE"
	 * appended.
	 */
	protected String safeCountersName(String fullCountersName){
		String[] categories = fullCountersName.split("\\.");
		if (categories.length != 3){
			fullCountersName = fullCountersName + ".NONE";
		}
		return fullCountersName;
	}
	
	/**
	 * Reads the performance manager's perfCounter property through the property collector and
	 * indexes every counter both by id and by its dotted full name.
	 */
	private void createCountersIdMap() throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg
	{
        ObjectSpec oSpec = new ObjectSpec();
        oSpec.setObj(this.perfManager);
        
        PropertySpec pSpec = new PropertySpec();
        pSpec.setType("PerformanceManager");
        pSpec.getPathSet().add("perfCounter");
        
        PropertyFilterSpec fSpec = new PropertyFilterSpec();
        fSpec.getObjectSet().add(oSpec);
        fSpec.getPropSet().add(pSpec);
        
        List<PropertyFilterSpec> fSpecList = Lists.newArrayList();
        fSpecList.add(fSpec);
        
        RetrieveOptions ro = new RetrieveOptions();
        
        RetrieveResult props = this.apiMethods.retrievePropertiesEx(this.propCollector, fSpecList, ro);

        List<PerfCounterInfo> perfCounters = Lists.newArrayList();
        if (props != null) {
        	for (ObjectContent oc : props.getObjects()) {
        		List<DynamicProperty> dps = oc.getPropSet();
        		if (dps != null) {
        			for (DynamicProperty dp : dps) {
        				// Each property found overwrites perfCounters, so if several came back
        				// only the last would be indexed. With no result the list stays empty and
        				// both maps remain empty.
        				perfCounters = ((ArrayOfPerfCounterInfo)dp.getVal()).getPerfCounterInfo();
        			}
        		}
        	}
        }

        for(PerfCounterInfo perfCounter : perfCounters){
    		Integer counterId = new Integer(perfCounter.getKey());
        	countersInfoMap.put(counterId, perfCounter);
        	
        	String counterGroup = perfCounter.getGroupInfo().getKey();
        	String counterName = perfCounter.getNameInfo().getKey();
        	String counterRollupType = perfCounter.getRollupType().toString();
        	String fullCounterName = new StringBuilder(String.valueOf(counterGroup)).append(".").append(counterName).append(".").append(counterRollupType).toString();
        	
        	this.countersIdMap.put(fullCounterName, counterId);
        }
	}

	protected ManagedObjectReference getManagedObjectReference(String entityType, String entityName) throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg{
		Map<String, ManagedObjectReference> container = getMOREFs.inContainerByType(serviceContent.getRootFolder(), entityType);
		ManagedObjectReference moRef = container.get(entityName);
		return moRef;
	}
	
	/**
	 * Builds one query for the entity covering every requested counter, sampled at the host's
	 * refresh interval. It then flattens the answer through handleRetrivedStats.
	 */
	protected HashMap<String, HashMap<String, String>> retrievingStatistics(ManagedObjectReference moRef, List<String> fullCountersNameList, String instanceId, Double weightValue) throws Exception {
		List<PerfMetricId> perfMetricIds = Lists.newArrayList();
		for (String fullCountersName : fullCountersNameList){
			PerfMetricId metricId = new PerfMetricId();
			metricId.setCounterId(this.countersIdMap.get(fullCountersName));
			// "*" requests every instance of each counter; handleRetrivedStats later keeps only
			// the instance the caller asked for.
			metricId.setInstance("*");
			perfMetricIds.add(metricId);
		}
		int intervalId = this.getIntervalId();
		
		PerfQuerySpec querySpecification = new PerfQuerySpec();
        querySpecification.setEntity(moRef);
        querySpecification.setIntervalId(intervalId);
        querySpecification.getMetricId().addAll(perfMetricIds);

        List<PerfQuerySpec> pqsList = Lists.newArrayList();
        pqsList.add(querySpecification);

        List<PerfEntityMetricBase> retrievedStats = this.apiMethods.queryPerf(this.perfManager, pqsList);
        return handleRetrivedStats(retrievedStats, instanceId, weightValue);
	}
	
	// Uses the host's refresh rate, falling back to 20 when it cannot be queried
	protected int getIntervalId() throws RuntimeFaultFaultMsg, InvalidPropertyFaultMsg {
		int intervalId = new Integer(20);
		// Looks the host up by its exact name in the map key; a missing name leaves entityMoRef
		// null, and the resulting failure drops to the default below.
		Map<String, ManagedObjectReference> results = getMOREFs.inFolderByType(this.serviceContent.getRootFolder(), "HostSystem", new RetrieveOptions());

		results.keySet().iterator();

		ManagedObjectReference entityMoRef = results.get(hostName);
		try {
			PerfProviderSummary perfProviderSummary;
			perfProviderSummary = this.apiMethods.queryPerfProviderSummary(this.perfManager, entityMoRef);
			intervalId = perfProviderSummary.getRefreshRate();
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
		return intervalId;
	}

	/**
	 * Returns group key → ("name.ROLLUP" → "value unit"). A null or empty instanceId keeps only
	 * the aggregate series, whose instance is empty; any other value keeps only the series with
	 * that exact instance. Only the newest sample of each series is used. When weightValue is
	 * non-null and non-zero, the sample is multiplied by it and rounded to two decimals. For
	 * example, 4567 with weight 0.01 becomes "45.67 %" if the unit label is "%". Otherwise the raw
	 * integer is used.
	 */
	protected HashMap<String, HashMap<String, String>> handleRetrivedStats(List<PerfEntityMetricBase> retrievedStats, String instanceId, Double weightValue) throws Exception {
		HashMap<String, HashMap<String, String>> propertyGroups = Maps.newHashMap();
		
		for(PerfEntityMetricBase singleEntityPerfStats : retrievedStats) {

			PerfEntityMetric pem = (PerfEntityMetric) singleEntityPerfStats;
			String value = "";
			long val = 0;
			PerfCounterInfo info = null;

			List<PerfMetricSeries> pms = pem.getValue();
			for(PerfMetricSeries pm : pms) {
				int counterId = pm.getId().getCounterId();
				info = this.countersInfoMap.get(counterId);

        		PerfMetricIntSeries series = ((PerfMetricIntSeries)pm);
        		if (instanceId == null || instanceId.isEmpty()) {
        			if (!series.getId().getInstance().isEmpty()) {
        				continue;
        			}
        		} else if (!series.getId().getInstance().equals(instanceId)) {
        			continue;
    			}
        		
        		List<Long> values = series.getValue();
    			Long lastValue = values.get(values.size() -1);
        		val = lastValue;
			if (weightValue != null && weightValue != 0) {
				Double percent = val * 1.0 * weightValue;
				// Formatting with Locale.ROOT keeps a '.' decimal separator, so parseDouble can
				// read the string back in any default locale.
				percent = Double.parseDouble(String.format(Locale.ROOT, "%.2f", percent));
				value = String.valueOf(percent) + " " + info.getUnitInfo().getLabel();
			} else {
				value = val + " " + info.getUnitInfo().getLabel();
			}

			HashMap<String, String> properties;
			if (propertyGroups.containsKey(info.getGroupInfo().getKey())) {
				properties = propertyGroups.get(info.getGroupInfo().getKey());
			} else {
				properties = new HashMap<String, String>();
				propertyGroups.put(info.getGroupInfo().getKey(), properties);
			}
			properties.put(String.format("%s.%s", info.getNameInfo().getKey(), info.getRollupType()), value);
			}

		}
		
		return propertyGroups;
	}
	
	/**
	 * Composite variant: each child entity yields at most one entry. That entry holds the newest
	 * sample of the last series that matched instanceId, labelled with the counter info of the
	 * last series seen, whether or not it matched. Weighted values are not rounded here, and
	 * property names are wrapped in brackets, for example "[usage.AVERAGE]".
	 */
	protected HashMap<String, HashMap<String, String>> handleRetrivedStats(PerfCompositeMetric pefMetric, String instanceId, Double weightValue) throws Exception {
		HashMap<String, HashMap<String, String>> propertyGroups = Maps.newHashMap();
		
		for(PerfEntityMetricBase singleEntityPerfStats : pefMetric.getChildEntity()) {

			PerfEntityMetric pem = (PerfEntityMetric) singleEntityPerfStats;
			long val = 0;
			PerfCounterInfo info = null;

			List<PerfMetricSeries> pms = pem.getValue();
			for(PerfMetricSeries pm : pms) {
				int counterId = pm.getId().getCounterId();
				info = this.countersInfoMap.get(counterId);
				logger.debug("PerfCounterInfo : " + info.getNameInfo() + ", " + info.getRollupType() + ", " + info.getStatsType());
				
        		PerfMetricIntSeries series = ((PerfMetricIntSeries)pm);
        		if (instanceId == null || instanceId.isEmpty()) {
        			if (!series.getId().getInstance().isEmpty()) {
        				continue;
        			}
        		} else if (!series.getId().getInstance().equals(instanceId)) {
        			continue;
    			}
        		
        		List<Long> values = series.getValue();
    			Long lastValue = values.get(values.size() -1);
    			logger.debug("values.size() : " + values.size() + ", lastValue : " + lastValue.longValue() * 0.01);
        		val = lastValue;
			}
			
			String value = "";
			if (weightValue != null && weightValue != 0) {
				Double percent = val * 1.0 * weightValue;
				value = String.valueOf(percent) + " " + info.getUnitInfo().getLabel();
			} else {
				value = String.valueOf(val) + " " + info.getUnitInfo().getLabel();
			}

			HashMap<String, String> properties;
			if (propertyGroups.containsKey(info.getGroupInfo().getKey())) {
				properties = propertyGroups.get(info.getGroupInfo().getKey());
			} else {
				properties = new HashMap<String, String>();
				propertyGroups.put(info.getGroupInfo().getKey(), properties);
			}
			String propName = String.format("[%s.%s]", info.getNameInfo().getKey(), info.getRollupType());
			properties.put(propName, value);
		}
		
		return propertyGroups;
	}
	
	/**
	 * Returns the live map rather than a copy, so callers that change it change the lookups used
	 * by later queries.
	 */
	protected HashMap<String, Integer> queryCountersIdMap() throws Exception {
		return countersIdMap;
	}
	
	protected HashMap<String, HashMap<String, String>> _queryPerfData(ManagedObjectReference moRef, List<String> fullCountersNameList, String instanceId, Double weightValue) throws Exception {
		return retrievingStatistics(moRef, fullCountersNameList, instanceId, weightValue);
	}
	
	/**
	 * Parses the cached core count; a missing value becomes the string "null", fails to parse, and
	 * yields null.
	 */
	public Integer getCoreCount(){
		try{
			return Integer.valueOf(String.valueOf(hostProductDetails.get("summary.hardware.numCpuCores")));
		} catch (Exception ex){
			return null;
		}
	}
	
	public Long getOverallMemoryUsage(){
		try{
			return Long.valueOf(String.valueOf(hostProductDetails.get("summary.quickStats.overallMemoryUsage")));
		} catch (Exception ex){
			return null;
		}
	}
	
	/**
	 * Converts bytes to mebibytes with integer division, for example 17179869184 becomes 16384.
	 */
	public Long getHardwareMemorySize(){
		try{
			return Long.valueOf(String.valueOf(hostProductDetails.get("summary.hardware.memorySize")))/1024/1024;
		} catch (Exception ex){
			return null;
		}
	}
	
	public Long getOverallCpuUsage(){
		try{
			return Long.valueOf(String.valueOf(hostProductDetails.get("summary.quickStats.overallCpuUsage")));
		} catch (Exception ex){
			return null;
		}
	}
	
	//Total Mhz = the core count of the host X MHz
	public Long getMaxCpuMhz(){
		try{
			// For example, 2400 MHz on 8 cores gives 19200. If either value is missing, the parse
			// failure or the null core count ends in the catch and returns null.
			long maxCpuMhz = Long.valueOf(String.valueOf(hostProductDetails.get("summary.hardware.cpuMhz"))) * getCoreCount();
			return maxCpuMhz;
		} catch (Exception ex){
			return null;
		}
	}
}
