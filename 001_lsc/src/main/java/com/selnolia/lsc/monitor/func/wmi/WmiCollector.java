package com.selnolia.lsc.monitor.func.wmi;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.monitor.collection.support.action.NamedExpression;
import com.selnolia.lsc.monitor.collection.support.action.wmi.ErrorHandlingStrategy;
import com.selnolia.lsc.monitor.configuration.WmiConfiguration;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.utils.system.HostNameUtil;
import com.selnolia.lsc.utils.system.Platform;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Wmi 정보를 수집한다.
 */
public class WmiCollector {
	/**
	 * Logger 클래스
	 */
	private static final Logger LOGGER = LogManager.getLogger(WmiCollector.class);
	/**
	 * WMI 타임아웃 millisecond(기본 2분:120000=2*60*1000)
	 */
	protected int timeoutMillis = 120000;
	/**
	 * 대상서버IP
	 */
	protected String targetIp = null;
	/**
	 * wmi설정 값
	 */
	protected WmiConfiguration config = null;
	/**
	 * wmi 수집결과를 기록한 파일
	 */
	protected File outputFile = null;
	
	/**
	 * 수집 레코드 수
	 */
	protected int recordCount = 0;
	/**
	 * 에러 여부
	 */
	protected boolean failed = false;
	/**
	 * 모니터링 수집 상태
	 */
	protected MonitorStatus status = MonitorStatus.FAIL;
	/**
	 * 에러 메시지
	 */
	protected String errorMessage = "";
	/**
	 * 검색필터 매칭메시지
	 */
	protected List<String> matchedMessages = Lists.newArrayList();
	/** 
	 * 매칭걸린 필터 목록
	 */
	protected Map<String, NamedExpression> matchedPatterns = Maps.newHashMap();
	/**
	 * Local script 파일
	 */
	protected File localScriptFile = new File(ApplicationConfigUtil.getHomeDirectory() + "/template/wmi-local.script");
	/**
	 * Remote script 파일
	 */
	protected File remoteScriptFile = new File(ApplicationConfigUtil.getHomeDirectory() + "/template/wmi-remote.script");
	/**
	 * parser
	 */
	protected final JSONParser jsonParser = new JSONParser();
	/**
	 * 발생시간
	 */
	protected String timeWritten = null;
	/**
	 * 수집시간
	 */
	protected String timeGenerated = null;
	/**
	 * 에러 처리 전략
	 */
	protected ErrorHandlingStrategy errorStrategy = null;
	/**
	 * 수행중인 wmic 프로세스
	 */
	private volatile Process runningProcess = null;
	
	/**
	 * Wmi 수집기 생성자
	 * @param targetIp		대상서버 IP
	 * @param configuration wmi 설정
	 * @param timeout 		수집 타임아웃기간 
	 * @param errorHandlingStrategy 		에러 처리 전략
	 */
	public WmiCollector(String targetIp, WmiConfiguration configuration, Integer timeout,ErrorHandlingStrategy errorHandlingStrategy) {
		this.errorStrategy = errorHandlingStrategy;
		this.targetIp = targetIp;
		this.config = configuration;
		// 타임아웃설정이 되어있는 경우 타임아웃값 변경
		if (timeout != null) {
			// null keeps 120000 ms. A value of 0 or less makes runWithWatchdog wait with no limit.
			this.timeoutMillis = timeout.intValue();
		}
	}
	/**
	 * wmi 수집기 상태반환
	 * @return 수집기 상태
	 */
	public MonitorStatus getStatus() {
		return status;
	}
	/**
	 * 에러 메세지를 반환한다.
	 * @return 에러 메세지
	 */
	public String getErrorMessage() {
		return errorMessage;
	}
	/**
	 * 수집 결과 파일을 반환한다.
	 * @return 수집결과파일
	 */
	public File getOutputFile() {
		return outputFile;
	}
	/**
	 * 수집 건수를 반환한다.
	 * @return 수집건수
	 */
	public int getRecordCount() {
		return recordCount;
	}
	/**
	 * 필터 매치된 메시지를 반환한다.
	 * @return 매치된 메시지
	 */
	public List<String> getMatchedMessages() {
		return matchedMessages;
	}
	/**
	 * 매치된 패턴 정보를 반환한다.
	 * @return 매치된 패턴 정보
	 */
	public Map<String, NamedExpression> getMatchedPatterns() {
		return matchedPatterns;
	}
	/**
	 * WQL(WMI Query Language) 을 수행한다.
	 * @param wql 			WQL구문
	 */
	public void query(String wql) {
		
		this.recordCount = 0;
		this.failed = false;
		this.outputFile = null;
		this.matchedMessages = Lists.newArrayList();
		this.matchedPatterns = Maps.newHashMap();
		this.status = MonitorStatus.OK;
		Date dtStart = new Date();
		File tempFile = null;
		try{
			LOGGER.info("ip=" + targetIp + ", wql-start");
			tempFile = runWithWatchdog(targetIp, wql);
			Date dtCurrent = new Date();
			
			// failed may have been set by the worker even though a file came back. Only RETRY
			// turns that into a failure; otherwise the partial output is transformed.
			if (this.failed && errorStrategy == ErrorHandlingStrategy.RETRY) {
				LOGGER.error("ip=" + targetIp + ", wql-time=" + (dtCurrent.getTime() - dtStart.getTime ()) + "(ms), error handling retry");
				throw new Exception(errorMessage);
			}else{
				LOGGER.info("ip=" + targetIp + ", wql-time=" + (dtCurrent.getTime() - dtStart.getTime ()) + "(ms)");
			}
			// 이벤트별 파일추출 및 필터적용
			outputFile = transformEvents(tempFile);
			
			if (status == MonitorStatus.WARNING) {
				errorMessage = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.wmi.warning.textmatch");
			}
			
		} catch (Exception e) {
			// On any failure the output file is deleted, so getOutputFile returns null whenever
			// the status is FAIL.
			this.failed = true;
			if (this.outputFile != null) {
				// 결과파일 삭제
				this.outputFile.delete();
				this.outputFile = null;
			}
			this.status = MonitorStatus.FAIL;
			this.errorMessage = e.getMessage();
		} finally {
			// 임시파일 제거
			if (tempFile != null) {
				// The raw wmic or script output is always deleted; only the transformed file is
				// kept.
				tempFile.delete();
			}
			
			Date dtCurrent = new Date();
			LOGGER.info("ip=" + targetIp + ", wql-run-time : "+ (dtCurrent.getTime() - dtStart.getTime()) +"(ms)");
			
		}
	}
	
