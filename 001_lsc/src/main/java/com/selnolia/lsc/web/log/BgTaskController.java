/*
 * Serves HTTP endpoints for a user's background tasks: registering a CSV export (kind 1) or cloud
 * resend (kind 2) from the current search parameters, listing tasks with progress, result files
 * and a readable search condition, cancelling, rerunning and deleting a task, bulk-deleting
 * completed tasks, and downloading result files with HTTP Range support. Registration stores a
 * BgTaskVO through BgTaskMgmtService and only then hands its job ID to the BgTaskEngine singleton.
 * Cancel, rerun and delete first check the engine's in-memory state for the job and then apply the
 * matching database update. Task lookups are scoped to the logged-in user's ID, and status 2 is
 * the only state whose result files are listed, downloaded or bulk-deleted. JSON responses carry
 * status "s" or "f" plus a localized message.
 */
package com.selnolia.lsc.web.log;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.db.bgtask.service.BgTaskMgmtService;
import com.selnolia.lsc.db.bgtask.vo.BgTaskVO;
import com.selnolia.lsc.security.SecurityLoginInfo;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.web.cmm.BaseController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * バックグラウンドタスク（重いダウンロード）のコントローラー.
 */
@Controller
public class BgTaskController extends BaseController {
    /** ロガー */
    private Logger logger = LogManager.getLogger(BgTaskController.class);
    /** タスク操作の監査ログ */
    private static final Logger auditLogger = LogManager.getLogger("com.selnolia.lsc.bgtask.audit");
    /** バックグラウンドタスクサービス */
    private final BgTaskMgmtService bgTaskService = new BgTaskMgmtService();
    /** データコントローラー（検索条件のパース処理を再利用） */
    private final DataController dataController = new DataController();
    /** 検索条件の条件種別ごとのメッセージキー（タスク一覧の表示ラベル） */
    private static final Map<String, String> SEARCH_CONDITION_TYPE_MESSAGE_KEYS = buildSearchConditionTypeMessageKeys();
    /** 検索条件（conditionJson）のパース用 ObjectMapper（未知プロパティ無視） */
    private static final ObjectMapper CONDITION_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    /** パートファイル名（..._partN.csv）からの番号抽出用 */
    private static final Pattern PART_NUMBER_PATTERN = Pattern.compile("_part(\\d+)\\.");


    /**
     * 条件種別コードと表示ラベルメッセージキーの対応表を生成する.
     *
     * @return 条件種別コードとメッセージキーのマップ
     */
    private static Map<String, String> buildSearchConditionTypeMessageKeys() {
        // Maps the condType codes "1" to "8" to label message keys; a code not in this map gets an
        // empty label in buildSearchConditionDisplay.
        Map<String, String> map = Maps.newHashMap();
        map.put("1", "lsc.title.search.cond.accord.part");
        map.put("2", "lsc.title.search.cond.accord.part.not");
        map.put("3", "lsc.title.search.cond.accord.all");
        map.put("4", "lsc.title.search.cond.accord.all.not");
        map.put("5", "lsc.title.search.cond.accord.front");
        map.put("6", "lsc.title.search.cond.accord.rear");
        map.put("7", "lsc.title.search.cond.accord.regx");
        map.put("8", "lsc.title.search.cond.accord.regx.not");
        return map;
    }


    /**
     * コンストラクタ.
     * バックグラウンドタスクエンジンを初期化する.
     */
    public BgTaskController() {
        // Building the engine here starts its worker pool and purge schedule when the controller
        // is created, so expired tasks are purged even if nobody registers a task.
        BgTaskEngine.instance();
    }


    /**
     * ログイン中ユーザーのIDを取得する.
     *
     * @return ログイン中ユーザーのID
     */
    private String loginUser() {
        // This string is the owner key stored at registration and compared with equals() in every
        // ownership check.
        return String.valueOf(SecurityLoginInfo.instance().getUserId());
    }


