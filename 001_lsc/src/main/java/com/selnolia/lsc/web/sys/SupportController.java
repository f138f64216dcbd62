/*
 * Backs the support endpoints. A download gathers OS command output, the collector version and the
 * JVM system properties into one text. It zips that text with config files, sbin scripts, the
 * application log and one rotated lsc*.gz log. A module update sends the last update list through
 * PacificApi and stores what comes back. Other handlers reload plugins and view or delete
 * SharedDataStore metrics. On read, "syslog-excl" SyslogMessage entries that have expired, or that
 * the device's syslog application filters no longer select, are dropped and the shorter list is
 * written back to SharedDataStore. Download path: supportDownload → platform info via getResult →
 * getCompressedStream.
 */
package com.selnolia.lsc.web.sys;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.db.collect.vo.SyslogApplicationMgmtVO;
import com.selnolia.lsc.db.collect.vo.SyslogOptionMgmtVO;
import com.selnolia.lsc.global.LicenseManager;
import com.selnolia.lsc.global.SharedDataStore;
import com.selnolia.lsc.global.SyslogMessage;
import com.selnolia.lsc.monitor.plugin2.PluginRegistry;
import com.selnolia.lsc.security.SecurityLoginInfo;
import com.selnolia.lsc.server.syslog.SyslogApplicationManager;
import com.selnolia.lsc.service.pacific.PacificApi;
import com.selnolia.lsc.service.pacific.PacificResult;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.utils.system.Platform;
import com.selnolia.lsc.utils.system.SystemUtil;
import com.selnolia.lsc.web.cmm.BaseController;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Spring controller whose handlers each build their own response. They share no per-request
 * instance state, only the constant fields, the logger and static helpers such as SharedDataStore
 * and ApplicationConfigUtil.
 */
@Controller
public class SupportController extends BaseController {
    protected Logger logger = LogManager.getLogger(SupportController.class);
    /**
     * Every line of the support text ends with this, so the text in the zip uses the server OS's
     * line ending.
     */
    protected final String separator = System.getProperty("line.separator");
    /**
     * 24*60*60 = 86400 seconds (one day). It is the expiry used when the "metric_expire_tm"
     * setting is absent.
     */
    protected final int DEFAULT_EXPIRE_TIME_SEC = 24*60*60;
    /**
     * Default mode for the metrics endpoint. Any mode value other than MODE_DELETE is treated as a
     * view.
     */
    protected final String MODE_VIEW = "view";
    /**
     * Only the exact string "del" selects deletion, so "DEL" or "delete" fall through to a view.
     */
    protected final String MODE_DELETE = "del";

