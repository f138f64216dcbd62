package com.selnolia.lsc.utils.system;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Serlverのホスト名、IPv4アドレス、MACアドレスの取得を行う。
 * 
 */
public class HostNameUtil {
	private static Logger logger = LogManager.getLogger(HostNameUtil.class);
	
	/**
	 * Defaults that remain when the lookups fail or find nothing.
	 */
	private static String hostName 	= "LogStareCollector";
	private static String hostAddress = "127.0.0.1";
	private static String macAddress ="";
	private static String defaultMac = "00-00-00-00-00-00";
	
	static {
		//Server host name getter.
		initHostName();

		// try to get host-address without IPv6.
		initIpAddress( true );
		if ( hostAddress.equals("127.0.0.1") )
			initIpAddress( false );
	}
	
	/**
	 * ServerのHost名を返す。
	 * @return Host名を返却する。
	 */
	public static String getHostName(){
		return hostName;
	}
	
	/**
	 * ServerのHost IPv4を返す。
	 * @return Host IPv4を返却する。
	 */
	public static String getHostAddress(){
		return hostAddress;
	}
	
	
	/**
	 * ServerのHost MACを返す。
	 * @return Host MACを返却する。
	 */
	public static String getMacAddress(){
		// Returns the fixed defaultMac string; the detected address comes from getMacAddressReal.
		return defaultMac;
	}
	
	/**
	 * ServerのHost MAC(実5擬似)を返す。
	 * @return Host MAC(実5擬似)を返却する。
	 */
	public static String getMacAddressReal(){
		return macAddress;
	}
	
