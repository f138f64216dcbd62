/*
 * Receives SNMP v1, v2c and v3 traps on one shared listener, identifies the monitoring setting
 * each trap belongs to, and raises an alert when the trap's variable bindings match the registered
 * instances. start creates the singleton, whose initSnmp builds an snmp4j Snmp with a UDP or TCP
 * transport, the three message processing models and the stored v3 users, after which the receiver
 * registers itself as the responder. For each trap, processPdu resolves a collect ID from the
 * sender IP and community (v1/v2c) or from the user, context and engine ID (v3). It then loads
 * that setting's instance list and compares OIDs and values using the configured prefix,
 * exact-plus-wildcard or regex modes. A match builds an AlertRecord and mail data and sends them
 * through MailSender, and every accepted trap is then passed to each handler together with its
 * status.
 */
package com.selnolia.lsc.server.snmptrap;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.common.SnmpTrapConstants;
import com.selnolia.lsc.db.collect.service.CollectMgmtService;
import com.selnolia.lsc.db.collect.vo.AlertMailMgmtVO;
import com.selnolia.lsc.db.collect.vo.SnmpTrapMonitoringMgmtVO;
import com.selnolia.lsc.db.collect.vo.TrapOptInstance;
import com.selnolia.lsc.db.collect.vo.TrapOptMgmtVO;
import com.selnolia.lsc.db.server.vo.SnmpTrapServerMgmtVO;
import com.selnolia.lsc.monitor.alert.AlertRecord;
import com.selnolia.lsc.monitor.func.snmp.SimpleMIBTranslator;
import com.selnolia.lsc.monitor.func.snmp.SnmpUtil;
import com.selnolia.lsc.monitor.func.snmp.UdpTransportMappingEx;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.server.snmptrap.handler.SnmpTrapHandler;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.encode.TextDecoder;
import com.selnolia.lsc.utils.TextUtils;
import com.selnolia.lsc.utils.mail.MailSender;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.MessageProcessingModel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TcpAddress;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultTcpTransportMapping;
import org.snmp4j.util.MultiThreadedMessageDispatcher;
import org.snmp4j.util.ThreadPool;

/**
 * SNMPTRAP受信処理.
 */
public class SnmpTrapReceiver implements CommandResponder {

    /** ロガー */
    private static Logger logger = LogManager.getLogger(SnmpTrapReceiver.class);

    /** シングルトンオブジェクト */
    private static SnmpTrapReceiver instance = null;

    /**
     * Turns hex-decoded bytes into text in decodeHexString, using the level read from the
     * "char.detector.decode.level" setting.
     */
    private TextDecoder charDetector = new TextDecoder();

    /**
     * Supplies the v3 user list at startup, plus the collect-ID lookups and monitoring settings
     * for each received trap.
     */
    private CollectMgmtService collectMgmtService = new CollectMgmtService();

    /**
     * Dispatches incoming messages on the two-thread "Trap" pool, so processPdu can run on more
     * than one thread.
     */
    private MultiThreadedMessageDispatcher dispatcher = null;

    /**
     * Set by initSnmp and used by addUser2 and removeUser through getUSM(), so those methods
     * require startup to have run; close sets it back to null.
     */
    private Snmp snmp = null;

    private Address listenAddress = null;

    private ThreadPool threadPool = null;

    /**
     * Counts every PDU reaching processPdu, including ones later rejected for an unknown community
     * or user; it only feeds the throughput debug log.
     */
    private int receivedCount = 0;

    /**
     * Stays -1 until the first PDU arrives and is then set one millisecond in the past, so the
     * rate calculation never divides by zero.
     */
    private long startTime = -1L;

    /**
     * Supplies only the port used for the default listen address.
     */
    private SnmpTrapServerMgmtVO trapServer = null;

    /**
     * Receives every accepted trap after alert handling; when null, processPdu skips that step.
     */
    private List<SnmpTrapHandler> handlers = null;

    /**
     * Converts registered and generic-trap OIDs into the readable form stored in the match
     * entries.
     */
    private SimpleMIBTranslator mibTranslator = new SimpleMIBTranslator();

    /**
     * コンストラクタ.
     *
     * @param trapServer
     * @param handlers
     */
    private SnmpTrapReceiver(SnmpTrapServerMgmtVO trapServer, List<SnmpTrapHandler> handlers) {
        // Stored before startListening runs, because initSnmp reads the port from trapServer.
        this.trapServer = trapServer;
        this.handlers = handlers;
    }

    /**
     * コンストラクタ.
     */
    private SnmpTrapReceiver() {
    }

