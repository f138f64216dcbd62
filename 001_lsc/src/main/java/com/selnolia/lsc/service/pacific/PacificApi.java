/*
 * Client for a remote HTTP service at the base URL that SyncUrlManager reports as active. Each
 * public method builds an endpoint path, mostly from the licence serial and holder held by
 * LicenseManager, fills the caller's header and form maps, and passes them to one of two
 * transports. postForm merges the common licence and version headers, posts URL-encoded fields
 * over HttpURLConnection and copies the requested JSON fields into a PacificResult. uploadFile and
 * postFile send a multipart body with Apache HttpClient, optionally encrypting the file with a key
 * agreed against the server public key held by the auth session. Many methods first call
 * AuthManager.authenticate() and put its token into the form; when that yields null they return an
 * "auth fail" result without sending anything, and several report -1 to SyncUrlManager.
 */
package com.selnolia.lsc.service.pacific;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.global.LicenseManager;
import com.selnolia.lsc.service.auth.AuthManager;
import com.selnolia.lsc.service.auth.AuthSession;
import com.selnolia.lsc.utils.encrypt.DhAesHelper;
import com.selnolia.lsc.utils.encrypt.DigestUtil;
import com.selnolia.lsc.utils.https.HttpBase;
import com.selnolia.lsc.utils.https.UrlEncoder;
import com.selnolia.lsc.utils.lic.LicenseLoader;
import com.selnolia.lsc.utils.proxy.ProxyConnectionFactory;
import com.selnolia.lsc.utils.proxy.ProxyHttpClientFactory;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.utils.system.HostNameUtil;
import com.selnolia.lsc.utils.system.SystemUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.Key;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.ftpserver.util.IoUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * The only per-instance state is the three timeouts. Both transports read these fields at call
 * time, so a setter affects every later request made on this instance.
 */
public class PacificApi extends HttpBase{
	private Logger logger = LogManager.getLogger(PacificApi.class);

	/**
	 * Milliseconds. postForm passes it to HttpURLConnection.setConnectTimeout, and postFile passes
	 * it to both the client factory and RequestConfig.
	 */
	private int connectTimeout = 5000;
	/**
	 * Used only by postFile, as the connection-request timeout and, when positive, also as the
	 * socket timeout of the upload.
	 */
	private int connectRequestTimeout = 5000;
	/**
	 * Used only by postForm as the HttpURLConnection read timeout. Multipart uploads never read
	 * it.
	 */
	private int readTimeout = 300000;	//5분
	
	/**
	 * Looked up on every request instead of being cached, so a change of active URL in
	 * SyncUrlManager applies to the next call.
	 */
	protected String getPacificAddress(){
		return SyncUrlManager.getInstance().getActiveUrl();
	}
	
	public void setConnectTimeout(int connectTimeout){
		this.connectTimeout = connectTimeout;
	}
	
	public void setReadTimeout(int readTimeout){
		this.readTimeout = readTimeout;
	}
	
	public void setConnectRequestTimeout(int connectRequestTimeout){
		this.connectRequestTimeout = connectRequestTimeout;
	}
	
	/**
	 * Unauthenticated; no token is fetched. headerParams must be a non-null mutable map because
	 * licence headers are put into it, and postForm later adds the version and build headers as
	 * well.
	 */
	public PacificResult requestHeartbeat(Map<String, String> headerParams, Map<String, String> requestParams){
		String deliveryEndpoint = "";
		// When serial or holder is empty or missing (an invalid licence leaves them null) the path
		// uses "0/0" segments, but the headers still carry the stored values.
		if(StringUtils.isNotEmpty(LicenseManager.getLicenseSerial()) && StringUtils.isNotEmpty(LicenseManager.getLicenseHolder())){
			deliveryEndpoint = new StringBuilder("/ver1_2/heartbeat/")
					.append(LicenseManager.getLicenseSerial())
					.append("/")
					.append(LicenseManager.getLicenseHolder())
					.append("/check.do")
					.toString();
		}else{
			deliveryEndpoint = "/ver1_2/heartbeat/0/0/check.do";
		}
		
		// These three puts are repeated by addCommonHeaders inside postForm. Both read the same
		// LicenseManager values, so the headers sent are identical either way.
		headerParams.put("sa_consumer_key", LicenseManager.getLicenseId());
		headerParams.put("ctmId", LicenseManager.getLicenseSerial());
		headerParams.put("lscId", LicenseManager.getLicenseHolder());
		PacificResult response = postForm(getPacificAddress(), deliveryEndpoint, headerParams, requestParams, null);
		return response;
	}
	
	/**
	 * Equivalent to requestAuthenticated against the URL that is active at the moment of the call.
	 */
	public PacificResult sendToPacific(Map<String, String> headerParams, Map<String, String> requestParams, List<String> returnFields){
		return requestAuthenticated(getPacificAddress(), headerParams, requestParams, returnFields);
	}
	
	/**
	 * Mutates and returns the caller's map. Any header the caller set under one of these five
	 * names is overwritten, and since postForm calls this on every form request, that applies to
	 * every form call in this class.
	 */
	private Map<String, String> addCommonHeaders(Map<String, String> headerParams){
		headerParams.put("sa_consumer_key", LicenseManager.getLicenseId());
		headerParams.put("ctmId", LicenseManager.getLicenseSerial());
		headerParams.put("lscId", LicenseManager.getLicenseHolder());
		headerParams.put("lscVer", SystemUtil.getLscSysVersion());
		headerParams.put("bldNum", SystemUtil.getLscBuildVersion());
		
		return headerParams;
	}
	
