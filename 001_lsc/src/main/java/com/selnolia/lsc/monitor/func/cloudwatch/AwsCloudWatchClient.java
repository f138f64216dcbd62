/*
 * Runs AWS CLI cloudwatch commands as child processes and turns their JSON output into maps for
 * callers. listMetrics flattens each metric's dimensions into display rows, and
 * getMetricStatistics returns the newest datapoint. Both build an argument list with splitCommand
 * and pass it to executeCommand, which uses a watchdog-limited Commons Exec run when
 * acw_watch_dog_timeout is positive and a plain Runtime.exec run otherwise. A proxy setting of
 * colon-separated host, port, user and password becomes HTTP(S)_PROXY environment variables, kept
 * through sudo on non-Windows hosts, and its credentials are masked before anything is logged.
 * When aws_mockup is nonzero, no process starts: listMetrics reads a file and getMetricStatistics
 * builds a random value.
 */
package com.selnolia.lsc.monitor.func.cloudwatch;

import com.google.common.collect.Lists;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.utils.system.Platform;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.map.CaseInsensitiveMap;
import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.exec.environment.EnvironmentUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.ftpserver.util.IoUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class AwsCloudWatchClient {
    private Logger logger = LogManager.getLogger(AwsCloudWatchClient.class);

    /**
     * Shared parser used by getMetricStatistics; listMetrics creates its own.
     */
    private JSONParser jsonParser = new JSONParser();

    /**
     * Only feeds the fake values built in mockup mode.
     */
    private Random random = new Random();

    /** モックアップモード */
    private final int mockupMode = ApplicationConfigUtil.getIntValue("aws_mockup", 0);

    /**
     * Runs list-metrics with optional profile, namespace and metric-name filters and returns one
     * row per dimension; a metric with no dimensions adds no rows.
     */
    public List<Map<String, Object>> listMetrics(String namespace, String metricname, String profile, String proxySetting) throws Exception {

        String cmd = "";

        // AWS CLIのパス
        if (Platform.WINDOWS) {
            cmd = "aws cloudwatch list-metrics ";
        } else {
            // With a proxy, buildEnvPrefix inserts --preserve-env and the proxy variable names
            // between sudo and aws, so the proxy values reach the CLI without appearing on the
            // command line.
            cmd = "sudo " + buildEnvPrefix(proxySetting) + "aws cloudwatch list-metrics ";
        }
        // The fixed prefix is tokenized before user values are appended, so a profile, namespace
        // or metric name containing spaces stays one argument; cmd itself is only logged.
        List<String> args = splitCommand(cmd);

        // AWSプロファイル指定
        if (!StringUtils.isEmpty(profile)) {
            cmd = cmd + " --profile " + profile;
            args.add("--profile");
            args.add(profile);
        }
        // 名前空間
        if (!StringUtils.isEmpty(namespace)) {
            cmd = cmd + " --namespace " + namespace;
            args.add("--namespace");
            args.add(namespace);
        }
        // 項目名
        if (!StringUtils.isEmpty(metricname)) {
            cmd = cmd + " --metric-name " + metricname;
            args.add("--metric-name");
            args.add(metricname);
        }

        logger.info(maskProxyCredentials(cmd, proxySetting));

        List<Map<String, Object>> list = Lists.newArrayList();

        String cliData = "";
        if (mockupMode == 0) {
            cliData = executeCommand(args, proxySetting);
        } else {
            // モックアップファイル取得
            String testMockupRoot = ApplicationConfigUtil.getConfigValue("aws_mockup_data_path");
            // For namespace AWS/EC2 and metric CPUUtilization this reads root +
            // "AWS-EC2-CPUUtilization.txt"; the root is joined directly, so it must end with a
            // separator.
            String mockupFile = testMockupRoot + namespace.replaceAll("/", "-") + "-" + metricname + ".txt";
            cliData = FileUtils.readFileToString(new File(mockupFile), "UTF-8");
        }

        JSONParser parser = new JSONParser();
        JSONObject data = (JSONObject) parser.parse(cliData);
        // Counts every metric, including ones without dimensions, so the DimName numbers can skip
        // values.
        int dmsIdx = 0;
        for (Map<String, Object> metric : (List<Map<String, Object>>) data.get("Metrics")) {
            List<Map<String, Object>> dimensions = (List<Map<String, Object>>) metric.get("Dimensions");
            if (dimensions != null && dimensions.size() > 0) {
                int dimNum = 0;
                for (Map<String, Object> dim : dimensions) {
                    if (dimNum == 0) {
                        // Only the first dimension of each metric carries rowspan, set to that
                        // metric's dimension count, so a table can span the metric's rows.
                        dim.put("rowspan", dimensions.size());
                    }
                    dim.put("DimName", "Dimention-" + dmsIdx);
                    // For metric index 0 with dimensions InstanceId=i-1 and ImageId=ami-2, the
                    // rows get DimName Dimention-0, DimValue "0 - InstanceId=i-1" and "1 -
                    // ImageId=ami-2", and both get CheckBoxValue "InstanceId=i-1, ImageId=ami-2".
                    dim.put("DimValue", dimNum + " - " + dim.get("Name") + "=" + dim.get("Value"));
                    // The joined string is in the comma-separated Name=Value form that
                    // getMetricStatistics splits back into --dimensions arguments.
                    dim.put("CheckBoxValue", formatDimensions(dimensions));
                    dimNum++;
                }
                // The parsed JSON maps, now holding the added display keys, are returned as the
                // rows.
                list.addAll(dimensions);
            }
            dmsIdx++;
        }

        return list;

    }

    /** ディメンション名称編集 */
    private String formatDimensions(List<Map<String, Object>> dimensions) {
        if (dimensions == null || dimensions.size() == 0) {
            return "";
        }
        // Joins each dimension as Name=Value with ", " between pairs.
        String value = "";
        for (Map<String, Object> dim : dimensions) {
            if (!value.isEmpty()) {
                value += ", ";
            }
            value = value + dim.get("Name") + "=" + dim.get("Value");
        }
        return value;
    }

    /**
     * aws cloudwatch get-metric-statistics でmetricの値を取得する。<br>
     * 取得したDatapointsのうちTimestampが最新のものを返す。
     *
     * @param namespace shell実行時に設定するnamespace
     * @param metricname shell実行時に設定するmetric名
     * @param profile クレデンシャルのあるprofile
     * @param dimensions ディメンション(Name=Valueをカンマ区切りで複数指定可)
     * @param statistics  取得する値の種類
     * @param startDateTime 取得開始日時
     * @param endDateTime 取得終了日時
     * @param period 取得間隔
     * @param proxySetting プロキシ設定
     * @return metricの値 (取得できない場合はnull)
     * @throws Exception 例外
     */
    public CaseInsensitiveMap getMetricStatistics(String namespace, String metricname, String profile,
            String dimensions, String statistics, String startDateTime, String endDateTime, String period,
            String proxySetting) throws Exception {

        // A configured acw_cmd replaces the whole CLI prefix, including sudo and the preserve-env
        // option, and is tokenized on whitespace like the default.
        String cmd = ApplicationConfigUtil.getConfigValue("acw_cmd");

        if (StringUtils.isEmpty(cmd)) {
            // AWS CLIのパス
            if (Platform.WINDOWS) {
                cmd = "aws";
            } else {
                cmd = "sudo " + buildEnvPrefix(proxySetting) + "aws";
            }
        }

        cmd = cmd + " cloudwatch get-metric-statistics ";
        List<String> args = splitCommand(cmd);
        // AWSプロファイル指定
        if (!StringUtils.isEmpty(profile)) {
            args.add("--profile");
            args.add(profile);
        }

        // ディメンションの編集 複数をカンマ区切りで複数定義可
        List<String> dimensionParams = Lists.newArrayList();
        if (!StringUtils.isEmpty(dimensions)) {
            // Each pair is split on "=" and only its first two pieces are used, so
            // "InstanceId=i-1, ImageId=ami-2" yields the two arguments
            // Name="InstanceId",Value="i-1" and Name="ImageId",Value="ami-2".
            String[] dimensionArray = dimensions.split(",");
            for (int i = 0; i < dimensionArray.length; i++) {
                String dimension = dimensionArray[i].trim();
                String[] items = dimension.split("=");
                // Name="名前",Value="値" の形式
                dimensionParams.add("Name=\"" + items[0] + "\",Value=\"" + items[1] + "\"");
            }
        }

        // 名前空間(namespace)：各サービスのディメンション用ネーミング or カスタムメトリクス
        args.add("--namespace");
        // String.valueOf turns a null parameter into the text "null" instead of throwing; the same
        // holds for the later values.
        args.add(String.valueOf(namespace));
        // 項目名(metricname) : データ収集した項目名
        args.add("--metric-name");
        args.add(String.valueOf(metricname));
        // ディメンション
        if (!dimensionParams.isEmpty()) {
            args.add("--dimensions");
            // Each formatted dimension follows --dimensions as its own argument.
            args.addAll(dimensionParams);
        }
        // 取得する値の種類(statics) ：Sum|Average|SampleCount
        args.add("--statistics");
        args.add(String.valueOf(statistics));
        // 取得開始時間(startDateTime)
        args.add("--start-time");
        args.add(String.valueOf(startDateTime));
        // 取得終了時間(endDateTime)
        args.add("--end-time");
        args.add(String.valueOf(endDateTime));
        // 項目収集間隔(period)
        args.add("--period");
        args.add(String.valueOf(period));

        String cliData = "";
        if (mockupMode == 0) {
            cliData = executeCommand(args, proxySetting);
            if (!StringUtils.isEmpty(cliData)) {
                // ソート
                JSONObject o = (JSONObject) jsonParser.parse(cliData);
                List<JSONObject> datapoints = (List<JSONObject>) o.get("Datapoints");
                if (datapoints != null && datapoints.size() > 0) {
                    // Orders by string comparison of the Timestamp text, newest first; this
                    // matches time order when all timestamps share one fixed-width format.
                    Stream<JSONObject> strm = datapoints.stream().sorted((o1, o2) -> {
                        return o2.get("Timestamp")
                                .toString()
                                .compareTo(o1.get("Timestamp")
                                        .toString());
                    });
                    datapoints = strm.collect(Collectors.toList());
                    // Case-insensitive keys let callers read the statistic as, for example,
                    // "average" or "Average".
                    CaseInsensitiveMap dp = new CaseInsensitiveMap((JSONObject) datapoints.get(0));
                    return dp;
                } else {
                    return null;
                }
            } else {
                // Empty CLI output and a missing or empty Datapoints list both yield null.
                return null;
            }
        } else {
            // テスト用に疑似データを作る
            JSONObject data = new JSONObject();
            // Mock datapoint: empty Timestamp, and a random value from 0 to 999 stored under the
            // requested statistic's name.
            data.put("Timestamp", "");
            data.put(statistics, random.nextInt(1000));
            // The unit is chosen from the statistic name, ignoring case.
            if (statistics.equalsIgnoreCase("samplecount")) {
                data.put("Unit", "Count");
            } else if (statistics.equalsIgnoreCase("average")) {
                data.put("Unit", "Aerage");
            } else {
                data.put("Unit", "Bytes");
            }
            CaseInsensitiveMap dp = new CaseInsensitiveMap(data);
            return dp;
        }
    }

    /**
     * cliコマンド実行
     *
     * @param command 実行するコマンド
     * @param proxySetting プロキシ設定
     * @return 標準出力
     * @throws Exception 実行失敗時
     */
    private String executeCommand(String command, String proxySetting) throws Exception {
        // Same dispatch as the list variant, but from one command string that each path tokenizes
        // itself.
        int watchDogTimeout = ApplicationConfigUtil.getIntValue("acw_watch_dog_timeout", 0);
        if (watchDogTimeout > 0) {
            return executeWithTimeout(command, watchDogTimeout, proxySetting);
        } else {
            return runCommand(command, proxySetting);
        }

    }

    private String executeCommand(List<String> args, String proxySetting) throws Exception {
        int watchDogTimeout = ApplicationConfigUtil.getIntValue("acw_watch_dog_timeout", 0);
        // Logs the joined arguments after masking proxy credentials.
        logger.info(maskProxyCredentials(String.join(" ", args), proxySetting));
        if (watchDogTimeout > 0) {
            // The first token is the executable; later arguments are added with quote handling
            // off, so each one, such as a Name="X",Value="Y" dimension, is passed as given.
            CommandLine cmdLine = new CommandLine(args.isEmpty() ? "" : args.get(0));
            for (String arg : args.subList(1, args.size())) {
                cmdLine.addArgument(arg, false);
            }
            return executeWithTimeout(cmdLine, watchDogTimeout, proxySetting);
        } else {
            return runCommand(args.toArray(new String[0]), proxySetting);
        }
    }

    /**
     * Splits on whitespace only; quotes are not treated specially.
     */
    private List<String> splitCommand(String command) {
        List<String> args = Lists.newArrayList();
        StringTokenizer tokenizer = new StringTokenizer(command);
        while (tokenizer.hasMoreTokens()) {
            args.add(tokenizer.nextToken());
        }
        return args;
    }

    private String runCommand(String command, String proxySetting) throws Exception {

        logger.info(maskProxyCredentials(command, proxySetting));

        return runCommand(splitCommand(command).toArray(new String[0]), proxySetting);
    }

    /**
     * Runs the process, reads all of stdout and then all of stderr as UTF-8, and waits for exit; a
     * nonzero exit logs both masked streams and fails.
     */
    private String runCommand(String[] command, String proxySetting) throws Exception {

        Process p = null;
        BufferedReader stdInput = null;
        BufferedReader stdError = null;
        try {
            String[] environment = buildEnvironmentArray(proxySetting);
            // プロセス実行
            if (Platform.WINDOWS) {
                p = environment == null ? Runtime.getRuntime().exec(command)
                        : Runtime.getRuntime().exec(command, environment);
            } else {
                // Without a proxy on non-Windows, the array given to exec holds only LANG, and
                // exec uses just these variables rather than the inherited environment.
                if (environment == null) {
                    String[] cmd = {"LANG=ja_JP.UTF-8"};
                    environment = cmd;
                }
                p = Runtime.getRuntime().exec(command, environment);
            }

            stdInput = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));

            // get the error stream of the process
            stdError = new BufferedReader(new InputStreamReader(p.getErrorStream(), "UTF-8"));

            String readAll = IoUtils.readFully(stdInput);
            String readError = IoUtils.readFully(stdError);

            int exitCode = p.waitFor();
            if (exitCode != 0) {
                logger.error("out->{}", maskProxyCredentials(readAll, proxySetting));
                logger.error("err->{}", maskProxyCredentials(readError, proxySetting));
                throw new AwsCloudWatchException("aws cloudwatch cli call error. "
                        + "exitCode=" + exitCode);
            }

            return readAll;
        } catch (Exception e) {
            // Every failure, including the nonzero-exit exception above, is rethrown as
            // AwsCloudWatchException keeping only its message.
            throw new AwsCloudWatchException(e.getMessage());
        } finally {
            IoUtils.close(stdInput);
            IoUtils.close(stdError);
            if (p != null) {
                // Runs on success and failure alike, after both readers are closed.
                p.destroy();
                p = null;
            }
        }
    }

    /**
     * 同期実行
     * @param command cmd
     * @param timeoutInMilliseconds 待ち時間
     * @param proxySetting プロキシ設定
     * @return out String
     * @throws Exception ex
     */
    protected String executeWithTimeout(String command, int timeoutInMilliseconds, String proxySetting) throws Exception {
        logger.info(maskProxyCredentials(command, proxySetting));
        // CommandLine.parse handles quoted arguments, unlike splitCommand.
        CommandLine cmdLine = CommandLine.parse(command);
        return executeWithTimeout(cmdLine, timeoutInMilliseconds, proxySetting);
    }

    /**
     * Captures stdout in a buffer and sends stderr to a separate buffer that is never read;
     * ExecuteWatchdog kills the process once the timeout in milliseconds passes.
     */
    private String executeWithTimeout(CommandLine cmdLine, int timeoutInMilliseconds, String proxySetting)
            throws Exception {
        DefaultExecutor executor = new DefaultExecutor();
        // A nonzero exit makes execute throw an ExecuteException, which is an IOException.
        executor.setExitValue(0); // 終了ステータスコードが0以外の場合は、例外が発生
        ExecuteWatchdog watchdog = new ExecuteWatchdog(timeoutInMilliseconds);
        executor.setWatchdog(watchdog);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        PumpStreamHandler streamHandler = new PumpStreamHandler(outputStream, new ByteArrayOutputStream());

        executor.setStreamHandler(streamHandler);
        try {
            Map<String, String> proxyEnvironment = buildProxyEnvironment(proxySetting);
            if (proxyEnvironment.isEmpty()) {
                if (Platform.WINDOWS) {
                    // Only here does the child inherit the environment unchanged; the other paths
                    // pass a copy with LANG and/or the proxy variables added.
                    executor.execute(cmdLine);
                } else {
                    Map<String, String> procEnv = EnvironmentUtils.getProcEnvironment();
                    EnvironmentUtils.addVariableToEnvironment(procEnv, "LANG=ja_JP.UTF-8");
                    executor.execute(cmdLine, procEnv);
                }
            } else {
                Map<String, String> procEnv = EnvironmentUtils.getProcEnvironment();
                if (!Platform.WINDOWS) {
                    EnvironmentUtils.addVariableToEnvironment(procEnv, "LANG=ja_JP.UTF-8");
                }
                procEnv.putAll(proxyEnvironment);
                executor.execute(cmdLine, procEnv);
            }
        } catch (IOException e) {
            // A watchdog kill becomes AwsCloudWatchException; any other IOException, including a
            // nonzero exit, propagates unwrapped.
            if (watchdog.killedProcess()) {
                throw new AwsCloudWatchException("aws cloudwatch process timed out after " + timeoutInMilliseconds
                        + "ms of inactivity");
            }
            throw e;
        }
        // Decodes the captured bytes with the platform default charset.
        return outputStream.toString();
    }

    private Map<String, String> buildProxyEnvironment(String proxySetting) {
        Map<String, String> environment = new HashMap<>();
        if (StringUtils.isEmpty(proxySetting)) {
            return environment;
        }

        String[] proxy = proxySetting.split(":", -1);
        int proxyPort = Integer.parseInt(proxy[1]);
        String userInfo = StringUtils.isEmpty(proxy[2]) ? null
                : new StringBuilder(proxy[2]).append(':').append(proxy[3]).toString();
        String proxyUrl;
        try {
            proxyUrl = new URI("http", userInfo, proxy[0], proxyPort, null, null, null).toASCIIString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid CloudWatch proxy setting.");
        }
        // The URL is set in upper- and lower-case names so programs that read either spelling see
        // it.
        environment.put("HTTP_PROXY", proxyUrl);
        environment.put("HTTPS_PROXY", proxyUrl);
        environment.put("http_proxy", proxyUrl);
        environment.put("https_proxy", proxyUrl);
        return environment;
    }

    /**
     * Returns null when there is no proxy, leaving runCommand to choose its default environment;
     * otherwise returns a copy of the current environment plus the proxy variables and, off
     * Windows, LANG, as KEY=VALUE strings for exec.
     */
    private String[] buildEnvironmentArray(String proxySetting) throws Exception {
        Map<String, String> proxyEnvironment = buildProxyEnvironment(proxySetting);
        if (proxyEnvironment.isEmpty()) {
            return null;
        }
        Map<String, String> environment = new HashMap<>(System.getenv());
        environment.putAll(proxyEnvironment);
        if (!Platform.WINDOWS) {
            environment.put("LANG", "ja_JP.UTF-8");
        }
        String[] environmentArray = new String[environment.size()];
        int index = 0;
        for (Map.Entry<String, String> entry : environment.entrySet()) {
            environmentArray[index++] = new StringBuilder(entry.getKey())
                    .append('=')
                    .append(entry.getValue())
                    .toString();
        }
        return environmentArray;
    }

    private String maskProxyCredentials(String message, String proxySetting) {
        if (StringUtils.isEmpty(message) || StringUtils.isEmpty(proxySetting)) {
            return message;
        }

        String[] proxy = proxySetting.split(":", -1);
        // Masks only when the setting has exactly four fields.
        if (proxy.length != 4) {
            return message;
        }

        String maskedMessage = message;
        try {
            String userInfo = new StringBuilder(proxy[2])
                    .append(':')
                    .append(proxy[3])
                    .toString();
            String proxyUrl = new URI("http", userInfo, proxy[0], Integer.parseInt(proxy[1]), null, null, null)
                    .toASCIIString();
            maskedMessage = maskedMessage.replace(proxyUrl,
                    new StringBuilder("http://********:********@")
                            .append(proxy[0])
                            .append(':')
                            .append(proxy[1])
                            .toString());
        } catch (Exception ignored) {
            // Fall through to plain credential masking.
        }
        // Also covers the user or password appearing outside a URL, and the case where building
        // the URL failed.
        if (!StringUtils.isEmpty(proxy[2])) {
            maskedMessage = maskedMessage.replace(proxy[2], "********");
        }
        if (!StringUtils.isEmpty(proxy[3])) {
            maskedMessage = maskedMessage.replace(proxy[3], "********");
        }
        return maskedMessage;
    }

    /**
     * Returns "" without a proxy; otherwise returns "--preserve-env=" followed by the four
     * variable names, comma-separated in HashMap order.
     */
    private String buildEnvPrefix(String proxySetting) {
        Map<String, String> proxyEnv = buildProxyEnvironment(proxySetting);
        if (proxyEnv.isEmpty()) {
            return "";
        }
        // The values travel in the process environment, not on the command line; sudo keeps them.
        StringBuilder sb = new StringBuilder("--preserve-env=");
        for (Map.Entry<String, String> entry : proxyEnv.entrySet()) {
            sb.append(entry.getKey()).append(',');
        }
        // The trailing comma becomes a space so the prefix can be placed directly before "aws".
        return sb.replace(sb.length() - 1, sb.length(), " ").toString();
    }
}