    /**
     * TRAP待受を処理する.
     */
    private void startListening() {
        // Any failure during setup (bad address, port in use, database error) is logged and
        // swallowed, so start still leaves an instance in place even when nothing is listening.
        try {
            initSnmp();
            // Until this responder is added, processPdu is not called for received messages.
            snmp.addCommandResponder(this);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * SNMP待受の設定.
     */
    private void initSnmp() throws UnknownHostException, IOException {
        // ネットワークスレッド
        this.threadPool = ThreadPool.create("Trap", 2);
        // The MessageDispatcherImpl does the protocol work, and the wrapper hands each message to
        // the thread pool.
        this.dispatcher = new MultiThreadedMessageDispatcher(this.threadPool,
                new MessageDispatcherImpl());

        // setup any desired transport mappings
        this.listenAddress = GenericAddress.parse(System.getProperty("snmp4j.listenAddress",
                "udp:0.0.0.0/" + this.trapServer.getPort()));
        // TCP or UDP のサポート
        TransportMapping transport;
        if (listenAddress instanceof UdpAddress) {
            transport = new UdpTransportMappingEx((UdpAddress) listenAddress);
        } else {
            transport = new DefaultTcpTransportMapping((TcpAddress) listenAddress);
        }

        // The USM gets a freshly generated local engine ID and an engine-boots value of 0.
        USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()),
                0);
        // Allows v3 engine discovery, so senders can learn this engine's ID.
        usm.setEngineDiscoveryEnabled(true);

        // デフォルトの認証・暗号化プロトコルを登録
        SecurityProtocols.getInstance().addDefaultProtocols();

        // The Snmp object is built on the multithreaded dispatcher, so models registered below
        // through getMessageDispatcher() apply to all traffic.
        this.snmp = new Snmp(this.dispatcher, transport);
        this.snmp.getMessageDispatcher().addMessageProcessingModel(new MPv1());
        this.snmp.getMessageDispatcher().addMessageProcessingModel(new MPv2c());
        // Only the MPv3 model is given the USM, so v3 users matter only for v3 traps; v1/v2c traps
        // are checked by community in processPdu.
        this.snmp.getMessageDispatcher().addMessageProcessingModel(new MPv3(usm));
        // Also registers the USM in the process-wide SecurityModels singleton.
        SecurityModels.getInstance().addSecurityModel(usm);

        // v3のエンジンID、ユーザ、暗号化など「すべてのV3ユーザ」の設定を登録
        List<TrapOptMgmtVO> trapUserList = collectMgmtService.selectSnmpTrapMonitoringV3UserList();
        // V3 users stored later are added by the trap register and update (addUsers).
        addUsers(trapUserList);

        // Listen for SNMP messages
        this.snmp.listen();
    }

    /**
     * Registers each stored v3 user option with the USM under its own spelling.
     * @param trapUserList
     */
    public void addUsers(List<TrapOptMgmtVO> trapUserList) {
        // Each option is passed through SnmpUtil to turn its stored auth and priv protocol values
        // into OIDs before registration.
        for (TrapOptMgmtVO trapOpt : trapUserList) {
            addUser2(trapOpt.getSnmpUserId(), trapOpt.getSnmpSecurityLevel(),
                    SnmpUtil.getSnmpAuthProtocol(trapOpt.getSnmpAuthProtocol()), trapOpt.getSnmpAuthPassword(),
                    SnmpUtil.getSnmpPrivProtocol(trapOpt.getSnmpPrivProtocol()), trapOpt.getSnmpPrivPassword());
        }
    }

    /**
     * USMにユーザを登録する.
     * @param securityName
     * @param securityLevel 1=noAuthNoPriv, 2=authNoPriv, その他=authPriv
     * @param auth
     * @param authenticationPassphrase
     * @param priv
     * @param privacyPassphrase
     */
    public void addUser2(String securityName, int securityLevel, OID auth,
            String authenticationPassphrase, OID priv, String privacyPassphrase) {
        // authentication / privacy
        OctetString authPass = null;
        OctetString privPass = null;
        // Level 1 clears both authentication and privacy, and level 2 clears privacy only; any
        // other level keeps everything passed in. For example, level 2 with auth and priv set
        // registers an authNoPriv user.
        if (securityLevel == 1) {
            auth = null;
            authenticationPassphrase = null;
            priv = null;
            privacyPassphrase = null;
        } else if (securityLevel == 2) {
            priv = null;
            privacyPassphrase = null;
        }

        // A null or empty passphrase leaves the OctetString null, so the user is registered
        // without that key even if a protocol OID was given.
        if (authenticationPassphrase != null && !authenticationPassphrase.isEmpty()) {
            authPass = new OctetString(authenticationPassphrase);
        }
        if (privacyPassphrase != null && !privacyPassphrase.isEmpty()) {
            privPass = new OctetString(privacyPassphrase);
        }

        // 既存ユーザを削除してから追加
        removeUser(securityName);

        // The same name serves as both the lookup key and the user's security name.
        this.snmp.getUSM()
                .addUser(new OctetString(securityName),
                        new UsmUser(new OctetString(securityName), auth, authPass, priv, privPass));
    }

    /**
     * account delete.
     * @param securityName
     */
    public void removeUser(String securityName) {
        // Removes every USM entry under this security name, which is what lets addUser2 replace a
        // user's credentials instead of adding a second entry.
        this.snmp.getUSM().removeAllUsers(new OctetString(securityName));
    }

    /**
     * アドレスを得る.
     * @param event
     * @return
     */
    protected String resolvePeerIp(CommandResponderEvent event) {
        StringBuffer ipAddress = new StringBuffer();
        Address peerAddress = ((CommandResponderEvent) event).getPeerAddress();
        int ncount = 0;
        for (byte b : peerAddress.toByteArray()) {
            ipAddress.append(b & 0xFF);
            if (ncount < 3) {
                ipAddress.append(".");
            }
            ncount++;
        }
        return ipAddress.toString();
    }