	/**
	 * No session token is fetched here. The request is identified by the snippet key header plus
	 * the licence headers. Example: serial "S1" and holder "H1" give
	 * "/ver1_2/auth/S1/H1/authenticated.do". A null serial appears as the text "null" in the path,
	 * because StringBuilder.append(String) writes null that way.
	 */
	public PacificResult requestAuthenticated(String pacificUrl, Map<String, String> headerParams, Map<String, String> requestParams, List<String> returnFields){
		String deliveryEndpoint = new StringBuilder("/ver1_2/auth/")
				.append(LicenseManager.getLicenseSerial())
				.append("/")
				.append(LicenseManager.getLicenseHolder())
				.append("/authenticated.do")
				.toString();
		
		//header 추가.
		headerParams.put("sa_snippet_key", getSnippetKey());
		headerParams.put("sa_consumer_key", LicenseManager.getLicenseId());	//License Name
		headerParams.put("ctmId", LicenseManager.getLicenseSerial());		//Site Code
		headerParams.put("lscId", LicenseManager.getLicenseHolder());		//License Code
		headerParams.put("lscVer", SystemUtil.getLscSysVersion());		//LSC Version
		headerParams.put("bldNum", SystemUtil.getLscBuildVersion());		//LSC Build
		
		PacificResult response = postForm(pacificUrl, deliveryEndpoint, headerParams, requestParams, returnFields);
		return response;
	}
	
	/**
	 * The headers are filled before authentication, so the caller's header map has already changed
	 * even when authentication fails. When the service answers status "s", updateResult and
	 * updateData come back as strings. Only the auth-failure path reports a code to
	 * SyncUrlManager.
	 */
	public PacificResult retrieveNssLicenseUpdate(Map<String, String> headerParams, Map<String, String> requestParams){
		String deliveryEndpoint = new StringBuilder("/ver1_9/")
				.append(LicenseManager.getLicenseSerial())
				.append("/")
				.append(LicenseManager.getLicenseHolder())
				.append("/retrieveNSSLicenseUpdatedInfo.do")
				.toString();

		headerParams = addCommonHeaders(headerParams);

		AuthSession authContext = AuthManager.getInstance().authenticate();
		if(authContext == null){
			SyncUrlManager.getInstance().recordResponseCode(-1);
			PacificResult result = new PacificResult();
			result.setSuccess(false);
			result.setMessage("auth fail");
			return result;
		}
		// The token travels as a form field, not as a header.
		requestParams.put("token", authContext.getToken());
		List<String> returnFields = Lists.newArrayList();
		returnFields.add("updateResult");
		returnFields.add("updateData");
		PacificResult response = postForm(getPacificAddress(), deliveryEndpoint, headerParams, requestParams, returnFields);
		
		return response;
	}
	
	/**
	 * Unlike most form calls here, this one reports the response code of postForm's result to
	 * SyncUrlManager on both success and failure.
	 */
	public PacificResult setTraceInfo(Map<String, String> headerParams, Map<String, String> requestParams, List<String> returnFields){
		String deliveryEndpoint = new StringBuilder("/ver1_9/sync/")
				.append(LicenseManager.getLicenseSerial())
				.append("/")
				.append(LicenseManager.getLicenseHolder())
				.append("/setTraceInfo.do")
				.toString();
		
		headerParams.put("sa_consumer_key", LicenseManager.getLicenseId());
		headerParams.put("ctmId", LicenseManager.getLicenseSerial());
		headerParams.put("lscId", LicenseManager.getLicenseHolder());
		
		AuthSession authContext = AuthManager.getInstance().authenticate();
		if(authContext == null) {
			SyncUrlManager.getInstance().recordResponseCode(-1);
			PacificResult result = new PacificResult();
			result.setSuccess(false);
			result.setMessage("auth fail");
			return result;
		}
		requestParams.put("token", authContext.getToken());
		PacificResult response = postForm(getPacificAddress(), deliveryEndpoint, headerParams, requestParams, returnFields);
		
		// If postForm failed before reading a status, the code reported is whatever the result was
		// created with.
		SyncUrlManager.getInstance().recordResponseCode(response.getResponseCode());
		return response;
	}
	
	/**
	 * Same flow as setTraceInfo, against the ver1_4 setLscInfo path.
	 */
	public PacificResult setLscInfo(Map<String, String> headerParams, Map<String, String> requestParams, List<String> returnFields){
		String deliveryEndpoint = new StringBuilder("/ver1_4/sync/")
				.append(LicenseManager.getLicenseSerial())
				.append("/")
				.append(LicenseManager.getLicenseHolder())
				.append("/setLscInfo.do")
				.toString();
		
		headerParams.put("sa_consumer_key", LicenseManager.getLicenseId());
		headerParams.put("ctmId", LicenseManager.getLicenseSerial());
		headerParams.put("lscId", LicenseManager.getLicenseHolder());
		
		AuthSession authContext = AuthManager.getInstance().authenticate();
		if(authContext == null) {
			SyncUrlManager.getInstance().recordResponseCode(-1);
			PacificResult result = new PacificResult();
			result.setSuccess(false);
			result.setMessage("auth fail");
			return result;
		}
		requestParams.put("token", authContext.getToken());
		PacificResult response = postForm(getPacificAddress(), deliveryEndpoint, headerParams, requestParams, returnFields);
		
		SyncUrlManager.getInstance().recordResponseCode(response.getResponseCode());
		return response;
	}
	
