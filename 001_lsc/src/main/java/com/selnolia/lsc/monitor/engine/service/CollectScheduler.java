/*
 * Builds an in-memory table of collection start times keyed by collect ID, then lets other code
 * read, update and remove entries. The constructor reads the per-device spacing setting and runs
 * prepareCollects. prepareCollects loads devices and their collect rows, groups the rows, and
 * passes each group with a staggered delay to triggerItems. triggerItems computes a start time per
 * item and records it through updateStatus. The status map is static and concurrent, so every
 * instance shares it, and getStatus and removeStatus work on the same entries.
 */
package com.selnolia.lsc.monitor.engine.service;

import com.google.common.collect.Maps;
import com.selnolia.lsc.common.CollectTypeConstants;
import com.selnolia.lsc.db.collect.service.CollectMgmtService;
import com.selnolia.lsc.db.grpdev.service.GroupDeviceMgmtService;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CollectScheduler {
	private static final Logger logger = LogManager.getLogger(CollectScheduler.class);

	private CollectMgmtService collectMgmtService = new CollectMgmtService();
	private GroupDeviceMgmtService groupDeviceMgmtService = new GroupDeviceMgmtService();


	/* Singleton */
	private static CollectScheduler instance = null;

	/**
	 * Keyed by collect ID only, so a later row with the same collect ID does not replace the
	 * entry: it only resets that entry's status to 0 and keeps the first start time.
	 */
	private static Map<String, CollectStatus> collectStatusMap = Maps.newConcurrentMap();

	/**
	 * Extra seconds added to the start offset after each sixth available device; read from
	 * device_next_delay, defaulting to 2 when the value is missing or not numeric.
	 */
	private final int deviceNextDelay;

	protected CollectScheduler() {
		this.deviceNextDelay = NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("device_next_delay"), 2); 
		long start = System.currentTimeMillis();
		// Preparation runs inside the constructor, so the first getInstance call blocks until
		// every device has been scheduled; exceptions inside it are logged, not thrown.
		prepareCollects();
		logger.info(new StringBuilder("prepare completed. elapsed=").append(System.currentTimeMillis() - start).append("(ms)").toString());
	}

	/**
	 * 
	 * CollectScheduler의 singleton instance를 생성하여 리턴한다.
	 * 
	 * @return CollectScheduler instance
	 */

	public static CollectScheduler getInstance() {
		if(instance == null) {
			synchronized (CollectScheduler.class) {
				if(instance == null) {
					instance = new CollectScheduler();
				}
			}
		}
		return instance;
	}

	 
	/**
	 * collect 시작 딜레이를 리턴한다.
	 * @return collect 시작 딜레이
	 */
	protected int getCollectDelay() {
		// Step in milliseconds added to the running offset after each collect-type group and after
		// each SNP name group.
		return 5 * 1000;
	}

	/**
	 * 사용 가능한 수집 항목마다 시작 시간을 계산하여 상태를 등록한다.
	 *
	 * @param deviceConfiguration 장비 정보
	 * @param curTimeLong 기준 시간(ms)
	 * @param thisDelayTime 시작 딜레이(ms)
	 * @param collectType 수집 타입
	 * @param items 수집 항목 목록
	 */
	protected void triggerItems(DeviceMgmtVO deviceConfiguration, long curTimeLong, long thisDelayTime, String collectType,
			List<Map<String, String>> items) {
		// Seconds used when monitor_interval is missing or not numeric.
		int defaultMonitorInterval = 180;
		// One Date is reused for every item, and updateStatus only ever stores copies of its time,
		// so later setTime calls do not alter stored entries.
		Date curTime = new Date();
		for (Map<String, String> vo : items) {
			if (String.valueOf(vo.get("avail")).equals("false")) continue;
			Integer monitorInterval = NumberUtils.toInt(vo.get("monitor_interval"), defaultMonitorInterval);
			// The start is backdated by one interval and pushed forward by the delay: with now =
			// T, monitor_interval 60 and thisDelayTime 10000, the start is T - 60000 + 10000 = T -
			// 50000 ms, so one interval after that start falls at T + 10 s.
			curTime.setTime(curTimeLong - monitorInterval * 1000 + thisDelayTime);
			updateStatus(deviceConfiguration.getDeviceId(), String.valueOf(vo.get("collect_id")), 
					vo.get("collect_name"), curTime, 0);
		}
	}

	protected List<Map<String, String>> filterByDeviceId(List<Map<String, String>> allColList, Integer deviceId) {

		// Matches on the upper-case DEVICE_ID key; values that are missing or not numeric parse to
		// 0, so they match only a device whose ID is 0.
		List<Map<String, String>> foundList = allColList.stream()
				.filter(item -> (NumberUtils.toInt(String.valueOf(item.get("DEVICE_ID")))) == deviceId.intValue()).collect(Collectors.toList());

		return foundList ;
	}

	
	/**
	 * collect 준비를 한다.
	 */
	protected void prepareCollects() {
		try {
			int delayTime = getCollectDelay();
			int nextDeviceStartDelay = 0;
			int deviceMonitorCount = 0;
			// Caps how many devices are read; defaults to 1000.
			final int maxDeviceCount = ApplicationConfigUtil.getIntValue("max_device_count", 1000);

			List<DeviceMgmtVO> deviceList = groupDeviceMgmtService.selectDeviceList(maxDeviceCount);

			
			List<String> collectTypeList = CollectTypeConstants.getMonitorCollectTypeList(); 
			// All collect rows for the monitor collect types are read once and then filtered per
			// device in memory.
			List<Map<String, String>> allColList =  
					collectMgmtService.selectCollectList(null, null, collectTypeList);
			
			
			int totalTriggered = 0;
			/* internal mon delay */
			int delay = 0;
			for(DeviceMgmtVO deviceConfiguration: deviceList) {

				if (!deviceConfiguration.getAvail()) continue;

				List<Map<String, String>> collectList = filterByDeviceId(allColList, deviceConfiguration.getDeviceId());

				Map<String, List<Map<String, String>>> collectTypeGrouped = collectList.stream()
						.collect(Collectors.groupingBy(w -> w.get("collect_type")));

				Date curTime = new Date();
				long curTimeLong = curTime.getTime();
				for (Map.Entry<String, List<Map<String, String>>> entry : collectTypeGrouped.entrySet()) {
					String collectType = entry.getKey();
					List<Map<String, String>> items = entry.getValue();
					// SNP rows are split further by collect_name so each name gets its own offset
					// step; the step at the end of the type loop then adds one more.
					if (collectType.equals("SNP")) {
						Map<String, List<Map<String, String>>> snmpTypeGrouped = items.stream()
								.collect(Collectors.groupingBy(w -> w.get("collect_name")));
						for (Map.Entry<String, List<Map<String, String>>> snmpEntry : snmpTypeGrouped.entrySet()) {
							// Offset = device step + running delay + a fixed 10 s; for example,
							// the first group of the first device gets 0 + 0 + 10000 = 10000 ms
							// and the next group 15000 ms.
							long thisDelayTime = nextDeviceStartDelay + delay + 10*1000L;

							String collectName = snmpEntry.getKey();
							List<Map<String, String>> snmpItems = snmpEntry.getValue();

							triggerItems(deviceConfiguration, curTimeLong, thisDelayTime, collectType, snmpItems);

							delay += delayTime;
							totalTriggered += snmpItems.size();
						}
					} else {
						long thisDelayTime = nextDeviceStartDelay + delay + 10*1000L;
						triggerItems(deviceConfiguration, curTimeLong, thisDelayTime, collectType, items);

						// In both branches the count includes rows that triggerItems skips because
						// avail is false.
						totalTriggered += items.size();
					}

					delay += delayTime;
				}

				deviceMonitorCount += 1;
				// The check runs after the increment, so the sixth available device adds
				// deviceNextDelay seconds (2000 ms by default) to the seventh and later devices,
				// and then the counter restarts.
				if (deviceMonitorCount > 5) { // 5건 초과 시 device delay 추가
					nextDeviceStartDelay += deviceNextDelay * 1000;
					deviceMonitorCount = 0;
				}
				logger.debug(new StringBuilder(String.valueOf(totalTriggered)).append("/")
						.append(allColList.size()).append("[")
						.append(deviceConfiguration.getDeviceName())
						.append("] prepared.").toString());

			}

		} catch (Exception e) {
			// Any failure stops preparation part way and leaves the entries already recorded in
			// place.
			logger.error(e.getMessage(), e);
		}
	}




	public void updateStatus(Integer deviceId,
			String collectId, String collectName, Date startTime, int processStatus) {

		// A null start time falls back to the current time.
		if(startTime == null) {
			startTime = new Date();
		}
		try {
			CollectStatus bscSettingObject = collectStatusMap.get(collectId);
			// The first time a collect ID is seen, a full entry is created with a copy of the
			// start time.
			if (bscSettingObject == null) {
				bscSettingObject = new CollectStatus();
				bscSettingObject.setDeviceInfoId(deviceId);
				bscSettingObject.setCollectId(collectId);
				bscSettingObject.setSettingName(collectName);
				bscSettingObject.setStartTime(new Date(startTime.getTime()));
				bscSettingObject.setProcessStatus(processStatus);

				collectStatusMap.put(collectId, bscSettingObject);

			} else if (processStatus != 0) {
				// A non-zero status also moves the start time; a zero status, in the next branch,
				// keeps the existing start time and only resets the status.
				bscSettingObject.setStartTime(new Date(startTime.getTime()));
				bscSettingObject.setProcessStatus(processStatus);
				collectStatusMap.put(collectId, bscSettingObject);
			} else {
				bscSettingObject.setProcessStatus(processStatus);
				collectStatusMap.put(collectId, bscSettingObject);
			} 
		} catch (Exception e) {
			logger.error(e.getMessage(), e); 
		}

	}

	public CollectStatus getStatus(String collectId) {
		// Returns null for an unknown collect ID.
		return collectStatusMap.get(collectId);
	}

	public void removeStatus(String collectId) {
		// Null or empty IDs are ignored.
		if(StringUtils.isEmpty(collectId)) {
			return;
		}
		collectStatusMap.remove(collectId);
	}

}