    /**
     * Streams a zip named support_info.zip. If any step throws, it instead sends a plain-text
     * attachment named error_info.txt holding the exception message. A failure while writing that
     * fallback is only logged.
     */
    @RequestMapping("/support_download.do")
    public void supportDownload(HttpServletRequest req, HttpServletResponse resp, Model model){
        logger.info("USR_ID : "+SecurityLoginInfo.instance().getUserId());
        try{
            // The text grows in two blocks: the platform-specific OS section first, then the JVM
            // property section from getCurrentVMSpecInfo.
            String supportInfo = "";
            //CHECK OS
            @SuppressWarnings("unused")
			String pid = Platform.getCurrentProcessPid();
            // The Windows and non-Windows branches run different command sets, but both start with
            // the same header and collector-version block.
            if(Platform.WINDOWS){
                supportInfo += getWindowsSupportInfo();
            }else {
                supportInfo += getLinuxSupportInfo();
            }
            supportInfo += getCurrentVMSpecInfo();
            // The whole archive is built in memory before any header is set. An exception while
            // collecting or zipping therefore reaches the catch block before any zip bytes are
            // written to the response.
            ByteArrayOutputStream output =getCompressedStream(supportInfo);
            resp.setHeader("Content-Type", "application/octet-stream;");
            resp.setHeader("Content-Disposition", "attachment; filename=support_info.zip");
            resp.setHeader("Content-Description", "Support Info");
            resp.setHeader("X-Frame-Options", "SAMEORIGIN");
            resp.getOutputStream().write(output.toByteArray());
            resp.getOutputStream().flush();
        }catch (Exception e) {
            logger.error(e.getMessage());
            // Fallback response. It still uses an attachment disposition, so the browser downloads
            // the error text as a file instead of showing it.
            try{
            	resp.setHeader("Content-Type", "application/octet-stream;");
            	resp.setHeader("Content-Disposition", "attachment; filename=error_info.txt");
            	resp.setHeader("Content-Description", "Support Download Fail");
            	resp.setHeader("X-Frame-Options", "SAMEORIGIN");
            	resp.getOutputStream().println("Support info download failed.");
            	resp.getOutputStream().println("Error:"+e.getMessage());
            	resp.getOutputStream().flush();
            }catch (Exception e2) {
				logger.error(e2.getMessage(), e2);
			}
        }
    }
    /**
     * Builds an in-memory zip. The first entry, support_info.txt, holds the given text encoded as
     * UTF-8. Each collected file follows, named by its base name only, in this order: master DB
     * file, lsc-site.conf, non-exe files in sbin, the current application log, then one rotated
     * log. Two collected files with the same base name would make putNextEntry throw a
     * ZipException, which is rethrown as IllegalStateException.
     */
    public ByteArrayOutputStream getCompressedStream(String source) throws UnsupportedEncodingException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ByteArrayInputStream input = new ByteArrayInputStream(source.getBytes("UTF-8"));
        List<String> srcFiles = new ArrayList<String>();
        // Each optional file is added only when it exists, so a missing file just leaves its entry
        // out of the archive.
        File masterDB = new File(ApplicationConfigUtil.getHomeDirectory()+"/etc/db/kallista.data");
        if(masterDB.exists()){
            srcFiles.add(masterDB.getAbsolutePath());
        }
        File lscSiteConf = new File(ApplicationConfigUtil.getHomeDirectory()+"/etc/lsc-site.conf");
        if(lscSiteConf.exists()){
            srcFiles.add(lscSiteConf.getAbsolutePath());
        }
        // No extension filter and no recursion: every regular file directly inside sbin is listed,
        // and subdirectories are ignored.
        @SuppressWarnings("static-access")
        List<File> files = (List<File>) FileUtils.listFiles(
                new File(ApplicationConfigUtil.getHomeDirectory()+"/sbin" ) , null, false);
        Iterator<File> iterator = files.iterator();
        while(iterator.hasNext()){
            File f = iterator.next();
            // The extension check ignores case, so "run.EXE" is skipped while "run.sh" and
            // extensionless scripts are kept.
            if(f.exists() && !FilenameUtils.getExtension(f.getName()).equalsIgnoreCase("exe")){
                srcFiles.add(f.getAbsolutePath());
            }
        }
        File systemLog = new File(ApplicationConfigUtil.getApplicationLogFileName());
        if(systemLog.exists()){
            srcFiles.add(systemLog.getAbsolutePath());
        }
        // Collects files under the log root whose names start with "lsc" and end with ".gz". The
        // null directory filter keeps the search to the root itself.
        @SuppressWarnings("static-access")
        List<File> logsfiles = (List<File>) FileUtils.listFiles(
                new File(ApplicationConfigUtil.getApplicationLogRootDirectory()) ,
                new IOFileFilter() {
                    @Override
                    public boolean accept(File file) {
                        String name = file.getName();
                        if (name.startsWith("lsc") && name.endsWith(".gz")) {
                            return true;
                        }
                        return false;
                    }
                    @Override
                    public boolean accept(File dir, String name) {
                        if (name.startsWith("lsc") && name.endsWith(".gz")) {
                            return true;
                        }
                        return false;
                    }
                }, null);
        // Sorts names in descending string order and keeps only the first. The order is by
        // characters, not numbers: "lsc.3.gz" sorts before "lsc.10.gz" because '3' > '1', so
        // lsc.3.gz is the one taken.
        if (logsfiles.size() > 0) {
        	Collections.sort(logsfiles, new FileNameComparator());
            srcFiles.add(logsfiles.get(0).getAbsolutePath());
        }
        // 파일에서 읽어드린 데이터를 out stream 으로 출력하기 위한 임시 변수
        FileInputStream fis = null;
        try {
            // One 1024-byte buffer is reused for the text entry and every file entry. Each write
            // passes only the bytes actually read.
            byte[] buffer = new byte[1024];
            //Zip 파일 생성
            ZipOutputStream zos = new ZipOutputStream(bout);
            //Zip Stream에 파일 관련 정보 write
            zos.putNextEntry(new ZipEntry("support_info.txt"));
            int length;
            // read returns -1 at end of stream, which ends the loop. With a non-empty buffer it
            // does not return 0 here.
            while ((length = input.read(buffer)) > 0) {
                zos.write(buffer, 0, length);
            }
            zos.closeEntry();
            // Every file gets its own entry and is closed right after copying, so only one file
            // handle is open at a time.
            for(int i=0; i<srcFiles.size(); i++) {
                //압축할 파일에 대한 정보를 얻음
                File srcFile= new File(srcFiles.get(i));
                //압축할 파일에 대한 FileInputStream 얻음
                fis = new FileInputStream(srcFile);
                //Zip Stream에 작성
                zos.putNextEntry(new ZipEntry(srcFile.getName()));
                while ((length = fis.read(buffer)) > 0) {
                    zos.write(buffer, 0, length);
                }
                zos.closeEntry();
                //inputStream 닫기
                fis.close();
            }
            // Closing the zip stream writes the central directory. bout holds a readable archive
            // only after this call.
            zos.close();
        } catch (IOException ioe) {
            logger.error("Error creating zip file: " + ioe);
            throw new IllegalStateException("Error creating zip file: " + ioe, ioe);
        }finally{
        	if(fis!=null) {
        		try {
					fis.close();
				} catch (IOException e) {
					logger.error(e.getMessage(), e);
				}
        	}
        }
        return bout;
    }
    /**
     * Builds a jstack command with the "-l" option for this JVM's pid. On Windows the executable
     * path is quoted so that a path with spaces stays one token for cmd.exe.
     */
    private String getJStackCommand(){
        String pid = Platform.getCurrentProcessPid();
        String jstackExec = Platform.getCurrentJStackPath();
        String command="";
        if(Platform.WINDOWS){
            command = "\""+jstackExec+"\" -l "+pid;
        }else{
            command = jstackExec+" -l "+pid;
        }
        return command;
    }
    /**
     * Appends labelled sections in a fixed order. Each section is the standard output of one shell
     * command. The "Java version" section reads standard error, because `java -version` prints
     * there. The first IOException stops the rest: sections gathered so far are kept, followed by
     * an ERROR marker and the message.
     */
    private String getLinuxSupportInfo(){
        StringBuffer sb = new StringBuffer();
        try{
            sb.append("["+new Date()+"]"+" System info").append(separator);
            sb.append("---------------------------------------------------------------").append(separator);
            sb.append(" [LSC]").append(separator);
            sb.append(getLscInfo()).append(separator);
            sb.append("---------------------------------------------------------------").append(separator);
            sb.append(" [Operating system]").append(separator);
            sb.append("---------------------------------------------------------------").append(separator);
            //System info
            sb.append(" [System info]").append(separator);
            sb.append(getResult("cat /etc/issue" , false)).append(separator);
            sb.append(" [System uname]").append(separator);
            sb.append(getResult("uname -a" , false)).append(separator);
            sb.append(" [System os bit]").append(separator);
            sb.append(getResult("getconf LONG_BIT" , false)).append(separator);
            sb.append(" [System cpu]").append(separator);
            sb.append(getResult("cat /proc/cpuinfo" , false)).append(separator);
            sb.append(" [System disk]").append(separator);
            sb.append(getResult("df -h " , false)).append(separator);
            sb.append(" [System memory] ").append(separator);
            sb.append(getResult("cat /proc/meminfo" , false)).append(separator);
            sb.append(" [Virtual memory statistics] ").append(separator);
            sb.append(getResult("vmstat" , false)).append(separator);
            sb.append(" [Top 5 memory eating process] ").append(separator);
            // Works only because getResult runs the command through /bin/sh -c. It sorts ps output
            // numerically in descending order on the fourth column and keeps the top five lines.
            sb.append(getResult("ps auxf | sort -nr -k 4 | head -5 " , false)).append(separator);
            sb.append(" [System Top]").append(separator);
            sb.append(getResult("top -b -n 1" , false)).append(separator);
            sb.append(" [System Port]").append(separator);
            sb.append(getResult("ss -apn" , false)).append(separator);
            sb.append(" [Java version]").append(separator);
            sb.append(getResult("java -version" , true)).append(separator);
        }catch(IOException e){
            logger.error(e.getMessage(), e);
            sb.append("ERROR ---------------------------------------------------");
            sb.append(e.getMessage());
        }
        return sb.toString();
    }
    /**
     * Windows version of the same report, built from systeminfo, wmic and netstat output. It lists
     * both the running JVM's own version properties and the `java -version` output of whichever
     * java is found on the PATH.
     */
    private String getWindowsSupportInfo(){
        StringBuffer sb = new StringBuffer();
        try{
            sb.append("["+new Date()+"]"+" System info").append(separator);
            sb.append("---------------------------------------------------------------").append(separator);
            sb.append(" [LSC]").append(separator);
            sb.append(getLscInfo()).append(separator);
            sb.append("---------------------------------------------------------------").append(separator);
            sb.append(" [Operating system]").append(separator);
            sb.append("---------------------------------------------------------------").append(separator);
            //System info
            sb.append(" [System info]").append(separator);
            sb.append(getResult("systeminfo" , false)).append(separator);
            sb.append(" [System cpu]").append(separator);
            sb.append(getResult("wmic cpu" , false)).append(separator);
            sb.append(" [System disk]").append(separator);
            sb.append(getResult("wmic diskdrive" , false)).append(separator);
            sb.append(getResult("wmic logicaldisk" , false)).append(separator);
            sb.append(" [System memory] ").append(separator);
            sb.append(getResult("wmic memphysical" , false)).append(separator);
            sb.append(" [System java process] ").append(separator);
            sb.append(getResult("wmic process where \"name like 'java%%'\" get name,ProcessID,commandline" , false)).append(separator);
            sb.append(" [System port] ").append(separator);
            sb.append(getResult("netstat -ano" , false)).append(separator);
            sb.append(" [Current Java version]").append(separator);
            sb.append(" - java.specification.version : "+System.getProperty("java.specification.version")).append(separator);
            sb.append(" - java.version : "+System.getProperty("java.version")).append(separator);
            sb.append(" - java.vm.version : "+System.getProperty("java.vm.version")).append(separator);
            sb.append(" - java.runtime.version : "+System.getProperty("java.runtime.version")).append(separator);
            sb.append(" [Default Java version]").append(separator);
            sb.append(getResult("java -version" , true)).append(separator);
        }catch(IOException e){
             logger.error(e.getMessage(), e);
             sb.append("ERROR ---------------------------------------------------");
             sb.append(e.getMessage());
        }
        return sb.toString();
    }
    /**
     * One "lsc.version=<value>" line, placed under the [LSC] heading of both OS reports.
     */
    private String getLscInfo(){
        StringBuffer sb= new StringBuffer();
        sb.append("lsc.version=").append(SystemUtil.getCollectorVersion());
        return sb.toString();
    }
    /**
     * Lists every system property of the running JVM as " - name : value", in the map's iteration
     * order. Any exception is logged and appended as text, so the support file is still produced.
     */
    private String getCurrentVMSpecInfo() {
        StringBuffer sb = new StringBuffer();
        try{
            RuntimeMXBean mx = ManagementFactory.getRuntimeMXBean();
            Map<String, String> properties = mx.getSystemProperties();
            sb.append("[RuntimeMXBean]").append(separator);
            Iterator<Map.Entry<String, String>> iter = properties.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = (Map.Entry<String, String>) iter.next();
                String  name =(String)entry.getKey();
                String  value =(String)entry.getValue();
                sb.append(" - "+ name + " : " +value).append(separator);
            }
        }catch(Exception e){
             logger.error(e.getMessage(), e);
             sb.append("ERROR ---------------------------------------------------");
             sb.append(e.getMessage());
        }
        return sb.toString();
    }
    /**
     * Runs one command and returns only the chosen stream, each line followed by separator. The
     * charset is UTF-8 unless the platform is Windows and the default locale is the Locale.KOREA
     * or Locale.JAPAN constant, which give euc-kr or Shift_JIS. The stream is read until end of
     * file, and the exit code is never checked, so a failing command returns whatever it printed
     * on that stream.
     */
    private String getResult(String command , boolean isErrorStream) throws IOException{
        String charset = "UTF-8";
        Locale thisLocale = Locale.getDefault();
        if(Platform.WINDOWS){
            if (thisLocale == Locale.KOREA){
                charset = "euc-kr";  
            }else if (thisLocale==Locale.JAPAN){
                charset = "Shift_JIS";
            }
        }
        Process p = null;
        Runtime r = Runtime.getRuntime();
        // The launcher is chosen from os.name. "windows 98" contains "windows 9", so it uses
        // command.com. "windows 10" contains "win", so it uses cmd.exe. "linux" matches neither
        // and uses /bin/sh.
        String OS = System.getProperty("os.name").toLowerCase();
        if (OS.indexOf ("windows 9") > -1) {
            p = r.exec ("command.com /c "+ command );
        } else if ((OS.indexOf ("nt") > -1) || (OS.indexOf ("win") > -1)) {
            p = r.exec ("cmd.exe /c "+ command);
        } else {
            // The array form hands the whole command string to sh as one argument, so pipes,
            // quotes and redirection are interpreted by the shell.
            String[] cmd = { "/bin/sh", "-c", command };
            p = r.exec (cmd);
        }
        BufferedReader br = null;
        if(!isErrorStream){
            br = new BufferedReader(new InputStreamReader(p.getInputStream(), charset));
        }else{
          br = new BufferedReader(new InputStreamReader(p.getErrorStream(), charset));
        }
        StringBuffer sb = new StringBuffer();
        String line;
        // readLine strips line terminators, so separator is added back after each line.
        while( ( line = br.readLine() ) != null ){
            sb.append(line).append(separator);
        }
        br.close();
        return sb.toString();
    }

    /**
     * Returns status "s" or "f" with a localized message. Without a pro license it returns "f"
     * before any network call. Otherwise it sends moduleMgmtService's last-update map as request
     * parameters, with no headers, using a 60 s connect and 30 s read timeout. A returnCode of "1"
     * returns "s" with the skip message and stores nothing. Any other code stores the response,
     * and an unsuccessful store yields "f" with an empty message.
     */
    @RequestMapping("/support_module_update.do")
    public @ResponseBody Map<String,Object> supportModuleUpdate(HttpServletRequest req, final HttpServletResponse resp) {
        Map<String,Object> model = new HashMap<String, Object>();
        
        if (!LicenseManager.isProLicense()) {
            model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.require_pro_license", req.getLocale()));
            model.put("status", "f");
            return model;
        }
        
        Map<String, String> headerParams = Maps.newHashMap();
        Map<String, String> requestParams = Maps.newHashMap();
        
        requestParams.putAll(moduleMgmtService.getLastUpdateList());
        
        PacificApi connection = new PacificApi();
        connection.setConnectTimeout(60000);
        connection.setReadTimeout(30000);
        PacificResult response = connection.getAutoDiscernLatestData(headerParams, requestParams);
        
        if (!response.isSuccess()) {
            logger.error("supportModuleUpdate ng. responseCode="+response.getResponseCode()+", message="+response.getMessage());
            
            model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.suppprt.download.error", req.getLocale()));
            model.put("status", "f");
            return model;
        }
        
        // The comparison is string equality on the returned field, so "1" must arrive exactly as
        // that text.
        if (response.getField("returnCode").equals("1")) {
            logger.info("supportModuleUpdate skip.");
            model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.support.module_upd.skip", req.getLocale()));
            model.put("status", "s");
            return model;
        }
        
        if (moduleMgmtService.upsertModuleLatestData(response)) {
            model.put("message", GlobalMessageSourceAccessor.instance().getMessage("lsc.support.module_upd.success", req.getLocale()));
            model.put("status", "s");
        } else {
            model.put("message", "");
            model.put("status", "f");
        }
        
        return model;
    }

    /**
     * Reload plugins
     * @param req
     * @param resp
     */
    @RequestMapping(value="/api/reloadplugin.do", method = RequestMethod.GET)
    public @ResponseBody Map<String,Object> reloadPlugin(HttpServletRequest req, HttpServletResponse resp, Model model) {
        // status starts at "f" and becomes "s" only if loadPlugins returns without throwing. The
        // outcome text, either "Reload completed!" or the exception message, goes under "data",
        // and "message" stays empty.
        String status="f";
        String message="";
        StringBuilder sb = new StringBuilder();
        try {
            // Reload plugins
            logger.info("Reload plugins");
            PluginRegistry.loadPlugins();
            sb.append("Reload completed!");
            status = "s";
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
            sb.append(e.getMessage());
        }

        Map<String,Object> resultMap = new HashMap<String,Object>();

        resultMap.put("status", status);
        resultMap.put("message", message);
        resultMap.put("data", sb.toString());
        return resultMap;
    }

    /**
     * Metrics data
     * 
     * @param req
     * @param res
     * @return
     */
    @RequestMapping(value="/rest/v1/metrics.do", method = RequestMethod.GET)
    public @ResponseBody Map<String, Object> metrics(HttpServletRequest req, HttpServletResponse res) {
        // An absent category gives "", which means the whole store. An absent mode gives
        // MODE_VIEW.
        String category = getParamString(req, "category", "");
        String mode = getParamString(req, "mode", MODE_VIEW); 
        if(mode.equals(MODE_DELETE)) {
            return metricDelete(category);
        } else {
            return metricView(category);    
        }
    }

    /**
     * An empty category clears the whole SharedDataStore; otherwise only that key is removed. The
     * status is "s" in both cases, even when the key did not exist.
     */
    protected Map<String, Object> metricDelete(String category) {
        Map<String, Object> model = new HashMap<>();
        
        if(StringUtils.isEmpty(category)) {
            SharedDataStore.clear();
        } else {
            SharedDataStore.remove(category);
        }
        
        model.put("status", "s");
        
        return model;
    }

    /**
     * An empty category returns the whole store as JSON, with its "syslog-excl" list pruned first.
     * A category with no stored value returns an empty JSONObject. "syslog-excl" is pruned before
     * return. Any other category returns the stored object as is.
     */
    protected Map<String, Object> metricView(String category) {
        Map<String, Object> model = new HashMap<>();

        if(StringUtils.isEmpty(category)) {

            model.put("metrics", refreshMetrics(SharedDataStore.toJson()));
        }
        else {
            Object o = SharedDataStore.get(category);
            if(o == null) {
                model.put("metrics", new JSONObject());
            } 
            else if (category.equals("syslog-excl")) {

                // The stored list is copied into a new list, so removals happen on the copy. The
                // stored value changes only when refreshSyslogMetrics puts the pruned copy back.
                List<SyslogMessage> list = Lists.newArrayList();
                
                // The value stored under "syslog-excl" must be a List of SyslogMessage, or this
                // cast fails with ClassCastException.
                list.addAll((List<SyslogMessage>)o);
                
                model.put("metrics", refreshSyslogMetrics(list));
            }
            else {
                model.put("metrics", o);
            }
        }
        return model;
    }


    /**
     * 갱신: SyslogExclude 메트릭 정보를 갱신할 필요가 있는지 체크하고 
     * 필요한 경우에만 갱신한다.
     * @param source
     * @return
     */
    protected JSONObject refreshMetrics(JSONObject source) {


        // Scans the JSON keys for "syslog-excl" and replaces that value with the pruned list.
        // Putting a new value under an existing key of this HashMap-based JSONObject is not a
        // structural change, so the key iterator stays valid.
        Iterator<String> iter = source.keySet().iterator();

        while (iter.hasNext()) {

            String key = iter.next();

            if (!key.equals("syslog-excl")) {
                continue;
            }

            List<SyslogMessage> sysExclList = (List<SyslogMessage>) source.get(key);

            // A null value ends the scan. Only one key can match, so stopping here skips nothing
            // else.
            if (sysExclList == null) {
                break;
            }

            sysExclList = refreshSyslogMetrics(sysExclList);

            // The refreshed list is stored back under the exact key "syslog-excl".
            source.put("syslog-excl", sysExclList);
        }

        return source;
    }

    /**
     * syslog_excl 관련된 메트릭 정보를 갱신한다.
     * 유효한 데이터만 리턴한다.
     *  
     * 유효 데이터 판단 기준 
     * 1) SharedDataStore에 데이터를 저장할 때 등록된 기간이 만료되면 제거
     * 2) syslog 상세 설정값이 변경되었을 때 변경 이전의 데이터는 사용되지 않으므로 제거
     * 3) syslog 건이 삭제되었을 때 삭제 이전 데이터는 사용되지 않으므로 제거
     * 
     * @param sysExclList
     * @return
     */
    protected List<SyslogMessage> refreshSyslogMetrics(List<SyslogMessage> sysExclList) {

        // The expiry window in seconds comes from the "metric_expire_tm" setting, falling back to
        // 86400.
        int expireTimeSec = ApplicationConfigUtil.getIntValue("metric_expire_tm", DEFAULT_EXPIRE_TIME_SEC);

        // Entries to drop are collected first and removed after the loop, because removing from
        // sysExclList inside the for-each would throw ConcurrentModificationException.
        List<SyslogMessage> removeKey = Lists.newArrayList();

        for (SyslogMessage sysExcl : sysExclList) {

            // The cheap expiry test runs first. Expired entries skip the filter check and its
            // regex compilation.
            boolean expired = isExpiredData(sysExcl, expireTimeSec);

            if (expired) {
                removeKey.add(sysExcl);

                continue;
            }

            boolean needToDelete = isNeedToDeleteSyslogMetricData(sysExcl);

            if (needToDelete) {
                removeKey.add(sysExcl);
            }
        }

        // The store is rewritten only when at least one entry was dropped. The lock on
        // SharedDataStore.class only coordinates with other code that locks the same monitor.
        if (removeKey.size() > 0) {

            for (SyslogMessage obj : removeKey) {
                // remove(Object) drops the first element that equals obj, so each collected entry
                // removes one occurrence.
                sysExclList.remove(obj);
            }

            synchronized (SharedDataStore.class) {

                SharedDataStore.put("syslog-excl", sysExclList);

                return sysExclList;
            }
        }
        return sysExclList;
    }

    /**
     * 기간이 지난 데이터인지 확인
     * 
     * @param sysExcl
     * @param expireTimeSec
     * @return
     */
    protected boolean isExpiredData(SyslogMessage sysExcl, int expireTimeSec) {
        // A null timestamp is never treated as expired, and a timestamp that fails to parse is
        // logged and also kept. The difference is absolute, so a timestamp far enough in the
        // future expires too. With 86400: a timestamp 25 hours old gives 90000 > 86400 → true,
        // while exactly 24 hours gives 86400 → false.
        String timestampStr = sysExcl.getTimestamp();

        if (timestampStr == null) {
            return false;
        }

        try {
            Date nowDate = new Date();
            Date regDate = DateUtil.stringToDate(timestampStr, "yyyy-MM-dd HH:mm:ss");
            long diffInMillies = Math.abs(nowDate.getTime() - regDate.getTime());
            // The conversion truncates. For example, 86400999 ms becomes 86400 s, which still
            // counts as not expired.
            long diff = TimeUnit.SECONDS.convert(diffInMillies, TimeUnit.MILLISECONDS);

            if (diff <= expireTimeSec) {
                return false;
            }
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);

            return false;
        }

        return true;
    }


    /**
     * syslog message를 분석했을 때, syslog_exclude 카운트 값에 반영되어야 하는 로그인지를 판단해서
     * true 반환, 그렇지 않으면 false 반환
     * 
     * @param sysExcl
     * @return
     */
    protected boolean isNeedToDeleteSyslogMetricData(SyslogMessage sysExcl) {

        // The method returns true when some candidate application's include keyword matches the
        // message, or when candidates exist and none defines include keywords.
        // refreshSyslogMetrics removes the entry in those cases. It returns false, keeping the
        // entry, when the device has no syslog applications, when no application survives the
        // facility/priority and exclude-keyword filtering, or when include keywords exist but none
        // matches.
        String deviceIp = sysExcl.getDeviceIp();
        List<SyslogApplicationMgmtVO> syslogList = SyslogApplicationManager.instance().getSyslogReceive(deviceIp);
        if(syslogList==null || syslogList.size()==0){
            return false;
        }

        // Sorts the device's applications by registration date, oldest first, in place. A date
        // that fails to parse is logged, and that pair compares as equal (0).
        Collections.sort(syslogList, new Comparator<SyslogApplicationMgmtVO>() {
            public int compareSyslogApps(SyslogApplicationMgmtVO syslogApp1, SyslogApplicationMgmtVO syslogApp2) {
                Date date1 =null,date2=null;
                try{
                    date1 = DateUtils.parseDate(syslogApp1.getRegDate(), "yyyy-MM-dd HH:mm:ss");
                    date2 = DateUtils.parseDate(syslogApp2.getRegDate(), "yyyy-MM-dd HH:mm:ss");
                    return date1.compareTo(date2);
                }catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
                return 0;
            }
            @Override
            public int compare(SyslogApplicationMgmtVO application1,  SyslogApplicationMgmtVO application2) {
                return compareSyslogApps(application1, application2);
            }
        });


        String syslogMessage = sysExcl.getMessage();
        Integer facility = sysExcl.getFacility();
        Integer level = sysExcl.getLevel();


        List<SyslogApplicationMgmtVO> candidateList = Lists.newArrayList();

        // First pass: an application is a candidate only if its facility list contains the message
        // facility and its priority list contains the message level. For example, facility 4 with
        // level 6 needs 4 among the facilities and 6 among the priorities. It must also have no
        // exclude keyword that matches.
        for(SyslogApplicationMgmtVO syslogApp : syslogList) {
            SyslogOptionMgmtVO syslogOpt = syslogApp.getOption();

            //Syslog App에 지정된 필터를 1차적으로 적용해서 대상 데이터 추출
            if(syslogOpt.getFacilities().contains(facility) && syslogOpt.getPriorities().contains(level)){
                //제외 메시지 조건이 걸린 건은 제외
                boolean isExclude = false;
                List<String> excFilters = syslogOpt.getExcFilters();
                for(String keyword : excFilters) {
                    // Keywords are regular expressions tested with find(), so a match anywhere in
                    // the message counts. When the flag is 1, "(?i)" is prefixed, so "error" also
                    // matches "ERROR". An invalid keyword throws PatternSyntaxException out of
                    // this method.
                    if(syslogOpt.getExcCaseInsensitive()==1){
                        keyword = "(?i)"+keyword;
                    }
                    Pattern p = Pattern.compile(keyword , Pattern.MULTILINE|Pattern.DOTALL|Pattern.UNICODE_CASE);
                    Matcher m = p.matcher(syslogMessage);
                    if(m.find()){
                        isExclude = true;
                        break;
                    }
                }
                if(!isExclude){
                    candidateList.add(syslogApp);
                }
            }
        }
        if(candidateList.isEmpty()){
            return false;
        }


        // Becomes true as soon as any candidate has at least one include keyword, even if that
        // keyword does not match.
        boolean hasIncludeFilterSetting = false;

        for(SyslogApplicationMgmtVO syslogApp : candidateList){
            SyslogOptionMgmtVO syslogOpt = syslogApp.getOption();
            boolean isTarget = false;
            List<String> filters = syslogOpt.getFilters();
            for(String keyword : filters) {
                hasIncludeFilterSetting = true;
                if(syslogOpt.getCaseInsensitive()==1){
                    keyword = "(?i)"+keyword;
                }
                Pattern p = Pattern.compile(keyword , Pattern.MULTILINE|Pattern.DOTALL|Pattern.UNICODE_CASE);
                Matcher m = p.matcher(syslogMessage);
                if(m.find()){
                    isTarget = true;
                    break;
                }
            }

            if(isTarget){
                return true;
            }
        }
        // At least one include keyword was configured and none matched, so the entry is kept.
        if(hasIncludeFilterSetting){
            //받을 Application은 있지만 제외 메시지에 걸린 case를 제거하고 나니 정보가 없어서 count하지 않아도 되는 경우
            return false;
        }
        // Candidates exist, but none of them configures include keywords, so every candidate would
        // accept the message.
        return true;
    }
    /**
     * Raw Comparator that orders File objects by name, descending (o2 compared to o1). For
     * example, "lsc.b.gz" comes before "lsc.a.gz". Its arguments are cast to File, so it only
     * works on lists of File.
     */
    class FileNameComparator implements Comparator {
    	public int compareFileNames(File o1, File o2) {
    		return ((File) o2).getName().compareTo(((File) o1).getName());
    	}
		public int compare(Object o, Object o1) {
			return compareFileNames((File) o, (File) o1);
		}
    }
}
