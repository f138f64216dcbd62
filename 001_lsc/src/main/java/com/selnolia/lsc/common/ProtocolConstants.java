package com.selnolia.lsc.common;

/**
 * 収集メニューのプロトコル種別定義
 */
public class ProtocolConstants {
    
    /** コレクトプロトコルTCP */
    public static final String COLLECT_PROTOCOL_TCP = "TCP";

    /** コレクトプロトコルUDP */
    public static final String COLLECT_PROTOCOL_UDP = "UDP";

    /** コレクトプロトコルFTP */
    public static final String COLLECT_PROTOCOL_FTP = "FTP";

    /** コレクトプロトコルHTTP/HTTPS */
    public static final String COLLECT_PROTOCOL_HTTP = "HTTP";

    /** コレクトプロトコルSCP */
    public static final String COLLECT_PROTOCOL_SCP = "SCP";

    /** コレクトプロトコルFILE */
    public static final String COLLECT_PROTOCOL_FILE = "FILE";

    /** コレクトプロトコルWMI */
    public static final String COLLECT_PROTOCOL_WMI = "WMI";

    /** コレクトプロトコルICMP */
    public static final String COLLECT_PROTOCOL_ICMP = "ICMP";

    /** コレクトプロトコルMQTT */
    public static final String COLLECT_PROTOCOL_MQTT = "MQTT";

    /** コレクトプロトコルCLI */
    public static final String COLLECT_PROTOCOL_CLI = "CLI";
}
