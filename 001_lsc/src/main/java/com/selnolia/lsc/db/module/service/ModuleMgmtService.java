/*
 * Keeps a SQLite module catalogue that is stored on disk as a password-protected zip archive. On
 * first construction the archive is unpacked into a fresh temp directory, a MyBatis client is
 * built against the extracted module.data, and the web application's SQL script is run on it. The
 * select methods read makers, devices, OS entries and monitoring items through that shared static
 * client. upsertModuleLatestData writes incoming JSON lists in batches and re-zips module.data
 * over the archive, and deleteModuleTmpDirectory closes the pool and removes the temp directory.
 */
package com.selnolia.lsc.db.module.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selnolia.lsc.db.module.vo.ModuleMgmtVO;
import com.selnolia.lsc.db.mybatis.SqlMapClient;
import com.selnolia.lsc.monitor.plugin2.ZipPasswordProvider;
import com.selnolia.lsc.service.pacific.PacificResult;
import com.selnolia.lsc.utils.db.SqlScriptRunner;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.utils.system.ApplicationUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.servlet.ServletContext;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.io.FileUtils;
import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.ibatis.session.SqlSession;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ModuleMgmtService {
  private static final Logger logger = LogManager.getLogger(ModuleMgmtService.class);

  /**
   * Only the starting value of the URL in getSession; whenever a client is built there, it is
   * replaced by the extracted copy inside the temp directory.
   */
  private final String DB_PATH = ApplicationConfigUtil.getHomeDirectory() + "/etc/db/module.data";
  /**
   * Prefixed to the absolute temp directory path to form the SQLite JDBC URL of the extracted
   * database.
   */
  private final String JDBC_URL = "jdbc:sqlite:/";

  private final String mybatisResource = "com/selnolia/lsc/db/module/sqlmap/config.xml";

  /**
   * Set by extractModuleDB and read by getSession, zipOutputStreamModuleDB and
   * deleteModuleTmpDirectory; stays null if extraction stopped because module.info was missing.
   */
  private static String tempDirectoryPath = null;

  /**
   * Set before extraction is attempted, so a failed or skipped extraction is not retried by later
   * constructions in the same class loader.
   */
  private static boolean init = false;

  public ModuleMgmtService() {
    initialize();
  }

  private void initialize() {
    // Locking on the class makes concurrent constructors run extraction and table setup at most
    // once.
    synchronized (ModuleMgmtService.class) {
      if( !init ) {
        init = true;
        // The schema script only runs when extraction reported success; if module.info is absent,
        // no client is created and each query method logs the failure and returns its empty
        // default.
        if( extractModuleDB()) {
          try(SqlSession session = getSession()) {
            initTables(session.getConnection());
          } catch (Exception e) {
            logger.error(e.getMessage(), e);
          }
        }
      }
    }
  }

  private void initTables(Connection conn) {
    // Outside a servlet container the context is null and no schema script is run.
    ServletContext ctx = ApplicationUtil.getServletContext();
    if(ctx != null) {
      String sqlFile = null;
      String template = "/WEB-INF/config/module.sql";

      String repoPath = ctx.getRealPath("/");
      sqlFile = repoPath + template;
      SqlScriptRunner.runSqlFile(conn, sqlFile);
    }
  }

  /**
   * Shared by every instance and by the static cleanup method; it is created only by getSession,
   * which is called only under the class lock in initialize.
   */
  private static volatile SqlMapClient s_sqlMapClient = null;
  /**
   * Builds the client once, pointing the jdbc.url property at module.data inside the temp
   * directory, then opens a new session from it.
   */
  private SqlSession getSession() throws Exception {
    String dbPath = DB_PATH;

    if(s_sqlMapClient == null) {
      dbPath = JDBC_URL + tempDirectoryPath + "/module.data";
      
      Properties properties = new Properties();
      properties.put("jdbc.url", dbPath);
      s_sqlMapClient = new SqlMapClient(mybatisResource, properties);
    }

    return s_sqlMapClient.getSqlSession();
  }

  /**
   * Same fallback logic as selectMonItemList, but rows come back as string maps.
   */
  public List<Map<String, String>> selectMapMonItemList(ModuleMgmtVO paramVO) {
    List<Map<String, String>> voList = Lists.newArrayList();

    try(SqlSession session = s_sqlMapClient.getSqlSession()) {
      voList = session.selectList("module.sql.getMapMonItemList", paramVO);

      // 해당 제조사/장비에 대한 데이터가 없으면 기본값(-1)으로 조회한다.
      if(voList == null || voList.size() == 0) {
        // The caller's VO is changed in place, so after a fallback it holds -1 for maker and
        // device.
        paramVO.setDeviceMakerId(-1L);
        paramVO.setDeviceCodeId(-1L);

        voList = session.selectList("module.sql.getMapMonItemList", paramVO);
      }
    } catch(Exception e) {
      // Only the message is logged; the caller receives the empty list created above if the first
      // query failed.
      logger.error(e.getMessage());
    }

    return voList;
  }

  /**
   * Runs the item query for the given maker and device, and repeats it with the -1 defaults when
   * nothing matched.
   */
  public List<ModuleMgmtVO> selectMonItemList(ModuleMgmtVO paramVO) {
    List<ModuleMgmtVO> voList = Lists.newArrayList();

    try(SqlSession session = s_sqlMapClient.getSqlSession()) {
      voList = session.selectList("module.sql.getMonItemList", paramVO);

      // 해당 제조사/장비에 대한 데이터가 없으면 기본값(-1)으로 조회한다.
      if(voList == null || voList.size() == 0) {
        paramVO.setDeviceMakerId(-1L);
        paramVO.setDeviceCodeId(-1L);

        voList = session.selectList("module.sql.getMonItemList", paramVO);
      }
    } catch(Exception e) {
      logger.error(e.getMessage());
    }

    return voList;
  }

  public ModuleMgmtVO selectMonItemParam(ModuleMgmtVO paramVO) {
    ModuleMgmtVO vo = new ModuleMgmtVO();

    try(SqlSession session = s_sqlMapClient.getSqlSession()) {
      // MyBatis selectOne yields null when no row matches and throws when more than one does; in
      // the throwing case the empty VO created above is returned.
      vo = session.selectOne("module.sql.getMonItemParam", paramVO);
    } catch(Exception e) {
      logger.error(e.getMessage());
    }

    return vo;
  }

  /**
   * The three lookup methods below each run one query with the given map and return an empty list
   * on error.
   */
  public List<Map<String, String>> selectDeviceMakerList(Map<String, String> paramVO) {
    List<Map<String, String>> voList = Lists.newArrayList();

    try(SqlSession session = s_sqlMapClient.getSqlSession()) {
      voList = session.selectList("module.sql.getMaker", paramVO);
    } catch(Exception e) {
      logger.error(e.getMessage());
    }

    return voList;
  }

  public List<Map<String, String>> selectDeviceCodeList(Map<String, String> paramVO) {
    List<Map<String, String>> voList = Lists.newArrayList();

    try(SqlSession session = s_sqlMapClient.getSqlSession()) {
      voList = session.selectList("module.sql.getDevice", paramVO);
    } catch(Exception e) {
      logger.error(e.getMessage());
    }

    return voList;
  }

  public List<Map<String, String>> selectDeviceOSList(Map<String, String> paramVO) {
    List<Map<String, String>> voList = Lists.newArrayList();

    try(SqlSession session = s_sqlMapClient.getSqlSession()) {
      voList = session.selectList("module.sql.getOs", paramVO);
    } catch(Exception e) {
      logger.error(e.getMessage());
    }

    return voList;
  }

  // module.info파일을 임시 디렉터리에 Unzip한다.
  private boolean extractModuleDB() {
    // The encrypted archive lives beside DB_PATH; without it the method reports failure and
    // nothing is extracted.
    String modulePath = ApplicationConfigUtil.getHomeDirectory() + "/etc/db/module.info";

    File moduleDB = new File(modulePath);
    if( !moduleDB.exists() ) {
      return false;
    }

    // A random UUID subdirectory under the system temp directory, so each extraction gets its own
    // location.
    tempDirectoryPath = new File(FileUtils.getTempDirectoryPath(), UUID.randomUUID().toString()).getAbsolutePath();

    File unzipFolder = new File(tempDirectoryPath);
    if(!unzipFolder.exists()) {
      // A failed mkdirs is only logged; the extraction below is still attempted.
      boolean b = unzipFolder.mkdirs();

      if( !b ) {
        logger.error("[" + unzipFolder.getAbsolutePath() +"] cannot create.");
      }
    }

    try {
      File zipArchiveFile = new File(moduleDB.getAbsolutePath());
      try {
        ZipFile zipFile = new ZipFile(zipArchiveFile);
        // The password is supplied only when the archive reports encryption, so a plain zip also
        // extracts.
        if(zipFile.isEncrypted()) {
          zipFile.setPassword(ZipPasswordProvider.getPassword());
        }
        zipFile.extractAll(tempDirectoryPath);
      } catch( ZipException e) {
        logger.error(e.getMessage(), e);
      }
    } catch( Exception e ) {
      logger.error(e.getMessage(), e);
      return false;
    }

    return true;
  }

  // 임시 디렉터리의 module.data를 zip로 압축해서 module.info로 저장한다.
  private boolean zipOutputStreamModuleDB() {
    String modulePath = ApplicationConfigUtil.getHomeDirectory() + "/etc/db/module.info";
    File moduleDB = new File(modulePath);
    if( !moduleDB.exists() ) {
      return false;
    }

    // Points at the extracted database file itself; if it has been removed, no archive is written.
    File unzipFolder = new File(tempDirectoryPath + "/module.data");
    if(!unzipFolder.exists()) {
      return false;
    }

    ZipParameters parameters = new ZipParameters();
    parameters.setPassword(ZipPasswordProvider.getPassword());
    parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);	//Set compression method
    parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);//Set the compression level

    parameters.setEncryptFiles(true);					//Set the encryption flag to true
    parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);//Set the encryption method to standard Zip Encryption
    parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);	//Set AES key strength

    // The temporary archive sits next to module.info, so the later move stays in the same
    // directory.
    File tmpDB = new File(modulePath + ".tmp");
    ZipOutputStream outputStream = null;
    try {
      // The archive is written to a temporary file first, so module.info is replaced only after
      // the whole archive has been written.
      outputStream = new ZipOutputStream(new FileOutputStream(tmpDB));
      // Work list for a depth-first walk; for the single module.data file the loop runs exactly
      // once.
      LinkedList<File> remained = Lists.newLinkedList();
      remained.add(unzipFolder);
      while(!remained.isEmpty()) {
        File file = remained.pollFirst();

        // Each entry gets its own copy of the parameters rather than sharing one object across
        // entries.
        outputStream.putNextEntry(file, (ZipParameters)parameters.clone());
        if(file.isDirectory() ) {
          // Children are inserted at the front, so a directory's contents are written before its
          // siblings.
          remained.addAll(0, Arrays.asList(file.listFiles()));
        } else {
          try(InputStream inputStream = new FileInputStream(file)) {
            // Copies the file in 4096-byte chunks; read returns -1 at end of file.
            byte[] readBuff = new byte[4096];
            int readLen = -1;
            while( (readLen=inputStream.read(readBuff)) != -1) {
              outputStream.write(readBuff, 0, readLen);
            }
          } catch( Exception e ) {
            logger.error(e.getMessage(), e);
            // Returning here leaves module.info untouched, and the finally block closes the stream
            // and deletes the partial temp archive.
            return false;
          }
        }
        outputStream.closeEntry();
      }
      outputStream.finish();
      outputStream.close();
      // Cleared so the finally block does not close the stream a second time.
      outputStream = null;
      // Replaces the archive only after the new one has been fully written and closed.
      Files.move(tmpDB.toPath(), moduleDB.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } catch(Exception e) {
      logger.error(e.getMessage(), e);
      return false;
    } finally {
      if( outputStream != null ) {
        try {
          outputStream.close();
        } catch( IOException e) {
        }
      }
      outputStream = null;
      // Runs on every path; after a successful move there is no temp file left, and after a
      // failure the partial one is removed.
      tmpDB.delete();
    }

    return true;
  }

  /**
   * Static so it can run at shutdown without an instance; does nothing if no temp directory was
   * ever recorded.
   */
  public static void deleteModuleTmpDirectory() {
    if( tempDirectoryPath == null || tempDirectoryPath.isEmpty() ) {
      return;
    }

    File unzipFolder = new File(tempDirectoryPath);
    if(unzipFolder.exists()) {
      try {
        // 디렉터리 삭제 전에 connection pool을 닫는다.
        PooledDataSource dataSource = (PooledDataSource) s_sqlMapClient.getSessionFactory().getConfiguration().getEnvironment().getDataSource();
        dataSource.forceCloseAll();

        FileUtils.deleteDirectory(unzipFolder);
      } catch(Exception e ) {
        logger.error(e.getMessage(), e);
      }
    }
  }

  /**
   * Each query returns a single string per table; a table with no result leaves null under its
   * key, and on error the map may be partly filled or empty.
   */
  public Map<String, String> getLastUpdateList() {
    Map<String, String> result = Maps.newHashMap();

    try(SqlSession session = s_sqlMapClient.getSqlSession()) {
      String makerLastUpdate = session.selectOne("module.sql.getMakerLastUpdate");
      String deviceLastUpdate = session.selectOne("module.sql.getDeviceLastUpdate");
      String osLastUpdate = session.selectOne("module.sql.getOsLastUpdate");
      String moduleLastUpdate = session.selectOne("module.sql.getModuleLastUpdate");
      String itemLastUpdate = session.selectOne("module.sql.getItemLastUpdate");
      String settingLastUpdate = session.selectOne("module.sql.getSettingLastUpdate");
      String collectSettingLastUpdate = session.selectOne("module.sql.getCollectSettingLastUpdate");

      result.put("makerLastUpdate", makerLastUpdate);
      result.put("deviceLastUpdate", deviceLastUpdate);
      result.put("osLastUpdate", osLastUpdate);
      result.put("moduleLastUpdate", moduleLastUpdate);
      result.put("itemLastUpdate", itemLastUpdate);
      result.put("settingLastUpdate", settingLastUpdate);
      result.put("collectSettingLastUpdate", collectSettingLastUpdate);
    } catch(Exception e) {
      logger.error(e.getMessage());
    }

    return result;
  }

  public boolean upsertModuleLatestData(PacificResult data) {
    boolean result = false;

    try(SqlSession session = s_sqlMapClient.getSqlSession()) {
      Gson gson = new Gson();
      // 업데이트된 데이터가 있는지 여부
      // true: module.data를 다시 zip해서 module.info에 반영한다.
      boolean zipFlg = false;
      // Rows per upsert statement; for example 2500 makers are sent as batches of 1000, 1000 and
      // 500.
      int targetSize = 1000;
      // Every field is parsed as a JSON array of objects into a list of string-keyed maps.
      Type type = new TypeToken<List<Map<String, Object>>>(){}.getType();

      List<Map<String, Object>> makerList = gson.fromJson(data.getField("makerList"), type);
      List<Map<String, Object>> deviceList = gson.fromJson(data.getField("deviceList"), type);
      List<Map<String, Object>> osList = gson.fromJson(data.getField("osList"), type);

      List<Map<String, Object>> moduleList = gson.fromJson(data.getField("moduleList"), type);
      List<Map<String, Object>> itemList = gson.fromJson(data.getField("itemList"), type);
      List<Map<String, Object>> settingList = gson.fromJson(data.getField("settingList"), type);

      List<Map<String, Object>> collectSettingList = gson.fromJson(data.getField("collectSettingList"), type);

      // Tables are upserted in the fixed order maker, device, OS, module, item, setting, collect
      // setting.
      if(!makerList.isEmpty()) {
        List<List<Map<String, Object>>> splitList = ListUtils.partition(makerList, targetSize);
        // [제조사], update
        for(List<Map<String, Object>> parts : splitList) {
          session.insert("module.sql.upsertMaker", parts);
        }
        zipFlg = true;
      }

      if(!deviceList.isEmpty()) {
        List<List<Map<String, Object>>> splitList = ListUtils.partition(deviceList, targetSize);
        // [장비명], update
        for(List<Map<String, Object>> parts : splitList) {
          session.insert("module.sql.upsertDevice", parts);
        }
        zipFlg = true;
      }

      if(!osList.isEmpty()) {
        List<List<Map<String, Object>>> splitList = ListUtils.partition(osList, targetSize);
        // [OS], update
        for(List<Map<String, Object>> parts : splitList) {
          session.insert("module.sql.upsertOs", parts);
        }
        zipFlg = true;
      }

      if(!moduleList.isEmpty()) {
        List<List<Map<String, Object>>> splitList = ListUtils.partition(moduleList, targetSize);
        // [모듈], update
        for(List<Map<String, Object>> parts : splitList) {
          session.insert("module.sql.upsertModule", parts);
        }
        zipFlg = true;
      }

      if(!itemList.isEmpty()) {
        List<List<Map<String, Object>>> splitList = ListUtils.partition(itemList, targetSize);
        // [모듈 아이템], update
        for(List<Map<String, Object>> parts : splitList) {
          session.insert("module.sql.upsertItem", parts);
        }
        zipFlg = true;
      }

      if(!settingList.isEmpty()) {
        List<List<Map<String, Object>>> splitList = ListUtils.partition(settingList, targetSize);
        // [임계치 표준감오], update
        for(List<Map<String, Object>> parts : splitList) {
          session.insert("module.sql.upsertSetting", parts);
        }
        zipFlg = true;
      }

      if(!collectSettingList.isEmpty()) {
        // [수집주기 표준감오], update
        session.insert("module.sql.upsertCollectSetting", collectSettingList);
        zipFlg = true;
      }

      // 업데이트된 데이터가 있다면 module.data를 zip해서 module.info에 반영한다.
      if(zipFlg) {
        // The archive is rewritten only when at least one list had rows; when all lists are empty
        // the result is true and module.info is left as it is.
        if(zipOutputStreamModuleDB()) {
          result = true;
        } else {
          result = false;
        }
      } else {
        result = true;
      }
    } catch(Exception e) {
      // Any exception, including one during parsing or an upsert, leaves the result false.
      logger.error(e.getMessage(), e);
    }

    return result;
  }
}
