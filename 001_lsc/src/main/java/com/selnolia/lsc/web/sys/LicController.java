/*
 * Handles license maintenance requests and returns a JSON map whose "status" is "s" or "f", with a
 * localized or raw "message". One endpoint asks the remote Pacific API whether the stored NSS
 * license has an update. If the reply carries license data that parses, is valid and passes the
 * auth manager's check, that data is written to the NSS license file. The upload endpoint reads
 * the first uploaded file as text and installs it as an NSS or LSC license, changing
 * LicenseManager state, menu visibility, FTP server state, sync jobs and the heartbeat. The remote
 * helpers write their failure details into the same model the caller returns.
 */
package com.selnolia.lsc.web.sys;

import com.google.common.collect.Maps;
import com.selnolia.lsc.db.license.service.LicenseMgmtService;
import com.selnolia.lsc.db.menu.service.MenuMgmtService;
import com.selnolia.lsc.global.LicenseManager;
import com.selnolia.lsc.global.SharedDataStore;
import com.selnolia.lsc.server.ServerManager;
import com.selnolia.lsc.server.ftp.FtpServerManager;
import com.selnolia.lsc.service.ServiceEngineFactory;
import com.selnolia.lsc.service.auth.AuthManager;
import com.selnolia.lsc.service.pacific.PacificApi;
import com.selnolia.lsc.service.pacific.PacificResult;
import com.selnolia.lsc.sync.SyncManager;
import com.selnolia.lsc.utils.lic.License;
import com.selnolia.lsc.utils.lic.LicenseLoader;
import com.selnolia.lsc.utils.lic.XorLicense;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.web.cmm.BaseController;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

@Controller
public class LicController extends BaseController {

	/**
	 * Logger
	 */
	private Logger logger = LogManager.getLogger(LicController.class);
	
	/** 업데이트할 데이터 없음 */
	private final String UPDATE_NO_DATA = "0";
	/** 업데이트할 데이터 있음 */
	private final String UPDATE_HAS_DATA = "1";
	
	/**
	 * 메뉴관리 service
	 */
	private MenuMgmtService menuMgmtService = new MenuMgmtService();
	
    /**
     * NSS 라이선스 업데이트 확인&수행
     * 
     * @param req
     * @param resp
     * @return model
     */
    @RequestMapping(value = "/acc/licenseUpdate.do", method = RequestMethod.POST)
    public @ResponseBody Map<String, Object> licenseUpdate(HttpServletRequest req, HttpServletResponse resp) {
        Map<String, Object> model = new HashMap<String, Object>();
        // The status starts as failure, so every early return and every branch that does not set
        // "s" reports "f".
        model.put("status", "f");
        // A currently usable service license is required before the remote server is contacted at
        // all.
        if (!LicenseManager.isServiceAvailable()) {
            model.put("message", getMessages("lsc.license.invalid", req.getLocale()));
            return model;
        }
        // The helper returns true only for an HTTP 200 reply that reports success, and only then
        // has it stored "updateResult" and "updateData" in the model. On false it has already set
        // its own failure message, or, after an exception, left only the initial "f".
        if (retrieveNSSLicenseUpdatedInfo(LicenseLoader.readNssLicense(), model, req.getLocale())) {
        	String updateResult = (String) model.get("updateResult");
        	String updateData = (String) model.get("updateData");
            if(updateResult.equalsIgnoreCase(UPDATE_NO_DATA)) {
            	model.put("status", "s");
            	model.put("message", super.getMessages("lsc.license.nss.latest.version", req.getLocale()));
            } else if(updateResult.equalsIgnoreCase(UPDATE_HAS_DATA)) {
    			File licenseFile = null;
    			License license = null;
    			try {
    				// The returned string is parsed and checked before anything is written, so
    				// data that does not parse, is invalid or fails the site/LCM check never
    				// replaces the file on disk.
    				license = LicenseLoader.parseLicense(updateData.getBytes());
    				if (license != null && license.isValid()) {
    					if(AuthManager.getInstance().checkNssLicense(license.getSiteCode(), license.getLcmCode())) {
    						//파일생성
    						licenseFile = getLicenseNssDataFile();
    						// The raw update string is written as received, in the same form that
    						// a file upload would store.
    						FileUtils.writeByteArrayToFile(licenseFile, updateData.getBytes());
    						
    						model.put("status", "s");
    						model.put("message", super.getMessages("lsc.license.nss.latest.updated", req.getLocale()));
    					} else {
    						model.put("message", getMessages("lsc.license.invalid", req.getLocale()));
    					}
    				} else {
    					model.put("message", getMessages("lsc.license.invalid", req.getLocale()));
    				}
    			} catch (Exception e1) {
    				logger.error("NSS License update fail - " + e1.getMessage(), e1);
    				model.put("message", "NSS License update fail - " + e1.getMessage());
    			}
            } else {
            	// Reached for any updateResult other than "0" or "1".
            	model.put("message", "oops!! error!!");
            }
        }
        return model;
    }

