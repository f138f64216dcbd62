/*
 * Serves the application's menu pages. Every handler except index names a JSP fragment and calls
 * getCommonModel, which resolves the clicked menu, enforces hasAccessRight and adds the shared
 * header and menu attributes. The handler then adds its page data and forwards to the common tab
 * layout JSP. Group, device, collection and code-dictionary rows are loaded through services and
 * reshaped in memory into root-group lists, sub-group maps and per-device collection lists;
 * services not declared here come from BaseController. LicenseManager state decides many flags and
 * limits, and the license page registers freshly loaded licenses with it.
 */
package com.selnolia.lsc.web;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.selnolia.lsc.common.CollectTypeConstants;
import com.selnolia.lsc.db.account.vo.UserMgmtVO;
import com.selnolia.lsc.db.base.SqliteMemoryDatabase;
import com.selnolia.lsc.db.collect.service.ApplicationMasterMgmtService;
import com.selnolia.lsc.db.collect.service.OidMgmtService;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.collect.vo.OidMgmtVO;
import com.selnolia.lsc.db.dict.vo.CodeDictionaryMgmtVO;
import com.selnolia.lsc.db.dsv.service.DsvMgmtService;
import com.selnolia.lsc.db.dsv.vo.DsvMgmtVO;
import com.selnolia.lsc.db.env.service.EnvironmentMgmtService;
import com.selnolia.lsc.db.grpdev.service.DeviceTypeMgmtService;
import com.selnolia.lsc.db.grpdev.vo.DevTypeMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.db.grpdev.vo.GroupMgmtVO;
import com.selnolia.lsc.db.menu.service.MenuMgmtService;
import com.selnolia.lsc.db.menu.vo.MenuMgmtVO;
import com.selnolia.lsc.db.notice.vo.NoticeMgmtVO;
import com.selnolia.lsc.db.server.service.ServerMgmtService;
import com.selnolia.lsc.db.server.vo.FtpServerMgmtVO;
import com.selnolia.lsc.db.server.vo.SnmpTrapServerMgmtVO;
import com.selnolia.lsc.db.server.vo.SyslogServerMgmtVO;
import com.selnolia.lsc.db.widget.vo.WidgetTabMgmtVO;
import com.selnolia.lsc.global.LicenseManager;
import com.selnolia.lsc.security.SecurityLoginInfo;
import com.selnolia.lsc.service.auth.AuthManager;
import com.selnolia.lsc.utils.CollectDisplayUtil;
import com.selnolia.lsc.utils.ModuleTargetUtil;
import com.selnolia.lsc.utils.ModuleVersionCheck;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.lic.License;
import com.selnolia.lsc.utils.lic.LicenseLoader;
import com.selnolia.lsc.utils.lic.XorLicense;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.utils.system.ApplicationUtil;
import com.selnolia.lsc.utils.system.HostNameUtil;
import com.selnolia.lsc.utils.system.ResourceUtil;
import com.selnolia.lsc.web.cmm.BaseController;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.map.CaseInsensitiveMap;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.session.SqlSession;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.ResourceUtils;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Every handler except index returns a forward to tab_lay_out.jsp. The page to include travels in
 * the rtn_tab_menu_page attribute, which getCommonModel sets.
 */
@Controller
public class MenuController extends BaseController {

	private Logger logger = LogManager.getLogger(MenuController.class);

	/**
	 * These services are created with new when the controller is constructed and are reused by
	 * every request this instance handles.
	 */
	private MenuMgmtService menuMgmtService = new MenuMgmtService();
	private EnvironmentMgmtService envMgmtService = new EnvironmentMgmtService();
	private DeviceTypeMgmtService deviceTypeMgmtService = new DeviceTypeMgmtService();
	private ApplicationMasterMgmtService applicationMasterMgmtService = new ApplicationMasterMgmtService();

	/**
	 * Cache for getOffice365RecordTypeList. It is returned as is while it holds at least one row,
	 * so an empty list means the CSV has not been read successfully yet.
	 */
	private List<Map<String, String>> office365RecordTypeList = Lists.newArrayList();

	/**
	 * Forwards to the /lsc_mon_dsv.html mapping rather than to a view, so the default page goes
	 * through lscMonDsv with its menu and access checks.
	 */
	@RequestMapping(value = "/index.do")
	public String index(HttpServletRequest req, HttpServletResponse resp, Model model) {
		return "forward:/lsc_mon_dsv.html";
	}

	/**
	 * Needs no page data beyond getCommonModel's attributes. If the URI is not a registered menu
	 * or the user lacks the right, getCommonModel throws before the forward.
	 */
	@RequestMapping(value = "/lsc_log_bgtask.html")
	public String lscLogBgTask(HttpServletRequest req, HttpServletResponse resp, Model model) {
		String mappingUrl = req.getRequestURI();
		String rtnMenuPage = "log/bgtask.jsp";

		model = getCommonModel(mappingUrl, rtnMenuPage, req, model);

		return "forward:/WEB-INF/views/template/tab_lay_out.jsp";
	}

	/**
	 * Builds the group tree, each group's devices and each device's collection rows for the log
	 * search page. All devices and collections are loaded once and split in memory. The view
	 * receives deviceMap keyed by group id and collectMap keyed by "groupId:deviceId".
	 */
	@RequestMapping(value = "/lsc_log_search.html")
	public String lscLogSearch(HttpServletRequest req, HttpServletResponse resp, Model model) {
		String mappingUrl = req.getRequestURI();
		String rtnMenuPage = "log/search.jsp";

		// Icon paths are built from the icon code; a group with icon "5" gets
		// "/assets/lsc/group/icon/group_16px_5.png".
		List<GroupMgmtVO> rootGroupList = Lists.newArrayList();
		List<GroupMgmtVO> groupList = groupDeviceMgmtService.selectGroupList();
		for (int i = 0; i < groupList.size(); i++) {
			groupList.get(i).setIconPath("/assets/lsc/group/icon/group_16px_"
			        + groupList.get(i).getIcon() + ".png");
		}

		for (GroupMgmtVO group : groupList) { // ルートグループのリストを作成
			// A parent id of -1 marks a root group; the Integer is unboxed for this comparison.
			if (group.getParentGroupId() == -1) {
				rootGroupList.add(group);
			}
		}

		// Only direct children of root groups are collected here. A group whose parent is itself a
		// sub group matches no root and appears in none of these lists.
		Map<Integer, List<GroupMgmtVO>> subGroupMap = Maps.newHashMap();

		next_group: for (GroupMgmtVO group : groupList) { // 各ルートグループごとのサブグループマップを作成する
			for (GroupMgmtVO rootGroup : rootGroupList) {
				// intValue() compares the numbers, because == between two Integer objects would
				// compare references.
				if (group.getParentGroupId().intValue() == rootGroup.getGroupId().intValue()) {
					List<GroupMgmtVO> subGroupList = null;
					// Get-or-create step. For example, roots 1 and 2 with groups 10 and 11 both
					// under parent 1 give {1=[10, 11]}, and root 2 gets no key at all.
					if (subGroupMap.containsKey(rootGroup.getGroupId())) {
						subGroupList = subGroupMap.get(rootGroup.getGroupId());
					} else {
						subGroupList = Lists.newArrayList();
					}
					subGroupList.add(group);

					subGroupMap.put(rootGroup.getGroupId(), subGroupList);

					// Moves to the next group after the first matching root, so each group lands
					// in at most one list.
					continue next_group;
				}
			}
		}

		// Reads max_device_count from the application config, default 1000, and passes it to the
		// device query.
		int maxDeviceCount = ApplicationConfigUtil.getIntValue("max_device_count", 1000);
		List<DeviceMgmtVO> deviceListAll = groupDeviceMgmtService.selectDeviceList(null, maxDeviceCount);
		// Collections for all devices, read once; filterCollectList later picks each device's rows
		// by device_id.
		List<Map<String, String>> collectListAll = collectMgmtService.selectCollectList(null, null, "");

		// Monitoring parameters keyed by collect id, used below to derive the target of
		// collections whose module version is set.
		Map<Integer, MonitoringParamMgmtVO> monParamMap = collectMgmtService
		        .selectCollectMonitoringParamListAsMap();

		Map<Integer, List<DeviceMgmtVO>> deviceMap = Maps.newHashMap();
		Map<String, List<Map<String, String>>> collectMap = Maps.newHashMap();

		for (GroupMgmtVO group : groupList) { // 各グループごとのデバイスマップを作成する
			// filterDeviceList scans the full device list once per group, so the work grows with
			// groups times devices.
			List<DeviceMgmtVO> deviceList = filterDeviceList(deviceListAll, group.getGroupId());

			for (int i = 0; i < deviceList.size(); i++) {
				// For example, icon "2" gives "/assets/lsc/network/icon/server_16px_2.png".
				deviceList.get(i).setIconPath("/assets/lsc/network/icon/server_16px_"
				        + deviceList.get(i).getIcon() + ".png");
			}

			// Every group gets a key, with an empty list when it has no devices.
			deviceMap.put(group.getGroupId(), deviceList);

			for (DeviceMgmtVO dev : deviceList) {
				String sysObjectId = dev.getSysObjectId();
				String deviceId = String.valueOf(dev.getDeviceId());
				// The returned rows are the same map objects held in collectListAll, so the puts
				// below change those shared rows.
				List<Map<String, String>> collectList = filterCollectList(collectListAll, dev.getDeviceId());
				for (Map<String, String> col : collectList) {
					String collectId = String.valueOf(col.get("collect_id"));
					String target = col.get("target");
					String moduleVersion = col.get("module_version");
					// When the module version is set, the display target comes from the monitoring
					// parameters found by collect id instead of the row's target column.
					if (!ModuleVersionCheck.isUnsetVersion(moduleVersion)) {
						MonitoringParamMgmtVO monParam = monParamMap
						        .get(Integer.valueOf(collectId));
						target = ModuleTargetUtil.getTarget(monParam);
					}
					String fmtCollectName = CollectDisplayUtil.getCollectTitle(sysObjectId,
					        col.get("collect_type"), deviceId, col.get("collect_name"),
					        col.get("module_name"), target, req.getLocale(), moduleVersion);
					col.put("fmt_collect_name", fmtCollectName);
					// "1" when the collection type allows file download, otherwise "0"; the flag
					// is stored as a string in the row.
					col.put("collect_type_file_download_flag",
					        CollectTypeConstants.isDownloadableCollection(col.get("collect_type"))
					                ? "1" : "0");
					// Must run after the general title step. URL collections overwrite
					// fmt_collect_name with a name built from module_name and mon_item_param.
					// collect_type must be non-null here.
					String collectType = (String) col.get("collect_type");
					if (collectType.equals("URL")) {
						col.put("fmt_collect_name", CollectDisplayUtil.getUrlDisplayName(col.get("module_name"),
						        col.get("mon_item_param"), req.getLocale(), false));
					}

					// "1" when the collection type is a setting-type collection, otherwise "0".
					col.put("collection_flg",
					        CollectTypeConstants.isSettingTypeCollection(col.get("collect_type"))
					                ? "1" : "0");
				}
				// The key is the group id and the device id joined by ':'; for example, group 12
				// and device 3 give "12:3". The view must build its lookup key the same way.
				collectMap.put(new StringBuilder().append(group.getGroupId()).append(':').append(dev.getDeviceId()).toString(), collectList);
			}
		}

		// Code dictionary 12 supplies the search conditions. fnChnageDicMsgByLocale swaps in
		// localized messages for non-Japanese locales.
		List<CodeDictionaryMgmtVO> searchCondList = fnChnageDicMsgByLocale(
		        codeDictionaryMgmtService.selectCodeDictionary(
		                Integer.valueOf(12), req.getLocale()),
		        req.getLocale());

		// The menu and access check runs only here, after all the queries above. When it throws,
		// that work is discarded and the request fails.
		model = getCommonModel(mappingUrl, rtnMenuPage, req, model);
		model.addAttribute("rootGroupList", rootGroupList);
		model.addAttribute("subGroupMap", subGroupMap);
		model.addAttribute("deviceMap", deviceMap);
		model.addAttribute("collectMap", collectMap);
		model.addAttribute("searchCondList", searchCondList);

		// isLscLicensed is the grace-period check here, and isNssLicensed is the service
		// availability check.
		model.addAttribute("isLscLicensed", LicenseManager.isWithinGracePeriod());
		model.addAttribute("isNssLicensed", LicenseManager.isServiceAvailable());
		// The server's current time, formatted with the pattern "yyyy-MM-dd HH:mm:ss".
		model.addAttribute("currentLocalDateTime", DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));

