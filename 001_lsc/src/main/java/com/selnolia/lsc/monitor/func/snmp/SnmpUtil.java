/*
 * Sends single SNMP requests through SNMP4J and turns the answers into QueryData rows or a
 * SetData. Every request opens a fresh Snmp session from SnmpInstance, using a dispatcher from
 * createMessageDispatcher, a Target from createTarget and a PDU from createPDU or a
 * DefaultPDUFactory, and closes the session in a finally block. get and walk raise the private
 * NoResponseException on a timeout, and each public method catches it to return its own empty or
 * partial result. The version, v3 settings, timeout and retry fields are set before calls and read
 * by every request.
 */
package com.selnolia.lsc.monitor.func.snmp;

import com.google.common.collect.Lists;
import com.selnolia.lsc.common.SnmpMonitorConstants;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.ftpserver.util.EncryptUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageDispatcher;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthHMAC128SHA224;
import org.snmp4j.security.AuthHMAC192SHA256;
import org.snmp4j.security.AuthHMAC256SHA384;
import org.snmp4j.security.AuthHMAC384SHA512;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.security.nonstandard.PrivAES192With3DESKeyExtension;
import org.snmp4j.security.nonstandard.PrivAES256With3DESKeyExtension;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.RetrievalEvent;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeUtils;

/**
 * SNMP GET, WALK and SET for v1 (version 0), v2c (1) and v3 (3). Each request opens its own
 * session on a local UDP port from SnmpInstance and closes it afterwards.
 *
 * No response within the timeout is not an exception: snmpget returns null, snmpwalk returns the
 * rows read so far (usually none), snmpset returns a failed SetData. An OID the agent does not
 * hold raises SnmpNoSuchObjectException; other error statuses and v3 reports raise Exception.
 */
public class SnmpUtil {

	protected static final Logger logger = LogManager.getLogger(SnmpUtil.class);

	/** snmp.bulk.max.repetition defaults to this. */
	protected static final int DEFAULT_MAX_REPETITIONS = 50;

	static {
		// The codes of getSnmpAuthProtocol / getSnmpPrivProtocol must all be known to the USM.
		SecurityProtocols sp = SecurityProtocols.getInstance();
		// Registers the protocols once, when the class loads, on the JVM-wide SecurityProtocols
		// instance. The USM made for each request reads this same instance, so a v3 user can use
		// only the protocols added here or by the defaults.
		sp.addDefaultProtocols();
		sp.addAuthenticationProtocol(new AuthMD5());
		sp.addAuthenticationProtocol(new AuthSHA());
		sp.addAuthenticationProtocol(new AuthHMAC128SHA224());
		sp.addAuthenticationProtocol(new AuthHMAC192SHA256());
		sp.addAuthenticationProtocol(new AuthHMAC256SHA384());
		sp.addAuthenticationProtocol(new AuthHMAC384SHA512());
		sp.addPrivacyProtocol(new PrivDES());
		sp.addPrivacyProtocol(new PrivAES128());
		sp.addPrivacyProtocol(new PrivAES192());
		// The key-extension AES variants come from SNMP4J's nonstandard package. They back codes 3
		// and 5 of getSnmpPrivProtocol.
		sp.addPrivacyProtocol(new PrivAES192With3DESKeyExtension());
		sp.addPrivacyProtocol(new PrivAES256());
		sp.addPrivacyProtocol(new PrivAES256With3DESKeyExtension());
		sp.addPrivacyProtocol(new Priv3DES());
	}

	/**
	 * Loads a query result; SnmpUtilEx passes one to run under its lock and cache.
	 */
	@FunctionalInterface
	public interface SnmpCacheLoader {
		/**
		 * Called only on a cache miss in executeSnmpRequestWithCache. An exception it throws goes
		 * to that method's caller, and nothing is cached.
		 */
		List<QueryData> load() throws Exception;
	}