	/**
	 * Unauthenticated. The path has no licence segments, so the serial and holder are sent both as
	 * headers and as the form fields siteCode and lcmCode.
	 */
	public PacificResult sendNoticeDelivery(Map<String, String> headerParams, Map<String, String> requestParams, List<String> returnFields){
		String deliveryEndpoint = "/ver1_3/notice/noticeDelivery.do";
		
		headerParams.put("sa_consumer_key", LicenseManager.getLicenseId());
		headerParams.put("ctmId", LicenseManager.getLicenseSerial());
		headerParams.put("lscId", LicenseManager.getLicenseHolder());
		
		requestParams.put("siteCode", LicenseManager.getLicenseSerial());
		requestParams.put("lcmCode", LicenseManager.getLicenseHolder());
		PacificResult response = postForm(getPacificAddress(), deliveryEndpoint, headerParams, requestParams, returnFields);
		return response;
	}
	
	/**
	 * Sent as given apart from the common headers that postForm adds. No token, siteCode or
	 * lcmCode is attached.
	 */
	public PacificResult requestPatternVersion(Map<String, String> headerParams, Map<String, String> requestParams, List<String> returnFields){
		String deliveryEndpoint = "/ver2_4/pattern/patternVersionDelivery.do";
		
		PacificResult response = postForm(getPacificAddress(), deliveryEndpoint, headerParams, requestParams, returnFields);
		return response;
	}
	
	/**
	 * Unauthenticated, with no licence data beyond the common headers that postForm adds.
	 */
	public PacificResult requestNoticeAnnouncement(Map<String, String> headerParams, Map<String, String> requestParams, List<String> returnFields){
		String deliveryEndpoint = "/ver1_3/notice/noticeAnnouncement.do";
		PacificResult response = postForm(getPacificAddress(), deliveryEndpoint, headerParams, requestParams, returnFields);
		return response;
	}
	
	/**
	 * Authenticated read of the ver1_2 getLscInfo path. The auth-failure result sets only its
	 * message and reports nothing to SyncUrlManager.
	 */
	public PacificResult getLscInfo(Map<String, String> headerParams, Map<String, String> requestParams, List<String> returnFields){
		String deliveryEndpoint = new StringBuilder("/ver1_2/sync/")
				.append(LicenseManager.getLicenseSerial())
				.append("/")
				.append(LicenseManager.getLicenseHolder())
				.append("/getLscInfo.do")
				.toString();
		
		headerParams.put("sa_consumer_key", LicenseManager.getLicenseId());
		headerParams.put("ctmId", LicenseManager.getLicenseSerial());
		headerParams.put("lscId", LicenseManager.getLicenseHolder());
		
		AuthSession authContext = AuthManager.getInstance().authenticate();
		if(authContext == null){
			PacificResult result = new PacificResult();
			result.setMessage("auth fail");
			return result;
		}
		requestParams.put("token", authContext.getToken());
		PacificResult response = postForm(getPacificAddress(), deliveryEndpoint, headerParams, requestParams, returnFields);

		return response;
	}
	
	/**
	 * The three relay wrappers differ only in the path prefix. Each prefix ends in "/" because
	 * uploadFile appends the serial directly after it.
	 */
	public PacificResult firstRelay(File file, int fileType, boolean encrypt){
		return uploadFile("/ver1_2/firstrelay/", file, fileType, encrypt);
	}
	
	public PacificResult relay(File file, int fileType, boolean encrypt){
		return uploadFile("/ver1_2/relay/", file, fileType, encrypt);
	}
	
	public PacificResult resend(File file, int fileType, boolean encrypt){
		return uploadFile("/ver1_2/resend/", file, fileType, encrypt);
	}
	
