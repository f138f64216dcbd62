/*
 * Derives OS and JVM facts from system properties once at class load, and uses them to choose a
 * default text encoding and to locate the jstack tool; it also extracts the current process id.
 */
package com.selnolia.lsc.utils.system;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A helper class to determine the bit length and operating system.
 *
 */
public class Platform
{	
    private static final Logger logger = LogManager.getLogger(Platform.class);

	private static final String OS_NAME = System.getProperty("os.name");

    public static final boolean ARCH_64 =
        System.getProperty("os.arch").contains("64");
    public static final boolean MAC_OS =
        System.getProperty("mrj.version") != null;
    public static final boolean LINUX = OS_NAME.contains("Linux");
    public static final boolean WINDOWS = OS_NAME.startsWith("Windows");
    /**
     * Parses the first three characters of os.version, e.g. 6.1 gives 6.1 and 10.0 gives "10."
     * read as 10.0, so non-Server Windows from 5.1 up qualifies.
     */
    public static final boolean CRIPPLED_WINDOWS = WINDOWS
        && OS_NAME.indexOf("Server") < 0
        && Double.parseDouble(System.getProperty("os.version").substring(0, 3))
           >= 5.1;
    public static final boolean GNU_JAVA =
        System.getProperty("java.vm.vendor").contains("Free Software Foundation");

	/**
	 * システムのエンコーディングを取得する WIN系の場合
	 * 日本語環境：　Shift_JIS、 韓国語環境  euc-kr
	 * @return
	 */
	public static String getSystemEncoding(){
		String charset = "UTF-8";
		if(WINDOWS){
			 // Non-Windows systems always get UTF-8; on Windows only the Korean and Japanese
			 // default locales change it.
			 if(Locale.getDefault() == Locale.KOREA){
				 charset = "euc-kr";
			 }else if(Locale.getDefault() == Locale.JAPAN){
				 charset = "Shift_JIS";
			 }else{
				 charset = "UTF-8";
			 }
		}
		return charset;
	}
    
    public static String getCurrentProcessPid(){
    	String pid = ManagementFactory.getRuntimeMXBean().getName();
    	logger.info(pid);
    	// The runtime name has the form pid@host on common JVMs; without '@' the whole name is
    	// returned.
    	String[] item = pid.split("@");
    	if (item.length > 0){
    		pid = item[0];
    	}
    	return pid;
    }

    public static String getCurrentJStackPath() {
        logger.info(System.getProperty("java.home"));

        final String javaHome = System.getProperty("java.home");
        String jstackExec = "jstack";

        if (Platform.WINDOWS) {
            jstackExec= "jstack.exe";
        }

        File binPath = new File(javaHome + "/bin/" + jstackExec);

        if (binPath.exists() != true) {
            // For a java.home ending in jre, removes jre and tries bin beside it, e.g.
            // /opt/jdk/jre gives /opt/jdk//bin/jstack; null means no jstack was found.
            if (javaHome.endsWith("jre")) {
                String topDir = javaHome.replace("jre", "");
                binPath = new File(topDir + "/bin/" + jstackExec);

                if (binPath.exists()) {
                    return binPath.getAbsolutePath();
                }
            }

            return null;
        }

        return binPath.getAbsolutePath();
    }
}