    /**
     * CSVバックグラウンドダウンロードの登録処理.
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return 結果マップ（status, message）
     */
    @RequestMapping(value="/log/bgTaskRegisterCsv.do", method=RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> registerCsv(HttpServletRequest request, HttpServletResponse response) {
        // Kind 1 is the only kind whose file name and result files are shown in the task list.
        return register(request, response, 1);
    }


    /**
     * cloud送信再試行の登録処理.
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return 結果マップ（status, message）
     */
    @RequestMapping(value="/log/bgTaskRegisterResend.do", method=RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> registerResend(HttpServletRequest request, HttpServletResponse response) {
        // Kind 2 is rejected in register when the search period includes today.
        return register(request, response, 2);
    }


    /**
     * タスク登録共通処理.
     * 検索条件の検証、重複チェック、登録、実行エンジンへの投入を行う.
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @param jobKind ジョブ種別（1:CSV / 2:再送）
     * @return 結果マップ（status, message）
     */
    private Map<String, Object> register(HttpServletRequest request, HttpServletResponse response, int jobKind) {
        // Steps run in order: parse the search parameters, require a collect ID, apply the resend
        // date rule, build the task, check for duplicates, insert, then submit to the engine. Any
        // exception along the way returns the generic register-failure message.
        Map<String, Object> model = new HashMap<String, Object>();

        try {
            // 検索条件の抽出
            RequestParams params = dataController.getSearchParameters(request, response);
            // The locale is set before the parameters are serialized into conditionJson below.
            params.setLocale(request.getLocale());

            // A task without a collect ID is refused before anything is stored.
            if (params.getCollectId() == null) {
                model.put("status", "f");
                model.put("message", getMessages("lsc.bgtask.msg.select.collect", request.getLocale()));
                return model;
            }
            // cloud再送は本日を含む期間を不可とする
            if (jobKind == 2 && DateUtil.isTodayInRange(params.getStartDate(), params.getEndDate())) {
                model.put("status", "f");
                model.put("message", getMessages("lsc.log.cloud.resend.today.excluded", request.getLocale()));
                return model;
            }

            BgTaskVO vo = new BgTaskVO();
            // The random UUID becomes the database key, the key in the engine's running map and
            // the jobId returned to the client.
            vo.setJobId(UUID.randomUUID().toString());
            vo.setJobKind(jobKind);
            vo.setRequestUser(loginUser());
            // The whole parameter object is stored as JSON. buildSearchConditionDisplay reads it
            // back with CONDITION_MAPPER, which ignores unknown properties.
            vo.setConditionJson(new ObjectMapper().writeValueAsString(params));
            vo.setTargetStart(params.getStartDate());
            vo.setTargetEnd(params.getEndDate());
            vo.setFileName("");

            // The pre-check and an insert result of -1 both produce the same duplicate message.
            if (bgTaskService.isDuplicate(vo)) {
                model.put("status", "f");
                model.put("message", getMessages("lsc.bgtask.msg.duplicate", request.getLocale()));
                return model;
            }

            // insertTask returns -1 for a duplicate and 0 when no row was stored. Any other value
            // is taken as success.
            int ret = bgTaskService.insertTask(vo);
            if (ret == -1) {
                model.put("status", "f");
                model.put("message", getMessages("lsc.bgtask.msg.duplicate", request.getLocale()));
                return model;
            }
            if (ret == 0) {
                model.put("status", "f");
                model.put("message", getMessages("lsc.bgtask.msg.register.fail", request.getLocale()));
                return model;
            }

            // The job reaches the engine only after its row was inserted, so it is never queued
            // without a stored task.
            BgTaskEngine.instance().submit(vo.getJobId());

            auditLogger.info("action=register user={} kind={} jobId={} period={}..{}", vo.getRequestUser(), jobKind, vo.getJobId(), vo.getTargetStart(), vo.getTargetEnd());
            model.put("status", "s");
            // The client needs this ID for later cancel, rerun, delete and download calls.
            model.put("jobId", vo.getJobId());
            model.put("message", "");

        } catch (Exception e) {
            // Parse, serialization and service errors all end here as a register failure.
            logger.error(e.getMessage(), e);
            model.put("status", "f");
            model.put("message", getMessages("lsc.bgtask.msg.register.fail", request.getLocale()));
        }

        return model;
    }


    /**
     * タスク一覧取得処理.
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return 結果マップ（status, taskList）
     */
    @RequestMapping(value="/log/bgTaskList.do", method=RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> list(HttpServletRequest request, HttpServletResponse response) {
        Map<String, Object> model = new HashMap<String, Object>();

        List<Map<String, Object>> taskList = Lists.newArrayList();
        // Only the logged-in user's tasks are listed. Each row is flattened into a map for the
        // JSON response.
        for (BgTaskVO vo : bgTaskService.selectTaskList(loginUser())) {
            Map<String, Object> row = Maps.newHashMap();
            row.put("jobId", vo.getJobId());
            row.put("jobKind", vo.getJobKind());
            row.put("fileName", vo.getJobKind() == 1 ? vo.getFileName() : ""); //再送ファイル名は空
            row.put("targetStart", vo.getTargetStart());
            row.put("targetEnd", vo.getTargetEnd());
            row.put("status", vo.getStatus());
            row.put("doneSize", vo.getDoneSize());
            row.put("totalSize", vo.getTotalSize());
            row.put("partTotal", vo.getPartTotal());
            // A null error message or end date is sent as an empty string instead of null.
            row.put("errorMessage", StringUtils.defaultString(vo.getErrorMessage()));
            row.put("regDate", vo.getRegDate());
            row.put("endDate", StringUtils.defaultString(vo.getEndDate()));
            // Empty unless the task has status 2 and a result directory.
            row.put("files", listResultFiles(vo));
            row.put("searchCondition", buildSearchConditionDisplay(vo.getConditionJson(), request.getLocale()));
            taskList.add(row);
        }

        model.put("status", "s");
        model.put("taskList", taskList);
        return model;
    }


    /**
     * タスクの検索条件を一覧表示用の文言に変換する.
     * 1 件は単一行、複数件は選択ラベル＋改行区切りで返す。
     * 条件（conditionJson）の復元に失敗した場合は空文字列を返す。
     *
     * @param conditionJson 登録時に保存した検索条件（RequestParams の JSON）
     * @param locale ロケール（条件種別ラベル取得用）
     * @return 検索条件の表示文言
     */
    private String buildSearchConditionDisplay(String conditionJson, Locale locale) {
        // Example: one condition {keyword "err", condType "1"} yields "err" followed by the label
        // of the key for code 1. Two conditions with searchTypeSelect "o" yield the part-condition
        // label, ":" and a line break, then one line per condition.
        if (StringUtils.isEmpty(conditionJson)) {
            return "";
        }
        RequestParams params;
        try {
            // A JSON parse failure is logged and the condition column shows empty instead of
            // failing the whole list.
            params = CONDITION_MAPPER.readValue(conditionJson, RequestParams.class);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            return "";
        }
        List<Map<String, String>> conditionList = params.getConditionList();
        if (conditionList == null || conditionList.isEmpty()) {
            return "";
        }
        List<String> displayList = Lists.newArrayList();
        for (Map<String, String> condition : conditionList) {
            // A missing or unknown condType gives a null key, so only the keyword is shown.
            String messageKey = SEARCH_CONDITION_TYPE_MESSAGE_KEYS.get(condition.get("condType"));
            String label = (messageKey != null) ? getMessages(messageKey, locale) : "";
            displayList.add(condition.get("keyword") + label);
        }
        // A single condition is shown without the leading selection label.
        if (displayList.size() == 1) {
            return displayList.get(0);
        }
        // "o" selects the part-condition label. Any other value, including null, selects the
        // all-condition label.
        boolean penalCond = "o".equals(params.getSearchTypeSelect());
        String selectLabelKey = penalCond ? "lsc.title.search.cond.part.condition" : "lsc.title.search.cond.all.condition";
        return getMessages(selectLabelKey, locale) + ":\n" + String.join("\n", displayList);
    }


    /**
     * タスクの成果ファイル一覧を取得する.
     * パートファイル（..._partN.csv）はN数値昇順で返す（パート番号を含まないファイルは0として扱う）.
     * ディレクトリが存在しない場合は空リストを返す.
     *
     * @param vo バックグラウンドタスクVO
     * @return ファイル名リスト
     */
    private List<String> listResultFiles(BgTaskVO vo) {
        List<String> files = Lists.newArrayList();
        // Files are offered only for status 2 with a non-empty result directory. Other tasks get
        // an empty list.
        if (vo.getStatus() != 2 || StringUtils.isEmpty(vo.getResultDir())) {
            return files;
        }
        File dir = new File(vo.getResultDir());
        // listFiles returns null when the path is not a directory or cannot be read, which is
        // handled like no files.
        File[] list = dir.listFiles();
        if (list == null) {
            return files;
        }

        for (File file : list) {
            files.add(file.getName());
        }
        // Example: [a_part10.csv, a_part2.csv, summary.txt] sorts to [summary.txt (0), a_part2.csv
        // (2), a_part10.csv (10)]. Names with the same number keep the order listFiles returned,
        // because List.sort is stable.
        files.sort(Comparator.comparingInt(this::extractPartNumber));
        return files;
    }


    /**
     * ファイル名からパート番号（..._partN.）を抽出する.
     * パート番号を含まないファイル名は0を返す.
     *
     * @param name ファイル名
     * @return パート番号（含まない場合は0）
     */
    private int extractPartNumber(String name) {
        Matcher m = PART_NUMBER_PATTERN.matcher(name);
        // Example: "x_part3.csv" gives 3. "x.csv" has no "_partN." and gives 0.
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }


    /**
     * タスクキャンセル処理.
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return 結果マップ（status, message）
     */
    @RequestMapping(value="/log/bgTaskCancel.do", method=RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> cancel(HttpServletRequest request, HttpServletResponse response) {
        return simpleAction(request, "cancel");
    }


    /**
     * タスク再実行処理.
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return 結果マップ（status, message）
     */
    @RequestMapping(value="/log/bgTaskRerun.do", method=RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> rerun(HttpServletRequest request, HttpServletResponse response) {
        return simpleAction(request, "rerun");
    }


    /**
     * タスク削除処理.
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return 結果マップ（status, message）
     */
    @RequestMapping(value="/log/bgTaskDelete.do", method=RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> delete(HttpServletRequest request, HttpServletResponse response) {
        return simpleAction(request, "delete");
    }


    /**
     * キャンセル・再実行・削除共通処理.
     * 所有者の確認を行い、条件付き更新で状態遷移の完了を確認する.
     *
     * @param request HttpServletRequest
     * @param action アクション（cancel / rerun / delete）
     * @return 結果マップ（status, message）
     */
    private Map<String, Object> simpleAction(HttpServletRequest request, String action) {
        Map<String, Object> model = new HashMap<String, Object>();

        // A missing job_id becomes "", which is then looked up like any other ID.
        String jobId = getParamString(request, "job_id", "");
        BgTaskVO vo = bgTaskService.selectTask(jobId);
        // A missing task and another user's task both return the same not-found message.
        if (vo == null || !loginUser().equals(vo.getRequestUser())) {
            model.put("status", "f");
            model.put("message", getMessages("lsc.bgtask.msg.notfound", request.getLocale()));
            return model;
        }

        if ("cancel".equals(action)) {
            // The engine refuses cancellation only while a download file is being sent. A job that
            // is not in the engine counts as cancelled, so the database update still runs.
            if (!BgTaskEngine.instance().cancel(jobId)) {
                model.put("status", "f");
                model.put("message", getMessages("lsc.bgtask.msg.sending", request.getLocale()));
                return model;
            }
            // Zero updated rows means the stored task could not be moved to the cancelled state.
            if (bgTaskService.updateCancel(jobId) == 0) {
                model.put("status", "f");
                model.put("message", getMessages("lsc.bgtask.msg.notfound", request.getLocale()));
                return model;
            }

        } else if ("rerun".equals(action)) {
            // isRunning is true for queued as well as running jobs, so a rerun cannot put a second
            // copy of the job into the engine.
            if (BgTaskEngine.instance().isRunning(jobId)) {
                model.put("status", "f");
                model.put("message", getMessages("lsc.bgtask.msg.still.running", request.getLocale()));
                return model;
            }
            // As with insertTask, -1 means duplicate and 0 means nothing updated. The job is
            // resubmitted only after a successful update.
            int ret = bgTaskService.updateRerun(jobId);
            if (ret == -1) {
                model.put("status", "f");
                model.put("message", getMessages("lsc.bgtask.msg.duplicate", request.getLocale()));
                return model;
            }
            if (ret == 0) {
                model.put("status", "f");
                model.put("message", getMessages("lsc.bgtask.msg.register.fail", request.getLocale()));
                return model;
            }
            BgTaskEngine.instance().submit(jobId);

        } else if ("delete".equals(action)) {
            //実行中は削除不可.完了状態になってから削除する
            if (vo.getStatus() == 1) {
                model.put("status", "f");
                model.put("message", getMessages("lsc.bgtask.msg.delete.running", request.getLocale()));
                return model;
            }

            //未着手状態で削除
            boolean deleted = BgTaskEngine.instance().removeIfNotStarted(jobId);
            if (!deleted) {
                model.put("status", "f");
                model.put("message", getMessages("lsc.bgtask.msg.still.running", request.getLocale()));
                return model;
            }

            // The row is deleted before the files, so a failure here leaves the result directory
            // untouched.
            if (bgTaskService.deleteTask(jobId) <= 0) {
                model.put("status", "f");
                model.put("message", getMessages("lsc.bgtask.msg.notfound", request.getLocale()));
                return model;
            }
            // Directory removal errors are only logged, so the delete still reports success.
            deleteResultDir(vo);
        }

        auditLogger.info("action={} user={} jobId={} kind={}", action, loginUser(), jobId, vo.getJobKind());
        model.put("status", "s");
        model.put("message", "");
        return model;
    }


    /**
     * 完了状態タスクの一括削除処理.
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return 結果マップ（status, message）
     */
    @RequestMapping(value="/log/bgTaskDeleteCompleted.do", method=RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> deleteCompleted(HttpServletRequest request, HttpServletResponse response) {
        Map<String, Object> model = new HashMap<String, Object>();

        // 成果ディレクトリ削除のため、削除前に対象を取得する
        List<BgTaskVO> completedList = Lists.newArrayList();
        // Completed tasks are captured before the bulk delete because their result directories are
        // still needed afterwards.
        for (BgTaskVO vo : bgTaskService.selectTaskList(loginUser())) {
            if (vo.getStatus() == 2) {
                completedList.add(vo);
            }
        }

        //完了状態タスクを削除
        int count = bgTaskService.deleteCompleted(loginUser());
        // Failure is reported only when completed tasks existed and no row was removed. With
        // nothing to delete, a count of 0 is success.
        if (count == 0 && completedList.size() != 0) {
            model.put("status", "f");
            model.put("message", getMessages("lsc.bgtask.msg.delete.completed.fail", request.getLocale()));
            return model;
        }

        // Directories are removed for the captured tasks only, after the rows are gone.
        for (BgTaskVO vo : completedList) {
            deleteResultDir(vo);
        }

        auditLogger.info("action=deleteCompleted user={} count={}", loginUser(), count);
        model.put("status", "s");
        model.put("message", "");
        return model;
    }


    /**
     * 成果ディレクトリを削除する.
     *
     * @param vo バックグラウンドタスクVO
     */
    private void deleteResultDir(BgTaskVO vo) {
        // Exceptions are logged and swallowed, so callers' database deletions stand even if files
        // remain.
        try {
            if ( ! StringUtils.isEmpty(vo.getResultDir())) {
                FileUtils.deleteDirectory(new File(vo.getResultDir()));
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * バックグラウンドタスクダウンロード処理.
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     */
    @RequestMapping("/log/bgTaskDownload.do")
    public void download(HttpServletRequest request, HttpServletResponse response) {
        try {
            String jobId = getParamString(request, "job_id", "");
            String fileName = getParamString(request, "file_name", "");

            BgTaskVO vo = bgTaskService.selectTask(jobId);
            // Missing tasks, other users' tasks and tasks whose status is not 2 all get 404, so
            // they cannot be told apart.
            if (vo == null || !loginUser().equals(vo.getRequestUser()) || vo.getStatus() != 2) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            // パストラバーサル防止（取り出したファイル名の厳格な検証）
            if (fileName.isEmpty() || fileName.contains("/") || fileName.contains("\\") || fileName.contains("..")) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            if (StringUtils.isEmpty(vo.getResultDir())) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            File baseDir = new File(vo.getResultDir());
            File file = new File(baseDir, fileName);
            // The canonical path must lie strictly inside the result directory. This also rejects
            // a name that resolves to the directory itself.
            if ( ! file.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator)) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            if ( ! file.exists()) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            // The Range header is logged as "-" when absent.
            auditLogger.info("action=download user={} jobId={} file={} range={}", loginUser(), jobId, fileName, StringUtils.defaultString(request.getHeader("Range"), "-"));

            // Range対応
            long length = file.length();
            long start = 0;
            long end = length - 1;
            String range = request.getHeader("Range");
            boolean isPartial = false;

            if (range != null && range.startsWith("bytes=")) {
                // The split limit of 2 leaves a multi-range such as "bytes=0-1,5-6" as ["0",
                // "1,5-6"]. The second part then fails to parse and the full file is sent.
                String[] rs = range.substring(6).split("-", 2);
                boolean invalidSuffix = false;

                try {
                    if (rs[0].isEmpty()) {
                        //先頭省略指定(bytes=-500)は末尾から指定バイト数分をDL
                        if (rs.length >= 2 && !rs[1].isEmpty()) {
                            long suffix = Long.parseLong(rs[1]);
                            // A suffix longer than the file starts at 0. For an empty file,
                            // "bytes=-5" gives start 0 and end -1, which the check below answers
                            // with 416.
                            start = Math.max(0L, length - suffix);
                            end = length - 1;
                        } else {
                            // "bytes=-" carries no suffix length and falls through to a full,
                            // non-partial response.
                            invalidSuffix = true;
                        }
                    } else {
                        start = Long.parseLong(rs[0]);
                        if (rs.length > 1 && !rs[1].isEmpty()) {
                            end = Long.parseLong(rs[1]);
                        }
                    }
                    if (!invalidSuffix) {
                        if (start > end || start >= length) {
                            response.setHeader("Content-Range", "bytes */" + length);
                            response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                            return;
                        }
                        isPartial = true;
                        // Clamping happens after the validity check, so an end past the file is
                        // accepted and shortened instead of rejected.
                        end = Math.min(end, length - 1);
                    }
                } catch (NumberFormatException ignore) {
                    //不正なRange指定はフルレンジでDLする
                    isPartial = false;
                    start = 0;
                    end = length - 1;
                }
            }

            response.setHeader("Content-Type", "application/octet-stream;");
            // URLEncoder produces form encoding, so a space in the file name is sent as "+".
            response.setHeader("Content-Disposition", "attachment; filename=" + URLEncoder.encode(fileName, "UTF-8"));
            response.setHeader("Accept-Ranges", "bytes");
            response.setHeader("X-Frame-Options", "SAMEORIGIN");

            // For a full download this is the file length. For an empty file it is 0, and the loop
            // writes nothing.
            long writeLen = end - start + 1;
            response.setHeader("Content-Length", String.valueOf(writeLen));
            if (isPartial) {
                // 206 and Content-Range are set only for a validated partial range. Otherwise the
                // default status is kept.
                response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
                response.setHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
            }

            // ファイル移送
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                // RandomAccessFile lets the copy start at the range offset without reading the
                // preceding bytes.
                raf.seek(start);
                OutputStream out = response.getOutputStream();
                byte[] buffer = new byte[8192];
                long remaining = writeLen;
                int len;
                // Each read is capped at the bytes still owed. The loop also stops at end of file,
                // so a file that shrank after its length was read sends fewer bytes than
                // Content-Length.
                while (remaining > 0 && (len = raf.read(buffer, 0, (int) Math.min(buffer.length, remaining))) > 0) {
                    out.write(buffer, 0, len);
                    remaining -= len;
                }
                out.flush();
            }

        } catch (Exception e) {
            // Errors are only logged. Once headers or body bytes have been sent, no error status
            // can follow.
            logger.error(e.getMessage(), e);
        }
    }

}
