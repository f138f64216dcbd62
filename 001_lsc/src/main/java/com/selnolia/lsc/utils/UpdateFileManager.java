package com.selnolia.lsc.utils;

import com.google.common.collect.Maps;
import com.selnolia.lsc.monitor.plugin2.ZipPasswordProvider;
import com.selnolia.lsc.utils.encode.EncodingUtil;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.utils.system.ApplicationUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 업그레이드파일을 관리한다.
 * @Application 업그레이드 파일 암호화, 압축, 추출 기능
 */
public class UpdateFileManager {
	
	/** logger **/
	private static final Logger logger = LogManager.getLogger(UpdateFileManager.class);

	/**
	 * 기본 생성자
	 */
	public UpdateFileManager() {
	}
	
	/**
	 * 업그레이드 폴더 path 생성
	 * @return String 업그레이드 폴더 full-path
	 */
	private String getUpdateDirPath() {
		
		String homeDir = ApplicationConfigUtil.getHomeDirectory();
		
		String uploadPath = "";
		uploadPath = homeDir + "/etc/" +"__updateFiles";
		return uploadPath;
	}
	
	 /**
     * 상세 경로를 받아서, full-path 반환
     * @param detailPath 상세 경로
     * @return String 입력 상세 경로에 대한 full-path
     */
    private String resolveHomePath(String detailPath) {
            
        String homeDir = ApplicationConfigUtil.getHomeDirectory();
        String targetPath = "";
        
        // detailPath is appended as is, so it must start with "/". An empty string gives the home
        // directory itself.
        targetPath = homeDir + detailPath;
        
        return targetPath;
    }
	
	
	/**
	 * 업그레이드 관련 파일을 저장해두기 위한 업그레이드 폴더 존재 여부 확인
	 * @return boolean 폴더 존재 여부
	 */
	public boolean hasUpdateDirectory() {
				
		String dirPath = getUpdateDirPath();
		File f = new File(dirPath);
		if (f.exists()) {
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * 업그레이드 폴더 생성
	 */
	private void createUpdateDirectory() {
		
		String dirPath = getUpdateDirPath();
		
		// mkdir creates only the last folder, so <home>/etc must already exist.
		if (!hasUpdateDirectory()) {
			
			//1.폴더 생성
			File f = new File(dirPath);
			if (f.exists() == false) {
				f.mkdir();
			}
		}	
	}
	
	
	/**
	 * 업그레이드 폴더 삭제
	 */
	public void deleteUpdateDirectory() {
				
		String dirPath = getUpdateDirPath();
		
		File delFile = new File(dirPath);
		if (delFile.exists()) {
			FileUtils.deleteQuietly(delFile);
		}	
	}

	
	/**
	 * 압축시, 포함되야 할 파일들을 설정하여 반환합니다.
	 * - env.info 의 db_backup_list 에 명시된 db 파일들 (/etc/db 폴더)
	 * - lsc-site.conf 파일
	 * @return List 압축 포함할 대상 파일들의 full-path
	 */	
	private List<String> getBackupSourceFiles() {
		
		List<String> srcFiles = new ArrayList<String>();
			
		ServletContext ctx = ApplicationUtil.getServletContext();

		String repoPath = ctx.getRealPath("/");
		String envFile = repoPath + "/WEB-INF/config/env.info";
		
		String strDbList = "";
		
		try {
			List<String> lines = FileUtils.readLines(new File(envFile));
			
			for (String line : lines) {
				// Only the text between the first and second "=" is used, and a later matching
				// line overrides an earlier one. Example: "db_backup_list=a.data,b.data" yields
				// the keys a.data and b.data.
				if (line.startsWith("db_backup_list")) {
					String[] items = line.split("=");
					strDbList = items[1].trim();
				}	
			}
		} catch (IOException e) {
			//env.info file 파일 없을경우 킵.
		}
	
		String[] dbList = null;
		if (strDbList.length() >0) {
			
			dbList = strDbList.split("\\,");
		}
		
		Map<String, String> dbMapList = Maps.newHashMap();
		if (dbList != null) {
			for (String dbName : dbList) {
				
				dbMapList.put(dbName, dbName);
			}
		}
		
		//db
		//---------------------------------------------------------------------------------------------------------------------------------------
		String db_path = resolveHomePath("/etc/db");
		
		String siteConf_path_name = resolveHomePath("/etc/lsc-site.conf");

		// This listing is not recursive and takes every extension, so files in subfolders of
		// /etc/db are never considered.
		List<File> files = (List<File>)FileUtils.listFiles(new File(db_path), null, false);
		for (File f:files) {
		
			if (f.exists()) {
				
				if (dbMapList.containsKey(f.getName())) {
					srcFiles.add(f.getAbsolutePath());
				}
			}
		}
		
		//lsc-site.conf
		//---------------------------------------------------------------------------------------------------------------------------------------
		File confFile = new File(siteConf_path_name);
		if (confFile.exists()) {
			srcFiles.add(confFile.getAbsolutePath());
		}
		
		return srcFiles;
	}
	
	
	/**
	 * 압축 해제된 파일이 백업 대상 파일에 포함되는지 여부를 판단
	 * @param unZipFileName 압축 해제된 파일명
	 * @return boolean 백업 대상 파일에 포함되는지 여부
	 */
	private boolean matchesBackupSource(String unZipFileName) {
		
		boolean isCorrect = false;

		//압축되야 하는 파일들 리스트
		List<String> srcFilesPathName = getBackupSourceFiles();
		
		for (String filePathName : srcFilesPathName) {
			
			if (filePathName.lastIndexOf(unZipFileName) > 0) {
				
				isCorrect = true;
				break;
			}
		}
		
		return isCorrect;
	}
	
		
	//ZIP 관련 -------------------------------------------------------------------------------------------------------------------------------------------------------------
	/**
	 * 백업 대상 파일들로 압축
	 * @return ByteArrayOutputStream 압축 및 암호화 결과 스트림 
	 * @throws ZipException
	 * @throws IOException
	 */
	public ByteArrayOutputStream createBackupArchive() throws ZipException, IOException {
		
		String tmpZipFilePathName = "/tmpZipFile.zip";
		String tmpZipEncrytFilePathName = "/tmpZipEncrytFile.zip";
		
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		
		//압축되야 하는 파일들 리스트
		List<String> srcFilesPathName = getBackupSourceFiles();
		
		//파일객체화
		List<File> filesToZip = new ArrayList<File>();
		for (String filePathName : srcFilesPathName) {
			
			File f = new File(filePathName);
			filesToZip.add(f);
		}
		
		//임시 압축 ---------------------------------------------------------------------------------------------------------------------
		File tmpFile = new File(resolveHomePath("") + tmpZipFilePathName);
		ZipFile zipFile = new ZipFile(tmpFile);
		
		ZipParameters zipParameters = new ZipParameters();
		//[set normal compressing params]
		zipParameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
		zipParameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
		//[enc] AES 256
		zipParameters.setEncryptFiles(true);
		zipParameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
		zipParameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
		zipParameters.setPassword(ZipPasswordProvider.getPassword());
		
		// The files are added by name only, with no folders. That is why applyUpdateFiles decides
		// where each file goes from its name alone.
		zipFile.addFiles(new ArrayList<File>(filesToZip) , zipParameters);
		
		
		//추가 암호화 ---------------------------------------------------------------------------------------------------------------------
		//[암호화] 암호키 읽기
	    String passwordKey = loadEncryptionPassword();	
		//[암호화] 암호화 수행
		File tmpEncrytFile = new File(resolveHomePath("") + tmpZipEncrytFilePathName);	
		//모드 1: 암호화
		com.selnolia.lsc.utils.encrypt.EncryptUtil.cryptFile(1, passwordKey, tmpFile, tmpEncrytFile);

		//[스트림] 암호화된 것 전송.  ------------------------------------------------------------------------------------------------------------------------------------------
		FileUtils.copyFile(tmpEncrytFile, bout);
		
		FileUtils.deleteQuietly(tmpFile);
		FileUtils.deleteQuietly(tmpEncrytFile);
		
		return bout;
	}
	
	/**
	 * 업데이트 패키지 파일을 처리
	 * - 복호화
	 * - 업데이트 폴더 생성
	 * - 추출(업데이트 폴더에 ZIP 푼다.)
	 * 
	 * @param is 업데이트 패키지 전송된 결과 스트림
	 */
	public void restoreFromArchive(InputStream is) throws Exception, IOException {
		
		String tmpZipFilePathName = "/tmpUnZipFile.zip";
		String tmpZipEncruptFilePathName = "/tmpUnZipEncryptFile.zip";

		File tmpEncrptFile = new File(resolveHomePath("") + tmpZipEncruptFilePathName);	
		File tmpFile = new File(resolveHomePath("") + tmpZipFilePathName);	
		
		// The whole stream is written to a fixed temp file under the home directory before
		// anything is decrypted.
		FileUtils.copyInputStreamToFile(is, tmpEncrptFile); 	
		
		//복원전에 복호화 처리!
		//암호키 읽기
	    String passwordKey = loadEncryptionPassword();	
		//해독 수행
		//모드 2: 복호화
		com.selnolia.lsc.utils.encrypt.EncryptUtil.cryptFile(2, passwordKey, tmpEncrptFile, tmpFile);
		
		
		ZipFile zipFile = new ZipFile(tmpFile);
	    // The zip password is only set when the archive reports encryption, so a plain zip still
	    // extracts.
	    if(zipFile.isEncrypted()) {
	    	zipFile.setPassword(ZipPasswordProvider.getPassword());
	    }
	    
	    // Check every entry before the existing update folder is deleted, so an archive that is
	    // rejected leaves the current folder and its files untouched.
	    verifyEntriesWithinDir(zipFile, new File(getUpdateDirPath()));
	          
	  	//1.기존 폴더 삭제
		deleteUpdateDirectory();
		//폴더 생성
		createUpdateDirectory();
		
		//압축을 푼다.
		zipFile.extractAll(getUpdateDirPath());
		
		
		FileUtils.deleteQuietly(tmpFile);
		FileUtils.deleteQuietly(tmpEncrptFile);
	}
	
	/**
	 * 압축 항목들이 대상 폴더 내부에 추출되는지 확인
	 * @param zipFile 압축 파일
	 * @param destDir 추출 대상 폴더
	 */
	private void verifyEntriesWithinDir(ZipFile zipFile, File destDir) throws ZipException, IOException {
		
		String destCanonical = destDir.getCanonicalPath();
		for (Object header : zipFile.getFileHeaders()) {
			String entryName = ((FileHeader) header).getFileName();
			String entryCanonical = new File(destDir, entryName).getCanonicalPath();
			// An entry must resolve to the target folder itself or to a path under it. The added
			// separator stops a sibling folder that shares the prefix (for example
			// "__updateFiles2") from passing. Example: the entry "../x" resolves to <home>/etc/x
			// and is rejected.
			if (!entryCanonical.equals(destCanonical)
					&& !entryCanonical.startsWith(destCanonical + File.separator)) {
				throw new ZipException("Entry is outside of the target dir: " + entryName);
			}
		}
	}
	//---------------------------------------------------------------------------------------------------------------------------------------

	
	/**
	 * 패키징된 파일들로 업그레이드 수행
	 * @throws Exception
	 * @throws IOException
	 */
	public void applyUpdateFiles() throws Exception, IOException {
		
		//1.업그레이드 폴더 확인
				
		//1-1.업그레이드 폴더 path 추출
		String dirPath = getUpdateDirPath();
		
		// With no update folder, nothing is copied and nothing is deleted.
		if (hasUpdateDirectory()) {
			
			List<File> srcFile = (List<File>)FileUtils.listFiles(new File(dirPath), null, false);
			for (File f: srcFile) {
			
				String srcFileName = f.getName();
				
				//[ 업그레이드 대상 파일인지 확인 ]
				// ※ 추출대상판별의 기준은 기존 패키지 백업 파일에 포함된 파일들을 기반으로 한다.
				boolean bMatched = matchesBackupSource(srcFileName);
				if (bMatched) {
					
					//.data 파일은 /etc/db/ 로, 나머지는 /etc/ 로 복사
					if (srcFileName.endsWith(".data")) {
						// Files ending in ".data" go to /etc/db/ and everything else goes to
						// /etc/. The last argument keeps each file's modification date.
						FileUtils.copyFileToDirectory(f, new File(resolveHomePath("/etc/db/")), true);
					} else {
						FileUtils.copyFileToDirectory(f, new File(resolveHomePath("/etc/")), true);
					}
				}

				//패키지 백업시 포함된 파일들만 업데이트하고, 나머지는 불필요하다.
			}
			
			//4.업그레이드 폴더 삭제
			deleteUpdateDirectory();
		}
		
	}

//------------------------------------------------------------------------------------------------------------------------------	
	/**
	 * 암호화 패스워드를 반환
	 * @return 암호화 패스워드, 실패시 빈 문자열
	 */
	public String loadEncryptionPassword() {
		
	    try {	
	    	ServletContext ctx = ApplicationUtil.getServletContext();
	    	InputStream in = ctx.getResourceAsStream("/WEB-INF/config/encpw.data");
		    BufferedReader br = new BufferedReader(new InputStreamReader(in));
		    String enc= br.readLine();
		    // 읽은 줄을 디코딩하여 바이트로 변환
		    byte[] byteArray = EncodingUtil.decode(enc);
		    // The decoded text is hex, optionally written with "0x" and whitespace. Each pair of
		    // digits becomes one byte: "0x41 0x42" becomes "4142", which gives the bytes 0x41 and
		    // 0x42. An odd trailing digit is dropped.
		    String hexCode = new String(byteArray, 0, byteArray.length);
		    String hexaDecimal = hexCode.replaceAll("0x|\\s","");

		    byte[] buffer = new byte[hexaDecimal.length() / 2];
		    for (int i = 0; i < buffer.length; i++) {
		        buffer[i] = (byte)Integer.parseInt(hexaDecimal.substring(2*i, 2*i+2), 16);
		    }
		    
		    br.close();
		    in.close();
		    
		    return new String (buffer, 0, buffer.length);	   
	    } catch (Exception e) {
	    	
	    	// Any failure here is logged, and the caller receives an empty string instead of an
	    	// exception.
	    	logger.error(e.getMessage(), e);
	    }
	    
	    return "";
	}
}
