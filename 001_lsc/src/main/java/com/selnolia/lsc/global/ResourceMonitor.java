package com.selnolia.lsc.global;

import com.google.common.collect.Maps;
import com.selnolia.lsc.utils.date.DateUtil;

import java.util.Map;

import org.apache.commons.collections4.queue.CircularFifoQueue;

/**
 * 현재 시스템 상태 감시 및 연관 알람 처리
 */
public class ResourceMonitor {
    /**
     * 시스템 자원 현황
     */
    private static CircularFifoQueue<Map<String, String>> resourceHistory = new CircularFifoQueue<>(60);

    /**
     * CPU 사용율 초과 시 Flag 발생
     */
    private static boolean snmpCpuBuzzer = false;

    /**
     * 메모리 사용율 초과 시 Flag 발생
     */
    private static boolean snmpMemBuzzer = false;

    /**
     * Disk 사용율 초과 시 Flag 발생
     */
    private static boolean snmpDiskBuzzer = false;

    /**
     * CPU 사용율 초과 시 Flag 발생
     */
    private static boolean cpuBuzzer = false;

    /**
     * 메모리 사용율 초과 시 Flag 발생
     */
    private static boolean memBuzzer = false;

    /**
     * Disk 사용율 초과 시 Flag 발생
     */
    private static boolean diskBuzzer = false;


    /**
     * Read-and-clear: returns the flag and resets it, so each raise reaches one caller only. True
     * selects the snmp flags, false the local ones. All flag methods lock the class, so no raise
     * can fall between the read and the reset.
     */
    public static synchronized boolean takeCpuBuzzer(boolean isServerMonitoring) {
        boolean buzzer;
        try {
            if (isServerMonitoring) {
                buzzer = snmpCpuBuzzer;
            } else {
                buzzer = cpuBuzzer;
            }
        } finally {
            if (isServerMonitoring) {
                snmpCpuBuzzer = false;
            } else {
                cpuBuzzer = false;
            }
        }
        return buzzer;
    }

    /**
     * Same read-and-clear rule as takeCpuBuzzer, for the memory flags.
     */
    public static synchronized boolean takeMemBuzzer(boolean isServerMonitoring) {
        boolean buzzer;
        try {
            if (isServerMonitoring) {
                buzzer = snmpMemBuzzer;
            } else {
                buzzer = memBuzzer;
            }
        } finally {
            if (isServerMonitoring) {
                snmpMemBuzzer = false;
            } else {
                memBuzzer = false;
            }
        }
        return buzzer;
    }

    /**
     * Same read-and-clear rule as takeCpuBuzzer, for the disk flags.
     */
    public static synchronized boolean takeDiskBuzzer(boolean isServerMonitoring) {
        boolean buzzer;
        try {
            if (isServerMonitoring) {
                buzzer = snmpDiskBuzzer;
            } else {
                buzzer = diskBuzzer;
            }
        } finally {
            if (isServerMonitoring) {
                snmpDiskBuzzer = false;
            } else {
                diskBuzzer = false;
            }
        }
        return buzzer;
    }

    /**
     * Stays set until the next take or clearBuzzers for the same source. Two raises before a take
     * are reported once.
     */
    public static synchronized void raiseCpuBuzzer(boolean isServerMonitoring) {
        if (isServerMonitoring) {
            snmpCpuBuzzer = true;
        } else {
            cpuBuzzer = true;
        }
    }

    public static synchronized void raiseMemBuzzer(boolean isServerMonitoring) {
        if (isServerMonitoring) {
            snmpMemBuzzer = true;
        } else {
            memBuzzer = true;
        }
    }

    public static synchronized void raiseDiskBuzzer(boolean isServerMonitoring) {
        if (isServerMonitoring) {
            snmpDiskBuzzer = true;
        } else {
            diskBuzzer = true;
        }
    }

    /**
     * Clears only the three flags of the selected source.
     */
    public static synchronized void clearBuzzers(boolean isServerMonitoring) {
        if (isServerMonitoring) {
            snmpCpuBuzzer = false;
            snmpMemBuzzer = false;
            snmpDiskBuzzer = false;
        } else {
            cpuBuzzer = false;
            memBuzzer = false;
            diskBuzzer = false;
        }
    }

    /**
     * 현재 시스템 사용 상태를 기록
     *
     * @param cpuUsage    CPU 사용율
     * @param memUsage    메모리 사용율
     * @param diskUsage   Disk 사용율
     * @param jvmMemUsage 어플리케이션 메모리 사용율
     * @param allDisk     시스템 전체 Disk 용량
     */
    public static void recordUsage(Object cpuUsage,
                                   Object memUsage,
                                   Object diskUsage,
                                   Object jvmMemUsage,
                                   Object allDisk) {
        // Values are stored through string concatenation, so a null argument becomes "null". The
        // history holds 60 entries, and a 61st add evicts the oldest.
        Map<String, String> element = Maps.newHashMap();
        element.put("date", DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
        element.put("date_short", DateUtil.getCurrentDate("HH:mm"));
        element.put("cpu", cpuUsage + "");
        element.put("mem", memUsage + "");
        element.put("rt-mem", jvmMemUsage + "");
        element.put("disk", diskUsage + "");
        element.put("all-disk", allDisk + "");

        resourceHistory.add(element);

        // 최신 상태를 전역 저장소에 저장
        SharedDataStore.put("resources", element);
    }

    /**
     * 시스템 상태 이력 추출
     *
     * @return
     */
    public static CircularFifoQueue<Map<String, String>> getResourceHistory() {
        // Returns the live queue, not a copy. It keeps changing as recordUsage adds entries.
        synchronized (resourceHistory) {
            return resourceHistory;
        }
    }

}