    /**
     * NSS 라이선스 업데이트 확인
     * 
     * @param nssLicenseKey NSS 라이선스 키
     * @param model model
     * @param locale locale
     * @return true : 정상, false : 에러
     */
    private boolean retrieveNSSLicenseUpdatedInfo(String nssLicenseKey, Map<String, Object> model, Locale locale) {
        boolean result = false;
        PacificApi connection = new PacificApi();
        // The connect timeout is 60 000 ms and the read timeout is 30 000 ms; the other two remote
        // helpers use the same values.
        connection.setConnectTimeout(60 * 1000);
        connection.setReadTimeout(30 * 1000);
        Map<String, String> headerParams = Maps.newHashMap();
        Map<String, String> requestParams = Maps.newHashMap();
        // Only the stored NSS license key is sent, and the header map stays empty.
        requestParams.put("licKey", nssLicenseKey);
        try {
            PacificResult response = connection.retrieveNssLicenseUpdate(headerParams, requestParams);
            // Any status other than 200 is reported to the user as a connection failure.
            if (response.getResponseCode() != 200) {
                model.put("status", "f");
                model.put("message", super.getMessages("lsc.license.nss.noconnect.activate", locale));
                logger.error("nss : retriveNSSLicenseUpdatedInfo ng. -> No Connection");
            } else {
                if (!response.isSuccess()) {
                    model.put("status", "f");
                    model.put("message", super.getMessages("lsc.license.nss.licenseupdate.failed", locale));
                    logger.error("nss : retriveNSSLicenseUpdatedInfo ng. responseCode=" + response.getResponseCode() + ", message=" + response.getMessage());
                } else {
                	// Both fields are copied into the model unchanged for licenseUpdate to
                	// interpret.
                	String updateResult = response.getField("updateResult");
                	String updateData = response.getField("updateData");
                    
                    model.put("updateResult", updateResult);
                    model.put("updateData", updateData);
                    logger.info("nss : retriveNSSLicenseUpdatedInfo ok. responseCode=" + response.getResponseCode() + ", message=" + response.getMessage());
                    result = true;
                }
            }
        } catch (Exception e) {
            // Exceptions are only logged, so the result stays false and the model keeps whatever
            // the caller had put there.
            logger.error(e.getMessage(), e);
        }
        return result;
    }
    