	/** Raised inside this class when no response arrived in time. */
	private static class NoResponseException extends Exception {
		/**
		 * This exception never leaves the class. snmpget, snmpwalk and the two fallback methods
		 * catch it and return null, an empty list or the rows read so far.
		 */
		NoResponseException(String msg) {
			super(msg);
		}
	}

	/**
	 * In this class protocol is read only by getRequestHash, so it changes the cache key but not
	 * the transport.
	 */
	protected String protocol = "UDP";
	protected int snmpVersion = SnmpConstants.version2c;
	/**
	 * Read by createTarget, createPDU, walk and getRequestHash. It must be set for version 3, or
	 * createTarget throws.
	 */
	protected SnmpV3Option v3Opt = null;
	/**
	 * The wait in milliseconds for each attempt, handed to the Target together with retry.
	 */
	private long timeout = SnmpMonitorConstants.DEFAUTL_QUERY_TIMEOUT_MS;
	/**
	 * 0 retries means one send per request. With timeout 3000 and retry 2, up to three sends and
	 * about 9000 ms pass before the request counts as unanswered.
	 */
	private int retry = 0;

	/**
	 * For subclasses. It keeps the field defaults: UDP, v2c, no v3 settings and the default
	 * timeout.
	 */
	protected SnmpUtil() {
	}