		return "forward:/WEB-INF/views/template/tab_lay_out.jsp";
	}

	/**
	 * Prepares the DSV monitoring page. It sets icon paths for groups and devices, traffic
	 * thresholds, object palettes and visibility flags for the logged-in user. It also builds a
	 * list of all users showing which ones have saved DSV data.
	 */
	@RequestMapping(value = "/lsc_mon_dsv.html")
	public String lscMonDsv(HttpServletRequest req, HttpServletResponse resp, Model model) {
		String mappingUrl = req.getRequestURI();
		String rtnMenuPage = "mon/dsv_pro.jsp";

		List<GroupMgmtVO> groupList = groupDeviceMgmtService.selectGroupList();
		for (int i = 0; i < groupList.size(); i++) {

			// Icon code "33" picks group.png and any other code picks group2.png. Every group's
			// icon must be non-null for equals to be called.
			if (groupList.get(i).getIcon().equals("33")) {
				groupList.get(i).setIconPath("assets/lsc/group/" + "group.png");
			} else {
				groupList.get(i).setIconPath("assets/lsc/group/" + "group2.png");
			}

		}

		int maxDeviceCount = ApplicationConfigUtil.getIntValue("max_device_count", 1000);
		// These paths are relative, without the leading slash used on the other pages. For
		// example, icon "4" gives "assets/lsc/network/server_4.png".
		List<DeviceMgmtVO> deviceList = groupDeviceMgmtService.selectDeviceList(maxDeviceCount);
		for (int i = 0; i < deviceList.size(); i++) {
			deviceList.get(i)
			        .setIconPath("assets/lsc/network/"
			                + "server_" + deviceList.get(i).getIcon() + ".png");
		}

		// The thresholds come from the config keys traffic_medium and traffic_larget, defaulting
		// to 10 and 100. The key names must match the config file exactly as written.
		int trafficMedium = ApplicationConfigUtil.getIntValue("traffic_medium", 10);
		int trafficLarge = ApplicationConfigUtil.getIntValue("traffic_larget", 100);
		model.addAttribute("trafficMedium", trafficMedium);
		model.addAttribute("trafficLarge", trafficLarge);

		model.addAttribute("objectServerList", getObjectServerList(req.getLocale()));
		model.addAttribute("objectNetworkList", getObjectNetworkList(req.getLocale()));
		model.addAttribute("objectSymbolList", getObjectSymbolList(req.getLocale()));
		model.addAttribute("groupList", groupList);
		model.addAttribute("deviceList", deviceList);

		// Called after the page attributes are added; it adds the menu and header attributes on
		// top and may throw.
		model = getCommonModel(mappingUrl, rtnMenuPage, req, model);

		model.addAttribute("isLscLicPro", LicenseManager.isWithinGracePeriod());

		// The current user's row is looked up by id. get(0) needs at least one row, otherwise an
		// IndexOutOfBoundsException ends the request.
		String userId = SecurityLoginInfo.instance().getUserId();
		List<UserMgmtVO> loginUserList = accountMgmtService.selectUserList(userId, "");

		String visibilityValue = "visible";

		// User type "1" hides the elements bound to visibilityValue. A demo user hides those and
		// the demo-bound ones too, whatever the user type.
		if (loginUserList.get(0).getUserType().equals("1")) {
			visibilityValue = "hidden";
		}
		String demoVisibilityValue = "visible";
		if (checkLscDemoUser()) {
			visibilityValue = "hidden";
			demoVisibilityValue = "hidden";
		}
		model.addAttribute("visibilityValue", visibilityValue);
		model.addAttribute("demoVisibilityValue", demoVisibilityValue);

		model.addAttribute("loginUserId", userId);

		List<UserMgmtVO> lscUserList = accountMgmtService.selectUserList("", "");
		List<Map<String, Object>> userList = Lists.newArrayList();
		// Runs one DsvMgmtService query per account, so the page cost grows with the number of
		// users.
		DsvMgmtService dsvMgmtService = new DsvMgmtService();
		for (UserMgmtVO u : lscUserList) {
			DsvMgmtVO dsv = dsvMgmtService.getDsv(u.getUserId());
			Map<String, Object> dsvUser = Maps.newHashMap();
			dsvUser.put("userId", u.getUserId());
			dsvUser.put("userName", u.getUserName());
			dsvUser.put("userType", u.getUserType());
			dsvUser.put("regDate", u.getRegDate());
			dsvUser.put("modDate", u.getModDate());
			// "disabled" is emitted when the user has no DSV row or its data is empty. An empty
			// string leaves the element enabled.
			dsvUser.put("disabled", (dsv != null && !StringUtils.isEmpty(dsv.getData())) ? "" : "disabled");
			userList.add(dsvUser);
		}
		model.addAttribute("lscUserList", userList);

		return "forward:/WEB-INF/views/template/tab_lay_out.jsp";
	}

	@RequestMapping(value = "/lsc_mon_dashboard.html")
	public String lscMonDashboard(HttpServletRequest req, HttpServletResponse resp, Model model) {
		String mappingUrl = req.getRequestURI();
		String rtnMenuPage = "mon/dashboard.jsp";

		model = getCommonModel(mappingUrl, rtnMenuPage, req, model);

		List<WidgetTabMgmtVO> dashboardlist = widgetMgmtService.selectWidgetTabInfoList();
		// The requested tab number comes from the clickedTabNo parameter, defaulting to "1".
		String clickedTabNo = getParamString(req, "clickedTabNo", "1");
		// "0" means no tab has been seen yet. With no tabs at all it stays "0" and becomes the
		// selected tab number.
		String fisrtTabNo = "0";
		boolean exitsTabNo = false;
		for (WidgetTabMgmtVO widgetTab : dashboardlist) {
			if (fisrtTabNo.equals("0")) {
				fisrtTabNo = String.valueOf(widgetTab.getWidgetTabNo());
			}
			if (clickedTabNo.equals(String.valueOf(widgetTab.getWidgetTabNo()))) {
				exitsTabNo = true;
			}

		}

		// For example, with tabs 2 and 5 and clickedTabNo "1" there is no match, so tab 2 is
		// selected.
		if (!exitsTabNo) {
			clickedTabNo = fisrtTabNo;
		}

		// 所有グループツリー
		List<GroupMgmtVO> allTreeGroups = Lists.newArrayList();
		// Flattened tree: each root is followed by its sub groups, with one sub-group query per
		// root. A null or empty result adds nothing.
		for (GroupMgmtVO rootGroup : groupDeviceMgmtService.selectRootGroupList()) {
			allTreeGroups.add(rootGroup);

			List<GroupMgmtVO> subGroups = groupDeviceMgmtService.selectSubGroupList(rootGroup.getGroupId());
			if (subGroups != null && subGroups.size() > 0) {
				allTreeGroups.addAll(subGroups);
			}
		}

		// Demo users get "hidden" for elements bound to demoVisibilityValue.
		String demoVisibilityValue = "visible";
		if (checkLscDemoUser()) {
			demoVisibilityValue = "hidden";
		}
		model.addAttribute("demoVisibilityValue", demoVisibilityValue);
		model.addAttribute("clickedTabNo", clickedTabNo);
		model.addAttribute("tabList", dashboardlist);
		model.addAttribute("groupList", allTreeGroups);
		model.addAttribute("isLscLicPro", LicenseManager.isWithinGracePeriod());

		return "forward:/WEB-INF/views/template/tab_lay_out.jsp";
	}

	@RequestMapping(value = "/lsc_mon_warning.html")
	public String lscMonWarning(HttpServletRequest req, HttpServletResponse resp, Model model) {
		String mappingUrl = req.getRequestURI();
		String rtnMenuPage = "mon/warning.jsp";

		// Only the shared menu attributes are needed; access is still enforced by getCommonModel.
		model = getCommonModel(mappingUrl, rtnMenuPage, req, model);

		return "forward:/WEB-INF/views/template/tab_lay_out.jsp";
	}

	/**
	 * Fills the environment settings page from stored variables, server port settings, retention
	 * and integrity settings, and license flags.
	 */
	@RequestMapping(value = "/lsc_sys_environment.html")
	public String lscSysEnvironment(HttpServletRequest req, HttpServletResponse resp, Model model) {
		String mappingUrl = req.getRequestURI();
		String rtnMenuPage = "sys/environment.jsp";

		model = getCommonModel(mappingUrl, rtnMenuPage, req, model);

		Map<String, String> envVars = envMgmtService.selectVariables();

		// These defaults apply only when a key is missing. A stored empty string is passed through
		// unchanged.
		model.addAttribute("time_zone",
		        envVars.get("time_zone") == null ? "Asia/Tokyo" : envVars.get("time_zone"));
		model.addAttribute("monitor_interval", envVars.get("monitor_interval") == null ? "180"
		        : envVars.get("monitor_interval"));
		model.addAttribute("proxy_opt",
		        envVars.get("proxy_opt") == null ? "0" : envVars.get("proxy_opt"));
		model.addAttribute("proxy_server",
		        envVars.get("proxy_server") == null ? "" : envVars.get("proxy_server"));
		model.addAttribute("proxy_port",
		        envVars.get("proxy_port") == null ? "" : envVars.get("proxy_port"));
		model.addAttribute("proxy_user",
		        envVars.get("proxy_user") == null ? "" : envVars.get("proxy_user"));
		model.addAttribute("proxy_password",
		        envVars.get("proxy_password") == null ? "" : envVars.get("proxy_password"));

		// The localized default sender name, used when mail_name is not stored.
		String defaultSendName = super.getMessages("lsc.env.default.sender.mail.name", req.getLocale());
		model.addAttribute("mail_alert_opt",
		        envVars.get("mail_alert_opt") == null ? "0" : envVars.get("mail_alert_opt"));
		model.addAttribute("mail_alert_method_type_opt",
		        envVars.get("mail_alert_method_type_opt") == null ? "1"
		                : envVars.get("mail_alert_method_type_opt"));
		model.addAttribute("mail_name", envVars.get("mail_name") == null ? defaultSendName
		        : envVars.get("mail_name"));
		model.addAttribute("mail_address",
		        envVars.get("mail_address") == null ? "" : envVars.get("mail_address"));
		model.addAttribute("mail_id", envVars.get("mail_id") == null ? "" : envVars.get("mail_id"));
		model.addAttribute("mail_password",
		        envVars.get("mail_password") == null ? "" : envVars.get("mail_password"));
		model.addAttribute("smtp_server",
		        envVars.get("smtp_server") == null ? "" : envVars.get("smtp_server"));
		model.addAttribute("ssl_opt", envVars.get("ssl_opt") == null ? "0" : envVars.get("ssl_opt"));
		model.addAttribute("email_1", envVars.get("email_1") == null ? "0" : envVars.get("email_1"));
		model.addAttribute("email_2", envVars.get("email_2") == null ? "0" : envVars.get("email_2"));

		String cautionAlertOn = envVars.get("caution_alert_on");
		// StringUtils.isEmpty is used here, so both a missing and an empty value become "1".
		model.addAttribute("caution_alert_on", StringUtils.isEmpty(cautionAlertOn) ? "1" : cautionAlertOn);

		String sslPort = envVars.get("mail_ssl_port");
		String sslOpt = envVars.get("ssl_opt");

		// The SSL option decides the displayed port: "0" gives "", "1" gives "465", and any other
		// value gives "587". The stored mail_ssl_port is shown only when ssl_opt is missing or
		// empty.
		if (!StringUtils.isEmpty(sslOpt)) {
			if (sslOpt.equals("0")) {
				sslPort = "";
			} else if (sslOpt.equals("1")) {
				sslPort = "465";
			} else {
				sslPort = "587";
			}
		}

		model.addAttribute("mail_ssl_port", sslPort);

		// Replaces the mail_alert_method_type_opt attribute added above. When the service is
		// unavailable, the page always receives "1".
		if (LicenseManager.isServiceAvailable()) {
			model.addAttribute("mail_alert_method_type_opt",
			        envVars.get("mail_alert_method_type_opt") == null ? "1"
			                : envVars.get("mail_alert_method_type_opt"));
		} else {
			model.addAttribute("mail_alert_method_type_opt", "1");
		}
		// setBuzzer later writes these two keys again with the same values.
		model.addAttribute("buzzer_snmp_alert_opt",
		        envVars.get("buzzer_snmp_alert_opt") == null ? "0"
		                : envVars.get("buzzer_snmp_alert_opt"));
		model.addAttribute("buzzer_http_alert_opt",
		        envVars.get("buzzer_http_alert_opt") == null ? "0"
		                : envVars.get("buzzer_http_alert_opt"));

		// A fresh ServerMgmtService is created for each request.
		ServerMgmtService serverMgmtService = new ServerMgmtService();
		List<SyslogServerMgmtVO> syslogList = serverMgmtService.selectSyslogList();
		String syslogTcpPort = "";
		String syslogUdpPort = "";
		String syslogTlsPort = "";
		// Protocols are compared case-insensitively. When several rows share a protocol, the last
		// row's port wins; rows with other protocols are ignored.
		for (SyslogServerMgmtVO vo : syslogList) {
			if (vo.getProtocol().equalsIgnoreCase("tcp")) {
				syslogTcpPort = vo.getPort();
			} else if (vo.getProtocol().equalsIgnoreCase("udp")) {
				syslogUdpPort = vo.getPort();
			} else if (vo.getProtocol().equalsIgnoreCase("TLS")) {
				syslogTlsPort = vo.getPort();
			}
		}

		// trap and ftp must be non-null, because their ports are read below without a check.
		SnmpTrapServerMgmtVO trap = serverMgmtService.selectSnmpTrap();
		FtpServerMgmtVO ftp = serverMgmtService.selectFtp();

		model.addAttribute("syslog_tcp_port", syslogTcpPort);
		model.addAttribute("syslog_udp_port", syslogUdpPort);
		model.addAttribute("syslog_tls_port", syslogTlsPort);
		model.addAttribute("syslog_tcp_error", serverError("SSYS", "tcp", req));
		model.addAttribute("syslog_udp_error", serverError("SSYS", "udp", req));
		model.addAttribute("syslog_tls_error", serverError("SSYS", "TLS", req));
		model.addAttribute("trap_port", trap.getPort());
		model.addAttribute("ftp_port", ftp.getPort());
		model.addAttribute("ftp_pasv_port", envVars.get("ftp_pasv_port") == null ? "0" : envVars.get("ftp_pasv_port"));
		model.addAttribute("ftp_error", serverError("SFTP", null, req));
		model.addAttribute("trap_error", serverError("SSNT", null, req));

		// Stored retention defaults are 10 days for collection logs and 90 for watch logs.
		int collKeepDays = envMgmtService.getInteger("lsc_log_keep_days", 10);

		int watchKeepDays = envMgmtService.getInteger("watch_log_keep_days", 90);

		int showFtpSetting = 1;

		// Outside the grace period both retentions are forced to 10 and the FTP setting flag to 0,
		// whatever the stored values.
		if (!LicenseManager.isWithinGracePeriod()) {
			collKeepDays = 10;
			watchKeepDays = 10;

			showFtpSetting = 0;
		}
		int watchLogTransmissionInterval = envMgmtService.getInteger("watch_log_transmission_interval", 10);

		int logEncrypt = envMgmtService.getInteger("log_encrypt", 0);
		String encryptPassword = envMgmtService.getValue("encrypt_password", "");

		int hashTamperingEnabled = envMgmtService.getInteger("hash_tampering_enabled", 0);
		// A key that is only whitespace counts as not configured. Only the "1"/"0" flag reaches
		// the model, never the key itself.
		boolean tamperDbKeyConfigured = !envMgmtService.getValue("tamper_db_key", "").trim().isEmpty();
		String fileTamperCheckTime = envMgmtService.getValue("file_tamper_check_time", "");
		String fileTamperBatchSize = envMgmtService.getValue("file_tamper_batch_size", "");

		int aggMailSend = envMgmtService.getInteger("agg_mail_send", 0);
		int successMailSend = envMgmtService.getInteger("success_mail_send", 0);

		// License flags are passed as "Y"/"N". isLscLicFree is "Y" outside the grace period,
		// isLscLicensed follows isLicenseValid, isNssLicFree follows !isPaid, and isNssLicensed
		// follows isServiceAvailable.
		String isLscLicFree = "Y";
		if (LicenseManager.isWithinGracePeriod()) {
			isLscLicFree = "N";
		}

		String isLscLicensed = "N";
		if (LicenseManager.isLicenseValid()) {
			isLscLicensed = "Y";
		}

		String isNssLicFree = "N";
		if (!LicenseManager.isPaid()) {
			isNssLicFree = "Y";
		}
		String isNssLicensed = "N";
		if (LicenseManager.isServiceAvailable()) {
			isNssLicensed = "Y";
		}

		String isNriEnable = "N";
		if (ApplicationConfigUtil.isNristOptionEnabled()) {
			isNriEnable = "Y";
		}

		model.addAttribute("show_ftp_setting", showFtpSetting);
		model.addAttribute("lsc_log_keep_days", collKeepDays);
		model.addAttribute("watch_log_keep_days", watchKeepDays);
		model.addAttribute("watch_log_transmission_interval", watchLogTransmissionInterval);
		model.addAttribute("log_encrypt", logEncrypt);
		model.addAttribute("encrypt_password", encryptPassword);
		model.addAttribute("hash_tampering_enabled", hashTamperingEnabled);
		model.addAttribute("tamper_db_key_configured", tamperDbKeyConfigured ? "1" : "0");
		model.addAttribute("file_tamper_check_time", fileTamperCheckTime);
		model.addAttribute("file_tamper_batch_size", fileTamperBatchSize);
		model.addAttribute("agg_mail_send", aggMailSend);
		model.addAttribute("success_mail_send", successMailSend);
		model.addAttribute("isLscLicFree", isLscLicFree);
		model.addAttribute("isLscLicensed", isLscLicensed);
		model.addAttribute("isNssLicFree", isNssLicFree);
		model.addAttribute("isNssLicensed", isNssLicensed);
		model.addAttribute("isNriEnable", isNriEnable);

		model.addAttribute("defaultTimezone", timezoneMgmtService.selectDefaultTimezone());

		// Adds the three buzzer slots and the two buzzer options.
		model = setBuzzer(model, envVars);

		// The channel directory from the application config is shown as the log file save path.
		String channelDir = ApplicationConfigUtil.getChannelDirectory();
		model.addAttribute("log_file_save_path", channelDir);

		return "forward:/WEB-INF/views/template/tab_lay_out.jsp";
	}

	@RequestMapping(value = "/lsc_sys_plugin.html")
	public String lscSysPlugin(HttpServletRequest req, HttpServletResponse resp, Model model) {
		String mappingUrl = req.getRequestURI();
		String rtnMenuPage = "sys/plugin.jsp";

		// Only the shared menu attributes are needed.
		model = getCommonModel(mappingUrl, rtnMenuPage, req, model);

		return "forward:/WEB-INF/views/template/tab_lay_out.jsp";
	}

	/**
	 * For each of the three slots "01", "02" and "03" it copies eight settings, so slot "02"
	 * yields keys such as buzzer_ip02 and buzzer_url02. Missing values become "". It returns the
	 * same Model it was given.
	 */
	private Model setBuzzer(Model model, Map<String, String> envVars) {
		model.addAttribute("buzzer_snmp_alert_opt",
		        envVars.get("buzzer_snmp_alert_opt") == null ? "0" : envVars.get("buzzer_snmp_alert_opt"));
		model.addAttribute("buzzer_http_alert_opt",
		        envVars.get("buzzer_http_alert_opt") == null ? "0" : envVars.get("buzzer_http_alert_opt"));
		String[] idxs = new String[] { "01", "02", "03" };
		for (int i = 0; i < idxs.length; i++) {
			String idxNum = idxs[i];
			model.addAttribute("buzzer_ver" + idxNum,
			        envVars.get("buzzer_ver" + idxNum) == null ? "" : envVars.get("buzzer_ver" + idxNum));
			model.addAttribute("buzzer_community" + idxNum,
			        envVars.get("buzzer_community" + idxNum) == null ? "" : envVars.get("buzzer_community" + idxNum));
			model.addAttribute("buzzer_ip" + idxNum,
			        envVars.get("buzzer_ip" + idxNum) == null ? "" : envVars.get("buzzer_ip" + idxNum));
			model.addAttribute("buzzer_oid" + idxNum,
			        envVars.get("buzzer_oid" + idxNum) == null ? "" : envVars.get("buzzer_oid" + idxNum));
			model.addAttribute("buzzer_type" + idxNum,
			        envVars.get("buzzer_type" + idxNum) == null ? "" : envVars.get("buzzer_type" + idxNum));
			model.addAttribute("buzzer_value" + idxNum,
			        envVars.get("buzzer_value" + idxNum) == null ? "" : envVars.get("buzzer_value" + idxNum));
			model.addAttribute("buzzer_ctype" + idxNum,
			        envVars.get("buzzer_ctype" + idxNum) == null ? "" : envVars.get("buzzer_ctype" + idxNum));
			model.addAttribute("buzzer_url" + idxNum,
			        envVars.get("buzzer_url" + idxNum) == null ? "" : envVars.get("buzzer_url" + idxNum));
		}
		return model;
	}

	/**
	 * Shows the two licenses independently, with the NSS license first and the LSC license second.
	 * Each section catches its own failures, so a broken NSS file does not hide the LSC values.
	 */
	@RequestMapping(value = "/lsc_sys_license.html")
	public String lscSysLicense(HttpServletRequest req, HttpServletResponse resp, Model model) {
		String mappingUrl = req.getRequestURI();
		String rtnMenuPage = "sys/license.jsp";

		model = getCommonModel(mappingUrl, rtnMenuPage, req, model);

		// * NSS License
		File licenseNssFile = getLicenseNssDataFile();
		// The file is read to a string first, so a missing or unreadable file throws and the catch
		// block fills in the "not installed" values.
		License licenseNss = null;
		try {
			String licenseNssData = FileUtils.readFileToString(licenseNssFile);
			licenseNss = LicenseLoader.loadLicense(licenseNssFile);
			// A null or invalid license is turned into an exception so it takes the same catch
			// path as a read failure.
			if ((licenseNss == null) || (!licenseNss.isValid())) {
				throw new RuntimeException("not valid license");
			} else {
				// Registered before isServiceAvailable is checked below, so the expiry message
				// reflects the license in this file.
				LicenseManager.setLicenseInfo(licenseNss);
			}

			if (!LicenseManager.isServiceAvailable()) {
				// The expiry message is stored with its surrounding font markup included in the
				// attribute value.
				model.addAttribute("nss_license_expired",
				        "<font color='color'>" + super.getMessages("lsc.license.nss.expired", req.getLocale())
				                + "</font>");
			} else {
				model.addAttribute("nss_license_expired", "");
			}
			model.addAttribute("nss_issue_date", licenseNss.getFormattedIssueDate());
			model.addAttribute("nss_valid_start", licenseNss.getFormattedValidStartDate());
			model.addAttribute("nss_valid_end", licenseNss.getFormattedValidEndDate());
			model.addAttribute("nss_site_code", licenseNss.getSiteCode());
			model.addAttribute("nss_lcm_code", licenseNss.getLcmCode());
			model.addAttribute("nss_lcm_name", licenseNss.getLcmName());
			model.addAttribute("nss_serial_number", licenseNss.getSerialNumber());
			model.addAttribute("nss_issure", licenseNss.getIssuer());
			model.addAttribute("nss_auth_key", licenseNss.getAuthKey());
			model.addAttribute("nss_lic_type", licenseNss.getType());
			model.addAttribute("nss_license_installed", "1");
			model.addAttribute("nss_license_data", licenseNssData);

			// Status is chosen by type, ignoring case. "cloud" gets the cloud message; every other
			// type, "free" included, gets the commercial message.
			if (licenseNss.getType().equalsIgnoreCase("free")) {
				model.addAttribute("nss_license_status",
				        super.getMessages("lsc.license.version.commercial", req.getLocale()));
			} else if (licenseNss.getType().equalsIgnoreCase("cloud")) {
				model.addAttribute("nss_license_status",
				        super.getMessages("lsc.license.version.cloud", req.getLocale()));
			} else {
				model.addAttribute("nss_license_status",
				        super.getMessages("lsc.license.version.commercial", req.getLocale()));
			}

			// The trial flag overrides whatever status the type chose.
			if (licenseNss.isNssTrialFlag()) {
				model.addAttribute("nss_license_status",
				        super.getMessages("lsc.license.version.trial", req.getLocale()));
			}

		} catch (Exception ex) {
			// On any failure the page shows "not installed" with blank license fields.
			model.addAttribute("nss_license_installed", "0");
			model.addAttribute("nss_license_data", "");
			model.addAttribute("nss_license_status", super.getMessages("lsc.license.not.installed", req.getLocale()));
			model.addAttribute("nss_valid_start", "");
			model.addAttribute("nss_valid_end", "");
			model.addAttribute("nss_site_code", "");
			model.addAttribute("nss_lcm_code", "");
			model.addAttribute("nss_lcm_name", "");
			model.addAttribute("nss_serial_number", "");
			model.addAttribute("nss_issure", "");
			model.addAttribute("nss_auth_key", "");
			model.addAttribute("nss_lic_type", "");
		}

		// * LSC License
		File licenseLscFile = getLicenseLscDataFile();
		XorLicense licenseExt = null;
		try {
			// loadProLicense returns null for an unusable file, and null is rethrown to reach the
			// catch block.
			licenseExt = LicenseLoader.loadProLicense(licenseLscFile);
			if (licenseExt == null) {
				throw new RuntimeException("not valid license");
			}

			model.addAttribute("lsc_lic_type", licenseExt.getLicenseType());
			// "free" and "promotion" get their own messages, ignoring case; any other type gets
			// the commercial message.
			if (licenseExt.getLicenseType().equalsIgnoreCase("free")) {
				model.addAttribute("lsc_license_status",
				        super.getMessages("lsc.license.version.free", req.getLocale()));
			} else if (licenseExt.getLicenseType().equalsIgnoreCase("promotion")) {
				model.addAttribute("lsc_license_status",
				        super.getMessages("lsc.license.version.promotion", req.getLocale()));
			} else {
				model.addAttribute("lsc_license_status",
				        super.getMessages("lsc.license.version.commercial", req.getLocale()));
			}

			model.addAttribute("lsc_valid_end", licenseExt.getDateFormatted());
			model.addAttribute("lsc_site_code", licenseExt.getLicenseKey());

			// サービス期限チェック
			LicenseManager.setServiceLicense(licenseExt);
			// Checked after setServiceLicense, so validity reflects the license just loaded.
			if (!LicenseManager.isLicenseValid()) {
				model.addAttribute("lsc_license_expired", super.getMessages("lsc.license.expired", req.getLocale()));
			} else {
				model.addAttribute("lsc_license_expired", "");
			}
		} catch (Exception ex) {
			// Failure is logged only at debug level, and the page shows the free status with blank
			// fields.
			logger.debug(ex.getMessage());
			model.addAttribute("lsc_lic_type", "");
			model.addAttribute("lsc_license_status", super.getMessages("lsc.license.version.free", req.getLocale()));
			model.addAttribute("lsc_valid_end", "");
			model.addAttribute("lsc_site_code", "");
		}

		return "forward:/WEB-INF/views/template/tab_lay_out.jsp";
	}

	@RequestMapping(value = "/lsc_sys_vup.html")
	public String lscSysUsage(HttpServletRequest req, HttpServletResponse resp, Model model) {
		String mappingUrl = req.getRequestURI();
		String rtnMenuPage = "sys/version_up.jsp";

		// Only the shared menu attributes are needed.
		model = getCommonModel(mappingUrl, rtnMenuPage, req, model);

		return "forward:/WEB-INF/views/template/tab_lay_out.jsp";
	}

	@RequestMapping(value = "/lsc_sys_account.html")
	public String lscSysAccount(HttpServletRequest req, HttpServletResponse resp, Model model) {
		String mappingUrl = req.getRequestURI();
		String rtnMenuPage = "sys/account.jsp";

		String demoVisibilityValue = "visible";
		if (checkLscDemoUser()) {
			demoVisibilityValue = "hidden";
		}
		model.addAttribute("demoVisibilityValue", demoVisibilityValue);

		// ユーザタイプ取得
		String userId = SecurityLoginInfo.instance().getUserId();
		// selectUser must return a user for the logged-in id, because its type is read without a
		// null check.
		UserMgmtVO user = accountMgmtService.selectUser(userId);
		// Other user types get inline styles that hide the add and delete buttons and the menu
		// settings row.
		if (user.getUserType().equals("0")) {
			model.addAttribute("userAddBtnStyle", "display:block;");
			model.addAttribute("userDeleteBtnStyle", "");
			model.addAttribute("menuSettingRowStyle", "");
		} else {
			model.addAttribute("userAddBtnStyle", "display:none;");
			model.addAttribute("userDeleteBtnStyle", "display:none;");
			model.addAttribute("menuSettingRowStyle", "visibility:hidden");
		}
		model.addAttribute("userType", user.getUserType());

		model = getCommonModel(mappingUrl, rtnMenuPage, req, model);

		return "forward:/WEB-INF/views/template/tab_lay_out.jsp";
	}

	@RequestMapping(value = "/lsc_sys_synchronism.html")
	public String lscSysSynchronism(HttpServletRequest req, HttpServletResponse resp, Model model) {
		String mappingUrl = req.getRequestURI();
		String rtnMenuPage = "sys/synchronism.jsp";

		// Only the shared menu attributes are needed.
		model = getCommonModel(mappingUrl, rtnMenuPage, req, model);

		return "forward:/WEB-INF/views/template/tab_lay_out.jsp";
	}

	@RequestMapping(value = "/lsc_sys_support.html")
	public String lscSysSupport(HttpServletRequest req, HttpServletResponse resp, Model model) {
		String mappingUrl = req.getRequestURI();
		String rtnMenuPage = "sys/support.jsp";

		model = getCommonModel(mappingUrl, rtnMenuPage, req, model);

		String isLscLicFree = "N";
		// "Y" outside the grace period, otherwise "N".
		if (!(LicenseManager.isWithinGracePeriod())) {
			isLscLicFree = "Y";
		}
		model.addAttribute("isLscLicFree", isLscLicFree);

		return "forward:/WEB-INF/views/template/tab_lay_out.jsp";
	}

	@RequestMapping(value = "/lsc_sys_troubleshooting.html")
	public String lscSysTroubleshooting(HttpServletRequest req, HttpServletResponse resp, Model model) {
		String mappingUrl = req.getRequestURI();
		String rtnMenuPage = "sys/troubleshooting.jsp";

		// Groups and devices come from a single in-memory database session; see
		// getAllDeviceColInfo.
		Map<String, Object> allInfo = getAllDeviceColInfo(req.getLocale());

		List<GroupMgmtVO> rootGroupList = Lists.newArrayList();
		List<GroupMgmtVO> groupList = (List<GroupMgmtVO>) allInfo.get("groupList");
		// The group tree is built the same way as on the log search page, keyed by root group id.
		for (int i = 0; i < groupList.size(); i++) {
			groupList.get(i).setIconPath("/assets/lsc/group/icon/group_16px_"
			        + groupList.get(i).getIcon() + ".png");
		}

		for (GroupMgmtVO group : groupList) { // ルートグループのリストを作成
			if (group.getParentGroupId() == -1) {
				rootGroupList.add(group);
			}
		}

		Map<Integer, List<GroupMgmtVO>> subGroupMap = Maps.newHashMap();

		next_group: for (GroupMgmtVO group : groupList) { // 各ルートグループごとのサブグループマップを作成する
			for (GroupMgmtVO rootGroup : rootGroupList) {
				if (group.getParentGroupId().intValue() == rootGroup.getGroupId().intValue()) {
					List<GroupMgmtVO> subGroupList = null;
					if (subGroupMap.containsKey(rootGroup.getGroupId())) {
						subGroupList = subGroupMap.get(rootGroup.getGroupId());
					} else {
						subGroupList = Lists.newArrayList();
					}
					subGroupList.add(group);

					subGroupMap.put(rootGroup.getGroupId(), subGroupList);

					continue next_group;
				}
			}
		}

		List<DeviceMgmtVO> deviceList = (List<DeviceMgmtVO>) allInfo.get("deviceList");
		for (int i = 0; i < deviceList.size(); i++) {
			deviceList.get(i).setIconPath("/assets/lsc/network/icon/server_16px_"
			        + deviceList.get(i).getIcon() + ".png");
		}

		model = getCommonModel(mappingUrl, rtnMenuPage, req, model);
		model.addAttribute("rootGroupList", rootGroupList);
		model.addAttribute("subGroupMap", subGroupMap);
		model.addAttribute("deviceList", deviceList);
		model.addAttribute("groupList", groupList);
		// Counts are taken from the full lists, including groups not under any root.
		model.addAttribute("groupCount", groupList.size());
		model.addAttribute("deviceCount", deviceList.size());

		// SNMP bulk max repetition from the config, default 50.
		int maxRepetition = ApplicationConfigUtil.getIntValue("snmp.bulk.max.repetition", 50);
		model.addAttribute("maxRepetition", maxRepetition);

		return "forward:/WEB-INF/views/template/tab_lay_out.jsp";
	}

	/**
	 * Loads the data shared by the device, watch, bulk and troubleshooting pages into one map. Its
	 * keys are groupList, collectCount, dictAll, deviceList and deviceTypeList, and callers cast
	 * each value to its expected type.
	 */
	private Map<String, Object> getAllDeviceColInfo(Locale locale) {

		Map<String, Object> allInfo = Maps.newHashMap();
		// Device types are read first, outside the session, because selectDeviceListEx takes them
		// as an argument.
		List<DevTypeMgmtVO> devTypeList = deviceTypeMgmtService.selectDeviceTypeList();

		// A new SqliteMemoryDatabase is created per call. try-with-resources closes the session
		// even when a query fails.
		SqliteMemoryDatabase db = new SqliteMemoryDatabase();
		int maxDeviceCount = ApplicationConfigUtil.getIntValue("max_device_count", 1000);

		// max_device_count, default 1000, is passed to selectDeviceListEx together with the device
		// types.
		try (SqlSession session = db.getSession()) {
			allInfo.put("groupList", groupDeviceMgmtService.selectGroupList(session));
			allInfo.put("collectCount", collectMgmtService.selectCollectCount(session, null, null));
			allInfo.put("dictAll",
			        codeDictionaryMgmtService.selectCodeDictionary(session, null, locale));
			allInfo.put("deviceList", groupDeviceMgmtService.selectDeviceListEx(session, devTypeList, maxDeviceCount));
			allInfo.put("deviceTypeList", devTypeList);
		} catch (Exception ex) {
			// On failure the error is logged and the map is returned with only the keys stored
			// before it, so callers get null for the rest.
			logger.error(ex.getMessage(), ex);
		}

		return allInfo;
	}

	@RequestMapping(value = "/lsc_col_device.html")
	public String lscColDevice(HttpServletRequest req, HttpServletResponse resp, Model model) {
		String mappingUrl = req.getRequestURI();
		String rtnMenuPage = "col/device.jsp";

		// Groups, devices, dictionary entries and device types all come from this one map.
		Map<String, Object> allInfo = getAllDeviceColInfo(req.getLocale());

		List<GroupMgmtVO> rootGroupList = Lists.newArrayList();
		List<GroupMgmtVO> groupList = (List<GroupMgmtVO>) allInfo.get("groupList");
		for (int i = 0; i < groupList.size(); i++) {
			groupList.get(i).setIconPath("/assets/lsc/group/icon/group_16px_"
			        + groupList.get(i).getIcon() + ".png");
		}

		for (GroupMgmtVO group : groupList) { // ルートグループのリストを作成
			if (group.getParentGroupId() == -1) {
				rootGroupList.add(group);
			}
		}

		Map<Integer, List<GroupMgmtVO>> subGroupMap = Maps.newHashMap();

		next_group: for (GroupMgmtVO group : groupList) { // 各ルートグループごとのサブグループマップを作成する
			for (GroupMgmtVO rootGroup : rootGroupList) {
				if (group.getParentGroupId().intValue() == rootGroup.getGroupId().intValue()) {
					List<GroupMgmtVO> subGroupList = null;
					if (subGroupMap.containsKey(rootGroup.getGroupId())) {
						subGroupList = subGroupMap.get(rootGroup.getGroupId());
					} else {
						subGroupList = Lists.newArrayList();
					}
					subGroupList.add(group);

					subGroupMap.put(rootGroup.getGroupId(), subGroupList);

					continue next_group;
				}
			}
		}

		List<CodeDictionaryMgmtVO> dictAll = (List<CodeDictionaryMgmtVO>) allInfo.get("dictAll");
		List<DeviceMgmtVO> deviceList = (List<DeviceMgmtVO>) allInfo.get("deviceList");
		for (int i = 0; i < deviceList.size(); i++) {
			deviceList.get(i).setIconPath("/assets/lsc/network/icon/server_16px_"
			        + deviceList.get(i).getIcon() + ".png");
		}

		// Stored watch log retention defaults to 90 days and collection log retention to 10.
		int watchLogKeepDay = envMgmtService.getInteger("watch_log_keep_days", 90);
		int collLogKeepDay = envMgmtService.getInteger("lsc_log_keep_days", 10);

		// Outside the grace period only watch log retention is forced to 10; collection log
		// retention keeps its stored value.
		if (!LicenseManager.isWithinGracePeriod()) {
			watchLogKeepDay = 10;
		}

		model = getCommonModel(mappingUrl, rtnMenuPage, req, model);
		model.addAttribute("rootGroupList", rootGroupList);
		model.addAttribute("subGroupMap", subGroupMap);
		model.addAttribute("deviceList", deviceList);
		model.addAttribute("groupList", groupList);
		model.addAttribute("groupCount", groupList.size());
		model.addAttribute("deviceCount", deviceList.size());

		model.addAttribute("isLscLicensed", LicenseManager.isLicenseValid());
		model.addAttribute("isLscLicPro", LicenseManager.isWithinGracePeriod());
		model.addAttribute("watchLogKeepDay", watchLogKeepDay);
		model.addAttribute("collLogKeepDay", collLogKeepDay);
		model.addAttribute("deviceTypeList", allInfo.get("deviceTypeList"));
		model.addAttribute("monitor_interval", envMgmtService.getInteger("monitor_interval", 180));
		model.addAttribute("maxDeviceCount", 10); // 敷居値：10台まで
		// Dictionary 8 supplies the weekday entries, localized for non-Japanese locales.
		model.addAttribute("weekday", fnChnageDicMsgByLocale(filterDict(dictAll, 8), req.getLocale()));
		model.addAttribute("timezoneList", timezoneMgmtService.selectTimezoneList());

		// The alert skip option is shown only when mail_alert_opt is "1" and the license loader
		// reports mail alerts enabled. A missing or empty option counts as "0".
		String mailAlertOpt = StringUtils.defaultIfEmpty(envMgmtService.getValue("mail_alert_opt"), "0");
		boolean isShowAlertSkipOption = "1".equals(mailAlertOpt) && LicenseLoader.isMailAlertEnabled();
		model.addAttribute("showAlertSkipOption", isShowAlertSkipOption ? "Y" : "N");

		return "forward:/WEB-INF/views/template/tab_lay_out.jsp";
	}

	/**
	 * Prepares the collection setting page. It builds the group tree, counts, dictionary-based
	 * option lists, license flags, help texts and fixed content-type lists for the various
	 * collection kinds.
	 */
	@RequestMapping(value = "/lsc_col_watch.html")
	public String lscColWatch(HttpServletRequest req, HttpServletResponse resp, Model model) {

		String mappingUrl = req.getRequestURI();
		String rtnMenuPage = "col/watch.jsp";

		Map<String, Object> allInfo = getAllDeviceColInfo(req.getLocale());

		List<GroupMgmtVO> rootGroupList = Lists.newArrayList();
		List<GroupMgmtVO> groupList = (List<GroupMgmtVO>) allInfo.get("groupList");
		for (int i = 0; i < groupList.size(); i++) {
			groupList.get(i).setIconPath("/assets/lsc/group/icon/group_16px_"
			        + groupList.get(i).getIcon() + ".png");
		}

		for (GroupMgmtVO group : groupList) { // ルートグループのリストを作成
			if (group.getParentGroupId() == -1) {
				rootGroupList.add(group);
			}
		}

		Map<Integer, List<GroupMgmtVO>> subGroupMap = Maps.newHashMap();

		next_group: for (GroupMgmtVO group : groupList) { // 各ルートグループごとのサブグループマップを作成する
			for (GroupMgmtVO rootGroup : rootGroupList) {
				if (group.getParentGroupId().intValue() == rootGroup.getGroupId().intValue()) {
					List<GroupMgmtVO> subGroupList = null;
					if (subGroupMap.containsKey(rootGroup.getGroupId())) {
						subGroupList = subGroupMap.get(rootGroup.getGroupId());
					} else {
						subGroupList = Lists.newArrayList();
					}
					subGroupList.add(group);

					subGroupMap.put(rootGroup.getGroupId(), subGroupList);

					continue next_group;
				}
			}
		}

		// The cast unboxes an Integer; a missing collectCount would throw a NullPointerException
		// here.
		int collectCount = (int) allInfo.get("collectCount");
		List<DeviceMgmtVO> deviceList = (List<DeviceMgmtVO>) allInfo.get("deviceList");
		for (int i = 0; i < deviceList.size(); i++) {
			deviceList.get(i).setIconPath("/assets/lsc/network/icon/server_16px_"
			        + deviceList.get(i).getIcon() + ".png");
		}

		model = getCommonModel(mappingUrl, rtnMenuPage, req, model);
		model.addAttribute("appMasterList", applicationMasterMgmtService.selectApplicationMasterList());
		model.addAttribute("rootGroupList", rootGroupList);
		model.addAttribute("subGroupMap", subGroupMap);
		model.addAttribute("deviceList", deviceList);
		model.addAttribute("groupCount", groupList.size());
		model.addAttribute("deviceCount", deviceList.size());
		model.addAttribute("collectCount", collectCount);

		// file_max_size is parsed as a long. A missing or non-numeric value gives 4294967296.
		model.addAttribute("maxFileSize", NumberUtils
		        .toLong(ApplicationConfigUtil.getConfigValue("file_max_size"), 4294967296L));

		// 収集設定
		List<CodeDictionaryMgmtVO> dictAll = (List<CodeDictionaryMgmtVO>) allInfo.get("dictAll");
		List<CodeDictionaryMgmtVO> resultMoniList = new ArrayList<CodeDictionaryMgmtVO>();
		List<CodeDictionaryMgmtVO> resultCollList = new ArrayList<CodeDictionaryMgmtVO>();
		// Dictionaries 1 and 2 hold the monitor and collection setting options.
		resultMoniList = filterDict(dictAll, 1);
		resultCollList = filterDict(dictAll, 2);

		// NSSライセンス判定
		String isNssLicFree = "N";
		// "Y" when the service is unavailable. Only otherwise is authenticate called, and a null
		// result also gives "Y".
		if (!(LicenseManager.isServiceAvailable())) {
			isNssLicFree = "Y";
		} else {
			if ((AuthManager.getInstance().authenticate()) == null) {
				isNssLicFree = "Y";
			}
		}

		// LSCライセンス判定
		String isLscLicFree = "N";
		// "Y" outside the grace period.
		if (!(LicenseManager.isWithinGracePeriod())) {
			isLscLicFree = "Y";
		}

		String isNriEnable = "N";
		if (ApplicationConfigUtil.isNristOptionEnabled()) {
			isNriEnable = "Y";
		}

		Locale loc = req.getLocale();

		// 収集設定
		model.addAttribute("monitorSettingList", fnChnageDicMsgByLocale(resultMoniList, loc));
		model.addAttribute("collectSettingList", fnChnageDicMsgByLocale(resultCollList, loc));
		// Each option list is a dictionary id filtered out of dictAll and then localized. The ids
		// are 3, 4, 13, 5, 6, 15, 7, 14, 8, 9 and 11, in the order of the attributes below.
		model.addAttribute("fileCollectTypeList",
		        fnChnageDicMsgByLocale(filterDict(dictAll, 3), loc));
		model.addAttribute("fileDateFormatList",
		        fnChnageDicMsgByLocale(filterDict(dictAll, 4), loc));
		model.addAttribute("fileDateFormatNRIList",
		        fnChnageDicMsgByLocale(filterDict(dictAll, 13), loc));
		model.addAttribute("compressFormatList",
		        fnChnageDicMsgByLocale(filterDict(dictAll, 5), loc));
		model.addAttribute("codesetList", fnChnageDicMsgByLocale(filterDict(dictAll, 6), loc));
		model.addAttribute("codesetBinaryList",
		        fnChnageDicMsgByLocale(filterDict(dictAll, 15), loc));
		model.addAttribute("cycleList", fnChnageDicMsgByLocale(filterDict(dictAll, 7), loc));
		model.addAttribute("cycleNRIList",
		        fnChnageDicMsgByLocale(filterDict(dictAll, 14), loc));
		model.addAttribute("weekday", fnChnageDicMsgByLocale(filterDict(dictAll, 8), loc));
		model.addAttribute("dataSizeList", fnChnageDicMsgByLocale(filterDict(dictAll, 9), loc));
		model.addAttribute("month", fnChnageDicMsgByLocale(filterDict(dictAll, 11), loc));
		model.addAttribute("deviceTypeList", allInfo.get("deviceTypeList"));
		model.addAttribute("isNssLicFree", isNssLicFree);
		model.addAttribute("isLscLicFree", isLscLicFree);
		model.addAttribute("isNriEnable", isNriEnable);

		// Help texts are read from "<id>.txt" resources with their message tags localized. A read
		// failure yields "" or the partly processed text.
		String metricsHelp = getHelpContent("HELP-ID-M01-001", req.getLocale());
		model.addAttribute("meticsHelp", metricsHelp);

		String lxtHelp = getHelpContent("HELP-ID-M01-002", req.getLocale());
		model.addAttribute("lxtHelp", lxtHelp);

		String cloudWatchHelp = getHelpContent("HELP-ID-M01-003", req.getLocale());
		model.addAttribute("cloudWatchHelp", cloudWatchHelp);

		// Read from the CSV cache; the other lists below are fixed arrays built on each call.
		model.addAttribute("office365RecordTypeList", getOffice365RecordTypeList());
		model.addAttribute("office365ContentTypeList", getOffice365ContentTypeList());

		model.addAttribute("gwaContentTypeList", getGwaContentTypeList());
		model.addAttribute("tacLogTypeList", getTacLogTypeList());

		model.addAttribute("ctoContentTypeList", new String[] { "eventsFeed", "auditFeed" });

		// SNMPTrap監視OID数の設定値をModelに設定
		int snmpTrapItemCount = ApplicationConfigUtil.getIntValue("snmp_trap_item_count", 10);
		model.addAttribute("snmpTrapItemCount", snmpTrapItemCount);

		return "forward:/WEB-INF/views/template/tab_lay_out.jsp";
	}

	/**
	 * Returns a new list in the original order that holds the same objects as dictAll.
	 * fnChnageDicMsgByLocale's changes made through it therefore also show in dictAll.
	 */
	private List<CodeDictionaryMgmtVO> filterDict(List<CodeDictionaryMgmtVO> dictAll, int dicId) {
		List<CodeDictionaryMgmtVO> filtered = Lists.newArrayList();
		for (CodeDictionaryMgmtVO v : dictAll) {
			if (v.getDicId() == dicId) {
				filtered.add(v);
			}
		}

		return filtered;
	}

	/**
	 * Returns "" when no servlet context is available. Otherwise it reads the help resource and
	 * replaces each tag pair with the locale's message.
	 */
	private String getHelpContent(String helpId, Locale locale) {
		String metricsHelp = "";
		try {
			ServletContext ctx = ApplicationUtil.getServletContext();
			if (ctx != null) {
				String fileName = helpId + ".txt";
				// The resource name is the id plus ".txt", for example "HELP-ID-M01-001.txt".
				metricsHelp = ResourceUtil.readResourceFile(fileName);
				// <spring:message>タグをロケールに応じたメッセージに置き換える
				String[] springMessages = StringUtils.substringsBetween(metricsHelp,
				        "<spring:message>", "</spring:message>");
				// substringsBetween returns null when the text has no tag pair, so the text is
				// then kept unchanged.
				if (springMessages != null) {
					for (int i = 0; i < springMessages.length; i++) {
						String msgId = springMessages[i];
						String message = GlobalMessageSourceAccessor.instance().getMessage(msgId, locale);
						// replaceAll reads the tag text as a regular expression and the message as
						// a replacement string. For a literal swap, ids must hold no regex
						// metacharacters and messages no '$' or '\'.
						metricsHelp = metricsHelp.replaceAll("<spring:message>" + msgId + "</spring:message>",
						        message);
					}
				}
			}
		} catch (Exception ex) {
			// The error is logged, and the text built so far is returned.
			logger.error(ex.getMessage(), ex);
		}
		return metricsHelp;
	}

	private String[] getOffice365ContentTypeList() {
		// A new array is built on each call, so callers may change it without affecting later
		// requests.
		String[] office365ContentTypes = new String[] { "Audit.AzureActiveDirectory", "Audit.Exchange",
		        "Audit.General", "Audit.SharePoint" };

		return office365ContentTypes;
	}

	private List<Map<String, String>> getOffice365RecordTypeList() {
		// The cache is returned once it holds at least one row, so the CSV is read at most once
		// after a successful load.
		if (office365RecordTypeList != null && office365RecordTypeList.size() > 0) {
			return office365RecordTypeList;
		}

		try {
			// The classpath resource must resolve to a file on disk. Otherwise getFile throws, the
			// error is logged, an empty list is returned, and the next call tries again.
			File recordTypeCsv = ResourceUtils.getFile("classpath:AuditLogRecordType.csv");

			CSVParser parser = new CSVParserBuilder().withSeparator(',')
			        .withIgnoreQuotations(false).build();

			CSVReader csvReader = new CSVReaderBuilder(new FileReader(recordTypeCsv))
			        .withCSVParser(parser).build();

			String[] nextRecord;
			// Every row, the first one included, is stored. Each row needs at least three columns,
			// or the index access throws and ends the load.
			while ((nextRecord = csvReader.readNext()) != null) {
				// Keys num, name and desc can be looked up in any case.
				CaseInsensitiveMap<String, String> item = new CaseInsensitiveMap<String, String>();
				item.put("num", nextRecord[0]);
				item.put("name", nextRecord[1]);
				item.put("desc", nextRecord[2]);

				// Rows read before a failure stay in the cache. Once it is non-empty, that partial
				// list is what later calls return.
				office365RecordTypeList.add(item);
			}

			csvReader.close();
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}

		return office365RecordTypeList;
	}

	private String[] getGwaContentTypeList() {
		// A new array is built on each call; the view receives the names in the order written.
		String[] gwaContentTypes = new String[] { "access_transparency", "admin", "calendar", "chat",
		        "chrome", "context_aware_access", "data_studio", "drive", "gcp", "gplus", "groups",
		        "groups_enterprise", "jamboard", "keep", "login", "meet", "mobile", "rules", "saml",
		        "token", "user_accounts", "vault" };

		return gwaContentTypes;
	}

	private String[] getTacLogTypeList() {
		// A new array is built on each call; the view receives the names in the order written.
		String[] tacLogTypes = new String[] { "Attack_Discovery_Detections", "behaviormonitor_rule",
		        "cncdetection", "data_loss_prevention", "device_access_control", "EACV_Information",
		        "engine_updated_status", "filehashdetection", "intrusion_prevention",
		        "Managed_Product_Logged_Information", "ncie", "officescan_virus",
		        "pattern_updated_status", "Predictive_Machine_Learning", "product_auditing_events",
		        "Sandbox_Detection_Log", "security", "spyware", "web_security" };

		return tacLogTypes;
	}

	@RequestMapping(value = "/lsc_col_oid.html")
	public String lscColOid(HttpServletRequest req, HttpServletResponse resp, Model model) {
		String mappingUrl = req.getRequestURI();
		String rtnMenuPage = "col/oid.jsp";

		OidMgmtService oidMgmtService = new OidMgmtService();
		// The total count lets the view page through OIDs; only the first page is loaded here.
		int oidCount = oidMgmtService.selectOidTotalCount();
		// First page: offset 0, ten rows, sorted by TITLE in ascending order.
		List<OidMgmtVO> oidList = oidMgmtService.selectOidList(0, 10, null, " TITLE asc ");

		model = getCommonModel(mappingUrl, rtnMenuPage, req, model);
		model.addAttribute("oidCount", oidCount);
		model.addAttribute("oidList", oidList);

		return "forward:/WEB-INF/views/template/tab_lay_out.jsp";
	}

	@RequestMapping(value = "/lsc_col_bulk.html")
	public String lscColBulk(HttpServletRequest req, HttpServletResponse resp, Model model) {
		String mappingUrl = req.getRequestURI();
		String rtnMenuPage = "col/device_bulk.jsp";

		// Only group names and the weekday dictionary are used from the shared map.
		Map<String, Object> allInfo = getAllDeviceColInfo(req.getLocale());

		List<String> groupNameList = Lists.newArrayList();
		List<GroupMgmtVO> groupList = (List<GroupMgmtVO>) allInfo.get("groupList");
		// Names keep the order in which selectGroupList returned the groups.
		for (GroupMgmtVO group : groupList) {
			groupNameList.add(group.getGroupName());
		}

		List<CodeDictionaryMgmtVO> dictAll = (List<CodeDictionaryMgmtVO>) allInfo.get("dictAll");

		int collLogKeepDay = envMgmtService.getInteger("lsc_log_keep_days", 10);

		model = getCommonModel(mappingUrl, rtnMenuPage, req, model);
		model.addAttribute("groupNameList", groupNameList);

		model.addAttribute("isLscLicensed", LicenseManager.isLicenseValid());
		model.addAttribute("isLscLicPro", LicenseManager.isWithinGracePeriod());

		model.addAttribute("collLogKeepDay", collLogKeepDay);
		model.addAttribute("monitor_interval", envMgmtService.getInteger("monitor_interval", 180));
		model.addAttribute("weekday", fnChnageDicMsgByLocale(filterDict(dictAll, 8), req.getLocale()));
		model.addAttribute("timezoneList", timezoneMgmtService.selectTimezoneList());
		// Same alert skip rule as the device page: mail_alert_opt must be "1" and mail alerts
		// enabled.
		String mailAlertOpt = StringUtils.defaultIfEmpty(envMgmtService.getValue("mail_alert_opt"), "0");
		boolean isShowAlertSkipOption = "1".equals(mailAlertOpt) && LicenseLoader.isMailAlertEnabled();
		model.addAttribute("showAlertSkipOption", isShowAlertSkipOption ? "Y" : "N");

		return "forward:/WEB-INF/views/template/tab_lay_out.jsp";
	}

	/**
	 * 権限チェック.
	 *
	 * @param user
	 * @param mappingUrl
	 * @param mainMenuMgmtVOList
	 * @param subMenuMgmtVOList
	 * @return trueなら、Controllerの処理が可能。
	 */
	protected boolean hasAccessRight(UserMgmtVO user, String mappingUrl, List<MenuMgmtVO> mainMenuMgmtVOList,
	        List<MenuMgmtVO> subMenuMgmtVOList) {
		// The first sub menu whose URL equals mappingUrl decides the result. For a user who is not
		// type "0", a sub menu under main menu 3000 other than 3006 is refused, and one under main
		// menu 2000 is granted.
		for (MenuMgmtVO subMenu : subMenuMgmtVOList) {
			if (!subMenu.getMenuUrl().equals(mappingUrl)) {
				continue;
			}

			for (MenuMgmtVO mainMenu : mainMenuMgmtVOList) {
				if (subMenu.getMenuParent().equals(mainMenu.getMenuId())) { // このサブメニューとなるメインメニューを検索
					if (user.getUserType().equals("0")) { // ユーザタイプ"0"は全権限を持つ
						return true;
					} else {
						if (mainMenu.getMenuId().equals("3000")) {
							// メインメニュー"3000"配下はサブメニュー"3006"のみ許可する
							if (subMenu.getMenuId().equals("3006")) {
								return true;
							} else {
								return false;
							}
						} else {
							return true;
						}
					}
				}
			}
			// Reached when the matching sub menu's parent is not in the main menu list. No later
			// sub menu with the same URL is examined.
			return false;
		}

		// No sub menu has this URL, so access is granted only when a main menu has it.
		for (MenuMgmtVO mainMenu : mainMenuMgmtVOList) {
			if (mainMenu.getMenuUrl().equals(mappingUrl)) { // 現在選択されたメインメニュー
				return true;
			}
		}

		return false;
	}

	protected Model getCommonModel(String mappingUrl, String rtnMenuPage, HttpServletRequest req, Model model) {
		// Looks up the logged-in user. The user must exist, because its fields are read without a
		// null check.
		String userId = SecurityLoginInfo.instance().getUserId();

		// ユーザタイプ取得
		UserMgmtVO user = accountMgmtService.selectUser(userId);

		// An unknown URL sets the error text on the request and throws, so the handler stops
		// before forwarding.
		MenuMgmtVO clickedMenu = menuMgmtService.getSubMenuByMenuUrl(req, mappingUrl);
		if (clickedMenu == null) {
			Object[] args = new String[] { mappingUrl };
			String msg = super.getMessages("lsc.menu.none.exist.error", args);
			logger.error(msg);
			req.setAttribute("error", msg);
			throw new RuntimeException(msg);
		}

		// The same two lists drive both the access check and the menus rendered on the page.
		List<MenuMgmtVO> mainMenuMgmtVOList = menuMgmtService.searchMainMenuList(user, req);
		List<MenuMgmtVO> subMenuMgmtVOList = menuMgmtService.searchSubMenuList(user, req);

		// Denied access is handled like an unknown menu: the message is logged, set on the request
		// and thrown.
		if (!hasAccessRight(user, mappingUrl, mainMenuMgmtVOList, subMenuMgmtVOList)) {
			Object[] args = new String[] { mappingUrl };
			String msg = super.getMessages("lsc.menu.access.error", args);
			logger.error(msg);
			req.setAttribute("error", msg);
			throw new RuntimeException(msg);
		}

		// The clicked menu id lets the layout highlight the current menu.
		model.addAttribute("clickedMenuId", clickedMenu.getMenuId());
		model.addAttribute("rtn_tab_menu_page", rtnMenuPage);
		model.addAttribute("mainMenuList", mainMenuMgmtVOList);
		model.addAttribute("subMenuList", subMenuMgmtVOList);

		// Both notice URLs share the base from getNoticeBaseUrl.
		model.addAttribute("noticeListUrl", this.getNoticeBaseUrl() + "/guest/notice/noticeList.do");
		model.addAttribute("noticeDetailUrl", this.getNoticeBaseUrl() + "/guest/notice/noticeDetail.do");

		model.addAttribute("user_name", user.getUserName());
		// Flag that tells the page whether to show the promotion-ending alert.
		model.addAttribute("isViewPromotionAlert", LicenseManager.isPromotionEnding());
		model = setHostInfo(model);

		return model;
	}

	/**
	 * With the service available, the header shows the license edition and host address; otherwise
	 * it shows the host name and address. Both forms end with a trailing space.
	 */
	private Model setHostInfo(Model model) {
		if (LicenseManager.isServiceAvailable()) {
			model.addAttribute("host_info", String.valueOf(LicenseManager.getLicenseEdition()) + " ("
			        + HostNameUtil.getHostAddress() + ") ");
		} else {
			model.addAttribute("host_info", HostNameUtil.getHostName() + " (" + HostNameUtil.getHostAddress()
			        + ") ");
		}

		return model;
	}

	protected String getNoticeBaseUrl() {
		// The static base URL must be non-null. When it is empty, the stored
		// notice_default_base_url is used instead.
		if (!NoticeMgmtVO.getNoticeBaseUrl().isEmpty()) {
			return NoticeMgmtVO.getNoticeBaseUrl();
		}
		return envMgmtService.getValue("notice_default_base_url");
	}

	/**
	 * For non-Japanese locales it replaces each entry's message in place with the localized one.
	 * Entries with no message id, or whose lookup gives "", keep their text. The same list object
	 * is returned either way.
	 */
	private List<CodeDictionaryMgmtVO> fnChnageDicMsgByLocale(List<CodeDictionaryMgmtVO> list, Locale loc) {
		// 日本語の場合は処理しない
		if (!loc.getLanguage().equals("ja")) {
			for (CodeDictionaryMgmtVO vo : list) {
				String msgId = vo.getDicDispMsgId();
				if (!StringUtils.isEmpty(msgId)) {
					String msg = getMessages(msgId, loc);
					// 文字列が取得できた場合のみ処理を行う
					if (!msg.equals("")) {
						vo.setDicMessage(this.getMessages(msgId, loc));
					}
				}
			}
			return list;
		} else {
			return list;
		}
	}

	/**
	 * Compares string forms, so deviceId 3 matches a device_id of "3" but not "03". Matching rows
	 * keep their order and remain shared with collectListAll.
	 */
	protected List<Map<String, String>> filterCollectList(List<Map<String, String>> collectListAll, int deviceId) {
		List<Map<String, String>> collectList = Lists.newArrayList();
		for (Map<String, String> col : collectListAll) {
			if (String.valueOf(col.get("device_id")).equals(new StringBuilder(String.valueOf(deviceId)).toString())) {
				collectList.add(col);
			}
		}

		return collectList;
	}

	/**
	 * Returns the group's devices in the order of deviceListAll; an unmatched group gets an empty
	 * list.
	 */
	protected List<DeviceMgmtVO> filterDeviceList(List<DeviceMgmtVO> deviceListAll, int groupId) {
		List<DeviceMgmtVO> deviceList = Lists.newArrayList();
		for (DeviceMgmtVO vo : deviceListAll) {
			if (vo.getGroupId() == groupId) {
				deviceList.add(vo);
			}
		}

		return deviceList;
	}

}