	/**
	 * Form fields carry the licence identity, the numeric type and the session token, followed by
	 * one binary part. postFile does the transfer, and this method maps its exceptions to status
	 * codes. After a successful upload the caller's file is deleted from disk.
	 */
	public PacificResult uploadFile(String endPoint, File file, int fileType, boolean encrypt){
		Map<String, Object> requesetParams = Maps.newHashMap();
		requesetParams.put("sa_consumer_key", LicenseManager.getLicenseId());
		requesetParams.put("ctmId", LicenseManager.getLicenseSerial());
		requesetParams.put("lscId", LicenseManager.getLicenseHolder());
		// Stored as an Integer and sent as its decimal text by the toString call in the multipart
		// loop.
		requesetParams.put("type", fileType);
		
		PacificResult result = new PacificResult();
		
		AuthSession authContext = AuthManager.getInstance().authenticate();
		// On auth failure the result is returned with only its message set, after reporting -1. No
		// file is touched on this path.
		if(authContext == null){
			SyncUrlManager.getInstance().recordResponseCode(-1);
			result.setMessage("auth fail");
			return result;
		}
		requesetParams.put("token", authContext.getToken());
		long fileLength = 0;
		
		File target = null;
		try{
			//공개키 암호화 여부를 결정.
			if(file.length() > 0){
				if(encrypt){
					//파일 교환을 위한 개인키 생성.
					target = new File(ApplicationConfigUtil.getSyncDirectory(), file.getName() + ".enc");
					if(target.exists()){
						boolean b1 = target.delete();
						if(!b1) logger.error("["+target.getAbsolutePath()+"] cannot delete.");
					}
					
					// The shared key is derived from the server public key carried by the auth
					// session. This side's public key is sent as base64 in the publicKey form
					// field alongside the encrypted body.
					Key key = DhAesHelper.getInstance().computeSharedSecret(authContext.getPublicKey());
					DhAesHelper.getInstance().encryptFile(key, file, target);
					
					String strPublicKey = DhAesHelper.getInstance().getPublicKeyBase64();
					requesetParams.put("publicKey", strPublicKey);
				}else{
					//적용하지 않음.
					target = file;
				}
			}else{
				target = file;
			}
			
			// The size of what is actually uploaded. When encrypting, this is the size of the .enc
			// copy and can differ from file.length().
			fileLength = target.length();
			
			//request
			String deliveryEndpoint = new StringBuilder(String.valueOf(endPoint))
					.append(LicenseManager.getLicenseSerial())
					.append("/")
					.append(LicenseManager.getLicenseHolder())
					.append("/")
					.append(file.getName())
					.append("/")
					.append(fileLength)
					.append("/dataRelay.do")
					.toString();
			
			// Example path: prefix "/ver1_2/relay/", serial "S1", holder "H1" and file "a.log"
			// with a 2048-byte upload give "/ver1_2/relay/S1/H1/a.log/2048/dataRelay.do". The name
			// segment is always the original name, never the .enc one.
			MultipartEntityBuilder multipartBuilder = MultipartEntityBuilder.create();
			multipartBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			
			Iterator<Map.Entry<String, Object>> iterator = requesetParams.entrySet().iterator();	
			while(iterator.hasNext()){
				Map.Entry<String, Object> entry = iterator.next();
				multipartBuilder.addTextBody(entry.getKey(), entry.getValue().toString());
			}
			// The part's filename is also the original name, even when the bytes come from the
			// .enc copy.
			multipartBuilder.addBinaryBody("file", target, ContentType.DEFAULT_BINARY, file.getName());	//업로드에 실제 사용되는 파일
			
			HttpEntity entity = multipartBuilder.build();
			
			
			try {
				// postFile replaces result on success. A connect timeout is mapped to 408 here,
				// while every other exception reaches the outer catch.
				result = postFile(getPacificAddress(), deliveryEndpoint, null, entity);
			} catch (ConnectTimeoutException e1) {
				result.setMessage(e1.getMessage());
				result.setResponseCode(HttpStatus.SC_REQUEST_TIMEOUT);
			}
			
		}catch(Exception ex){
			// Any other failure, including encryption errors and I/O or parse errors from
			// postFile, becomes code 500 with the exception's message.
			result.setMessage(ex.getMessage());
			result.setResponseCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
		}finally{
			// Cleanup depends on the outcome. After success both the upload copy and the caller's
			// file are removed; when target is the file itself, the second exists() check finds
			// nothing left to delete. After failure only an encrypted copy is removed, and the
			// source file stays on disk.
			if(result.isSuccess()){
				if(target != null && target.exists()){
					boolean b1 = target.delete();
					if(!b1) logger.error("["+target.getAbsolutePath()+"] cannot delete.");
				}
				
				if(file != null && file.exists()){
					boolean b1 = file.delete();
					if(!b1) logger.error("["+file.getAbsolutePath()+"] cannot delete.");
				}
			}else{
				if(encrypt && target != null && target.exists()){
					boolean b1 = target.delete();
					if(!b1) logger.error("["+target.getAbsolutePath()+"] cannot delete.");
				}
			}
			
			// Runs on every path past authentication, so SyncUrlManager sees 408 or 500 for
			// exceptions and the HTTP status otherwise.
			SyncUrlManager.getInstance().recordResponseCode(result.getResponseCode());
		}
		
		return result;
	}
	
	/**
	 * Maps target to one of four snmpinfo paths and asks for a single return field named after
	 * target. For example, "osList" posts to "/ver1_4/snmpinfo/os.do" and reads back the field
	 * "osList". A switch on a null String throws NullPointerException.
	 */
	public PacificResult requestSnmpInfo(Map<String, String> headerParams, Map<String, String> requestParams, String target){
		String deliveryEndpoint = "";
		List<String> returnFields = Lists.newArrayList();
		
		switch(target){
		case "makerList":
			deliveryEndpoint = "/ver1_4/snmpinfo/maker.do";
			returnFields.add(target);
			break;
			
		case "deviceList":
			deliveryEndpoint = "/ver1_4/snmpinfo/device.do";
			returnFields.add(target);
			break;
			
		case "osList":
			deliveryEndpoint = "/ver1_4/snmpinfo/os.do";
			returnFields.add(target);
			break;
			
		case "appList":
			deliveryEndpoint = "/ver1_4/snmpinfo/app.do";
			returnFields.add(target);
			break;
		}
		
		return sendWithAuth(headerParams, requestParams, returnFields, deliveryEndpoint);
	}
	
	/**
	 * Authenticated, with token, siteCode and lcmCode in the form. The return-field list is empty,
	 * so only success and message come back.
	 */
	public PacificResult getUnknownSnmpInfo(Map<String, String> headerParams, Map<String, String> requestParams){
		String deliveryEndpoint = "/ver1_4/snmpinfo/unknown.do";
		requestParams.put("siteCode", LicenseManager.getLicenseSerial());
		requestParams.put("lcmCode", LicenseManager.getLicenseHolder());
		List<String> returnFields = Lists.newArrayList();
		
		AuthSession authContext = AuthManager.getInstance().authenticate();
		if(authContext == null){
			PacificResult result = new PacificResult();
			result.setSuccess(false);
			result.setMessage("auth fail");
			return result;
		}
		requestParams.put("token", authContext.getToken());
		
		PacificResult response = postForm(getPacificAddress(), deliveryEndpoint, headerParams, requestParams, returnFields);

		return response;
	}
	