	/**
	 * 별도 스레드에서 wql 을 수행하고 타임아웃까지 결과를 기다린다.
	 * @param ip 대상서버 IP
	 * @param wql WQL구문
	 * @return 수행 결과 파일
	 * @throws Exception 수행 오류 또는 타임아웃
	 */
	private File runWithWatchdog(String ip, String wql) throws Exception {
		
		runningProcess = null;
		final AtomicBoolean abandoned = new AtomicBoolean(false);
		// Thread Pool 생성
		ExecutorService executorService = Executors.newSingleThreadExecutor();
		// Future를 얻어온다.
		Future<File> watchdogTask = executorService.submit(() -> {
			try {
				File tempFile = null;
				
				if (Platform.WINDOWS) {
					// Windows
					int timeoutSec = timeoutMillis / 1000;
					tempFile = runScript(wql, timeoutSec);
				}else{
					// while(x86-linux or unix...)
					tempFile = runWmic(wql, timeoutMillis);
				}
				
				if (abandoned.get() && tempFile != null) {
					// 타임아웃 이후 완료된 결과 파일 삭제
					tempFile.delete();
					return null;
				}
				return tempFile;
			} catch (Exception ex) {
				// The worker does not rethrow. It records the error in the shared fields and
				// returns null, which the caller below turns into an exception.
				failed = true;
				errorMessage = ex.getMessage();
			}
			return null;
		});
		
		// 지정시간까지 실행을 기다린다.
		File tempFile = null;
		try {
			if (timeoutMillis > 0) {
				// 설정된 시간후 타임아웃 처리
				tempFile = watchdogTask.get(timeoutMillis + 1000, TimeUnit.MILLISECONDS);
			} else {
				// 무한 대기(타임아웃여지는 wmi 에서 처리를 한다.)
				tempFile = watchdogTask.get();
			}
			// Null means the worker caught an error and already stored its message in
			// errorMessage.
			if (tempFile == null) {
				throw new Exception(this.errorMessage);
			}
		} catch (ExecutionException | InterruptedException | TimeoutException e1) {
			failed = true;
			// TimeoutException from get usually has no message, and ExecutionException carries the
			// real error as its cause.
			if (StringUtils.isEmpty(e1.getMessage())) {
				if(e1.getCause() != null){
					errorMessage = e1.getCause().getMessage();	
				}else{
					errorMessage = "watchdog timeout";	
				}
			} else {
				errorMessage = e1.getMessage();
			}
			LOGGER.error("ip=" + targetIp + ", error=" + this.errorMessage);
			// Interrupts the worker thread and destroys the wmic child process, which the
			// interrupt alone does not stop.
			abandoned.set(true);
			watchdogTask.cancel(true);
			Process running = runningProcess;
			if (running != null) {
				running.destroy();
			}
			// 타임아웃 발생
			throw new Exception(this.errorMessage);
		} catch (Exception e2) {
			failed = true;
			errorMessage = e2.getMessage();
			LOGGER.error("ip=" + targetIp + ", error=" + e2.getMessage());
			watchdogTask.cancel(true);
			// 기타 에러 에러 처리
			throw e2;
		} finally{
			// A new single-thread pool is created for every query and shut down here, so no worker
			// thread outlives the call.
			executorService.shutdownNow();	
			executorService = null;
		}
		return tempFile;
	}
	
	/**
	 * wql을 수행하기 이전 상태로 수집기의 상태를 원복한다.
	 */
	public void reset() {
		// wmi 이벤트정보 파일을 삭제
		if (this.outputFile != null) {
			this.outputFile.delete();
			this.outputFile = null;
		}
		// This resets to OK, not to the FAIL value the collector starts with. failed, recordCount
		// and the matched collections are left as they are.
		status = MonitorStatus.OK;
		errorMessage = "";
	}