	/**
	 * 라이선스 파일 업로드
	 * @param req
	 * @param resp
	 * @return
	 */
	@RequestMapping(value = "/acc/addLicenseFileCallback.do", method = RequestMethod.POST)
    public @ResponseBody Map<String, Object> addLicenseFileCallback(MultipartHttpServletRequest req, HttpServletResponse resp) {
		logger.info("URI : " + req.getRequestURI());
		Map<String, Object> model = new HashMap<String, Object>();
		
		// Any value other than "nss" (case-insensitive), including a missing parameter, routes the
		// upload to the LSC installer.
		String licType = req.getParameter("license_type"); //등록하려는 라이선스 타입 : 'nss' or 'lsc'
		String licData = null;

		// Only the first multipart file is read; any further files are ignored.
		Iterator<String> itr = req.getFileNames();
		if(itr.hasNext()) {
			// 첫번째 파일만 수행하도록..
			MultipartFile mpf = req.getFile(itr.next());
			try {
				//text 문자열로 변환함
		        StringBuffer sb = new StringBuffer();
		        InputStreamReader isr = new InputStreamReader(mpf.getInputStream());
		        BufferedReader br = new BufferedReader(isr);
		        String line = null;
		        // readLine drops line terminators, so the lines are joined with no separator; for
		        // example, a file containing "AB\nCD" becomes "ABCD".
		        while ((line = br.readLine()) != null) {
		            sb.append(line);
		        }
		        br.close();
		        isr.close();
		        licData = sb.toString();
			} catch (IOException e) {
				// After a read failure licData stays null and is still passed to the installer
				// below.
				logger.error(e.getMessage(), e);
			}
		}

		boolean isNSSLicense = false;
		
		if(licType != null && licType.equalsIgnoreCase("nss")) {
			isNSSLicense = true;
		}
		
		// The installers can throw IOException while writing the license file; that is reported as
		// "f" with the raw exception message.
		try {
			if(isNSSLicense) {
				model = installNSSLicense(req, licData, model);
			} else {
				model = installLSCLicense(req, licData, model);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			model.put("status", "f");
			model.put("message", e.getMessage()); 
		}
        return model;
	}
	
	/**
	 * NSS 라이선스 설치
	 * @param req
	 * @param licData
	 * @param model
	 * @return
	 * @throws IOException
	 */
	private Map<String, Object> installNSSLicense(MultipartHttpServletRequest req, String licData, Map<String, Object> model) throws IOException {
        boolean licenseInstallSucc = false;
        File licenseFile = null;
		License license = null;
		try {
			//PacificApi 호출해서 NSS 라이선스가 정상인지 확인함.
			license = LicenseLoader.parseLicense(licData.getBytes());
			// Remote activation must succeed before any local state changes. When it fails,
			// sendNSSActivation has already put its status and message into the returned model.
			if(!sendNSSActivation(license.getSiteCode(), license.getLcmCode(), model, req.getLocale())) {
				return model;
			} else {
				// Adds a database row for this site and LCM code only if none exists yet.
				this.setFirstNssLicenseData(license);
			}
		} catch (Exception e1) {
			logger.error("NSS License information saveDB Fail! = " + e1.getMessage(), e1);
		}
		
		if (license != null && license.isValid()) {
			// If the codes fail the auth manager's check, the license is marked as not subsisting
			// and installation fails.
			if(AuthManager.getInstance().checkNssLicense(license.getSiteCode(), license.getLcmCode())) {
				// The file location is resolved here, but the file is written only after success
				// is confirmed below.
				licenseFile = getLicenseNssDataFile();
				LicenseManager.setLicenseInfo(license);
				LicenseManager.setSubsisting(true);
				licenseInstallSucc = true;
			} else {
				LicenseManager.setSubsisting(false);
				licenseInstallSucc = false;
			}
		} else {
			licenseInstallSucc = false;
		}
				
        if (licenseInstallSucc) {
        	FileUtils.writeByteArrayToFile(licenseFile, licData.getBytes()); //라이선스 정보 파일에 저장!
        	
			// set DB update
        	menuMgmtService.updateMenuVisibleByLicenseExistence(true);

			// For a "free" license type the auth manager is reset, and DSV and URL contents are
			// resynced, each through its own SyncManager instance.
			if (LicenseManager.getLicenseType().equalsIgnoreCase("free")) {
				AuthManager.getInstance().reset();
		    	new SyncManager().syncDsv(true);
		    	new SyncManager().syncUrlContents(true);
		    	
				model.put("status", "s");
				model.put("message", "ok");
			}
			
			// 라이선스 하트비트 갱신
			String licenseHeartbeatInterval = LicenseManager.getLicenseVersion();
			if (!StringUtils.isEmpty(licenseHeartbeatInterval)) {
				 int interval = NumberUtils.toInt(licenseHeartbeatInterval, (ApplicationConfigUtil.getHeartBeatInterval() * 60));
				 // A zero or negative interval leaves the shared value and the running heartbeat
				 // unchanged.
				 if (interval > 0) {
					// heartBeatInterval 등록
					SharedDataStore.put("heartBeatInterval", interval);
					// The heartbeat is restarted so that it picks up the newly stored interval.
					ServiceEngineFactory.getEngine().restartHeartbeat();
				 }
			}
			//NSS 라이선스 타입
			model.put("nsslicenseType", LicenseManager.getLicenseType());
			model.put("status", "s");
			model.put("message", "ok");
        } else {
        	// A failed install hides the menus that depend on a license.
        	menuMgmtService.updateMenuVisibleByLicenseExistence(false);
			model.put("status", "f");
			model.put("message", super.getMessages("lsc.license.invalid", req.getLocale()));
        }
        
        return model;
	}
	
	/**
	 * LSC 라이선스 설치
	 * @param req
	 * @param licData
	 * @param model
	 * @return
	 * @throws IOException
	 */
	private Map<String, Object> installLSCLicense(MultipartHttpServletRequest req, String licData, Map<String, Object> model) throws IOException {
        boolean licenseInstallSucc = false;
        File licenseFile = null;
		// Starts as true, so the Free path, an FTP server that is already running, and an
		// exception during the FTP restart all count as success. Only a restart after which the
		// server is still not running sets it to false.
		boolean ftpServerStartSucc = true;
		XorLicense license = null;
		try {
			//라이선스 정보 확인.
			license = LicenseLoader.parseProLicense(licData.getBytes());
			if (license != null && license.isValid()) {
				//라이선스 정보 저장
				licenseFile = getLicenseLscDataFile();
				// The new license is registered in LicenseManager before the Pro/Free check below
				// reads LicenseManager.
				LicenseManager.setServiceLicense(license);
				licenseInstallSucc = true;

				// start ftp server
				if (LicenseManager.isProLicense()) {
					// use Pro version
					try {
						// For Pro, the FTP server is restarted only when it is not running, and
						// its state is checked again afterwards to detect a failed start.
						if (!FtpServerManager.isRunning()) {
							ServerManager.restartFtp();
							if (!FtpServerManager.isRunning()) {
								ftpServerStartSucc = false;
							}
						}
					} catch (Exception e1) {
						logger.error(e1.getMessage(), e1);
					}
				} else {
					// use Free version
					try {
						// For Free, a running FTP server is stopped.
						if (FtpServerManager.isRunning()) {
							ServerManager.stopFtp();
						}
					} catch (Exception e1) {
						logger.error(e1.getMessage(), e1);
					}	
				}
				// Sync is started for both Pro and Free once the license is valid.
				SyncManager.startSync();
			}
		} catch (Exception e1) {
			logger.error(e1.getMessage(), e1);
			licenseInstallSucc = false;
		}
		
        if (licenseInstallSucc) {
        	FileUtils.writeByteArrayToFile(licenseFile, licData.getBytes()); 
			// set DB
			menuMgmtService.updateMenuVisibleByLicenseExistence(true);

			model.put("status", "s");
			model.put("message", "ok");
			// An FTP start failure does not fail the install: the status stays "s" and only the
			// message changes.
			if (!ftpServerStartSucc) {
				model.put("message", super.getMessages("lsc.env.ftp.port.using", req.getLocale()));
			}

			// Send notification to nss..
			// 1. fetch LSC license key
			String lscLicenseKey = LicenseLoader.readLscLicense();
			// 2. send lsc notification
			sendLSCNotification(lscLicenseKey, model, req.getLocale());
        } else {
          	menuMgmtService.updateMenuVisibleByLicenseExistence(false);
			model.put("status", "f");
			model.put("message", super.getMessages("lsc.license.invalid", req.getLocale()));
        }
        
        return model;
	}
	
	/**
	 * 신규 라이선스 등록 시 테이블에 데이터가 없을 때만 insert 하고, 이미 있으면 업데이트 하지 않는다.
	 * @param nsslicense
	 */
	private void setFirstNssLicenseData(License nsslicense) {
		String customerId = nsslicense.getSiteCode();
		String lscId = nsslicense.getLcmCode();
		
		LicenseMgmtService licenseService = new LicenseMgmtService();
		// Looks up any existing row by site code and LCM code; if one exists, nothing is changed.
		Map<String, Object> nssLicense = licenseService.selectNssLicense(customerId, lscId);

		if(nssLicense == null || nssLicense.size() == 0) {
			//DB에 체결증서가 없다면?
			
			if(nsslicense.isNssTrialFlag()) {
				// A trial license inserts the values 0, 0, and any other license inserts 1, 1.
				licenseService.insertNssLicenseData(customerId, lscId, 0, 0);
			} else {
				licenseService.insertNssLicenseData(customerId, lscId, 1, 1);
			}
		}
	}
	
    /**
     * LSC 정식라이선스 사용 통지(등록)
     * 
     * @param lscLicenseKey LSC 라이선스키
     * @param model model
     * @param locale locale
     * @return true : 정상, false : 에러
     */
    private boolean sendLSCNotification(String lscLicenseKey, Map<String, Object> model, Locale locale) {
        // Unlike the two NSS helpers, this one never writes to the model; every outcome is only
        // logged.
        boolean result = false;
        PacificApi connection = new PacificApi();
        connection.setConnectTimeout(60 * 1000);
        connection.setReadTimeout(30 * 1000);
        Map<String, String> headerParams = Maps.newHashMap();
        Map<String, String> requestParams = Maps.newHashMap();
        try {
            // The license key is passed as its own argument, while the header and request maps
            // stay empty.
            PacificResult response = connection.notifyUseLicense(lscLicenseKey, headerParams, requestParams);
            if (response.getResponseCode() != 200) {
                logger.error("lsc : sendLSCNotification ng. -> No Connection");
            } else {
                if (!response.isSuccess()) {
                    logger.error("lsc : sendLSCNotification ng. responseCode=" + response.getResponseCode() + ", message=" + response.getMessage());
                } else {
                    logger.info("lsc : sendLSCNotification ok. responseCode=" + response.getResponseCode() + ", message=" + response.getMessage());
                    result = true;
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return result;
    }
    
    /**
     * NSS 라이선스 체결 활성화 & 사용 통지
     * 
     * @param siteCode 고객코드
     * @param lscCode LSC 코드
     * @param model model
     * @param locale locale
     * @return true : 정상, false : 에러
     */
    private boolean sendNSSActivation(String siteCode, String lscCode, Map<String, Object> model, Locale locale) {
        // site code, lsc code로 auth 발송
        boolean result = false;
        PacificApi connection = new PacificApi();
        connection.setConnectTimeout(60 * 1000);
        connection.setReadTimeout(30 * 1000);
        Map<String, String> headerParams = Maps.newHashMap();
        Map<String, String> requestParams = Maps.newHashMap();
        try {
            PacificResult response = connection.activateAuth(siteCode, lscCode, headerParams, requestParams);
            // A status other than 200 sets the no-connection message, while a 200 reply without
            // success sets the invalid-activation message.
            if (response.getResponseCode() != 200) {
                model.put("status", "f");
                model.put("message", super.getMessages("lsc.license.nss.noconnect.activate", locale));
                logger.error("nss : sendCheckActivationInfo ng. -> No Connection");
            } else {
                if (!response.isSuccess()) {
                    model.put("status", "f");
                    model.put("message", super.getMessages("lsc.license.nss.invalid.activate", locale));
                    logger.error("nss : sendCheckActivationInfo ng. responseCode=" + response.getResponseCode() + ", message=" + response.getMessage());
                } else {
                    logger.info("nss : sendCheckActivationInfo ok. responseCode=" + response.getResponseCode() + ", message=" + response.getMessage());
                    result = true;
                }
            }
        } catch (Exception e) {
            // On an exception the model is left unchanged and false is returned, so
            // installNSSLicense stops without installing.
            logger.error(e.getMessage(), e);
        }
        return result;
    }
}
