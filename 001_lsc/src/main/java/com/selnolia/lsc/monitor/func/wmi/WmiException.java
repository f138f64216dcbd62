/*
 * A checked exception holding only a message, used to wrap failed WMI calls.
 */
package com.selnolia.lsc.monitor.func.wmi;

public class WmiException extends Exception {
    public WmiException(String msg) {
        super(msg);
    }
}