	/**
	 * File Empty check
	 * @param file
	 * @return true/ 내용이 없는경우, false / 내용이 있는경우
	 */
	protected boolean isFileEmpty(File file){
		BufferedReader br = null;
		try {
			// Only the first line is checked, so a file starting with a blank line counts as empty
			// even if data follows.
			br = new BufferedReader(new FileReader(file));
			String line = br.readLine();
			// 문자열 null check
			if(line != null){
				line = line.trim();
			}
			return StringUtils.isEmpty(line);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			// An unreadable file is treated as empty, and transformEvents then returns an empty
			// result.
			return true;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) { }
			}
		}
	}
	/**
	 * json 형태의 문자열 라인을 파싱하여 json 객체 형태로 반환한다.
	 * @param line 처리하려는 json 문자열라인
	 * @return 파싱된 json 객체
	 */
	private JSONObject parseEvent(String line) {
		JSONObject evt = null;
		try {
			// A line that is not a JSON object, including a JSON array, fails the cast or the
			// parse. It is logged and skipped.
			evt = (JSONObject) jsonParser.parse(line.trim());
		} catch (Exception e) {
			LOGGER.warn("WMI response parse error=" + e + ", line="
					+ line);
		}
		return evt;
	}
	
	/**
	 * wmi 이벤트 파일을 레코드별 json 형태의 파일로 변환하며, 필터링을 적용한다.
	 * @param eventFile 이벤트 파일
	 * @return 레코드별 json형태의 파일
	 * @throws Exception 처리에러
	 */
	protected File transformEvents(File eventFile) throws Exception {
		// createTempFile only builds a path, so for empty input the returned file does not exist
		// on disk.
		File transformEventFile = createTempFile("trs", "logs");
		List<String> excludeFilters = this.config.getExcFilters();
		List<String> includeFilters = this.config.getFilters();
		List<String> matchRexpFilters = this.config.getAppRexpFilters();
		this.recordCount = 0;
		
		String charset = getSystemCharset();
		
		// 수집된 파일 내용이 없는경우 빈 파일 반환
		if (isFileEmpty(eventFile)) {
			return transformEventFile;
		}
		
		// Raw output is decoded with the system charset, while the transformed file is always
		// written in UTF-8.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(eventFile), charset));
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(transformEventFile),StandardCharsets.UTF_8))) {
			String line = null;
			boolean readyToProcess = false;
			
			while ((line = br.readLine()) != null) {
				if (line.trim().isEmpty()) continue;
				
				// Every line up to and including the marker is skipped; after it, every non-blank
				// line is parsed. If the marker never appears, no record is written.
				if(needsJsonStartMarker()){
					if(line.equalsIgnoreCase("<---JSON_START_POINT---->")){
						readyToProcess = true;
						continue;
					}
				} else {
					// 걍 시작하삼
					readyToProcess = true;
				}
				if (!readyToProcess) continue;
				
				// parse
				JSONObject evt = parseEvent(line);
				if (evt == null) continue;
				
				// json into string
				String message = evt.toJSONString();
				// 필터 exclude
				boolean excluded = false;
				// Exclusion runs first, so a record matching both an exclude and an include filter
				// is dropped.
				if (excludeFilters != null && excludeFilters.size() > 0 ) {
					for (String keyword : excludeFilters) {
						String keywordCaseSensitive = keyword;
						if(this.config.getExcCaseInsensitive()== 1){
							keywordCaseSensitive ="(?i)" + keyword;
						}
						// Patterns are compiled again for every record and keyword. With DOTALL
						// and MULTILINE, a match may span the \r\n sequences inside a message.
						Pattern p = Pattern.compile(keywordCaseSensitive, Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CHARACTER_CLASS);
						Matcher m = p.matcher(message);
						if (m.find()) {
							excluded = true;
							break;
						}
					}
				}
				// exclude 시 다음레코드 처리
				if (excluded) continue;
				// 필터 include
				boolean included = true;
				// An empty or missing include list lets every record that was not excluded pass.
				if ( includeFilters != null && includeFilters.size() > 0 ) {
					included = false;
					for (String keyword : includeFilters) {
						String keywordCaseSensitive = keyword;
						if(this.config.getCaseInsensitive()== 1){
							keywordCaseSensitive ="(?i)" + keyword;
						}
						Pattern p = Pattern.compile(keywordCaseSensitive, Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CHARACTER_CLASS);
						Matcher m = p.matcher(message);
						if (m.find()) {
							included = true;
							break;
						}
					}
				}
				// include 아닌경우 다음레코드 처리
				if (!included) continue;
				
				// 현재로그 정상 상태로 설정
				MonitorStatus currentLogStatus = MonitorStatus.OK;
				
				// 패턴매칭 체크 조건 : appRexp 설정이 된경우(appRegexp 가 warning regexp )
				// pattern match filter check
				if(!StringUtils.isEmpty(this.config.getAppRexp())){
					
					//각 라인별 대소문자 조건메시지 불러오기
					int caseInsensitive = this.config.getAppRexpCaseInsensitive();
					
					for (String currentAppRexpStr : matchRexpFilters) {
						
						// Each entry is a regex, optionally followed by a non-breaking space,
						// "::", a non-breaking space and a setting name. Example: "disk.*full"
						// followed by that separator and "Disk alert" gives the pattern
						// "disk.*full" and the name "Disk alert". Without the separator the name
						// is empty.
						String[] tempArray= currentAppRexpStr.split("\u00a0::\u00a0");
						String matchRexp= tempArray[0];
						String settingName="";
						if(tempArray.length>1){
							settingName=tempArray[1];
						}
						String keywordCaseSensitive = matchRexp;
						
						if(caseInsensitive ==1 ){
							keywordCaseSensitive ="(?i)" + matchRexp;
						}
						
						Pattern p = Pattern.compile(keywordCaseSensitive, Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CHARACTER_CLASS);
						Matcher m = p.matcher(message);
						if (m.find()) {
							// 현재 로그 warning 상태 설정
							currentLogStatus = MonitorStatus.WARNING;
							matchedMessages.add(message);
							
							// 매칭 필터 결과 조회 편의를 위해 Map 에 담음
							if (!matchedPatterns.containsKey(matchRexp)) {
								// 패턴이 map에 존재하지 않는 경우
								NamedExpression namedExpression = new NamedExpression(matchRexp,settingName);
								matchedPatterns.put(matchRexp,namedExpression);	
							}
							
							// 전체 상태 warning 으로 설정
							this.status = MonitorStatus.WARNING;
							// 첫번째 매칭 패턴만 처리
							break;
						}
					}
				}
				
				// fix time format
				timeWritten = formatWmiTime((String) evt.get("TimeWritten"));
				timeGenerated = formatWmiTime((String) evt.get("TimeGenerated"));
				evt.put("TimeWritten",timeWritten);
				evt.put("TimeGenerated",timeGenerated);
				// 로그수집 파일 상태 정보를 입력.
				evt.put("status",currentLogStatus.getValue()+"");
				
				// 파일 기록
				writer.write(evt.toJSONString());
				writer.newLine();
				
				recordCount++;
			}
			// 이벤트 처리완료
			return transformEventFile;
		} catch (Exception e) {
			this.failed = true;
			if (transformEventFile != null) {
				// 변환 파일 삭제
				transformEventFile.delete();
				transformEventFile = null;
			}
			LOGGER.error("WMI Parse Error = " + e.getMessage());
			// The message comes from the raw event file passed through WmiErrorParser, not from
			// the exception, which is only logged.
			throw new WmiException(readErrorText(eventFile));
		}
	}
	/**
	 * Returns whether output lines are processed only after the JSON start marker.
	 * @return whether the JSON start marker is awaited
	 */
	protected boolean needsJsonStartMarker(){
		return true;
	}

	/**
	 * 시스템 캐릭터셋을 반환한다.
	 * @return 현재 시스템 캐릭터셋
	 */
	protected String getSystemCharset(){
		String charset = Platform.getSystemEncoding();
		return charset;
	}

	/**
	 * 수집자료 내 에러 메시지를 반환하다.
	 * @param transformEventFile transform 완료파일객체
	 * @return 에러메시지내용
	 * @throws Exception 파일읽기오류
	 */
	protected String readErrorText(File transformEventFile)throws Exception {
		String charset = Platform.getSystemEncoding();
		String s = FileUtils.readFileToString(transformEventFile, charset);
		return WmiErrorParser.parseErrorMessage(s);
	}

	/**
	 * wmic 를 수행한다.
	 * @param wql 			wql 구문
	 * @param watchDogTimeout 		타임아웃 시간(millisecond)
	 * @throws Exception wmi 통신 오류
	 * @return wmic 수행 결과 파일
	 */
	public File runWmic(String wql, int watchDogTimeout) throws Exception {
		
		String userId = this.config.getUserId();
		String userPassword = this.config.getPassword();
		String domain = this.config.getDomain();
		
		String serverIp = this.targetIp;
		int maxRowCount = this.config.getMaxCount();
		if (StringUtils.isEmpty(domain)) {
			domain = "";
		}else{
			domain = domain +"/";
		}
		
		// Credentials are passed as a single argument in the form <domain>/<user>%<password>. The
		// domain part and its slash are left out when no domain is set.
		String[] command = { "wmic", "-U", 
				domain + userId + "%" + userPassword, "//" + serverIp, wql};

		// The password is masked in the log.
		LOGGER.debug("wmic -U " + domain + userId + "%****" + " //" + serverIp + " " + wql);
		
		File file  = null;
		try {
			file = execAndParse(command, maxRowCount, watchDogTimeout);
		}catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new WmiException(e.getMessage()); 
		}		
		return file;
	}	
	
	/**
	 * wmi script를 수행한다.
	 * @param wql 			wql 구문
	 * @param timeoutSec 		타임아웃 시간(초)
	 * @throws Exception wmi 실행오류
	 * @return wmi 수행 결과 파일
	 */
	private File runScript(String wql, int timeoutSec) throws Exception {
		Integer collectId = this.config.getCollectId();
		
		String wmiQuery = wql;
		
		File file  = null;
		try {
			file = runVbScript(collectId, buildScript(wmiQuery, timeoutSec));
		} catch (Exception e) {
			this.failed = true;
			LOGGER.error(e.getMessage());
			throw new WmiException(e.getMessage());
		}
		return file;
	}	

	/**
	 * vbscript 를 수행한다.
	 * @param collectId 		wmi 수집기 아이디
	 * @param vbScript 			wmi 수행스크립트
	 * @return wmi 수행 결과 파일
	 * @throws Exception wmi 실행오류
	 */
	public File runVbScript(Integer collectId, String vbScript) throws Exception {
		
		File resultFile = createTempFile(collectId + "", "script.vbs");
		writeFile(resultFile.getAbsolutePath(), vbScript);
		
		File file  = null;
		try {
			file = runCommand(new String[] { "cmd.exe", "/C", 
				"cscript.exe",resultFile.getAbsolutePath()});
		} finally {
			// The script file may contain credentials. It is deleted after the run whether or not
			// the command succeeded.
			resultFile.delete();
		}		
		return file;
	}	
	
	/**
	 * 실행된 실행 파일 결과를 반환한다.
	 * @param cmdArray 수행할 명령어 및 argument
	 * @return 실행된 실행 파일 결과
	 * @throws Exception 명령어 수행 에러
	 */
	private File runCommand(String[] cmdArray) throws Exception{

		File resultFile = createTempFile("wmi", "logs");
		CommandLine cmdLine = new CommandLine(cmdArray[0]);
		for (int i = 1; i < cmdArray.length; i++) {
			cmdLine.addArgument(cmdArray[i]);
		}

		FileOutputStream outputStream = new FileOutputStream(resultFile);
		DefaultExecutor executor = new DefaultExecutor();
		// PumpStreamHandler with one stream sends both stdout and stderr into the result file, so
		// script error text can be parsed later.
		PumpStreamHandler streamHandler = new PumpStreamHandler(outputStream);
		Integer collectId = this.config.getCollectId();
		
		try {			
			executor.setStreamHandler(streamHandler);			
			int exitValue = executor.execute(cmdLine);
			LOGGER.debug("WMI(" + collectId + ") - exitValue : "
					+ exitValue);
		} catch (Exception e) {
			this.failed = true;
			LOGGER.error(e.getMessage());		
			// ignore error
			return resultFile;
		}finally {
			if(outputStream != null) {
				outputStream.close();
			}
		}
		return resultFile;
	}

	/**
	 * 명령어 어레이를 이용해서 프로세스를 실행하고 결과를 내보낸다.
	 * @param command 실행명령어
	 * @param maxRowCount 	최대결과 row count
	 * @param watchDogTimeout 		watchDogTimeout 타임아웃 millisecond
	 * @return 명령어 수행 후 결과파일
	 * @throws Exception wmic 서버와 통신오류
	 */
	protected File execAndParse(String[] command, int maxRowCount, int watchDogTimeout) throws Exception {
		// temp 파일을 생성.
		File resultFile = createTempFile("wmi", "logs");
		String newLine = System.lineSeparator();
		FileOutputStream outputStream = null;
		BufferedReader stdInput = null;
		Process p = null;
		
		boolean isWmiClass = true;
		boolean isHeader = true;
		int rowCount = 0;
		List<String> columnNames = null;
		int matchDelimiterCount = 0;
		int aggregateDelimiterCount = 0;
		int exitCode = 0;
		
		// 시작시간 설정
		long startTime = System.currentTimeMillis();
		
		try {
			// 프로세스 실행
			String[] envp = { "PATH=$PATH:/bin:/usr/bin" };
			p = Runtime.getRuntime().exec(command, envp);
			runningProcess = p;
			outputStream = new FileOutputStream(resultFile);
			// Writes the same marker the script echoes, so transformEvents reads wmic output and
			// script output the same way.
			if(needsJsonStartMarker()){
				outputStream.write("<---JSON_START_POINT---->\r\n".getBytes());	
			}
			stdInput = new BufferedReader(new InputStreamReader(
					p.getInputStream(), "UTF-8"));
			
			StrBuilder dataBuffer = new StrBuilder();

			while (true) {	
				String line = null;
				if ((line = stdInput.readLine()) == null) {
					break;
				}
				// 빈줄은 Skip
				if (line.isEmpty()) {
					continue;
				}

				/*
				 * 1. class name  2. header  3. data 순서로 출력된다.
				 * 처음 2줄 skip
				 */
				if (isWmiClass) {
					isWmiClass = false;
					continue;
				}
				if (isHeader) {
					isHeader = false;
					// Example: a header of A|B|C gives 3 columns and an expected 2 delimiters per
					// row.
					columnNames = Arrays.asList(line.split("\\|"));
					// 모든 내용이 수집된 row 인지 여부를 판단하기위해 delimiter count를 구해놓음. 
					matchDelimiterCount = columnNames.size() - 1;
					continue;
				}

				// 현재 라인의 delimiter count를 구한다. 
				int delimiterCount = StringUtils.countMatches(line, "|");
				// 전체 delimiter check
				aggregateDelimiterCount = aggregateDelimiterCount + delimiterCount;

				// 현재 라인이 column data가 다 모여진 상태가 아닐 경우 
				// data buffer append
				if (matchDelimiterCount != aggregateDelimiterCount) {
					// A value with embedded line breaks arrives on several lines. They are joined
					// with line separators until the summed delimiter count equals the header's
					// count.
					dataBuffer.appendln(line);
					continue;
				} else {
					// 모든 데이터(row)가 수집되었다. 
					dataBuffer.append(line);
					String fullRowData = dataBuffer.toString();

					// 초기화
					aggregateDelimiterCount = 0;
					dataBuffer.clear();

					// 수집된 데이터 row의 column을 구분한다.  
					List<String> columnDatus = Arrays.asList(fullRowData.split("\\|"));
					JSONObject data = new JSONObject();

					// sanity check : 컬럼갯수가 다른 경우
					if (columnNames.size() != columnDatus.size()) {
						LOGGER.debug("Broken data");
						continue;
					}

					for (int i = 0; i < columnNames.size(); i++) {
						String columnData = columnDatus.get(i);
						// wmic prints NULL for missing values; any case of NULL is stored as an
						// empty string.
						if(columnData!=null && columnData.equalsIgnoreCase("NULL")){
							columnData = "";
						}
						data.put(columnNames.get(i), columnData + "");
					}

					outputStream.write(data.toJSONString().getBytes());
					outputStream.write(newLine.getBytes());

					rowCount++;

					// max count 를 넘으면 빠져나간다.
					if (rowCount >= maxRowCount) {
						break;
					}

					// timeout 설정 이 된경우 타임아웃을 체크
					if (watchDogTimeout > 0) {
						// 현재경과시간 구하기
						long elapsedMs = System.currentTimeMillis() - startTime;
						// 정해진 타임아웃 이상이면 빠져나간다.
						if (elapsedMs >= watchDogTimeout) {
							break;
						}
					}

				}
			}
			
			LOGGER.info("maxRowCount = " + maxRowCount + ", readCount = " + rowCount);
			// process close
			p.getOutputStream().close();
			p.getErrorStream().close();
			p.getInputStream().close();
			
			// Property 이용 시작
			int useProcessWaitFor = ApplicationConfigUtil.getIntValue("use_p_waitfor", 1);
			if(useProcessWaitFor == 1){
				// exitValue 를 구한다.
				exitCode = p.waitFor();				
			}

			p.destroy();
			
		} catch (ExecuteException e) {
			exitCode = -1;
			LOGGER.error(e.getMessage());
		}catch (Exception e) {
			exitCode = -1;
			LOGGER.error(e.getMessage());
		} finally {
			
			if (stdInput != null) {
				try {
					stdInput.close();
				} catch (IOException e) {
				}
			}

			if (outputStream != null) {
				outputStream.close();
			}

			if (p != null) {
				p.destroy();
			}
		}
		
		// exit ok가 아닌 경우 
		
		// row count 가 0 이거나 에러 문구가 있으면 예외 처리
		if (exitCode != 0) {
			this.failed = true;
			this.errorMessage = "wmic call error. exitCode=" + Integer.toString(exitCode);
			LOGGER.error("wmic call error. exitCode=" + Integer.toString(exitCode));
			if (rowCount == 0 || hasErrorLines(resultFile)) {
				WmiException exception = new WmiException(readErrorText(resultFile));
				// 에러 발생 시 result file 삭제
				if (resultFile != null) {
					resultFile.delete();
				}
				throw exception;
			}
		}
		return resultFile;
		
	}
	
	/**
	 * 결과파일 내용의 시작라인부터 특정문자열 포함여부 확인
	 * @param resultFile 결과파일
	 * @return 처음 2줄 안에 에러 문구가 있으면 true
	 */
	private boolean hasErrorLines(File resultFile) {
		List<String> targetStrings = Lists.newArrayList();
		targetStrings.add("ERROR: Retrieve result data");
		targetStrings.add("ERROR: Login to remote object");
		try (BufferedReader reader = new BufferedReader(new FileReader(resultFile))) {
			String line;
			int lineNumber = 0;
			while ((line = reader.readLine()) != null) {
				lineNumber++;
				LOGGER.info(String.format("line(%d) %s", lineNumber, line) );
				if (lineNumber <= 2) {
					for (String target : targetStrings) {
						if (line.contains(target)) {
							return true;
						}
					}
				} else {
					break;
				}
			}
		} catch (Exception e) {
			LOGGER.error("An error occurred while reading the file: " + e.getMessage());
		}
		return false;
	}
	
	
	/**
	 * 명령어 실행 결과를 내보낼 파일을 기록한다.
	 * 
	 * @param filename
	 *            자료를 기록한 파일명
	 * @param data
	 *            기록할 자료
	 * @throws Exception
	 *             파일 기록시 오류
	 */
	private void writeFile(String filename, String data) throws Exception {
		FileWriter output = new FileWriter(filename);
		output.write(data);
		output.flush();
		output.close();
		output = null;
	}
	
	/**
	 * vbscript 이용 wmi 조회스크립트를 반환한다.
	 * 
	 * @param wmiQueryStr   wmi쿼리
	 * @param timeoutSec    타임아웃 기간(초)
	 * @return 스크립트 문자열
	 */
	private String buildScript(String wmiQueryStr, int timeoutSec) {
		
		// 스크립트 파일 모두 있으면 스크립트 템플릿 파일을 읽어서 이용함. (Default) 
		if (localScriptFile.exists() && remoteScriptFile.exists()) {
			return loadScriptTemplate(wmiQueryStr, timeoutSec);
		}
		
		return buildEmbeddedScript(wmiQueryStr, timeoutSec);
	}
	
	/**
	 * Script 생성 : 스크립트 파일 내용에 변환정보가 추가된 스크립트
	 * @param wmiQueryStr wmi쿼리
	 * @param timeoutSec 타임아웃 기간(초)
	 * @return 스크립트 문자열
	 */
	private String loadScriptTemplate(String wmiQueryStr, int timeoutSec) {
		// 사용자입력 값
		String userId = this.config.getUserId();
		String userPassword = this.config.getPassword();
		String domain = this.config.getDomain();
		String serverIp = this.targetIp;
		String maxRowCount = this.config.getMaxCount()+"";
		String domainUser = "";
		if (domain != null && !domain.isEmpty()) {
			domainUser = domain + "\\" + userId;
		} else {
			domainUser = userId;
		}
		// Access with the local machine
		boolean isLocal = false;
		// Empty credentials always mean a local connection, even when targetIp names another host.
		if (StringUtils.isEmpty(userId)
				&& StringUtils.isEmpty(userPassword)
				&& StringUtils.isEmpty(domain)) {
			isLocal = true;
		} else if (serverIp.equals("127.0.0.1")
				|| serverIp.equals(".")
				|| serverIp.equals(HostNameUtil.getHostAddress())) {
			isLocal = true;
		} else {
			isLocal = false;
		}
		String scriptTemplate = "";
		try {
			if (isLocal) {
				scriptTemplate = FileUtils.readFileToString(localScriptFile, "UTF-8");
			} else {
				scriptTemplate = FileUtils.readFileToString(remoteScriptFile, "UTF-8");
				// replace in the value of the target script (replace) 
				scriptTemplate = scriptTemplate.replace("[##__SERVER_IP__##]", escapeVbString(serverIp));
				scriptTemplate = scriptTemplate.replace("[##__USER_ID__##]", escapeVbString(domainUser));
				// String.replace throws on a null replacement, so a null password sends this
				// method to the embedded script through the catch below.
				scriptTemplate = scriptTemplate.replace("[##__USER_PASSWORD__##]", escapeVbString(userPassword));
			}
			
			// Timeout and row count are inserted as plain numbers, without escaping.
			scriptTemplate = scriptTemplate.replace("[##__TIMEOUT_SEC__##]", timeoutSec+"");
			scriptTemplate = scriptTemplate.replace("[##__MAX_COUNT__##]", maxRowCount);
			scriptTemplate = scriptTemplate.replace("[##__WQL__##]", escapeVbString(wmiQueryStr));
			
			return scriptTemplate;
			
		} catch (Exception e) {
			// Any template read or replacement error falls back to the embedded script, so
			// buildScript always returns a script.
			LOGGER.warn("try to embedded script caused by " + e.getMessage());
			return buildEmbeddedScript(wmiQueryStr, timeoutSec);
		}
	}
	/**
	 * Script 빌드 생성
	 * @param wmiQueryStr wmi쿼리
	 * @param timeoutSec 타임아웃 기간(초)
	 * @return 스크립트 문자열
	 */
	private String buildEmbeddedScript(String wmiQueryStr, int timeoutSec) {
		// 사용자입력 값
		String userId = this.config.getUserId();
		String userPassword = this.config.getPassword();
		String domain = this.config.getDomain();
		String serverIp = this.targetIp;
		int maxRowCount = this.config.getMaxCount();
		String createObjStatement = "";
		// access with the local machine
		if (StringUtils.isEmpty(userId)
				&& StringUtils.isEmpty(userPassword)
				&& StringUtils.isEmpty(domain)) {
			createObjStatement = buildLocalConnectStatement();
		}else{
			if (serverIp.equals("127.0.0.1")
					|| serverIp.equals(".")
					// 서버의 호스트네임과 접근 IP가 동일한 경우도 local 접근으로 처리
					|| serverIp.equals(HostNameUtil.getHostAddress())) {
				createObjStatement = buildLocalConnectStatement();
			}else{
				createObjStatement = buildRemoteConnectStatement(domain, serverIp, userId, userPassword);
			}
		}		
		
		StringBuffer vbs = new StringBuffer();
		vbs.append(createObjStatement);
		
		
		vbs.append("Const wbemFlagReturnImmediately = 16").append("\r\n");
		vbs.append("Const wbemFlagForwardOnly = 32").append("\r\n");
		vbs.append("Const maxCount = "+maxRowCount).append("\r\n");
		vbs.append("Dim strData").append("\r\n");
		vbs.append("Dim curCount").append("\r\n");
		vbs.append("Dim startTime").append("\r\n");
		vbs.append("Dim timeoutSec").append("\r\n");
		vbs.append("Dim jsonStr").append("\r\n");
		vbs.append("timeoutSec = "+timeoutSec).append("\r\n");
		vbs.append("startTime = Now").append("\r\n");
		vbs.append("curCount = 0").append("\r\n");
		// query exec
		vbs.append("Set colItems = objService.ExecQuery(\""+escapeVbString(wmiQueryStr)+"\",, wbemFlagReturnImmediately + wbemFlagForwardOnly) ").append("\r\n");
		// The marker is echoed only after ExecQuery, so anything printed before it, such as the
		// cscript banner, is skipped by transformEvents.
		vbs.append("Wscript.Echo ").append("\"<---JSON_START_POINT---->\"").append("\r\n");
		vbs.append("For Each objItem in colItems ").append("\r\n");
		vbs.append("\tjsonStr = \"\"").append("\r\n");
		vbs.append("\tjsonStr = \"{\" ").append("\r\n");
		vbs.append("\tjsonStr = jsonStr & \"\"\"Category\"\":\"\"\" & objItem.Category & \"\"\"\"").append("\r\n");
		vbs.append("\tjsonStr = jsonStr & \",\"\"CategoryString\"\":\"\"\" & objItem.CategoryString & \"\"\"\"").append("\r\n");
		vbs.append("\tjsonStr = jsonStr & \",\"\"ComputerName\"\":\"\"\" & objItem.ComputerName& \"\"\"\"").append("\r\n");
		vbs.append("\tIf isNull(objItem.Data) Then").append("\r\n");
		vbs.append("\t\tjsonStr = jsonStr & \",\"\"Data\"\":\"\"\"\"\"").append("\r\n");
		vbs.append("\tElse").append("\r\n");
		vbs.append("\t\tjsonStr = jsonStr & \",\"\"Data\"\":\"\"\" & Join(objItem.Data, \",\") & \"\"\"\"").append("\r\n");
		vbs.append("\tEnd If").append("\r\n");
		vbs.append("\tjsonStr = jsonStr & \",\"\"EventCode\"\":\"\"\" & objItem.EventCode & \"\"\"\"").append("\r\n");
		vbs.append("\tjsonStr = jsonStr & \",\"\"EventIdentifier\"\":\"\"\" & objItem.EventIdentifier & \"\"\"\"").append("\r\n");
		vbs.append("\tjsonStr = jsonStr & \",\"\"EventType\"\":\"\"\" & objItem.EventType & \"\"\"\"").append("\r\n");
		vbs.append("\tIf isNull(objItem.InsertionStrings) Then").append("\r\n");
		vbs.append("\t\tjsonStr = jsonStr & \",\"\"InsertionStrings\"\":\"\"\"\"\"").append("\r\n");
		vbs.append("\tElse").append("\r\n");
		// Double quotes become single quotes and backslashes become slashes, because the JSON is
		// built by plain concatenation and is not escaped otherwise.
		vbs.append("\t\tstrTemp = Replace(Join(objItem.InsertionStrings, \", \") , chr(34) , \"\'\" )").append("\r\n");
		vbs.append("\t\tstrTemp = Replace(strTemp , \"\\\" , \"/\" )").append("\r\n");
		vbs.append("\t\tjsonStr = jsonStr & \",\"\"InsertionStrings\"\":\"\"\" &  strTemp & \"\"\"\"").append("\r\n");
		vbs.append("\tEnd If").append("\r\n");
		vbs.append("\tjsonStr = jsonStr & \",\"\"Logfile\"\":\"\"\" & objItem.Logfile & \"\"\"\"").append("\r\n");
		vbs.append("\tIf isNull(objItem.Message) Then").append("\r\n");
		vbs.append("\t\tjsonStr = jsonStr & \",\"\"Message\"\":\"\"\"\"\"").append("\r\n");
		vbs.append("\tElse").append("\r\n");
		vbs.append("\t\tstrTemp = Replace(objItem.Message , chr(34) , \"\'\" )").append("\r\n");
		vbs.append("\t\tstrTemp = Replace(strTemp , \"\\\" , \"/\" )").append("\r\n");
		vbs.append("\t\tstrTemp = Replace(strTemp , ChrW(&H200E) , \"\" )").append("\r\n");
		vbs.append("\t\tjsonStr = jsonStr & \",\"\"Message\"\":\"\"\" &  strTemp & \"\"\"\"").append("\r\n");
		vbs.append("\tEnd If").append("\r\n");
		vbs.append("\tjsonStr = jsonStr & \",\"\"RecordNumber\"\":\"\"\" & objItem.RecordNumber & \"\"\"\"").append("\r\n");
		vbs.append("\tjsonStr = jsonStr & \",\"\"SourceName\"\":\"\"\" & objItem.SourceName & \"\"\"\"").append("\r\n");
		vbs.append("\tjsonStr = jsonStr & \",\"\"TimeGenerated\"\":\"\"\" & objItem.TimeGenerated & \"\"\"\"").append("\r\n");
		vbs.append("\tjsonStr = jsonStr & \",\"\"TimeWritten\"\":\"\"\" & objItem.TimeWritten & \"\"\"\"").append("\r\n");
		vbs.append("\tjsonStr = jsonStr & \",\"\"Type\"\":\"\"\" & objItem.Type & \"\"\"\"").append("\r\n");
		vbs.append("\tIf isNull(objItem.User) Then").append("\r\n");
		vbs.append("\t\tjsonStr = jsonStr & \",\"\"User\"\":\"\"\"\"\"").append("\r\n");
		vbs.append("\tElse").append("\r\n");
		vbs.append("\t\tstrTemp = Replace(objItem.User , chr(34) , \"\'\" )").append("\r\n");
		vbs.append("\t\tstrTemp = Replace(strTemp , \"\\\" , \"/\" )").append("\r\n");
		vbs.append("\t\tjsonStr = jsonStr & \",\"\"User\"\":\"\"\" &  strTemp & \"\"\"\"").append("\r\n");
		vbs.append("\tEnd If").append("\r\n");
		// Line breaks become a literal \r\n escape, so each record stays on one output line, which
		// transformEvents reads line by line.
		vbs.append("\tjsonStr = Replace(jsonStr , vbCrLf , \"\\r\\n\" )").append("\r\n");
		vbs.append("\tjsonStr = Replace(jsonStr , vbLf , \"\\r\\n\" )").append("\r\n");
		vbs.append("\tjsonStr = Replace(jsonStr , vbCr , \"\\r\\n\" )").append("\r\n");
		vbs.append("\tjsonStr = jsonStr & \"}\" & VBCrLf").append("\r\n");
		vbs.append("\tWscript.StdOut.Write jsonStr").append("\r\n");
		vbs.append("\tcurCount = curCount + 1").append("\r\n");
		// As in execAndParse, a maxCount of 0 or less still stops after the first record.
		vbs.append("\tIf (curCount >= maxCount) Then ").append("\r\n");
		vbs.append("\t\tExit For").append("\r\n");
		vbs.append("\tEnd If").append("\r\n");
		vbs.append("\tIf (timeoutSec > 0) Then ").append("\r\n");
		vbs.append("\t\telapsedSec = DateDiff(\"s\",startTime,Now)").append("\r\n");
		vbs.append("\t\tIf (elapsedSec >= timeoutSec) Then ").append("\r\n");
		vbs.append("\t\t\tExit For").append("\r\n");
		vbs.append("\t\tEnd If").append("\r\n");
		vbs.append("\tEnd If").append("\r\n");
		
		vbs.append("Next").append("\r\n");
		return vbs.toString();
		
	}
	
	/**
	 * vbscript 이용 wmi조회를 위한 윈도우 서버에 접속구문을 반환
	 * 
	 * @param domain 	도메인 명
	 * @param serverIp 			서버접속 ip
	 * @param userName 			관리자
	 * @param userPassword 		관리자 비밀번호
	 * @return 윈도우 스크립트 상의 접속 구문
	 */
	protected String buildRemoteConnectStatement(String domain, String serverIp,
			String userName, String userPassword) {
		String domainUser = "";
		if (domain != null && !domain.isEmpty()) {
			domainUser = domain + "\\" + userName;
		} else {
			domainUser = userName;
		}
		
		StringBuffer vbs = new StringBuffer();
		vbs.append("Set objLocator = CreateObject(\"WbemScripting.SWbemLocator\") ").append("\r\n");
		vbs.append("Set objService = objLocator.ConnectServer(\""+escapeVbString(serverIp)+"\", \"root\\cimv2\", \""+escapeVbString(domainUser)+"\" , \""+escapeVbString(userPassword)+"\") ").append("\r\n");
		// Impersonation level 3 is impersonate, and authentication level 6 is packet privacy.
		vbs.append("objService.Security_.ImpersonationLevel = 3 ").append("\r\n");
		vbs.append("objService.Security_.AuthenticationLevel  = 6 ").append("\r\n");
		
		return vbs.toString();
	}
	
	/**
	 * VBScript 문자열 리터럴 안에 들어갈 값의 큰따옴표를 이중화한다.
	 * @param value 원래 값
	 * @return 문자열 리터럴용 값
	 */
	private static String escapeVbString(String value) {
		// null is returned unchanged, so callers must handle null values themselves.
		if (value == null) {
			return null;
		}
		return value.replace("\"", "\"\"");
	}

	/**
	 * local접속구문을 반환한다.
	 * @return local 접속구문
	 */
	protected String buildLocalConnectStatement() {
		String vbs ="Set objLocator = CreateObject(\"WbemScripting.SWbemLocator\")\r\n";
		vbs+="Set objService = objLocator.ConnectServer(\".\", \"root\\cimv2\")\r\n";
		return vbs;
	}

	/**
	 * wmi 에서 설정하는 시간값을 지정한 포맷으로 재구성한다.
	 * @param time Wmi 에서 설정하는 시간값
	 * @return 원하는 포맷의 시간값
	 */
	private static String formatWmiTime(String time) {
		String formattedTime = "";
		formattedTime =     time.substring(0, 4) + "-"
				+ time.substring(4, 6) + "-"
				+ time.substring(6, 8)+" "
				+ time.substring(8, 10)+":"
				+ time.substring(10, 12)+":"
				+ time.substring(12, 14) 
				+ time.substring(14);
		return formattedTime;
	}

	/**
	 * Temp log 파일을 생성한다. 
	 * 
	 * @param 	prefix  	접두명
	 * @param suffix 		접미명
	 * @return Temp 파일 핸들러
	 */
	protected File createTempFile(String prefix, String suffix) {
		File tempFile;
		// The lock covers directory creation when several collectors run at once. The UUID keeps
		// the file names unique.
		synchronized(WmiCollector.class){
			File tmpDir = new File(ApplicationConfigUtil.getHomeDirectory(), "temp");
			if (!tmpDir.exists()) {
				tmpDir.mkdirs();
			}
			String tmpDirName = tmpDir.getAbsolutePath();
			tempFile = new File(tmpDirName, prefix + "-" + UUID.randomUUID().toString() + "-" + suffix);
		}
		return tempFile;
	}

	/**
	 * wmi 이벤트 발생시간 반환
	 * @return wmi 이벤트 발생시간 
	 */
	public String getTimeWritten() {
		return timeWritten;
	}
	
	
/**
 * 반환되는 데이터값 : JSON
Category
CategoryString
ComputerName
Data
EventCode
EventIdentifier
EventType
InsertionStrings
Logfile
Message
RecordNumber
SourceName
TimeGenerated
TimeWritten
Type
User
 * 
 */
	
	/**
	 * wmi 수집기 에러여부 반환
	 * @return wmi 수집기 에러 여부
	 */
	public boolean isFailed() {
		return failed;
	}
}
