/*
 * Process-wide key-value store in one static concurrent map; each method locks on that map, so
 * toJson builds its JSONObject from the entries while no put, remove or clear can run.
 */
package com.selnolia.lsc.global;

import com.google.common.collect.Maps;

import java.util.concurrent.ConcurrentMap;

import org.json.simple.JSONObject;

/**
 * 전역 변수 저장소
 */
public class SharedDataStore {

    private static ConcurrentMap<Object, Object> dataMap = Maps.newConcurrentMap();

    public static void put(String key, Object obj) {
        synchronized (dataMap) {
            // The map comes from Guava's newConcurrentMap, a ConcurrentHashMap, so a null key or
            // value throws NullPointerException.
            dataMap.put(key, obj);
        }
    }

    public static Object get(String key) {
        Object obj;
        synchronized (dataMap) {
            obj = dataMap.get(key);
        }
        return obj;
    }

    public static JSONObject toJson() {
        JSONObject json;
        synchronized (dataMap) {
            json = new JSONObject(dataMap);
        }
        return json;
    }

    public static void remove(String key) {
        synchronized (dataMap) {
            dataMap.remove(key);
        }
    }

    public static void clear() {
        synchronized (dataMap) {
            dataMap.clear();
        }
    }

}
