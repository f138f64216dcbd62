/*
 * Runs one WQL query through WmiQueryObject, giving it a fresh temp file path for the results. It
 * returns the parsed JSON reply with that path added under save_path. runQuery stores the given
 * configuration in a field, so a second concurrent call on the same instance would replace it
 * mid-run.
 */
package com.selnolia.lsc.monitor.func.wmi;

import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.io.File;
import java.util.UUID;

import renlavel.WmiQueryObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class WmiQueryRunner {

    private static Logger log = LogManager.getLogger(WmiQueryRunner.class);

    private WmiPollingConfig config = null;

    public JSONObject runQuery(WmiPollingConfig wmiConfig, int watchDogTimeout) throws Exception {
        this.config = wmiConfig;

        // WMI 설정 정보
        String userId = this.config.getUserId();
        String userPassword = this.config.getPassword();
        String domain = this.config.getDomain();
        String serverIp = this.config.getIpAddress();

        String collectId = this.config.getCollectId() + "";

        // WQL
        String wql = this.config.getWql();

        int maxRowCount = this.config.getMaxRowCount();

        // 결과 파일 생성
        String saveFilePath = createTempFilePath(collectId, "json");

        WmiQueryObject wmiQuery = new WmiQueryObject(domain, serverIp, userId, userPassword);

        // The reply string must parse to a JSON object; any other JSON value fails the cast with
        // ClassCastException.
        String responseStr = wmiQuery.Run(saveFilePath, wql, maxRowCount, watchDogTimeout);
        JSONParser parser = new JSONParser();
        JSONObject response = (JSONObject) parser.parse(responseStr);
        // save_path is the path this runner chose, added after parsing.
        response.put("save_path", saveFilePath);
        return response;
    }

    protected String createTempFilePath(String prefix, String ext) {
        // Locks on the WmiCollector class, so directory creation is serialized with any other code
        // holding that lock. Only a path is built; the file itself is not created here. Example:
        // prefix '12' and ext 'json' give <home>/temp/12-<uuid>.json.
        synchronized (WmiCollector.class) {
            File tmpDir = new File(ApplicationConfigUtil.getHomeDirectory(), "temp");
            if (!tmpDir.exists()) {
                tmpDir.mkdirs();
            }

            String tmpDirName = tmpDir.getAbsolutePath();

            File tempFile = new File(tmpDirName, prefix + "-" + UUID.randomUUID().toString() + "." + ext);

            return tempFile.getAbsolutePath();
        }
    }
}
