/*
 * Checked exception carrying the message of a failed or timed-out CLI call.
 */
package com.selnolia.lsc.monitor.func.cloudwatch;

public class AwsCloudWatchException extends Exception {

    public AwsCloudWatchException(String msg) {
        super(msg);
    }
}
