/*
 * Holds the Box events endpoint, restricted to the admin logs stream.
 */
package com.selnolia.lsc.common;

public class BoxConstants {
    // Box API URL
    public static final String BOX_API_URL = "https://api.Box.com/2.0/events?stream_type=admin_logs";

}
