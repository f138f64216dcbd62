package com.selnolia.lsc.global;

import com.selnolia.lsc.db.collect.service.CollectMgmtService;
import com.selnolia.lsc.db.grpdev.service.GroupDeviceMgmtService;

import java.util.List;
import java.util.Map;

/**
 * 사용 가능한 디바이스 목록과 로그 수집 설정 목록을 Caching
 */
public class DeviceCache {
    // 저장소
    private static DeviceCache instance;

    // 사용 가능한 디바이스 목록
    private List<Map<String, Object>> availDeviceList;

    /**
     * 리스트 추출
     */
    private final GroupDeviceMgmtService groupDeviceService;

    /**
     * 로그 수집 설정 리스트
     */
    private List<Map<String, String>> collectList;

    /**
     * 로그 수집 추출
     */
    private final CollectMgmtService collectService;

    /**
     * 인스턴스 생성
     */
    public static DeviceCache getInstance() {
        if(null == instance) {
            instance = new DeviceCache();
        }
        return instance;
    }

    /**
     * Each instance builds its own service objects. Both lists stay null until loaded.
     */
    public DeviceCache() {
        groupDeviceService = new GroupDeviceMgmtService();
        collectService = new CollectMgmtService();
    }

    /**
     * 대상 정보 업데이트
     */
    public void loadAvailDevices() {
        availDeviceList = groupDeviceService.selectAvailDeviceList();
    }

    public void setAvailDeviceList(List<Map<String, Object>> availDeviceList) {
        this.availDeviceList = availDeviceList;
    }

    /**
     * 로그 수집 설정 리스트 추출
     */
    public void loadCollectList() {
        collectList = collectService.selectCollectList(null, null, "", null, null);
    }


    /**
     * Reloads devices first, then collection settings, replacing each list as a whole.
     */
    public void reloadAll() {
        loadAvailDevices();
        loadCollectList();
    }


    /**
     * 대상이 유효한지 검사
     * @param deviceId
     * @return
     */
    public boolean isDeviceAvailable(String deviceId) {
        // Loads on first use. If the load yields null the answer is false, and the next call tries
        // to load again.
        if(availDeviceList == null)
            loadAvailDevices();
        if(availDeviceList != null) {
            for(Map<String, Object> map : availDeviceList) {
                // Compares string forms, so an Integer or Long device_id both match. A missing key
                // compares as "null", and a null deviceId throws.
                if(deviceId.equals(String.valueOf(map.get("device_id"))))
                    return true;
            }
        }
        return false;
    }

    /**
     * 대상이 유효한지 검사
     * @param deviceId
     * @return
     */
    public boolean isDeviceAvailable(int deviceId) {
        return isDeviceAvailable(String.valueOf(deviceId));
    }
}