	/**
	 * @param protocol transport name; requests always go over UDP
	 * @param snmpVersion 0=v1, 1=v2c, 3=v3
	 * @param v3Opt user settings, required for v3 and ignored otherwise
	 */
	public SnmpUtil(String protocol, int snmpVersion, SnmpV3Option v3Opt) {
		this.protocol = protocol;
		this.snmpVersion = snmpVersion;
		this.v3Opt = v3Opt;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	protected long getTimeout() {
		return timeout;
	}

	public void setRetry(int retry) {
		this.retry = retry;
	}

	/**
	 * Auth protocol code 0=MD5, 1=SHA, 2=SHA224, 3=SHA256, 4=SHA384, 5=SHA512; other codes give
	 * null.
	 */
	public static OID getSnmpAuthProtocol(int code) {
		// createTarget calls this only for security levels that include authentication.
		switch (code) {
			case 0: return AuthMD5.ID;
			case 1: return AuthSHA.ID;
			case 2: return AuthHMAC128SHA224.ID;
			case 3: return AuthHMAC192SHA256.ID;
			case 4: return AuthHMAC256SHA384.ID;
			case 5: return AuthHMAC384SHA512.ID;
			default: return null;
		}
	}

	/**
	 * Privacy protocol code 0=DES, 1=AES, 2=AES192, 3=AES192With3DESKeyExtension, 4=AES256,
	 * 5=AES256With3DESKeyExtension, 6=3DES; other codes give null.
	 */
	public static OID getSnmpPrivProtocol(int code) {
		switch (code) {
			case 0: return PrivDES.ID;
			case 1: return PrivAES128.ID;
			case 2: return PrivAES192.ID;
			// These two IDs are read through getID() on a new instance rather than from a static
			// ID field.
			case 3: return new PrivAES192With3DESKeyExtension().getID();
			case 4: return PrivAES256.ID;
			case 5: return new PrivAES256With3DESKeyExtension().getID();
			case 6: return Priv3DES.ID;
			default: return null;
		}
	}

	/**
	 * GET of one OID. Returns null when the agent does not answer in time.
	 */
	public QueryData snmpget(String ipAddress, int port, String community, String oidString) throws Exception {
		try {
			return get(ipAddress, port, community, oidString);
		} catch (NoResponseException e) {
			// A timeout is logged as a warning and becomes null. Every other failure, such as
			// noSuchName or a v3 report, is thrown.
			logger.warn("snmpget no response. ip={}, port={}, oid={}", ipAddress, port, oidString);
			return null;
		}
	}

	/**
	 * WALK of the subtree under oidString with snmp.bulk.max.repetition (default 50).
	 */
	public List<QueryData> snmpwalk(String ipAddress, int port, String community, String oidString) throws Exception {
		// A missing setting gives 50, so each GETBULK asks for up to 50 rows. v1 walks send
		// GETNEXT, which carries no repetition count.
		int maxRep = ApplicationConfigUtil.getIntValue("snmp.bulk.max.repetition", DEFAULT_MAX_REPETITIONS);
		return snmpwalk(ipAddress, port, community, oidString, maxRep);
	}

	/**
	 * WALK of the subtree under oidString: GETNEXT for v1, GETBULK with maxRep for v2c/v3. Rows
	 * read before a timeout are returned; an empty subtree gives an empty list.
	 */
	public List<QueryData> snmpwalk(String ipAddress, int port, String community, String oidString, int maxRep)
			throws Exception {
		// The list is passed into walk so that rows added before a timeout are still returned when
		// NoResponseException is caught below.
		List<QueryData> result = Lists.newArrayList();
		try {
			walk(ipAddress, port, community, oidString, maxRep, result);
		} catch (NoResponseException e) {
			logger.warn("snmpwalk no response. ip={}, port={}, oid={}, rows={}", ipAddress, port, oidString,
					result.size());
		}
		return result;
	}

	/**
	 * GET first; when the agent reports an error for the OID (e.g. a table column), WALK it.
	 */
	public List<QueryData> snmpgetOnErrorWalk(String ipAddress, int port, String community, String oidString)
			throws Exception {
		return snmpgetOnErrorWalkNoCache(ipAddress, port, community, oidString);
	}

	/**
	 * WALK first; when the walk finds nothing under the OID (e.g. a scalar instance) or fails, GET
	 * it.
	 */
	public List<QueryData> snmpwalkOnErrorGet(String ipAddress, int port, String community, String oidString)
			throws Exception {
		return snmpwalkOnErrorGetNoCache(ipAddress, port, community, oidString);
	}

	/**
	 * A timeout of the GET ends the query with an empty list; it does not walk.
	 */
	protected List<QueryData> snmpgetOnErrorWalkNoCache(String ipAddress, int port, String community,
			String oidString) throws Exception {
		// For example, a GET of a table column OID returns a noSuchObject binding, so get throws,
		// the catch below logs at debug level, and the method walks the column. A plain answer
		// returns a one-row list.
		List<QueryData> result = Lists.newArrayList();
		try {
			result.add(get(ipAddress, port, community, oidString));
			return result;
		} catch (NoResponseException e) {
			// An unanswered GET returns the empty list at once rather than walking an agent that
			// did not reply.
			logger.warn("snmpget no response. ip={}, port={}, oid={}", ipAddress, port, oidString);
			return result;
		} catch (Exception e) {
			logger.debug("snmpget failed, walking. ip={}, oid={}, error={}", ipAddress, oidString, e.getMessage());
		}
		// This walk reads maxRep from the config again and absorbs its own timeout, so this path
		// returns the rows it got, possibly none. A walk error other than a timeout is thrown.
		return snmpwalk(ipAddress, port, community, oidString);
	}

	/**
	 * A timeout of the WALK ends the query with the rows read so far; it does not GET.
	 */
	protected List<QueryData> snmpwalkOnErrorGetNoCache(String ipAddress, int port, String community,
			String oidString) throws Exception {
		List<QueryData> result = Lists.newArrayList();
		int maxRep = ApplicationConfigUtil.getIntValue("snmp.bulk.max.repetition", DEFAULT_MAX_REPETITIONS);
		try {
			walk(ipAddress, port, community, oidString, maxRep, result);
			// Only a non-empty walk is final. An empty subtree, as for a scalar instance OID
			// ending in .0, falls through to the GET.
			if (!result.isEmpty()) {
				return result;
			}
		} catch (NoResponseException e) {
			logger.warn("snmpwalk no response. ip={}, port={}, oid={}", ipAddress, port, oidString);
			// A timeout returns whatever rows the walk gathered, without trying the GET.
			return result;
		} catch (Exception e) {
			logger.debug("snmpwalk failed, getting. ip={}, oid={}, error={}", ipAddress, oidString, e.getMessage());
		}
		// A fresh list drops any rows a failed walk had already added, so the GET result is never
		// mixed with a partial walk.
		result = Lists.newArrayList();
		try {
			result.add(get(ipAddress, port, community, oidString));
		} catch (NoResponseException e) {
			logger.warn("snmpget no response. ip={}, port={}, oid={}", ipAddress, port, oidString);
		}
		return result;
	}

	/**
	 * Key of one request: the same agent, credentials and OID give the same key. Credentials
	 * enter only as a hash.
	 */
	protected String getRequestHash(String ipAddress, int port, String community, String oidString) {
		String v3 = (v3Opt == null) ? "" : v3Opt.toHash();
		return EncryptUtils.encryptSHA(protocol + "|" + snmpVersion + "|" + v3 + "|" + ipAddress + "|" + port + "|"
				+ community + "|" + oidString);
	}

	/**
	 * Returns the cached rows for the key, or loads them and caches a non-empty result for
	 * snmp_cache_sec seconds.
	 */
	@SuppressWarnings("unchecked")
	protected List<QueryData> executeSnmpRequestWithCache(String key, String ipAddress, String oidString,
			SnmpCacheLoader loader) throws Exception {
		SnmpCacheManager cacheManager = SnmpCacheManager.instance();
		// A hit counts the access and returns the cached list without calling the loader.
		SnmpCacheManager.CacheEntry entry = cacheManager.getCachedValue(key);
		if (entry != null) {
			int count = entry.recordAccess();
			logger.debug("snmp cache hit. ip={}, oid={}, count={}", ipAddress, oidString, count);
			return (List<QueryData>) entry.getValue();
		}
		List<QueryData> result = loader.load();
		// Null or empty results are not cached, so a timed-out or empty query is sent again on the
		// next call.
		if (result != null && !result.isEmpty()) {
			cacheManager.put(key, new SnmpCacheManager.CacheEntry(result));
		}
		return result;
	}

	/**
	 * SET of one value. type is the snmpset letter: i=INTEGER, u=Unsigned32, c=Counter32,
	 * t=TimeTicks, a=IpAddress, o=OBJECT IDENTIFIER, s=STRING, x=hex STRING, n=NULL.
	 */
	public SetData snmpset(String ipAddress, int port, String community, String oidString, String type,
			String value) throws Exception {
		// The binding is built first, so a bad type letter or an unparsable value throws before
		// any session is opened.
		VariableBinding vb = new VariableBinding(new OID(oidString), toVariable(type, value));
		SetData setData = new SetData();
		Snmp snmp = null;
		try {
			snmp = SnmpInstance.initSnmpInstance(createMessageDispatcher(), PDU.SET);
			Target target = createTarget(snmp, ipAddress, port, community);
			PDU pdu = createPDU(PDU.SET);
			pdu.add(vb);
			ResponseEvent event = snmp.send(pdu, target);
			PDU response = (event == null) ? null : event.getResponse();
			if (response == null) {
				// No response gives SNMP_ERROR_TIMEOUT, with success left false and response left
				// "". It is not thrown.
				setData.setErrorStatus(SnmpConstants.SNMP_ERROR_TIMEOUT);
				setData.setErrorStatusText("no response");
				return setData;
			}
			// A v3 REPORT throws here rather than being read as a normal answer.
			checkReport(response);
			setData.setErrorStatus(response.getErrorStatus());
			setData.setErrorStatusText(response.getErrorStatus() == 0 ? "" : response.getErrorStatusText());
			setData.setSuccess(response.getErrorStatus() == 0);
			// A VariableBinding prints as "oid = value", so two bindings join as
			// "1.3.6.1.2.1.1.5.0 = r1; 1.3.6.1.2.1.1.6.0 = lab".
			setData.setResponse(StringUtils.join(response.getVariableBindings(), "; "));
			return setData;
		} finally {
			// The session is closed on every path, including the early return and exceptions.
			SnmpInstance.closeSnmpInstance(snmp);
		}
	}

	private QueryData get(String ipAddress, int port, String community, String oidString) throws Exception {
		Snmp snmp = null;
		try {
			snmp = SnmpInstance.initSnmpInstance(createMessageDispatcher(), PDU.GET);
			Target target = createTarget(snmp, ipAddress, port, community);
			PDU pdu = createPDU(PDU.GET);
			pdu.add(new VariableBinding(new OID(oidString)));
			ResponseEvent event = snmp.send(pdu, target);
			// A null event and an event without a response PDU both count as a timeout.
			PDU response = (event == null) ? null : event.getResponse();
			if (response == null) {
				throw new NoResponseException("no response");
			}
			// Reports are checked before the error status, because a REPORT carries a usmStats
			// binding rather than the requested value.
			checkReport(response);
			// v1 agents signal an unknown OID with the error status noSuchName, and v2c and v3
			// agents with an exception binding, checked below. Both become
			// SnmpNoSuchObjectException.
			if (response.getErrorStatus() == PDU.noSuchName) {
				throw new SnmpNoSuchObjectException("noSuchName: " + oidString);
			}
			if (response.getErrorStatus() != 0) {
				throw new Exception(response.getErrorStatusText() + ": " + oidString);
			}
			// A GET carries one binding, so the first binding is the requested OID.
			VariableBinding vb = response.get(0);
			if (vb.isException()) {
				// The message starts with the binding's text, for example noSuchInstance.
				throw new SnmpNoSuchObjectException(vb.getVariable().toString() + ": " + oidString);
			}
			return toQueryData(vb);
		} finally {
			SnmpInstance.closeSnmpInstance(snmp);
		}
	}

	private void walk(String ipAddress, int port, String community, String oidString, int maxRep,
			List<QueryData> result) throws Exception {
		// v1 has no GETBULK, so its walk steps through the subtree with GETNEXT.
		int pduType = (snmpVersion == SnmpConstants.version1) ? PDU.GETNEXT : PDU.GETBULK;
		Snmp snmp = null;
		try {
			snmp = SnmpInstance.initSnmpInstance(createMessageDispatcher(), pduType);
			Target target = createTarget(snmp, ipAddress, port, community);
			DefaultPDUFactory pduFactory = new DefaultPDUFactory(pduType);
			// TreeUtils builds its own PDUs through the factory, so the v3 context name and engine
			// id that createPDU sets must be repeated here.
			if (v3Opt != null && snmpVersion == SnmpConstants.version3) {
				pduFactory.setContextName(new OctetString(StringUtils.defaultString(v3Opt.getSnmpContextname())));
				if (StringUtils.isNotEmpty(v3Opt.getSnmpEngineid())) {
					pduFactory.setContextEngineID(toEngineId(v3Opt.getSnmpEngineid()));
				}
			}
			TreeUtils treeUtils = new TreeUtils(snmp, pduFactory);
			treeUtils.setMaxRepetitions(maxRep);
			List<TreeEvent> events = treeUtils.getSubtree(target, new OID(oidString));
			for (TreeEvent event : events) {
				if (event == null) {
					continue;
				}
				if (event.isError()) {
					// Breaking here keeps the rows already added and ends the walk normally.
					if (snmpVersion == SnmpConstants.version1 && event.getStatus() == PDU.noSuchName) {
						// a v1 agent ends its MIB view with noSuchName, as v2c does with endOfMibView
						break;
					}
					if (event.getStatus() == RetrievalEvent.STATUS_TIMEOUT) {
						// Rows already added stay in the caller's list when this exception
						// propagates.
						throw new NoResponseException(event.getErrorMessage());
					}
					if (event.getReportPDU() != null) {
						// A REPORT PDU throws inside checkReport with its cause named. Any other
						// error falls through to the generic exception below.
						checkReport(event.getReportPDU());
					}
					throw new Exception(event.getErrorMessage() + ": " + oidString);
				}
				VariableBinding[] vbs = event.getVariableBindings();
				if (vbs == null) {
					continue;
				}
				for (VariableBinding vb : vbs) {
					// Exception bindings such as endOfMibView are dropped rather than returned as
					// rows.
					if (vb != null && !vb.isException()) {
						result.add(toQueryData(vb));
					}
				}
			}
		} finally {
			SnmpInstance.closeSnmpInstance(snmp);
		}
	}

	/**
	 * v1, v2c and v3 message processing; the v3 USM is private to this request.
	 */
	private MessageDispatcher createMessageDispatcher() {
		// Each request gets its own dispatcher with all three models, so v1, v2c and v3 messages
		// can all be processed whatever snmpVersion is.
		MessageDispatcher dispatcher = new MessageDispatcherImpl();
		dispatcher.addMessageProcessingModel(new MPv1());
		dispatcher.addMessageProcessingModel(new MPv2c());
		// Each request gets a new USM with a fresh local engine id and 0 engine boots, so users
		// added in createTarget live only as long as this session.
		USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
		dispatcher.addMessageProcessingModel(new MPv3(usm));
		return dispatcher;
	}

	private Target createTarget(Snmp snmp, String ipAddress, int port, String community) throws IOException {
		UdpAddress address = new UdpAddress(ipAddress + "/" + port);
		Target target;
		if (snmpVersion == SnmpConstants.version3) {
			// Thrown as an IOException, so it fails the request the same way a transport error
			// does.
			if (v3Opt == null) {
				throw new IOException("SNMPv3 needs a user setting");
			}
			int level = v3Opt.getSnmpSecurityLevel();
			OID auth = null;
			OctetString authPass = null;
			OID priv = null;
			OctetString privPass = null;
			// noAuthNoPriv sends no protocol or password, authNoPriv sets only the auth pair, and
			// authPriv sets both pairs. A null password becomes an empty OctetString.
			if (level == SecurityLevel.AUTH_NOPRIV || level == SecurityLevel.AUTH_PRIV) {
				auth = getSnmpAuthProtocol(v3Opt.getSnmpAuthProtocol());
				authPass = new OctetString(StringUtils.defaultString(v3Opt.getSnmpAuthPassword()));
			}
			if (level == SecurityLevel.AUTH_PRIV) {
				priv = getSnmpPrivProtocol(v3Opt.getSnmpPrivProtocol());
				privPass = new OctetString(StringUtils.defaultString(v3Opt.getSnmpPrivPassword()));
			}
			OctetString userName = new OctetString(StringUtils.defaultString(v3Opt.getSnmpUserId()));
			// The user is stored under the same name that the UserTarget gives as its security
			// name, and that name is how the USM finds the user.
			snmp.getUSM().addUser(userName, new UsmUser(userName, auth, authPass, priv, privPass));
			UserTarget userTarget = new UserTarget();
			userTarget.setSecurityLevel(level);
			userTarget.setSecurityName(userName);
			target = userTarget;
		} else {
			CommunityTarget communityTarget = new CommunityTarget();
			// A null community is sent as an empty community string.
			communityTarget.setCommunity(new OctetString(StringUtils.defaultString(community)));
			target = communityTarget;
		}
		// Version, address, timeout and retries apply to both target kinds.
		target.setVersion(snmpVersion);
		target.setAddress(address);
		target.setTimeout(timeout);
		target.setRetries(retry);
		return target;
	}

	private PDU createPDU(int pduType) {
		PDU pdu;
		// v3 needs a ScopedPDU. A null context name becomes empty, and an engine id is set only
		// when one is configured.
		if (snmpVersion == SnmpConstants.version3) {
			ScopedPDU scopedPDU = new ScopedPDU();
			if (v3Opt != null) {
				scopedPDU.setContextName(new OctetString(StringUtils.defaultString(v3Opt.getSnmpContextname())));
				if (StringUtils.isNotEmpty(v3Opt.getSnmpEngineid())) {
					scopedPDU.setContextEngineID(toEngineId(v3Opt.getSnmpEngineid()));
				}
			}
			pdu = scopedPDU;
		} else {
			pdu = new PDU();
		}
		pdu.setType(pduType);
		return pdu;
	}

	/**
	 * Engine ids are stored as hex, with or without colons.
	 */
	private static OctetString toEngineId(String engineId) {
		// For example, "80:00:1f:88:04" and "80001f8804" give the same five bytes.
		return OctetString.fromHexStringPairs(engineId.replaceAll(":", ""));
	}

	/**
	 * A v3 REPORT (unknown user, wrong digest, ...) is an error named by its usmStats counter.
	 */
	private static void checkReport(PDU response) throws Exception {
		// Ordinary responses pass through. A REPORT always ends in an exception.
		if (response.getType() != PDU.REPORT) {
			return;
		}
		// The first binding's OID names the usmStats counter behind the report. The prefix match
		// also accepts the counter's instance OID.
		OID reportOid = (response.size() > 0) ? response.get(0).getOid() : null;
		String reason = "report";
		if (reportOid != null) {
			if (reportOid.startsWith(SnmpMonitorConstants.usmStatsUnsupportedSecLevels)) {
				reason = "unsupported security level";
			} else if (reportOid.startsWith(SnmpMonitorConstants.usmStatsNotInTimeWindows)) {
				reason = "not in time window";
			} else if (reportOid.startsWith(SnmpMonitorConstants.usmStatsUnknownUserNames)) {
				reason = "unknown user name";
			} else if (reportOid.startsWith(SnmpMonitorConstants.usmStatsUnknownEngineIDs)) {
				reason = "unknown engine id";
			} else if (reportOid.startsWith(SnmpMonitorConstants.usmStatsWrongDigests)) {
				reason = "wrong digest";
			} else if (reportOid.startsWith(SnmpMonitorConstants.usmStatsDecryptionErrors)) {
				reason = "decryption error";
			} else {
				// An unlisted counter keeps its OID in the message, as "SNMPv3 report " followed
				// by the OID.
				reason = "report " + reportOid;
			}
		}
		throw new Exception("SNMPv3 " + reason);
	}

	/**
	 * Numbers (INTEGER, counters, gauges, TimeTicks) give valueType 0 and their plain number;
	 * everything else gives valueType 1 and its SNMP4J text.
	 */
	private static QueryData toQueryData(VariableBinding vb) {
		Variable variable = vb.getVariable();
		QueryData r = new QueryData();
		r.setOid(vb.getOid().toDottedString());
		r.setSyntaxString(variable.getSyntaxString());
		// Gauge32, Counter32 and TimeTicks extend UnsignedInteger32, so they take the numeric
		// branch too. TimeTicks therefore gives its raw hundredths, for example "12345", not the
		// formatted duration text.
		if (variable instanceof Integer32 || variable instanceof UnsignedInteger32 || variable instanceof Counter64) {
			r.setValue(String.valueOf(variable.toLong()));
			r.setValueType(0);
		} else {
			// Text types use SNMP4J's toString. An OctetString prints as text, or as
			// colon-separated hex when it is not printable, and an IpAddress prints in dotted
			// form.
			r.setValue(variable.toString());
			r.setValueType(1);
		}
		return r;
	}

	private static Variable toVariable(String type, String value) {
		// A null type becomes "" and ends in the default branch. Letters are case-sensitive, so
		// "I" is unknown.
		switch (StringUtils.defaultString(type)) {
			// Numbers are parsed with the Java parsers, so a non-numeric value throws
			// NumberFormatException before any request is sent.
			case "i": return new Integer32(Integer.parseInt(value));
			case "u": return new Gauge32(Long.parseLong(value));
			case "c": return new Counter32(Long.parseLong(value));
			case "t": return new TimeTicks(Long.parseLong(value));
			case "a": return new IpAddress(value);
			case "o": return new OID(value);
			case "s": return new OctetString(value);
			// Colons and spaces are stripped first, so "0a:1b" and "0a 1b" both give the same two
			// bytes.
			case "x": return OctetString.fromHexStringPairs(value.replaceAll("[: ]", ""));
			case "n": return new Null();
			default: throw new IllegalArgumentException("unknown snmpset type: " + type);
		}
	}
}