	/**
	 * Keeps the default name when getLocalHost throws or gives an empty name.
	 */
	private static void initHostName(){
		String hostName = null;
		try {
			InetAddress addr = InetAddress.getLocalHost();
			hostName = addr.getHostName();
			if ( hostName != null && ! hostName.isEmpty() ) {
				HostNameUtil.hostName = hostName;				
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}
	
	/**
	 * ネットワークインタフェースからIPv4アドレスとMACアドレスを検索する。
	 * @param skipIpv6 IPv6のチェックを行うかを設定する。
	 * 			true : IPv6のチェックは行わない。
	 */
	private static void initIpAddress(boolean skipIpv6){
		try {
			System.setProperty("java.net.preferIPv4Stack", "true");
			
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
				
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					String ipAddress = address.getHostAddress();
					
					// skip all IPv6. Default must be IPv4.
					if ( skipIpv6 && address instanceof Inet6Address ) {
						continue;
					}
					// skip local addresses.
					if ( ipAddress.equals("127.0.1.1") || ipAddress.equals("127.0.0.1") ) {
						continue;
					}
					// skip loopback.
					if ( address.isLoopbackAddress() ) {
						continue;
					}
					// skip localhost 
					if ( ipAddress.equals( hostName ) ) {
						continue;
					}
					
					// break leaves only the address loop; the interface loop goes on, so a later
					// interface with a qualifying address replaces the address and MAC set by an
					// earlier one.
					HostNameUtil.hostAddress = ipAddress;
					
					//Get the MAC address.
					byte[] mac = networkInterface.getHardwareAddress();
					if (mac != null) {
		                StringBuilder sb = new StringBuilder();
		                for (int i=0; i<mac.length; i++) {
		                	// Each byte becomes two upper-case hex digits joined by '-', e.g.
		                	// bytes 0A 1B 2C 3D 4E 5F give 0A-1B-2C-3D-4E-5F; %X prints a negative
		                	// byte such as (byte)0xAB as AB.
		                	sb.append(String.format("%02X%s", mac[i], (i<mac.length-1)?"-":""));
		                }
		                HostNameUtil.macAddress = sb.toString();
		            }
					break;
				}
			}
			
			// macAddress persists across the second pass, so the fallbacks run only while no MAC
			// has been found.
			if(HostNameUtil.macAddress == null || HostNameUtil.macAddress.isEmpty()){
				HostNameUtil.macAddress = readMacAddress();
			}
			
			if(HostNameUtil.macAddress == null || HostNameUtil.macAddress.isEmpty()){
				HostNameUtil.macAddress = getMacAddressEx();
			}
			
			if ( hostAddress != null && hostName != null ) {
				// When the chosen address text equals the host name, the name is looked up again,
				// and a non-empty result replaces the static hostName.
				if ( hostAddress.equalsIgnoreCase(hostName) ) {
					InetAddress localAddress = InetAddress.getLocalHost();
					String host = localAddress.getHostName();
					if ( host != null && ! host.isEmpty() ) {
						hostName = host;
					}
				}
			}
			// Drops an IPv6 zone suffix, e.g. fe80::1%eth0 becomes fe80::1.
			if ( hostAddress != null && hostAddress.contains("%") ) {
				int pos = hostAddress.lastIndexOf("%");
				hostAddress = hostAddress.substring(0, pos);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
		}
		logger.info("hostName is "+HostNameUtil.hostName);
		logger.info("hostAddress is "+HostNameUtil.hostAddress);
		logger.info("macAddress : "+HostNameUtil.macAddress);
	}
	/**
	 * 最初のネットワークインタフェースのMACアドレスを返す。
	 */
	protected static String getMacAddressEx(){
		// Looks only at the first enumerated interface, which may have no hardware address; a
		// zero-length address gives an empty string, and missing data or a SocketException gives
		// null.
		try {
			
			Enumeration<NetworkInterface> nwInterface = NetworkInterface.getNetworkInterfaces();
			/** 取得したNWインタフェース数が0の場合はnullを返す */
			if( !nwInterface.hasMoreElements() ){
				return null;
			}
			NetworkInterface nis = nwInterface.nextElement();
			if(nis != null){
				byte[] mac = nis.getHardwareAddress();
				if(mac != null){
					StringBuilder sb = new StringBuilder();
	                for (int i=0; i<mac.length; i++) {
	                	sb.append(String.format("%02X%s", mac[i], (i<mac.length-1)?"-":""));
	                }
	                return sb.toString();
				}else{
					logger.warn("Address doesn't exist or is not accessible");
				}
			}else{
				logger.warn("Network Interface for the specified address is not found.");
			}
			return null;
			
		}catch (SocketException ex){
			logger.error(ex.getMessage(), ex);
			return null;
		}
	}
	
	protected static boolean validIPv4(String ip) {
		try {
			if (ip == null || ip.isEmpty()) {
				return false;
			}

			// split drops trailing empty strings, so 1.2.3.4. still yields four parts and is
			// rejected by the endsWith test below; an empty part such as in 1..2.3 fails parseInt
			// and gives false.
			String[] parts = ip.split("\\.");
			if (parts.length != 4) {
				return false;
			}

			for (String part : parts) {
				int value = Integer.parseInt(part);
				if (value < 0 || value > 255) {
					return false;
				}
			}

			if (ip.endsWith(".")) {
				return false;
			}
			return true;
		} catch (NumberFormatException nfe) {
			return false;
		}
	}
	
	public static boolean isIPv4(String ipAddress) {
	    boolean isIPv4 = false;
	    if (ipAddress != null) {
	        try {
	            final InetAddress inetAddress = InetAddress.getByName(ipAddress);
	            // Requiring the printed form to equal the input rejects host names that resolve to
	            // IPv4, though getByName may still perform a lookup for them.
	            isIPv4 = inetAddress instanceof Inet4Address && inetAddress.getHostAddress().equals(ipAddress);
	        } catch (UnknownHostException e) {
	            // nop
	        }
	    }
	    return isIPv4;
	}
	
	public static boolean isIPv6(String ipAddress) {
	    boolean isIPv6 = false;
	    if (ipAddress != null) {
	        try {
	            final InetAddress inetAddress = InetAddress.getByName(ipAddress);
	            // No such text check here, so a host name that resolves to an IPv6 address also
	            // gives true.
	            isIPv6 = inetAddress instanceof Inet6Address;
	        } catch (UnknownHostException e) {
	            // nop
	        }
	    }
	    return isIPv6;
	}
	
	public static String loadFileAsString( String filePath ) throws IOException {
		File f = new File( filePath );
		if ( ! f.exists() ) {
			logger.info( "File[" + filePath + "] not exist." );
			return null;
		}
		
		StringBuffer data = new StringBuffer( 1000 );
		// FileReader decodes with the platform default charset.
		BufferedReader reader = new BufferedReader(new FileReader( filePath ));
		char[] buf = new char[1024];
		int numRead=0;
		
		while((numRead=reader.read(buf)) != -1){
		    String readData = String.valueOf(buf, 0, numRead);
		    data.append(readData);
		}
		reader.close();
		return data.toString();
	}
	
 	public static String readMacAddress(){
 		String mac = "";
 		
 		for(int i = 0; i < 3; i++){
 			try{
 				String content = loadFileAsString("/sys/class/net/eth" + i + "/address");
 				// Takes the first 17 characters uppercased, the length of a colon-separated
 				// six-byte address such as aa:bb:cc:dd:ee:ff, which then becomes
 				// AA-BB-CC-DD-EE-FF. eth0 to eth2 are tried in order, and an empty string is
 				// returned if none gives one.
 				if(content != null && content.length() >= 17){
 					mac = content.toUpperCase().substring(0, 17);
 				}
 			}catch ( IOException ie ) {
 				logger.warn(ie.getMessage());
 			}
 			
 			if(mac == null || mac.isEmpty()){
 				continue;
 			}else{
 				break;
 			}
 		}
 		
 		
 		return mac.replaceAll(":", "-");
 	}
}