	/**
	 * Same flow as getUnknownSnmpInfo, but the caller chooses which fields to copy back.
	 */
	public PacificResult getAutoDiscern(Map<String, String> headerParams, Map<String, String> requestParams, List<String> returnFields){
		String deliveryEndpoint = "/ver1_4/discern/autoDiscernGet.do";
		requestParams.put("siteCode", LicenseManager.getLicenseSerial());
		requestParams.put("lcmCode", LicenseManager.getLicenseHolder());
		
		AuthSession authContext = AuthManager.getInstance().authenticate();
		if(authContext == null){
			PacificResult result = new PacificResult();
			result.setSuccess(false);
			result.setMessage("auth fail");
			return result;
		}
		requestParams.put("token", authContext.getToken());
		
		PacificResult response = postForm(getPacificAddress(), deliveryEndpoint, headerParams, requestParams, returnFields);

		return response;
	}
	
	/**
	 * Same flow as getUnknownSnmpInfo, with no fields copied back.
	 */
	public PacificResult setAutoDiscern(Map<String, String> headerParams, Map<String, String> requestParams){
		String deliveryEndpoint = "/ver1_4/discern/autoDiscernSet.do";
		requestParams.put("siteCode", LicenseManager.getLicenseSerial());
		requestParams.put("lcmCode", LicenseManager.getLicenseHolder());
		List<String> returnFields = Lists.newArrayList();
		
		AuthSession authContext = AuthManager.getInstance().authenticate();
		if(authContext == null){
			PacificResult result = new PacificResult();
			result.setSuccess(false);
			result.setMessage("auth fail");
			return result;
		}
		requestParams.put("token", authContext.getToken());
		
		PacificResult response = postForm(getPacificAddress(), deliveryEndpoint, headerParams, requestParams, returnFields);

		return response;
	}
	
	/**
	 * A token is fetched only when LicenseManager reports the service as available; otherwise the
	 * request still goes out, just without a token. siteCode and lcmCode are put before the check
	 * and again inside it with the same values.
	 */
	public PacificResult getLscInfoV19(Map<String, String> headerParams, Map<String, String> requestParams){
		String deliveryEndpoint = new StringBuilder("/ver1_9/sync/")
				.append(LicenseManager.getLicenseSerial())
				.append("/")
				.append(LicenseManager.getLicenseHolder())
				.append("/getLscInfo.do")
				.toString();
		
		requestParams.put("siteCode", LicenseManager.getLicenseSerial());
		requestParams.put("lcmCode", LicenseManager.getLicenseHolder());
		List<String> returnFields = Lists.newArrayList();
		returnFields.add("devSettingStat");
		
		if(LicenseManager.isServiceAvailable()){
			AuthSession authContext = AuthManager.getInstance().authenticate();
			if(authContext == null){
				PacificResult result = new PacificResult();
				result.setSuccess(false);
				result.setMessage("auth fail");
				return result;
			}
			requestParams.put("token", authContext.getToken());
			requestParams.put("siteCode", LicenseManager.getLicenseSerial());
			requestParams.put("lcmCode", LicenseManager.getLicenseHolder());
		}
		PacificResult response = postForm(getPacificAddress(), deliveryEndpoint, headerParams, requestParams, returnFields);
		return response;
	}
	
	/**
	 * Uses the same availability gating as getLscInfoV19, but without the service flag no siteCode
	 * or lcmCode is sent. A paid-active licence additionally attaches the licence text from
	 * LicenseLoader as proLic.
	 */
	public PacificResult getMonItemList(Map<String, String> headerParams, Map<String, String> requestParams){
		String deliveryEndpoint = "/ver1_5/monitoring/monItemListGet.do";
		
		
		if(LicenseManager.isServiceAvailable()){
			AuthSession authContext = AuthManager.getInstance().authenticate();
			if(authContext == null){
				PacificResult result = new PacificResult();
				result.setSuccess(false);
				result.setMessage("auth fail");
				return result;
			}
			requestParams.put("token", authContext.getToken());
			requestParams.put("siteCode", LicenseManager.getLicenseSerial());
			requestParams.put("lcmCode", LicenseManager.getLicenseHolder());
		}
		if(LicenseManager.isPaidActive()) {
			requestParams.put("proLic", LicenseLoader.readLscLicense());
		}
		
		List<String> returnFields = Lists.newArrayList();
		returnFields.add("monItemList");
		
		PacificResult response = postForm(getPacificAddress(), deliveryEndpoint, headerParams, requestParams, returnFields);
		return response;
	}
	
	/**
	 * Same gating and proLic rule as getMonItemList, but seven fields are copied back. Any field
	 * missing from the reply is stored as the string "null" by postForm.
	 */
	public PacificResult getMonItemParam(Map<String, String> headerParams, Map<String, String> requestParams){
		String deliveryEndpoint = "/ver1_5/monitoring/monItemParamGet.do";
		
		if(LicenseManager.isServiceAvailable()){
			AuthSession authContext = AuthManager.getInstance().authenticate();
			if(authContext == null){
				PacificResult result = new PacificResult();
				result.setSuccess(false);
				result.setMessage("auth fail");
				return result;
			}
			requestParams.put("token", authContext.getToken());
			requestParams.put("siteCode", LicenseManager.getLicenseSerial());
			requestParams.put("lcmCode", LicenseManager.getLicenseHolder());
		}
		
		if(LicenseManager.isPaidActive()) {
			requestParams.put("proLic", LicenseLoader.readLscLicense());
		}
		
		List<String> returnFields = Lists.newArrayList();
		returnFields.add("monModParam");
		returnFields.add("monItemParam");
		returnFields.add("monAnaParam");
		returnFields.add("analysisType");
		returnFields.add("monModId");
		returnFields.add("timeout");
		returnFields.add("version");
		
		PacificResult response = postForm(getPacificAddress(), deliveryEndpoint, headerParams, requestParams, returnFields);
		return response;
	}
	
