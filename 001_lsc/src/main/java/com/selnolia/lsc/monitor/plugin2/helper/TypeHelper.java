/*
 * Static helpers for debugging script values. One logs a value with its class, and another logs
 * whether two values are equal as strings. get returns a new map holding one fixed entry, and
 * getValueType classifies a string as numeric (1) or not (2).
 */
package com.selnolia.lsc.monitor.plugin2.helper;

import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mozilla.javascript.ConsString;

public class TypeHelper {
    private static final Logger logger = LogManager.getLogger(TypeHelper.class);

    public static Map<String, Object> get(){
        Map<String, Object> r = Maps.newHashMap();
        r.put("t", "test1");
        return r;
    }

    public static void debug(Object o1){
        logger.debug(o1.toString() + " : " + o1.getClass());
    }

    /**
     * Only java.lang.String and Rhino ConsString values are compared; any other type counts as an
     * empty string, so two such values are logged as equal.
     */
    public static void debug(Object o1, Object o2){
        logger.debug(o1.getClass());
        logger.debug(o2.getClass());

        String s1 = "";
        String s2 = "";
        if(o1 instanceof String){
            s1 = (String)o1;
        }
        if(o1 instanceof ConsString){
            s1 = o1.toString();
        }
        if(o2 instanceof String){
            s2 = (String)o2;
        }
        if(o2 instanceof ConsString){
            s2 = o2.toString();
        }

        logger.debug(s1 + " , " + s2);
        if(s1.equals(s2)){
            logger.debug("=> equal");
        }else{
            logger.debug("=> not equal");
        }
    }

    /**
     * NumberUtils.isNumber also accepts forms such as "0x1F" or "1e3", while null or empty input
     * gives 2.
     */
    public static int getValueType(String value) {
        if (NumberUtils.isNumber(value)){
            return 1;
        }else{
            return 2;
        }
    }

}
