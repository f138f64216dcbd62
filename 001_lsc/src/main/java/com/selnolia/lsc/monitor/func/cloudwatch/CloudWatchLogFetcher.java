/*
 * Builds an AWS CLI "logs tail" command from monitor parameters, runs it as a child process
 * without a shell, and writes each parsed stdout line as one JSON record per line in a temp file.
 * fetchLogs pads the since value and quotes every variable argument. It then calls executeCommand,
 * which picks the watchdog runner when acl_watch_dog_timeout is positive and the plain runner
 * otherwise. Both runners tokenize with splitCommand, parse lines with parseLogLine and keep the
 * largest timestamp seen. They return rowCount, lastTime and fileName in a case-insensitive map,
 * and one JSONParser instance is reused for every parse.
 */
package com.selnolia.lsc.monitor.func.cloudwatch;

import com.selnolia.lsc.monitor.collection.support.action.acl.AclMonitorParams;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.utils.system.Platform;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.map.CaseInsensitiveMap;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.lang3.StringUtils;
import org.apache.ftpserver.util.IoUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class CloudWatchLogFetcher {

	private Logger log = LogManager.getLogger(CloudWatchLogFetcher.class);
	
	private JSONParser jsonParser = new JSONParser();
	
	/**
	 * The first parameter is the profile (default "default") and the second is the log group,
	 * passed through String.valueOf so null becomes the text "null". The third and fourth
	 * parameters add a stream prefix and a filter pattern only when non-empty. For example, "prod"
	 * and "grp" give: aws --profile="prod" logs tail "grp" --since "...".
	 */
	public CaseInsensitiveMap<String, Object> fetchLogs(AclMonitorParams monitorModParam, String since) throws Exception{
		since = padTimestamp(since);
		// The configured command is not quoted, so splitCommand breaks it at whitespace unless it
		// carries its own quotes.
		String cmd = ApplicationConfigUtil.getConfigValue("acl_cmd");
		if (StringUtils.isEmpty(cmd)) {
			cmd = "aws";
		}
		
		if (!StringUtils.isEmpty(monitorModParam.getFirstParam())) {
			cmd += " --profile=" + quoteArgument(monitorModParam.getFirstParam());
		} else {
			cmd += " --profile=default";
		}
		cmd += " logs tail " + quoteArgument(String.valueOf(monitorModParam.getSecondParam()));
		if (!StringUtils.isEmpty(monitorModParam.getThirdParam())) {
			cmd += " --log-stream-name-prefix " + quoteArgument(monitorModParam.getThirdParam());
		}
		if (!StringUtils.isEmpty(monitorModParam.getFourthParam())) {
			cmd += " --filter-pattern " + quoteArgument(monitorModParam.getFourthParam());
		}
		cmd += " --since " + quoteArgument(String.valueOf(since));
		
		return executeCommand(cmd, since);
	}
	
	/**
	 * A zero or negative timeout, including the default 0 when the key is absent, means the
	 * process runs with no time limit.
	 */
	protected CaseInsensitiveMap<String, Object> executeCommand(String command, String since) throws Exception{
		int watchDogTimeout = ApplicationConfigUtil.getIntValue("acl_watch_dog_timeout", 0);
		if (watchDogTimeout > 0) {
			// watchDogTimeout ミリ秒処理がない場合killする
			return executeCommandWithTimeout(command, since, watchDogTimeout);
		}
		return runCommand(command, since);
	}
	
	protected CaseInsensitiveMap<String, Object> runCommand(String command, String since) throws Exception{
		
		log.info(command);
		
		CaseInsensitiveMap<String, Object> response = new CaseInsensitiveMap<String, Object>();
		
		// The temp file is not deleted on success; its absolute path is returned as fileName.
		File resultFile = File.createTempFile("acl", "-logs");  
		FileOutputStream outputStream = null;
		BufferedReader stdInput = null;
		Process p = null;
		int rowCount=0;
		int exitCode=0;
		// lastTime starts at the normalized since value, so a run with no lines returns since in
		// the three-digit form, e.g. 10:00:00.123456+00:00 becomes 10:00:00.123+00:00.
		String lastTime = normalizeTimestamp(since);
		try {
			String charset = Platform.getSystemEncoding();
			if (Platform.WINDOWS) {
				p = Runtime.getRuntime().exec(splitCommand(command));
			} else {
				// Passing envp gives the child only this variable instead of the parent's
				// environment.
				String[] envp = { "LANG=ja_JP.UTF-8" };
				p = Runtime.getRuntime().exec(splitCommand(command), envp);
			}
			outputStream = new FileOutputStream(resultFile);
			stdInput = new BufferedReader(new InputStreamReader(p.getInputStream(), charset));
			
			String line;
			// Stdout is read to its end before stderr is touched; blank lines are skipped and not
			// counted.
			while ((line = stdInput.readLine()) != null) {
				if (!line.isEmpty()) {
					// parseLogLine swallows its own errors and may return an object without
					// "timestamp". The compareTo below then throws, and this catch drops that line
					// without writing or counting it.
					try {
						JSONObject data = parseLogLine(line);
						String timestamp = (String) data.get("timestamp");
						// This is a plain string comparison, which orders correctly only because
						// both sides share the normalized shape with three fractional digits and
						// the same offset.
						if (timestamp.compareTo(lastTime) > 0) {
							lastTime = timestamp;
						}
						
						// getBytes uses the JVM default charset, not the charset the process
						// output was decoded with.
						outputStream.write(data.toJSONString().getBytes());
						outputStream.write(System.lineSeparator().getBytes());
						rowCount++;
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
				}
			}
			
			// Stderr is read only after stdout has closed, and it is logged rather than returned.
			BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream(), charset));
			String readError = IoUtils.readFully(stdError);
			if (!StringUtils.isEmpty(readError)) {
				readError = readError.trim();
			}
			log.info("acl readCount = " + rowCount);
			log.info("acl error = " + readError);
			
			p.getOutputStream().close();
			p.getErrorStream().close();
			p.getInputStream().close();
			
			
			// When use_p_waitfor is anything but 1, exitCode stays 0, so the failure branch below
			// can never run.
			int useProcessWaitFor = ApplicationConfigUtil.getIntValue("use_p_waitfor", 1);
			if (useProcessWaitFor == 1) {
				exitCode= p.waitFor();
			}
			if (exitCode!=0) {
				if (resultFile != null) {
					resultFile.delete();
				}
				throw new AwsCloudWatchException("aws cloudwatch logs cli call error. exitCode=" + exitCode);
			}
			response.put("rowCount", rowCount);
			response.put("lastTime", lastTime);
			response.put("fileName", resultFile.getAbsolutePath());
		} finally {
			if (stdInput != null) {
				try {
					stdInput.close();
				} catch (IOException e) {}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {}
			}
			// The process is destroyed even after a normal exit, so the child process is ended on
			// both the success and exception paths.
			if (p != null) {
				p.destroy();
			}
		}
		
		return response;
	}
	
	/**
	 * Timeout付コマンド実行
	 */
	protected CaseInsensitiveMap<String, Object> executeCommandWithTimeout(String command, String since, int timeoutInMilliseconds) throws Exception{
		log.info(command);
		// The commons-exec watchdog counts its timeout from start(p), not from the last output
		// line.
		ExecuteWatchdog watchdog = new ExecuteWatchdog(timeoutInMilliseconds);
		
		
		CaseInsensitiveMap<String, Object> response = new CaseInsensitiveMap<String, Object>();
		
		File resultFile = File.createTempFile("acl", "-logs");  
		FileOutputStream outputStream = null;
		BufferedReader stdInput = null;
		Process p = null;
		int rowCount=0;
		int exitCode=0;
		String lastTime = normalizeTimestamp(since);
		try {
			String charset = Platform.getSystemEncoding();
			if (Platform.WINDOWS) {
				p = Runtime.getRuntime().exec(splitCommand(command));
			} else {
				String[] envp = { "LANG=ja_JP.UTF-8" };
				p = Runtime.getRuntime().exec(splitCommand(command), envp);
			}
			// When the watchdog kills the process, its stdout ends, so the read loop below
			// finishes instead of blocking.
			watchdog.start(p);
			outputStream = new FileOutputStream(resultFile);
			stdInput = new BufferedReader(new InputStreamReader(p.getInputStream(), charset));
			
			String line;
			while ((line = stdInput.readLine()) != null) {
				if (!line.isEmpty()) {
					try {
						JSONObject data = parseLogLine(line);
						String timestamp = (String) data.get("timestamp");
						if (timestamp.compareTo(lastTime) > 0) {
							lastTime = timestamp;
						}
						
						outputStream.write(data.toJSONString().getBytes());
						outputStream.write(System.lineSeparator().getBytes());
						rowCount++;
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
				}
			}
			
			BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream(), charset));
			String readError = IoUtils.readFully(stdError);
			if (!StringUtils.isEmpty(readError)) {
				readError = readError.trim();
			}
			log.info("acl readCount = " + rowCount);
			log.info("acl error = " + readError);
			
			p.getOutputStream().close();
			p.getErrorStream().close();
			p.getInputStream().close();
			
			
			
			int useProcessWaitFor = ApplicationConfigUtil.getIntValue("use_p_waitfor", 1);
			if (useProcessWaitFor == 1) {
				exitCode= p.waitFor();
			}
			// The timeout is checked before the exit code, so a killed process raises the timeout
			// message, and the temp file is not deleted on that path.
			if (watchdog.killedProcess()) {
				throw new AwsCloudWatchException("aws cloudwatch log process timed out after " + timeoutInMilliseconds + "ms of inactivity");
			}
			if (exitCode!=0) {
				if (resultFile != null) {
					resultFile.delete();
				}
				throw new AwsCloudWatchException("aws cloudwatch logs cli call error. exitCode=" + exitCode);
			}
			response.put("rowCount", rowCount);
			response.put("lastTime", lastTime);
			response.put("fileName", resultFile.getAbsolutePath());
		} finally {
			if (stdInput != null) {
				try {
					stdInput.close();
				} catch (IOException e) {}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {}
			}
			if (p != null) {
				p.destroy();
			}
		}
		return response;
	}
	
	/**
	 * ログ形式にパース
	 * 
	 * Format: &lt;timestamp&gt; &lt;log stream name&gt; &lt;JSON object or plain message&gt;
	 */
	private JSONObject parseLogLine(String line) throws Exception{
		// The first token is the timestamp and the second is the stream name. A line without two
		// spaces makes substring throw, and the catch below returns whatever was filled so far.
		JSONObject data = new JSONObject();
		try {
			int startPos = 0;
			int pos = line.indexOf(" ");
			String timestampOrg = line.substring(startPos, pos);
			
			startPos = pos;
			pos = line.indexOf(" ", startPos + 1);
			String logStreamName = line.substring(startPos + 1, pos);
			
			startPos = pos;
			// A " {" directly after the stream name marks a JSON event. Otherwise the rest of the
			// line is kept as a trimmed message.
			pos = line.indexOf(" {", startPos);
			JSONObject event = new JSONObject();
			// The two positions match only when " {" directly follows the stream name. "t s1
			// {\"a\":1}" yields event {"a":1}, while "t s1 hello" yields message "hello".
			if (pos == startPos) {
				// JSONログオブジェクト
				event = (JSONObject)jsonParser.parse(line.substring(pos + 1));
			} else {
				// 出力文字列
				String msg = line.substring(startPos);
				if (!StringUtils.isEmpty(msg)) {
					msg = msg.trim();
				}
				event.put("message", msg);
			}
			data.put("event-data", event);
			
			String timestamp = normalizeTimestamp(timestampOrg);
			// The normalized timestamp is read as UTC with a literal +00:00 suffix and then
			// rendered as local time.
			Date localTime = DateUtil.getUTC2LocaTimeAsDate(timestamp, "yyyy-MM-dd'T'HH:mm:ss.SSS+00:00");
			String localTimeStamp = DateUtil.formatDate(localTime, "yyyy-MM-dd HH:mm:ss");
			data.put("timestamp", timestamp);
			data.put("local-time", localTimeStamp);
			data.put("log-stream", logStreamName);
			return data;
		} catch (Exception e) {
			log.error("unparsible => " + line);
			log.error(e.getMessage(), e);
			return data;
		}
	}
	

	
	/**
	 * Cuts the fraction to three digits and adds +00:00 when no offset follows it. For example,
	 * 12:00:00.123456 becomes 12:00:00.123+00:00, and a value without a dot is returned unchanged.
	 * On error the input is logged and returned as is.
	 */
	private String normalizeTimestamp(String timestamp) {
		try {
			int pos = timestamp.indexOf(".");
			if (pos >= 0) {
				int pos2 = timestamp.indexOf("+", pos);
				if (pos2 >= 0) {
					String part1 = timestamp.substring(0, pos);
					String part2 = timestamp.substring(pos+1, pos2);
					String part3 = timestamp.substring(pos2+1);
					if (part2.length() > 3) {
						part2 = part2.substring(0, 3);
					}
					
					timestamp = part1 + "." + part2 + "+" + part3;
					
				} else {
					String part1 = timestamp.substring(0, pos);
					String part2 = timestamp.substring(pos+1);
					String part3 = "00:00";
					if (part2.length() > 3) {
						part2 = part2.substring(0, 3);
					}
					timestamp = part1 + "." + part2 + "+" + part3;
				}
			}
			return timestamp;
		} catch(Exception e) {
			log.error(e.getMessage(), e);
			return timestamp;
		}
	}
	
	/**
	 * Backslashes are escaped before quotes so that the backslashes added for quotes are not
	 * doubled. For example, a"b becomes "a\"b", which splitCommand turns back into a"b.
	 */
	private static String quoteArgument(String value) {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
	
	/**
	 * Splits on whitespace outside double quotes. Inside quotes, a backslash escapes only a quote
	 * or a backslash, and any other backslash is kept literally. hasToken lets a bare "" produce
	 * an empty argument. For example, aws logs tail "my group" gives four arguments, the last
	 * being my group.
	 */
	private static String[] splitCommand(String command) {
		List<String> args = new ArrayList<String>();
		StringBuilder current = new StringBuilder();
		boolean inQuotes = false;
		boolean hasToken = false;
		for (int i = 0; i < command.length(); i++) {
			char c = command.charAt(i);
			if (inQuotes) {
				if (c == '\\' && i + 1 < command.length()
						&& (command.charAt(i + 1) == '"' || command.charAt(i + 1) == '\\')) {
					current.append(command.charAt(++i));
				} else if (c == '"') {
					inQuotes = false;
				} else {
					current.append(c);
				}
			} else if (c == '"') {
				inQuotes = true;
				hasToken = true;
			} else if (Character.isWhitespace(c)) {
				if (hasToken) {
					args.add(current.toString());
					current.setLength(0);
					hasToken = false;
				}
			} else {
				current.append(c);
				hasToken = true;
			}
		}
		// Keeps the final token, which has no trailing whitespace to flush it.
		if (hasToken) {
			args.add(current.toString());
		}
		return args.toArray(new String[0]);
	}
	
	/**
	 * Appends "000" to a fraction of three or fewer digits and adds +00:00 when no offset is
	 * present. For example, 10:00:00.123 becomes 10:00:00.123000+00:00, while .12 becomes .12000,
	 * so the result is not always six digits. Longer fractions are left as they are.
	 */
	private String padTimestamp(String timestamp) {
		try {
			int pos = timestamp.indexOf(".");
			if (pos >= 0) {
				int pos2 = timestamp.indexOf("+", pos);
				if (pos2 >= 0) {
					String part1 = timestamp.substring(0, pos);
					String part2 = timestamp.substring(pos+1, pos2);
					String part3 = timestamp.substring(pos2+1);
					if (part2.length() <= 3) {
						part2 = part2 + "000";
					}
					
					timestamp = part1 + "." + part2 + "+" + part3;
					
				} else {
					String part1 = timestamp.substring(0, pos);
					String part2 = timestamp.substring(pos+1);
					String part3 = "00:00";
					if (part2.length() <= 3) {
						part2 = part2 + "000";
					}
					timestamp = part1 + "." + part2 + "+" + part3;
				}
			}
			return timestamp;
		} catch(Exception e) {
			log.error(e.getMessage(), e);
			return timestamp;
		}
	}
}