	/**
	 * Shared authenticated form helper used by requestSnmpInfo. siteCode and lcmCode are put
	 * before authenticating, so the caller's map changes even when authentication fails.
	 */
	protected PacificResult sendWithAuth(Map<String, String> headerParams, Map<String, String> requestParams, List<String> returnFields, String deliveryEndpoint){
		requestParams.put("siteCode", LicenseManager.getLicenseSerial());
		requestParams.put("lcmCode", LicenseManager.getLicenseHolder());
		
		AuthSession authContext = AuthManager.getInstance().authenticate();
		if(authContext == null){
			PacificResult result = new PacificResult();
			result.setSuccess(false);
			result.setMessage("auth fail");
			return result;
		}
		requestParams.put("token", authContext.getToken());
		PacificResult response = postForm(getPacificAddress(), deliveryEndpoint, headerParams, requestParams, returnFields);

		return response;
	}
	
	/**
	 * Equivalent to sendWithAuth on the alert path with an empty return-field list.
	 */
	public PacificResult setAlertInfo(Map<String, String> headerParams, Map<String, String> requestParams){
		String deliveryEndpoint = "/ver1_5/alert/setAlertInfo.do";
		requestParams.put("siteCode", LicenseManager.getLicenseSerial());
		requestParams.put("lcmCode", LicenseManager.getLicenseHolder());
		List<String> returnFields = Lists.newArrayList();
		
		AuthSession authContext = AuthManager.getInstance().authenticate();
		if(authContext == null){
			PacificResult result = new PacificResult();
			result.setSuccess(false);
			result.setMessage("auth fail");
			return result;
		}
		requestParams.put("token", authContext.getToken());
		
		PacificResult response = postForm(getPacificAddress(), deliveryEndpoint, headerParams, requestParams, returnFields);

		return response;
	}
	
	/**
	 * The licence identity is sent three ways: in the path, as headers and as the siteCode/lcmCode
	 * form fields. The call is authenticated with a token, and no fields are copied back.
	 */
	public PacificResult syncDsvData(Map<String, String> headerParams, Map<String, String> requestParams){
		String deliveryEndpoint = new StringBuilder("/ver1_5/sync/dsv/")
				.append(LicenseManager.getLicenseSerial())
				.append("/")
				.append(LicenseManager.getLicenseHolder())
				.append("/syncDsvData.do")
				.toString();
		
		headerParams.put("sa_consumer_key", LicenseManager.getLicenseId());
		headerParams.put("ctmId", LicenseManager.getLicenseSerial());
		headerParams.put("lscId", LicenseManager.getLicenseHolder());
		requestParams.put("siteCode", LicenseManager.getLicenseSerial());
		requestParams.put("lcmCode", LicenseManager.getLicenseHolder());
		
		List<String> returnFields = Lists.newArrayList();
		
		AuthSession authContext = AuthManager.getInstance().authenticate();
		if(authContext == null){
			PacificResult result = new PacificResult();
			result.setSuccess(false);
			result.setMessage("auth fail");
			return result;
		}
		requestParams.put("token", authContext.getToken());

		PacificResult response = postForm(getPacificAddress(), deliveryEndpoint, headerParams, requestParams, returnFields);
		return response;
	}
	
	/**
	 * Same flow as syncDsvData, against the url/contents path.
	 */
	public PacificResult syncContents(Map<String, String> headerParams, Map<String, String> requestParams){
		String deliveryEndpoint = new StringBuilder("/ver1_5/sync/url/")
				.append(LicenseManager.getLicenseSerial())
				.append("/")
				.append(LicenseManager.getLicenseHolder())
				.append("/contents.do")
				.toString();
		
		headerParams.put("sa_consumer_key", LicenseManager.getLicenseId());
		headerParams.put("ctmId", LicenseManager.getLicenseSerial());
		headerParams.put("lscId", LicenseManager.getLicenseHolder());
		requestParams.put("siteCode", LicenseManager.getLicenseSerial());
		requestParams.put("lcmCode", LicenseManager.getLicenseHolder());
		
		List<String> returnFields = Lists.newArrayList();
		
		AuthSession authContext = AuthManager.getInstance().authenticate();
		if(authContext == null){
			PacificResult result = new PacificResult();
			result.setSuccess(false);
			result.setMessage("auth fail");
			return result;
		}
		requestParams.put("token", authContext.getToken());

		PacificResult response = postForm(getPacificAddress(), deliveryEndpoint, headerParams, requestParams, returnFields);
		return response;
	}
	
	/**
	 * Gated on isProLicense rather than on a session. Without a pro licence it returns "auth fail"
	 * and sends nothing; with one it posts without any token. The field list is built before the
	 * check and is unused on the failure path.
	 */
	public PacificResult getAutoDiscernLatestData(Map<String, String> headerParams, Map<String, String> requestParams){
		String deliveryEndpoint = "/ver1_5/discern/autoDiscernLatestDataGet.do";
		requestParams.put("siteCode", LicenseManager.getLicenseSerial());
		requestParams.put("lcmCode", LicenseManager.getLicenseHolder());
		
		List<String> returnFields = Lists.newArrayList();
		returnFields.add("makerList");
		returnFields.add("deviceList");
		returnFields.add("osList");
		returnFields.add("moduleList");
		returnFields.add("itemList");
		returnFields.add("settingList");
		returnFields.add("collectSettingList");
		returnFields.add("returnCode");
		
		if(!LicenseManager.isProLicense()){
			PacificResult result = new PacificResult();
			result.setSuccess(false);
			result.setMessage("auth fail");
			return result;
		}

		PacificResult response = postForm(getPacificAddress(), deliveryEndpoint, headerParams, requestParams, returnFields);
		return response;
	}
	