    @Override
    public void processPdu(CommandResponderEvent event) {
        // Counters are plain fields updated without locking, even though the dispatcher may call
        // this method from more than one thread.
        if (this.startTime < 0L) {
            this.startTime = System.currentTimeMillis() - 1L;
        }
        this.receivedCount++;
        // Logs the rate on the 1st, 101st, 201st and later PDUs. On the very first PDU the elapsed
        // time is at least 1 ms, so the rate shows up to 1000/s.
        if (this.receivedCount % 100 == 1) {
            logger.debug("Processed "
                    + (this.receivedCount / ((System.currentTimeMillis() - this.startTime)* 1.0d) * 1000.0d)
                    + "/s, total=" + this.receivedCount);
        }

        String ipAddress = resolvePeerIp(event);
        Integer collectId = null;
        // Used to pick out the binding whose value is copied into each match entry under the
        // "SNMPv2-MIB::snmpTrapOID.0" label.
        OID SNMPv2_MIB_snmpTrapOID_0 = new OID("1.3.6.1.6.3.1.1.4.1.0");
        String SNMPv2_MIB_snmpTrapOID_0_Val = "";

        // システムコンフィグから設定値を取得、存在しない場合はデフォルト値を設定
        int rawOidMode = NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("snmptrap_oid_detect_mode"), 0);
        // Modes outside 0 to 2 fall back to the defaults, as do values that do not parse: 0
        // (prefix) for OIDs and 2 (regex) for values. A configured "5" for the OID mode becomes 0.
        int oidDetectMode = (rawOidMode >= 0 && rawOidMode <= 2) ? rawOidMode : 0;
        int rawValueMode = NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("snmptrap_value_detect_mode"), 2);
        int valueDetectMode = (rawValueMode >= 0 && rawValueMode <= 2) ? rawValueMode : 2;

        // v1/v2
        event.getSecurityModel();
        // Compared with snmp4j's MessageProcessingModel constants; anything other than MPv3 is
        // treated as v1 or v2c.
        int snmpVersion = event.getMessageProcessingModel();
        // v1/v2cのユーザを確認する
        if (snmpVersion != MessageProcessingModel.MPv3) {
            // For v1/v2c the security name carries the community string, so the collect ID is
            // found by sender IP and community together.
            String community = new String(event.getSecurityName());
            collectId = collectMgmtService.selectSnmpTrapMonitoringV1V2CollectId(ipAddress, community);
            if (collectId == null) {
                logger.warn("community is incorrect! from=" + ipAddress);
                // Traps from an unknown IP and community pair are dropped here, before any alert
                // or handler work.
                return;
            }
            logger.debug("community received. from=" + ipAddress);
        } else {
            ScopedPDU pdu = (ScopedPDU) event.getPDU();

            String userId = new String(event.getSecurityName());

            String contextName = pdu.getContextName().toString();

            String engineId = pdu.getContextEngineID().toString();
            // The engine ID is compared without separators, so "80:00:13:70" is looked up as
            // "80001370".
            engineId = engineId.replaceAll(":", "");

            // userId/contextname/engineIdを確認する.
            collectId = collectMgmtService.selectSnmpTrapMonitoringV3CollectId(ipAddress, userId, contextName,
                    engineId);
            if (collectId == null) {
                logger.warn("V3 event is incorrect! from=" + ipAddress + ", userId=" + userId);
                return;
            }
            logger.debug("V3 event received. from=" + ipAddress + ", userId=" + userId + ", contextname="
                    + contextName + ", engineId=" + engineId);
        }

        // Holds one ordered map per matched instance, with keys in label order; it feeds the alert
        // value, the notify text and the mail detail list.
        List<LinkedHashMap<String, Object>> matchList = Lists.newArrayList();

        String notifyTextLabel = GlobalMessageSourceAccessor.instance().getMessage(
                "lsc.monitor.collect.support.trap.notify.title",
                java.util.Locale.getDefault());
        String oidInstanceLabel = GlobalMessageSourceAccessor.instance().getMessage(
                "lsc.title.monitor.snmptrap.setup.instance.oid",
                java.util.Locale.getDefault());
        String instanceValueLabel = GlobalMessageSourceAccessor.instance().getMessage(
                "lsc.title.monitor.snmptrap.setup.instance.val",
                java.util.Locale.getDefault());
        String rawLogLabel = GlobalMessageSourceAccessor.instance().getMessage(
                "lsc.title.raw.message",
                java.util.Locale.getDefault());
        String snmpTrapIdLabel = "SNMPv2-MIB::snmpTrapOID.0";
        // The v1/v2c and v3 branches both leave a non-null collectId at this point, so the setting
        // and its trap options are loaded for that ID.
        SnmpTrapMonitoringMgmtVO montoring = collectMgmtService.selectSnmpTrapMonitoring(collectId);
        String optType = montoring.getTrapOpt().getOptType();
        List<TrapOptInstance> instances = montoring.getTrapOpt().getInstances();
        boolean needToAlert = false;
        boolean stopLoop = false;

        // アラート用通知メール本文＆指値作成
        List<? extends VariableBinding> varBinds = event.getPDU().getVariableBindings();

        // generic trap instance for v1
        int genericTrapType = 6; // SnmpConstants.enterpriseSpecific
        // For any other version, or a PDU that is not PDUv1, the generic type stays 6 and maps to
        // the enterprise-specific OID.
        if (snmpVersion == MessageProcessingModel.MPv1 && event.getPDU() instanceof PDUv1) {
            PDUv1 v1pdu = (PDUv1) event.getPDU();
            genericTrapType = v1pdu.getGenericTrap();
        }

        // Built before the bindings are cleared further down, because the cleared list can no
        // longer supply the text.
        String trapLog = decodeVarBinds(varBinds);

        // generic trap type, instance oid & value wildcard 以外の場合
        if (varBinds != null && !varBinds.isEmpty()) {
            Iterator<? extends VariableBinding> varIter = varBinds.iterator();
            // Option type "0" alerts on the first binding that matches any instance. Every other
            // type requires each registered instance to be matched by some binding.
            if ("0".equals(optType)) {
                while (varIter.hasNext()) {
                    VariableBinding var = varIter.next();
                    OID recvOid = var.getOid();
                    String recvOidStr = recvOid.toString();
                    String data = getVariableData(var);

                    // Only bindings up to the matching one are scanned, so the trap-OID value is
                    // included only if that binding comes at or before the match.
                    if (SNMPv2_MIB_snmpTrapOID_0.equals(recvOid)) {
                        SNMPv2_MIB_snmpTrapOID_0_Val = var.getVariable().toString();
                    }

                    for (TrapOptInstance inst : instances) {
                        String instOidStr = inst.getOid();
                        String instVal = inst.getVal();

                        // matchInstance checks the OID side and matchValue checks the value side;
                        // both must pass for an instance to count.
                        if (!matchInstance(oidDetectMode, valueDetectMode, instOidStr,
                                instVal, recvOidStr, data)) {
                            continue;
                        }

                        if (!matchValue(oidDetectMode, valueDetectMode, instOidStr,
                                instVal, recvOidStr, data)) {
                            continue;
                        }

                        needToAlert = true;
                        stopLoop = true;
                        // SNMPv2-MIB::snmpTrapOID.0 を通知内容に追加
                        LinkedHashMap<String, Object> m = Maps.newLinkedHashMap();
                        if (!StringUtils.isEmpty(SNMPv2_MIB_snmpTrapOID_0_Val)) {
                            m.put(snmpTrapIdLabel, SNMPv2_MIB_snmpTrapOID_0_Val);
                        }
                        m.put(oidInstanceLabel, mibTranslator.translate(instOidStr));
                        m.put(instanceValueLabel, instVal);
                        m.put(notifyTextLabel, inst.getText());
                        m.put(rawLogLabel, trapLog);
                        matchList.add(m);
                        // Ends the instance loop at the first matching instance, so one binding
                        // adds at most one entry.
                        break;
                    }

                    if (stopLoop) {
                        // 1つでもマッチすればループを終了
                        break;
                    }
                }
            } else {
                // Starts as true and is turned off as soon as one instance finds no matching
                // binding, which makes this an all-of check. An empty instance list therefore
                // leaves it true with no entries.
                needToAlert = true; // TRAP受信対象とするインスタンスと一致するか
                // SNMPインスタンス単位のループ
                for (TrapOptInstance inst : instances) {
                    String instOidStr = inst.getOid();
                    String instVal = inst.getVal();
                    // TRAP対象のインスタンスが存在するか (.*)
                    boolean exist = false;
                    // The iterator is recreated for each instance, so every instance is checked
                    // against all bindings from the start.
                    varIter = varBinds.iterator();
                    // TRAPインスタンス単位のループ
                    while (varIter.hasNext()) {
                        VariableBinding var = varIter.next();
                        OID recvOid = var.getOid();
                        String recvOidStr = recvOid.toString();
                        String data = getVariableData(var);

                        if (SNMPv2_MIB_snmpTrapOID_0.equals(recvOid)) {
                            SNMPv2_MIB_snmpTrapOID_0_Val = var.getVariable().toString();
                        }

                        // ここで登録されているインスタンスと一致しているか否かを比較 (受信したTRAP vs 登録されているオブジェクト)
                        if (!matchInstance(oidDetectMode, valueDetectMode, instOidStr,
                                instVal, recvOidStr, data)) {
                            continue;
                        }

                        if (!matchValue(oidDetectMode, valueDetectMode, instOidStr, instVal,
                                recvOidStr, data)) {
                            continue;
                        } else {
                            LinkedHashMap<String, Object> m = Maps.newLinkedHashMap();
                            // Unlike the option "0" branch, the key is always added, holding an
                            // empty string if the trap-OID binding has not been seen yet.
                            m.put(snmpTrapIdLabel, SNMPv2_MIB_snmpTrapOID_0_Val); // Hardcode "SNMPv2-MIB::snmpTrapOID.0"
                            m.put(oidInstanceLabel, mibTranslator.translate(instOidStr));
                            m.put(instanceValueLabel, instVal);
                            m.put(notifyTextLabel, inst.getText());
                            m.put(rawLogLabel, trapLog);
                            exist = true;
                            matchList.add(m);
                            // Only the first matching binding is recorded for each instance.
                            break;
                        }
                    }

                    if (!exist) {
                        // Entries already collected for earlier instances stay in matchList, but
                        // they are not used because needToAlert is false.
                        needToAlert = false;
                        break;
                    }

                }
            }
        } else {
            // v1 generic trap
            boolean detected = false;
            TrapOptInstance detectedInst = null;
            for (TrapOptInstance inst : instances) {
                // With no bindings, as in a plain v1 generic trap, only the first instance whose
                // OID and value are both wildcards can produce an alert.
                if (isWildcardInstance(inst)) {
                    detected = true;
                    detectedInst = inst;
                    break;
                }
            }

            if (detected) {
                OID genericTrapOid = getGenericTrapOid(genericTrapType);
                needToAlert = true;
                LinkedHashMap<String, Object> m = Maps.newLinkedHashMap();
                m.put(snmpTrapIdLabel,
                        mibTranslator.translate(genericTrapOid.toString()));
                // This path stores the instance's own OID untranslated and puts the translated
                // generic-trap OID under the trap-OID label.
                m.put(oidInstanceLabel, detectedInst.getOid());
                m.put(instanceValueLabel, detectedInst.getVal());
                m.put(notifyTextLabel, detectedInst.getText());
                m.put(rawLogLabel, trapLog);
                matchList.add(m);
            }
        }

        // one-line logger string
        if (varBinds != null && !varBinds.isEmpty()) {
            // Emptying the bindings makes the PDU text contain "VBS[]", and the replace below puts
            // the decoded trapLog in its place.
            varBinds.clear();
        }
        event.getPDU().setVariableBindings((varBinds != null) ? varBinds : new Vector<>());
        String trapMessage = "";
        if (snmpVersion != MessageProcessingModel.MPv3) {
            if (snmpVersion == MessageProcessingModel.MPv1) {
                // The v1 cast relies on the PDU being a PDUv1 whenever the model is MPv1.
                PDUv1 pdu = (PDUv1) event.getPDU();
                trapMessage = pdu.toString();
            }
            if (snmpVersion == MessageProcessingModel.MPv2c) {
                PDU pdu = event.getPDU();
                trapMessage = pdu.toString();
            }
        } else {
            ScopedPDU pdu = (ScopedPDU) event.getPDU();
            trapMessage = pdu.toString();
        }

        // If the PDU text has no "VBS[]", the message stays as the plain PDU text without the
        // decoded bindings.
        trapMessage = trapMessage.replace("VBS[]", trapLog);

        MonitorStatus status = MonitorStatus.OK;
        String alertValue = "";
        if (needToAlert) {
            logger.debug("Alerting message >> " + trapMessage.toString());

            // Only an alerted trap becomes WARNING; every other accepted trap reaches the handlers
            // as OK with an empty alert value.
            status = MonitorStatus.WARNING;
            Date realAlertDate = new Date();

            // アラート情報作成＆投入
            String notifyText = "";
            // Values and texts from all matches are joined with ", "; two matches with values
            // "down" and "up" give "down, up".
            for (LinkedHashMap<String, Object> m : matchList) {
                if (alertValue.isEmpty()) {
                    alertValue = (String) m.get(instanceValueLabel);
                } else {
                    alertValue = alertValue + ", " + m.get(instanceValueLabel);
                }
                if (notifyText.isEmpty()) {
                    notifyText = (String) m.get(notifyTextLabel);
                } else {
                    notifyText = notifyText + ", " + m.get(notifyTextLabel);
                }
            }

            AlertRecord alertObject =
                    buildAlertRecord(montoring, snmpVersion, notifyText,
                            alertValue, trapMessage, realAlertDate);

            // アラートメール送信
            AlertMailMgmtVO mailVo = buildMailVo(montoring, alertObject, snmpVersion, matchList);
            // The alert record is not sent on its own; it travels inside the mail object built
            // from it.
            MailSender.syncAlertStatus(mailVo);
        } else {
            logger.debug("General message>> " + trapMessage.toString());
        }

        if (handlers != null) { // handle trap messages.
            Date trapDate = new Date();
            for (SnmpTrapHandler handler : handlers) {
                // Every handler gets the same timestamp, the combined PDU text, the status and the
                // joined alert value.
                handler.handleTrap(montoring, trapDate, trapMessage, status, alertValue);
            }
        }
    }

    /**
     * アラート情報を作成する.
     *
     * @param montoring
     * @param snmpVersion
     * @param notifyText
     * @param alertValue
     * @param trapMessage
     * @param realAlertDate
     */
    private AlertRecord buildAlertRecord(SnmpTrapMonitoringMgmtVO montoring, int snmpVersion, String notifyText, String alertValue,
            String trapMessage, Date realAlertDate) {
        String collectNameEx = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.trap.name", java.util.Locale.getDefault());
        // The subject takes the device name, the trap collect name with the version in brackets
        // (for example "(v2c)"), and the joined notify text.
        String subject = GlobalMessageSourceAccessor.instance().getMessage(
                "lsc.monitor.collect.support.trap.mail_title",
                new String[] { montoring.getDeviceName(),
                        collectNameEx + "(" + versionName(snmpVersion) + ")",
                        notifyText },
                java.util.Locale.getDefault());
        // Alert type "2" is passed on to the mail as its event type in buildMailVo.
        String alertType = "2";
        String alertDate = DateUtil.formatDate(realAlertDate, "yyyy-MM-dd HH:mm:ss");

        AlertRecord alertObject = new AlertRecord();
        alertObject.setAlertDate(alertDate);
        // Numeric IDs are stored as strings; buildMailVo parses the collect ID back into an
        // Integer.
        alertObject.setDeviceInfoLocalId(montoring.getDeviceId() + "");
        alertObject.setBasicSettingLocalId(montoring.getCollectId() + "");
        alertObject.setDeviceName(montoring.getDeviceName());
        alertObject.setCollectName(collectNameEx);
        alertObject.setAlertType(alertType);
        alertObject.setAlertValue(alertValue);
        alertObject.setAlertInfo(subject);
        // The same joined values serve as both the alert value and the analysis value, and the
        // joined notify text is stored as the analysis setting name.
        alertObject.setAnalysisValue(alertValue);
        alertObject.setAnalysisSettingName(notifyText);
        alertObject.setAlertFlg(0);
        alertObject.setLog(trapMessage);

        return alertObject;
    }

    /**
     * アラートメール情報を作成する.
     *
     * @param montoring
     * @param alertObject
     * @param snmpVersion
     * @param matchList
     */
    private AlertMailMgmtVO buildMailVo(SnmpTrapMonitoringMgmtVO montoring, AlertRecord alertObject, int snmpVersion, List<LinkedHashMap<String, Object>> matchList) {
        String collectNameEx = GlobalMessageSourceAccessor.instance().getMessage("lsc.monitor.collect.support.trap.name", java.util.Locale.getDefault());
        // Reads back the notify text that buildAlertRecord stored, so this subject is built from
        // the same arguments as the record's alert info.
        String notifyText = alertObject.getAnalysisSettingName();
        String subject = GlobalMessageSourceAccessor.instance().getMessage(
                "lsc.monitor.collect.support.trap.mail_title",
                new String[] { montoring.getDeviceName(),
                        collectNameEx + "(" + versionName(snmpVersion) + ")",
                        notifyText },
                java.util.Locale.getDefault());
        String message = GlobalMessageSourceAccessor.instance().getMessage(
                "lsc.monitor.collect.support.trap.mail_message",
                java.util.Locale.getDefault());

        AlertMailMgmtVO mailVo = new AlertMailMgmtVO(alertObject);
        mailVo.setCollectId(Integer.valueOf(alertObject.getBasicSettingLocalId()));
        mailVo.setCollectName(alertObject.getCollectName());
        mailVo.setDeviceName(alertObject.getDeviceName());
        mailVo.setDeviceIp(montoring.getDeviceIp());
        mailVo.setCollectType(montoring.getCollectType());
        mailVo.setAlertMailEventType(alertObject.getAlertType());
        // The detail event type is fixed at 7 for trap mails.
        mailVo.setAlertMailEventDetailType(7);
        mailVo.setSubject(subject);
        mailVo.setMessage(message);
        mailVo.setAlertRecovery(false);
        // The mail carries the full per-instance entries, including the raw log text in each one.
        mailVo.setDetailMatchList(matchList);
        mailVo.setAcquireJudgeCount(null);

        return mailVo;
    }

    /**
     * 受信MIBデータを1行の文字列で整形して返す.
     *
     * @param varBinds MIB構造データ
     * @return 整形済みデータ
     */
    protected String formatVarBinds(List<? extends VariableBinding> varBinds) {

        // Builds "VBS[oid=value;\n...]" from the values exactly as received; a null or empty list
        // yields an empty string, not "VBS[]".
        StringBuffer vbsSb = new StringBuffer();
        if (varBinds != null && !varBinds.isEmpty()) {
            vbsSb.append("VBS[");
            Iterator<? extends VariableBinding> varIter = varBinds.iterator();
            while (varIter.hasNext()) {
                VariableBinding var = varIter.next();
                // no oid translation
                String data = var.getVariable().toString();
                vbsSb.append(var.getOid().toDottedString()).append("=").append(data).append(";\n");
            }
            vbsSb.append("]");
        }

        return vbsSb.toString();
    }

    /**
     * 受信MIBデータを1行の文字列で整形して返す.
     *
     * @param varBinds MIB構造データ
     * @return 整形済みデータ
     */
    protected String decodeVarBinds(List<? extends VariableBinding> varBinds) {

        // Logs the raw form first so the text can be compared with the decoded form logged at the
        // end.
        logger.debug("trap-raw=" + formatVarBinds(varBinds));

        StringBuffer vbsSb = new StringBuffer();
        if (varBinds != null && !varBinds.isEmpty()) {
            vbsSb.append("VBS[");
            Iterator<? extends VariableBinding> varIter = varBinds.iterator();
            while (varIter.hasNext()) {
                VariableBinding var = varIter.next();
                // no oid translation
                String data = var.getVariable().toString();
                // Only OctetString values go through decoding; numbers, OIDs and other types keep
                // their plain string form.
                if (var.getVariable() instanceof OctetString) {
                    data = decodeOctetString(data);
                }
                vbsSb.append(var.getOid().toDottedString()).append("=").append(data).append(";\n");
            }
            vbsSb.append("]");
        }

        logger.debug("trap-mfr=" + vbsSb.toString());

        return vbsSb.toString();
    }

    protected boolean matchesRegex(String instVal, String var) {
        boolean result = false;
        Matcher m;
        if (instVal != null && var != null) {
            try {
                // The registered value is the pattern and the received text is the input. find
                // succeeds on a match anywhere, so "Down" matches "linkDown" unless the pattern
                // uses ^ or $.
                Pattern p = Pattern.compile(instVal, Pattern.CANON_EQ);
                m = p.matcher(var);
                if (m.find()) {
                    result = true;
                }
            } catch (Exception e) {
                // An invalid pattern is logged and the result stays false, so a bad regex setting
                // never matches anything.
                logger.error("{}, instValue={}, val={}", e.getMessage(), instVal, var);
                logger.error(e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * v1 generic trap種別に対応するOIDを返す.
     * @param genericTrapType
     * @return
     */
    protected OID getGenericTrapOid(int genericTrapType) {
        // Maps the v1 generic trap numbers 0 to 6 to their constants, and any other number falls
        // back to the enterprise-specific OID.
        switch(genericTrapType) {
            case 0:
                return SnmpTrapConstants.COLD_START_OID;

            case 1:
                return SnmpTrapConstants.WARM_START_OID;

            case 2:
                return SnmpTrapConstants.LINK_DOWN_OID;

            case 3:
                return SnmpTrapConstants.LINK_UP_OID;

            case 4:
                return SnmpTrapConstants.AUTHENTICATION_FAILURE_OID;

            case 5:
                return SnmpTrapConstants.EGP_NEIGHBOR_LOSS_OID;

            case 6:
                return SnmpTrapConstants.ENTERPRISE_SPECIFIC_OID;

            default:
                return SnmpTrapConstants.ENTERPRISE_SPECIFIC_OID;
        }
    }

    protected boolean isWildcardInstance(TrapOptInstance inst) {
        String instOidStr = inst.getOid();
        String instVal = inst.getVal();

        // Both "*" and ".*" count as wildcards, so one instance matches this check whether it is
        // written in wildcard style or regex style.
        boolean isOidWildcard = "*".equals(instOidStr) || ".*".equals(instOidStr);
        boolean isValWildcard = ("*".equals(instVal)) || (".*".equals(instVal));

        if (isOidWildcard && isValWildcard) {
            return true;
        }

        return false;
    }

    /**
     * 受信したVariableBindingオブジェクトのデータを取得する.
     *
     * @param vb 受信したVariableBindingオブジェクト
     * @return データ
     */
    protected String getVariableData(VariableBinding vb) {
        // Same decoding as decodeVarBinds, applied to one binding, so matching sees the decoded
        // text rather than the raw hex.
        String data = vb.getVariable().toString();
        if (vb.getVariable() instanceof OctetString) {
            data = decodeOctetString(data);
        }
        return data;
    }

    /**
     * 受信したTRAPインスタンスが要求値と合致するか判定.
     *
     * @param oidDetectMode OID検出方式（設定値）: 0=前方一致, 1=完全一致+ワイルドカード, 2=正規表現マッチ
     * @param valueDetectMode VALUE検出方式（設定値）: 0=前方一致, 1=完全一致+ワイルドカード, 2=正規表現マッチ
     * @param instOidStr 登録されたOID
     * @param instVal 登録されたVALUE
     * @param recvOid 受信したOID
     * @param recvVal 受信したVALUE
     * @return 合致する場合にtrue、合致しない場合にfalse
     */
    protected boolean matchInstance(int oidDetectMode, int valueDetectMode, String instOidStr, String instVal, String recvOid, String recvVal) {
        // VALUEが「*」登録時はOIDを受信OID・受信VALUEの両方と照合する
        if (valueDetectMode == 1 && "*".equals(instVal)) {
            // When the value is registered as "*" under mode 1, the registered OID may match
            // either the received OID or the received value, so an OID sent as a binding value can
            // still satisfy the instance.
            return matchOidOrValue(oidDetectMode, instOidStr, recvOid, recvVal);
        }
        // In every other case only the OID is compared here, using the OID detect mode; the value
        // is left to matchValue.
        return matchByMode(oidDetectMode, instOidStr, recvOid);
    }

    /**
     * 受信したTRAPインスタンスが要求値と合致するか判定.
     * @param oidDetectMode OID検出方式（設定値）: 0=前方一致, 1=完全一致+ワイルドカード, 2=正規表現マッチ
     * @param valueDetectMode VALUE検出方式（設定値）: 0=前方一致, 1=完全一致+ワイルドカード, 2=正規表現マッチ
     * @param instOidStr 登録されたOID
     * @param instVal 登録されたVALUE
     * @param recvOid 受信したOID
     * @param recvVal 受信したVALUE
     * @return 合致する場合にtrue、合致しない場合にfalse
     */
    protected boolean matchValue(int oidDetectMode, int valueDetectMode, String instOidStr, String instVal, String recvOid, String recvVal) {
        // The "*" value case mirrors matchInstance and adds a plain equality test first; when
        // nothing matches it falls through to the final false.
        if (valueDetectMode == 1 && "*".equals(instVal)) {
            // STEP: 登録OIDを受信OIDとマッチング（完全一致）
            if (instOidStr.equals(recvOid)) {
                return true;
            }

            // STEP: 登録OIDを受信OIDとマッチング（検出方式に従う）
            if (matchByMode(oidDetectMode, instOidStr, recvOid)) {
                return true;
            }

            // STEP: 登録OIDを受信VALUEとマッチング（完全一致・ワイルドカード）
            if (matchOidAsValue(instOidStr, recvVal)) {
                return true;
            }
        } else {
            // Otherwise the registered value is compared with the received value using the value
            // detect mode, so under the default mode 2 it is treated as a regex.
            return matchByMode(valueDetectMode, instVal, recvVal);
        }
        return false;
    }

    /**
     * 受信したTRAPインスタンスOIDの一致を判定.
     *
     * @param oidDetectMode OID検出方式（設定値）: 0=前方一致, 1=完全一致+ワイルドカード, 2=正規表現マッチ
     * @param instOidStr 登録されたOID
     * @param recvOid 受信したOID
     * @param recvVal 受信したVALUE
     * @return マッチ結果
     */
    protected boolean matchOidOrValue(int oidDetectMode, String instOidStr, String recvOid, String recvVal) {
        // STEP: 登録OIDを受信OIDとマッチング
        if (matchByMode(oidDetectMode, instOidStr, recvOid)) {
            // Tries the received OID first; the value comparison in matchOidAsValue runs only when
            // that fails.
            return true;
        }

        // STEP: 登録OIDを受信VALUEとマッチング
        return matchOidAsValue(instOidStr, recvVal);
    }

    /**
     * 登録OIDを受信Valueにマッチさせる.
     *
     * @param instOidStr 登録OID
     * @param recvVal 受信Value
     * @return マッチ結果
     */
    protected boolean matchOidAsValue(String instOidStr, String recvVal) {
        // Always compares in mode 1 (exact or "*" wildcard), whatever the configured modes are.
        int valueDetectMode = 1;
        String valueStr = recvVal;
        // STEP: 登録OIDを受信VALUEとマッチング（完全一致）
        if (instOidStr.equals(valueStr)) {
            return true;
        }

        // STEP: 登録OIDを受信VALUEとマッチング（ワイルドカード）
        if (valueStr.startsWith(".")) {
            valueStr = valueStr.substring(1);
        }
        return matchByMode(valueDetectMode, instOidStr, valueStr);
    }

    /**
     * 検出方式に応じてマッチングを処理（OID/VALUEどちらにも使用）.
     * @param detectMode 検出方式: 0=前方一致, 1=完全一致+ワイルドカード, 2=正規表現マッチ
     * @param instVal 登録時の値
     * @param recvVal 受信値
     * @return マッチング結果
     */
    private boolean matchByMode(int detectMode, String instVal, String recvVal) {
        // A null registered or received string never matches, in any mode.
        if (instVal == null || recvVal == null) {
            return false;
        }

        // Mode 0 is a plain text prefix test, so "1.3.6.1.2" matches both "1.3.6.1.2.1" and
        // "1.3.6.1.20". Mode 1 adds "*" wildcards to exact equality, and mode 2 is an unanchored
        // regex search.
        switch (detectMode) {
            case 0:
                // 前方一致
                return recvVal.startsWith(instVal);

            case 1:
                // 完全一致 + ワイルドカード（*）
                if (instVal.equals(recvVal)) {
                    return true;
                }
                return matchWildcard(instVal, recvVal);

            case 2:
                // 正規表現マッチ
                return matchesRegex(instVal, recvVal);

            default:
                return false;
        }
    }

    /**
     * ワイルドカード（*）を含むパターンマッチング.
     * @param pattern 登録済みのパターン（*を含む可能性あり）
     * @param text 検査対象のテキスト
     * @return マッチング結果
     */
    protected boolean matchWildcard(String pattern, String text) {
        // Null on either side never matches.
        if (pattern == null || text == null) {
            return false;
        }

        // パターンを正規表現に変換
        String regex = Pattern.quote(pattern).replace("*", "\\E.*\\Q");

        // Every character except "*" is matched literally, and the whole text must match. For
        // example, "1.3.6.*" matches "1.3.6.1.4" but not "1.3.61".
        return text.matches(regex);
    }

    /**
     * SNMPデータのエンコーディングを行う.
     *
     * HEXデータはテキスト文字列に変換する.
     *
     * @param trapMessage SNMPデータ
     * @return 変換後のSNMPデータ
     */
    protected String decodeOctetString(String trapMessage) {
        // Text containing neither ":\" nor ":/" is treated as possible hex and decoded. Text
        // containing ":/" but not ":\" is returned unchanged.
        try {
            if (!trapMessage.contains(":\\") && !trapMessage.contains(":/")) {
                trapMessage = decodeHexString(trapMessage);
            } else if (trapMessage.contains(":\\")) {
                // ":\ " の後ろを切り捨てる
                int pos = trapMessage.indexOf(":\\ ");
                // Cuts at the first ":\ " and keeps the ":\"; for example "C:\ rest" becomes
                // "C:\". A match at position 0 leaves the text as it is.
                if (pos > 0) {
                    trapMessage = trapMessage.substring(0, pos + ":\\".length());
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return trapMessage;
    }

    /**
     * Treats a 17-character string (six two-character groups and five separators) as a MAC address
     * when it has exactly five ':' separators, five spaces, or five U+30FC characters.
     */
    protected boolean isMacAddress(String src) {
        if (StringUtils.isEmpty(src)) return false;
        // A single trailing ';', as in the value text built for bindings, is removed before the
        // length check.
        if (src.charAt(src.length() - 1) == ';') src = src.substring(0, src.length() -1);
        if (StringUtils.isEmpty(src)) return false;

        // MAC Address
        // e.g. 00:15:5D:01:02:0D;
        // e.g. 00 15 5D 01 02 0D;
        // e.g. 00ー15ー5Dー01ー02ー0Dー
        if (src.length() == 17) {
            if (StringUtils.countMatches(src, ":") == 5) {
                return true;
            } else if (StringUtils.countMatches(src, " ") == 5) {
                return true;
            } else if (StringUtils.countMatches(src, "\u30fc") == 5) {
                return true;
            }
        }
        return false;
    }

    /**
     * ２進データを文字列に変換する.
     *
     * @param src HEXデータ
     * @return 指定encodingの文字列
     */
    protected String decodeHexString(String src) {
        try {
            // MAC-looking values are returned before any hex parsing, so they keep their separated
            // form.
            if (isMacAddress(src)) {
                return src;
            }
            // An empty input makes charAt throw; the general catch logs a warning and the input is
            // returned.
            if (src.charAt(src.length() - 1) == ';') {
                src = src.substring(0, src.length() - 1);
            }

            String input = src;
            // Text that TextUtils.isHexString rejects is returned unchanged, after the trailing
            // ';' has been removed.
            if (!TextUtils.isHexString(input)) {
                return src;
            }

            // 末尾の ":00" を除去
            if (input.endsWith(":00")) {
                int pos = input.lastIndexOf(":00");
                input = input.substring(0, pos);
            }
            String s = input.replaceAll(":", "");
            s = s.replaceAll(" ", "");
            // An odd number of hex digits cannot form whole bytes, so the input is returned as it
            // is.
            if (s.length() % 2 != 0) {
                return src;
            }

            byte[] bs = new byte[s.length() / 2];
            for (int i = 0; i < s.length(); i += 2) {
                bs[i / 2] = (byte) Integer.parseInt(s.substring(i, i + 2), 16);
            }
            int decodeLevel = NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("char.detector.decode.level"), 0);
            // The decoder receives the level (default 0), the original text and the parsed bytes;
            // an UnsupportedEncodingException is logged in full and the original text is returned.
            return charDetector.decode(decodeLevel, src, bs);
        } catch (UnsupportedEncodingException e) {
            logger.error("char.detect data={}", src);
            logger.error("char.detect err={}", e.getMessage());
        } catch (Exception e) {
            logger.warn(e.getMessage());
        }
        return src;
    }

    protected String versionName(int snmpVersion) {
        // Numbers 0, 1 and 3 become "v1", "v2c" and "v3"; any other number is returned as its
        // digits, so 2 gives "2".
        if (snmpVersion == 0) {
            return "v1";
        }
        if (snmpVersion == 1) {
            return "v2c";
        }
        if (snmpVersion == 3) {
            return "v3";
        }

        return snmpVersion + "";
    }

    protected void close() {
        // If close throws, snmp is not set to null, but the thread pool is still cancelled below.
        if (this.snmp != null) {
            try {
                this.snmp.close();
                this.snmp = null;
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
        }
        if (this.threadPool != null) {
            this.threadPool.cancel();
            this.threadPool = null;
        }
    }

    /**
     * インスタンスを取得する
     *
     * @return インスタンス
     */
    public static SnmpTrapReceiver getInstance() {
        // Returns null before start and after stop; callers such as user registration need to
        // check for that.
        return instance;
    }

    /**
     * TRAP受信処理を開始する.
     * @param trapServer
     * @param handlers
     *
     */
    public static void start(SnmpTrapServerMgmtVO trapServer, List<SnmpTrapHandler> handlers) {
        // インスタンスの生成
        if (instance == null) {
            // The double check means that when several threads call start together, only one
            // builds and starts the receiver. Later calls are ignored, including their trapServer
            // and handlers, until stop clears the instance.
            synchronized (SnmpTrapReceiver.class) {
                if (instance == null) {
                    instance = new SnmpTrapReceiver(trapServer, handlers);
                    // TRAP受信の待受処理
                    instance.startListening();
                }
            }
        }
    }

    /**
     * TRAP受信処理を終了する.
     *
     */
    public static void stop() {
        // インスタンスの削除
        if (instance != null) {
            // Closes the transport before clearing the reference, so a later start creates a new
            // receiver and listener.
            instance.close();
            instance = null;
        }
    }

}
