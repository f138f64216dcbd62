/*
 * Combines the collection type with an NRI option digit and the OS to decide how files are
 * handled.
 */
package com.selnolia.lsc.utils.system;

public class NristUtil {
	
	/**
	 * NRI特殊機能を利用した場合、ファイルの移動処理判定結果を返す。
	 * 移動操作を行うのは、コレクタのOSがLinuxで、
	 * NRIオプション上位3桁目が1で、
	 * かつファイルの取得方式が FTP以外のLocal Folder方式の場合。
	 * 
	 * @param collectType
	 * @return
	 */
	public static boolean isLinuxMoveOperaionOfNRI(String collectType) {
		// collectType must be non-null; the site option is read only when the type is FLM.
		if(collectType.equalsIgnoreCase("FLM") && 
			ApplicationConfigUtil.isNristNonReadingFileProcEnabled()&&
			com.sun.jna.Platform.isLinux()) {
			return true;
		}
		
		return false;
		
	}
	
	/**
	 * ファイルの取得方式が FTP(FPT/FPS)方式かどうかを返す。
	 * 
	 * @param collectType
	 * @return
	 */
	public static boolean isFtpOperaionOfNRI(String collectType) {
		if(collectType.equalsIgnoreCase("FPT") ||
			collectType.equalsIgnoreCase("FPS")	) {
			return true;
		}
		
		return false;
		
	}

}