	/**
	 * Unauthenticated probe. returnCode is copied back as a string when the status is "s".
	 */
	public PacificResult checkProConnectable(Map<String, String> headerParams, Map<String, String> requestParams){
		String deliveryEndpoint = "/ver1_8/checkProConnectable.do";
		
		List<String> returnFields = Lists.newArrayList();
		returnFields.add("returnCode");
		
		PacificResult response = postForm(getPacificAddress(), deliveryEndpoint, headerParams, requestParams, returnFields);
		return response;
	}
	
	/**
	 * The path segments come from the arguments rather than LicenseManager, but postForm still
	 * adds LicenseManager's headers. For example, custId "C1" and lscId "L1" give
	 * "/ver1_8/auth/C1/L1/validation.do".
	 */
	public PacificResult validateAuth(Map<String, String> headerParams, Map<String, String> requestParams, String custId, String lscId){
		String deliveryEndpoint = new StringBuilder("/ver1_8/auth/")
				.append(custId)
				.append("/")
				.append(lscId)
				.append("/validation.do")
				.toString();
		
		List<String> returnFields = Lists.newArrayList();
		returnFields.add("returnCode");
		
		PacificResult response = postForm(getPacificAddress(), deliveryEndpoint, headerParams, requestParams, returnFields);
		return response;
	}

	/**
	 * A client is built per call by ProxyHttpClientFactory and closed in finally. A non-200 reply
	 * yields its raw body as the message. A 200 reply is parsed only for status and message; no
	 * fields are copied. Exceptions propagate to the caller.
	 */
	protected PacificResult postFile(String pacificAddress, String deliveryEndpoint, Header[] headers, HttpEntity entity) throws Exception{
		Date dtStart = new Date();
		
		//Multi-part 파일 전송 호출 방식
		ProxyHttpClientFactory proxyHttpClient = new ProxyHttpClientFactory();
		CloseableHttpClient httpClient = proxyHttpClient.createHttpClient(connectTimeout, connectRequestTimeout);
		
		HttpPost post = new HttpPost(new StringBuilder(String.valueOf(pacificAddress)).append(deliveryEndpoint).toString());
		
		RequestConfig.Builder requestConfig = RequestConfig.custom();
		requestConfig.setConnectTimeout(connectTimeout);
		requestConfig.setConnectionRequestTimeout(connectRequestTimeout);
		// When connectRequestTimeout is zero or negative, no socket timeout is set in
		// RequestConfig.
		if(connectRequestTimeout > 0){
			requestConfig.setSocketTimeout(connectRequestTimeout);
		}
		post.setConfig(requestConfig.build());
		
		//HEADER
		if(headers != null){
			for(Header h : headers){
				post.addHeader(h);
			}
		}
		
		//ENTITY
		if(entity != null){
			post.setEntity(entity);
		}
	
		PacificResult response = new PacificResult();
		
		HttpEntity respEntity = null;
		
		// try-with-resources closes the response. The body is read to a string before the status
		// check, so error bodies are captured as the message.
		try(CloseableHttpResponse httpResponse = httpClient.execute(post)){
			respEntity = httpResponse.getEntity();
			String resData = EntityUtils.toString(respEntity);
			
			response.setResponseCode(httpResponse.getStatusLine().getStatusCode());
			if(response.getResponseCode() != HttpStatus.SC_OK){
				response.setSuccess(false);
				response.setMessage(resData);	
			}else{
				if(!resData.isEmpty()){
					JSONParser p = new JSONParser();
					JSONObject j = (JSONObject) p.parse(resData);
					
					String status = (String)j.get("status");
					String message = (String)j.get("message");
					
					// Only the exact status "s" counts as success.
					if(status.equals("s")){
						response.setSuccess(true);
					}else{
						response.setSuccess(false);
					}
					
					response.setMessage(message);
				}else{
					response.setSuccess(false);
					response.setMessage("no data return.");
				}
			}
		}finally{
			// Draining the entity and closing the client happen even when execute or parsing
			// throws. The logged elapsed time covers the whole call, including client creation.
			if(respEntity != null){
				EntityUtils.consume(respEntity);
			}
			if(httpClient != null) {
				httpClient.close();
			}
			Date dtEnd = new Date();
			long elapsedTime = dtEnd.getTime() - dtStart.getTime();
			logger.info("file sending : elapsedTime => " + elapsedTime + "(ms)");
		}
		
		
		return response;
	}
	
	/**
	 * Core form transport. headerParams must be non-null and mutable because the common headers
	 * are merged into it. requestParams may be null, in which case an empty body is posted.
	 * Connect failures, timeouts, bad URLs, other I/O errors and JSON parse errors all become
	 * success false with the exception's message.
	 */
	protected PacificResult postForm(String pacificAddress, String endPoint, Map<String, String> headerParams, Map<String, String> requestParams, List<String> returnFields){
		//기본 HEADER
		headerParams = addCommonHeaders(headerParams);
		
		PacificResult response = new PacificResult();
		ProxyConnectionFactory proxyHttpConnection = new ProxyConnectionFactory();
		
		HttpURLConnection urlConn = null;
		DataOutputStream printout = null;
		
		URL url = null;
		
		try {
			url = new URL(new URL(pacificAddress), endPoint);
			urlConn = proxyHttpConnection.openConnection(url);
			urlConn.setConnectTimeout(connectTimeout);
			urlConn.setReadTimeout(readTimeout);
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);
			// Set before the caller's headers, so a Content-Type entry in headerParams replaces
			// it.
			urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			
			Iterator<Map.Entry<String, String>> iterator = headerParams.entrySet().iterator();
			while(iterator.hasNext()){
				Map.Entry<String, String> entry = iterator.next();
				String key = entry.getKey();
				String val = entry.getValue();
				
				// Keys and values are trimmed only when non-empty; a null value is passed to
				// setRequestProperty unchanged.
				if(!StringUtils.isEmpty(key)){
					key = key.trim();
				}
				if(!StringUtils.isEmpty(val)){
					val = val.trim();
				}
				urlConn.setRequestProperty(key, val);
			}
			
			// getOutputStream opens the connection. The body is the URL-encoded form written as
			// UTF-8 bytes.
			printout = new DataOutputStream(urlConn.getOutputStream());
			if(requestParams != null) {
				printout.write(UrlEncoder.encode(requestParams).getBytes("UTF-8"));
			}
			
			printout.flush();
			printout.close();
		
			// The body is read before the status. For statuses of 400 and above,
			// HttpURLConnection.getInputStream throws IOException, so such replies end in the
			// IOException branch and no response code is set on the result.
			String resData = IoUtils.readFully(new InputStreamReader(urlConn.getInputStream(),"UTF-8"));
			
			response.setResponseCode(urlConn.getResponseCode());
			
			// Any code other than 200 that still has a readable body, such as 204, yields success
			// false with the HTTP reason phrase as the message.
			if(response.getResponseCode() != HttpStatus.SC_OK){
				response.setSuccess(false);
				response.setMessage(urlConn.getResponseMessage());
			}else{
				if(!resData.isEmpty()){
					JSONParser p = new JSONParser();
					JSONObject j = (JSONObject) p.parse(resData);
					
					String status = (String)j.get("status");
					String message = (String)j.get("message");
					
					// On status "s", each requested field is copied with String.valueOf: a missing
					// key becomes "null" and the number 5 becomes "5". On any other status no
					// fields are copied, but the message is still set.
					if(status.equals("s")){
						if(returnFields != null){
							for(String field : returnFields){
								String value = String.valueOf(j.get(field));
								response.putField(field, value);
							}
						}
						response.setSuccess(true);
					}else{
						response.setSuccess(false);
					}
					
					response.setMessage(message);
				}else{
					response.setSuccess(false);
					response.setMessage("no data return.");
				}
			}
			
		} catch (ConnectException ex ){
			response.setMessage(ex.getMessage());
			response.setSuccess(false);
			logger.error(ex.getMessage());
		}catch (SocketTimeoutException ex){
			response.setMessage(ex.getMessage());
			response.setSuccess(false);
			logger.error(ex.getMessage());
		
		}catch (MalformedURLException ex) {
			response.setMessage(ex.getMessage());
			response.setSuccess(false);
			// url is still null when the address itself could not be parsed, so the raw address
			// and endpoint are logged instead.
			if(url != null){
				logger.error("MalformedURLException : " + url.toString());
			}else{
				logger.error("pacificAddress : " + pacificAddress + ", endPoint : " + endPoint);
			}
			logger.error(ex.getMessage());
		
		}catch (IOException ex) {
			response.setMessage(ex.getMessage());
			response.setSuccess(false);
			logger.error(ex.getMessage());
			
		}catch (ParseException ex) {
			response.setMessage(ex.getMessage());
			response.setSuccess(false);
			logger.error(ex.getMessage());
			
		}finally {
			// Covers the case where writing the body threw before the explicit close was reached.
			if (printout != null) {
				try { printout.close(); }catch (IOException ex) {}
			}
		}
		
		return response;
	}
	
	/**
	 * The path is built from the arguments, no token is sent and no fields are copied back.
	 */
	public PacificResult activateAuth(String siteCode, String lscCode, Map<String, String> headerParams, Map<String, String> requestParams){
		String deliveryEndpoint = new StringBuilder("/ver1_8/auth/")
				.append(siteCode)
				.append("/")
				.append(lscCode)
				.append("/activation.do")
				.toString();
		
		List<String> returnFields = Lists.newArrayList();
		
		PacificResult response = postForm(getPacificAddress(), deliveryEndpoint, headerParams, requestParams, returnFields);
		return response;
	}
	
	/**
	 * Adds licKey to the caller's form map before posting; the call is unauthenticated.
	 */
	public PacificResult notifyUseLicense(String lscLicenseKey, Map<String, String> headerParams, Map<String, String> requestParams){
		String deliveryEndpoint = "/ver1_8/notifyUseLscLicense.do";
		requestParams.put("licKey", lscLicenseKey);
		
		List<String> returnFields = Lists.newArrayList();
		
		PacificResult response = postForm(getPacificAddress(), deliveryEndpoint, headerParams, requestParams, returnFields);
		return response;
	}
	
	
	/**
	 * Digests a fixed string joined with the MAC address reported by HostNameUtil, so the value
	 * differs per host and changes if the reported MAC changes. It is recomputed on every
	 * requestAuthenticated call.
	 */
	private String getSnippetKey(){
		String magicKey = "YOUR_SNIPPET_SECRET";
		String mac = HostNameUtil.getMacAddress();
		String authKey = DigestUtil.digest(magicKey + mac);
		return authKey;
	}
}
