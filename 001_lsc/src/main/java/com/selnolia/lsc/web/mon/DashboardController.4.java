package com.selnolia.lsc.web.mon;

import com.google.common.collect.Lists;
import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.db.widget.service.WidgetMgmtService;
import com.selnolia.lsc.db.widget.vo.WidgetMgmtVO;
import com.selnolia.lsc.db.widget.vo.WidgetTabMgmtVO;
import com.selnolia.lsc.security.SecurityLoginInfo;
import com.selnolia.lsc.utils.JoinUtil;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.web.cmm.BaseController;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class DashboardController extends BaseController {

	private WidgetMgmtService widgetMgmtService = new WidgetMgmtService();

	@RequestMapping(value = "/dash/dashboardTabList.do")
	public @ResponseBody Map<String, Object> getDsvDeviceStatus(HttpServletRequest req,
			HttpServletResponse resp) {
		String status = "s";
		String userId = SecurityLoginInfo.instance()
				.getUserId();

		String d = req.getParameter("draw");
		int draw = Integer.valueOf(d);

		String s = req.getParameter("start");
		Integer startNum = Integer.valueOf(s);

		String l = req.getParameter("length");
		Integer len = Integer.valueOf(l);

		int totalCount = widgetMgmtService.selectWidgetTabInfoCount();
		List<WidgetTabMgmtVO> volist = widgetMgmtService.selectWidgetTabParmamList(startNum,
				len);

		Map<String, Object> model = new HashMap<String, Object>();
		List<List> list = Lists.newArrayList();
		for (WidgetTabMgmtVO tab : volist) {
			List<String> item = new ArrayList<String>();
			item.add(String.valueOf(tab.getWidgetTabOrderNo()));
			item.add(tab.getWidgetTabNm());
			item.add(tab.getRegDate());
			item.add(tab.getModDate());
			item.add(String.valueOf(tab.getWidgetTabNo()));

			list.add(item);
		}

		model.put("draw", draw);
		model.put("recordsTotal", totalCount);
		model.put("recordsFiltered", totalCount);
		model.put("data", list);
		return model;
	}

	@RequestMapping(value = "/dash/insertWidgetTabInfo.do")
	public @ResponseBody Map<String, Object> insertWidgetTabInfo(HttpServletRequest req,
			HttpServletResponse resp) {
		Map<String, Object> model = new HashMap<String, Object>();
		String status = "f";
		String message = "";

		String regDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
		//by default order it as 1, otherwise user can specify whatever
		int tabOrderNo = getParamInteger(req, "tabOrderNo", 1);

		String tabNoName = req.getParameter("tabNoNm");

		int nextTabNo = widgetMgmtService.getMaxWidgetTabNo();

		WidgetTabMgmtVO vo = new WidgetTabMgmtVO();

		vo.setWidgetTabOrderNo(tabOrderNo);
		vo.setWidgetTabNo(nextTabNo);
		vo.setWidgetTabNm(tabNoName);
		vo.setRegDate(regDate);
		vo.setModDate(regDate);

		//shift any existing order if there is already a widget with that order
		WidgetTabMgmtVO param = new WidgetTabMgmtVO();
		param.setWidgetTabOrderNo(tabOrderNo);
		List<WidgetTabMgmtVO> tablist = widgetMgmtService.selectWidgetTabOrderNo(param);
		if (tablist.size() > 0) {
			widgetMgmtService.updateWidgetTabOrderNoByOrderNo(vo);
		}

		int result = widgetMgmtService.insertWidgetTabInfo(vo);
		if (result > 0) {
			status = "s";
		}

		model.put("message", message);
		model.put("status", status);

		return model;
	}

	@RequestMapping(value = "/dash/updateWidgetTabInfo.do")
	public @ResponseBody Map<String, Object> updateWidgetTabInfo(HttpServletRequest req,
			HttpServletResponse resp) {
		Map<String, Object> model = new HashMap<String, Object>();
		String status = "f";
		String message = "";

		String regDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
		int tabNo = getParamInteger(req, "tabNo", null);
		int tabOrderNo = getParamInteger(req, "tabOrderNo", 1);//by default order it as 1, otherwise user can specify whatever
		String tabNoName = req.getParameter("tabNoNm");

		WidgetTabMgmtVO vo = new WidgetTabMgmtVO();

		vo.setWidgetTabOrderNo(tabOrderNo);
		vo.setWidgetTabNo(tabNo);
		vo.setWidgetTabNm(tabNoName);
		vo.setRegDate(regDate);
		vo.setModDate(regDate);

		//shift any existing order if there is already a widget with that order (but only for new order that is not found in old list yet)
		//note: this is done before update so it will get the old list
		WidgetTabMgmtVO param = new WidgetTabMgmtVO();
		param.setWidgetTabNo(tabNo);
		List<WidgetTabMgmtVO> tablist = widgetMgmtService.selectWidgetTabOrderNo(param);
		if (tablist.size() > 0) {
			boolean chkUpdateFlg = true;
			for (WidgetTabMgmtVO tmp : tablist) {
				if (tmp.getWidgetTabNo() == vo.getWidgetTabNo() && tmp.getWidgetTabOrderNo() == vo.getWidgetTabOrderNo()) {
					chkUpdateFlg = false;
					break;

				}

			}

			if (chkUpdateFlg) {
				WidgetTabMgmtVO paramTabOrderNo = new WidgetTabMgmtVO();
				paramTabOrderNo.setWidgetTabOrderNo(tabOrderNo);
				List<WidgetTabMgmtVO> newlist = widgetMgmtService.selectWidgetTabOrderNo(paramTabOrderNo);
				if (newlist.size() > 0) {
					widgetMgmtService.updateWidgetTabOrderNoByOrderNo(vo);
				}

			}
		}

		int result = widgetMgmtService.updateWidgetTabInfo(vo);
		if (result > 0) {
			status = "s";
		}

		model.put("message", message);
		model.put("status", status);

		return model;
	}

	@RequestMapping(value = "/dash/deleteWidgetTabInfo.do")
	public @ResponseBody Map<String, Object> deleteWidgetTabInfo(HttpServletRequest req,
			HttpServletResponse resp) {
		Map<String, Object> model = new HashMap<String, Object>();
		String status = "f";
		String message = "";

		String regDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
		int tabNo = getParamInteger(req, "tabNo", null);
		String tabNoName = req.getParameter("tabNoNm");

		int result = widgetMgmtService.deleteWidgetTabInfo(tabNo);
		if (result > 0) {
			status = "s";
		}

		model.put("message", message);
		model.put("status", status);

		return model;
	}

	/**
	 * return all list of collect log in a device
	 * @param dev the device
	 * @param collectType if collectType is "SYS"  - return syslog collect list, if "WEL" return WMI Log collect list
	 * @param monItemList return only monItemList in collect if it is not null
	 * @return the collect info list, filtered by monItemList when it is given
	 */
	protected List<Map<String, String>> getFilteredCollectInfoList(DeviceMgmtVO dev, String collectType, List<String> monItemList) {
		List<Map<String, String>> colInfoList = collectMgmtService.selectCollectList(null, dev.getDeviceId(), collectType);

		//check for specific list
		if (monItemList != null && !monItemList.isEmpty()) {

			//build the filtered collect id list
			List<Map<String, String>> filteredList = Lists.newArrayList();


			for (Map<String, String> colInfo : colInfoList) {
				String curCollectId = String.valueOf(colInfo.get("collect_id"));

				if (monItemList.contains(curCollectId)) {
					filteredList.add(colInfo);
				}
			}
			return filteredList;
		} else {
			return colInfoList;
		}
	}

	protected Map<String, Object> createChartDataSyslogCount(WidgetMgmtVO widgetVo, DeviceMgmtVO dev,
															 List<String> monItemList, Map<String, Object> model, Locale locale) {
		String lastDate = "";

		List<String> collectIdList = Lists.newArrayList();
		List<String> collectNameList = Lists.newArrayList();
		String logDate = DateUtil.getDayAgoDate(1, "yyyyMMddHHmmss");

		//the default is get data from last one day
		String datePeriod = widgetVo.getDatePeriod();
		String startDate = getStartDateFromDatePeriod(datePeriod);
		String endDate = getEndDateFromDatePeriod(datePeriod);

		//to properly show, in case startDate is empty it is the same as the default datePeriod
		if (startDate.equals("")) {
			startDate = logDate;
		}

		String condition = new StringBuilder().append(" and DEVICE_ID = '").append(dev.getDeviceId()).append("' ")
				.append(" and LOG_DATE >= '").append(startDate).append("' ")
				.toString();

		//add the upper bound only when an end date is set
		if ( !endDate.equals("") ) {
			condition += new StringBuilder().append(" and LOG_DATE <= '").append(endDate).append("' ").toString();

		}

		List<Map<String, String>> colInfoList = getFilteredCollectInfoList(dev, "SYS", monItemList);
		for(Map<String, String> c: colInfoList){
			collectIdList.add(String.valueOf(c.get("collect_id")));
			if(c.get("collect_name") != null && !c.get("collect_name").equals("")) {
				collectNameList.add(StringEscapeUtils.escapeHtml3(c.get("collect_name")));
			}else{
				collectNameList.add(c.get("device_code_name"));
			}
		}

		condition += new StringBuilder().append(" and COLLECT_ID in (")
				.append(JoinUtil.joinEnclosed(collectIdList, ",", "'"))
				.append(" )").toString();

		if(colInfoList.size() > 0){
			List<Map<String, Object>> list = Lists.newArrayList();

			if ( endDate.equals("") ) {
				list = logDataManagementService.selectDeviceLogCountList(logDate, condition);

			} else { //there is defined end date
				list = logDataManagementService.selectDeviceLogCountList(logDate, condition, startDate, endDate);

			}

			//add the formatted log_date as date
			for(Map<String, Object> curItem: list){
				curItem.put("date", getShortMonthDayHourMin((String)curItem.get("log_date")));
			}

			lastDate = getLastLogDate(NumberUtils.toInt(collectIdList.get(0)));

			model.put("data", list);
			model.put("app_name", JoinUtil.joinList(collectNameList, ","));
			model.put("last_date", getFormatDateTime(lastDate));
			return model;

		}else {
			model.put("data", new ArrayList<Object>());
			model.put("app_name","-");
			model.put("last_date", lastDate);
			return model;

		}
	}

	protected Map<String, Object> createChartDataSyslogVolume(WidgetMgmtVO widgetVo, DeviceMgmtVO dev,
															  List<String> monItemList, Map<String, Object> model, Locale locale) {
		String lastDate = "";

		List<String> collectIdList = Lists.newArrayList();
		List<String> collectNameList = Lists.newArrayList();
		String logDate = DateUtil.getDayAgoDate(1, "yyyyMMddHHmmss");

		//the default is get data from last one day
		String datePeriod = widgetVo.getDatePeriod();
		String startDate = getStartDateFromDatePeriod(datePeriod);
		String endDate = getEndDateFromDatePeriod(datePeriod);

		//to properly show, in case startDate is empty it is the same as the default datePeriod
		if (startDate.equals("")) {
			startDate = logDate;
		}

		String condition = new StringBuilder().append(" and DEVICE_ID = '").append(dev.getDeviceId()).append("' ")
				.append(" and LOG_DATE >= '").append(startDate).append("' ")
				.toString();

		//add the upper bound only when an end date is set
		if ( !endDate.equals("") ) {
			condition += new StringBuilder().append(" and LOG_DATE <= '").append(endDate).append("' ").toString();

		}

		List<Map<String, String>> colInfoList = getFilteredCollectInfoList(dev, "SYS", monItemList);
		for(Map<String, String> c: colInfoList){
			collectIdList.add(String.valueOf(c.get("collect_id")));
			if(c.get("collect_name") != null && !c.get("collect_name").equals("")) {
				collectNameList.add(StringEscapeUtils.escapeHtml3(c.get("collect_name")));
			}else{
				collectNameList.add(c.get("device_code_name"));
			}
		}

		condition += new StringBuilder().append(" and COLLECT_ID in (")
				.append(JoinUtil.joinEnclosed(collectIdList, ",", "'"))
				.append(" )").toString();

		if(colInfoList.size() > 0){
			List<Map<String, Object>> list = Lists.newArrayList();

			if ( endDate.equals("") ) {
				list = logDataManagementService.selectDeviceLogVolumnList(logDate, condition);

			} else { //there is defined end date
				list = logDataManagementService.selectDeviceLogVolumnList(logDate, condition, startDate, endDate);

			}

			//add the formatted log_date as date and time
			for(Map<String, Object> curItem: list){
				curItem.put("date", getFormatDate((String)curItem.get("log_date")));
				curItem.put("time", getFormatTime((String)curItem.get("log_date")));
				curItem.put("value", getDataSizeAsKB(String.valueOf(curItem.get("value")))
						+ "/" + GlobalMessageSourceAccessor.instance().getMessage("lsc.title.time", locale));
			}

			lastDate = getLastLogDate(NumberUtils.toInt(collectIdList.get(0)));

			model.put("data", list);
			model.put("app_name", JoinUtil.joinList(collectNameList, ","));
			model.put("last_date", getFormatDateTime(lastDate));
			return model;

		}else {
			model.put("data", new ArrayList<Object>());
			model.put("app_name","-");
			model.put("last_date", lastDate);
			return model;

		}
	}

	protected Map<String, Object> createChartDataWmiCount(WidgetMgmtVO widgetVo, DeviceMgmtVO dev,
														  List<String> monItemList, Map<String, Object> model, Locale locale) {
		String lastDate = "";

		List<String> collectIdList = Lists.newArrayList();
		List<String> collectNameList = Lists.newArrayList();
		String logDate = DateUtil.getDayAgoDate(1, "yyyyMMddHHmmss");

		//the default is get data from last one day
		String datePeriod = widgetVo.getDatePeriod();
		String startDate = getStartDateFromDatePeriod(datePeriod);
		String endDate = getEndDateFromDatePeriod(datePeriod);

		//to properly show, in case startDate is empty it is the same as the default datePeriod
		if (startDate.equals("")) {
			startDate = logDate;
		}

		String condition = new StringBuilder().append(" and DEVICE_ID = '").append(dev.getDeviceId()).append("' ")
				.append(" and LOG_DATE >= '").append(startDate).append("' ")
				.toString();

		//add the upper bound only when an end date is set
		if ( !endDate.equals("") ) {
			condition += new StringBuilder().append(" and LOG_DATE <= '").append(endDate).append("' ").toString();

		}

		List<Map<String, String>> colInfoList = getFilteredCollectInfoList(dev, "WEL", monItemList);
		for(Map<String, String> c: colInfoList){
			collectIdList.add(String.valueOf(c.get("collect_id")));
			if(c.get("collect_name") != null && !c.get("collect_name").equals("")) {
				collectNameList.add(StringEscapeUtils.escapeHtml3(c.get("collect_name")));
			}else{
				collectNameList.add(c.get("device_code_name"));
			}
		}

		condition += new StringBuilder().append(" and COLLECT_ID in (")
				.append(JoinUtil.joinEnclosed(collectIdList, ",", "'"))
				.append(" )").toString();

		if(colInfoList.size() > 0){
			List<Map<String, Object>> list = Lists.newArrayList();

			if ( endDate.equals("") ) {
				list = logDataManagementService.selectDeviceLogCountList(logDate, condition);

			} else { //there is defined end date
				list = logDataManagementService.selectDeviceLogCountList(logDate, condition, startDate, endDate);

			}

			//add the formatted log_date as date
			for(Map<String, Object> curItem: list){
				curItem.put("date", getShortMonthDayHourMin((String)curItem.get("log_date")));
			}

			lastDate = getLastLogDate(NumberUtils.toInt(collectIdList.get(0)));

			model.put("data", list);
			model.put("app_name", JoinUtil.joinList(collectNameList, ","));
			model.put("last_date", getFormatDateTime(lastDate));
			return model;
		}else {
			model.put("data", new ArrayList<Object>());
			model.put("app_name", "-");
			model.put("last_date", lastDate);
			return model;

		}
	}

	protected Map<String, Object> createChartDataWmiVolume(WidgetMgmtVO widgetVo, DeviceMgmtVO dev,
														   List<String> monItemList, Map<String, Object> model, Locale locale) {
		String lastDate = "";

		List<String> collectIdList = Lists.newArrayList();
		List<String> collectNameList = Lists.newArrayList();
		String logDate = DateUtil.getDayAgoDate(1, "yyyyMMddHHmmss");

		//the default is get data from last one day
		String datePeriod = widgetVo.getDatePeriod();
		String startDate = getStartDateFromDatePeriod(datePeriod);
		String endDate = getEndDateFromDatePeriod(datePeriod);

		//to properly show, in case startDate is empty it is the same as the default datePeriod
		if (startDate.equals("")) {
			startDate = logDate;
		}

		String condition = new StringBuilder().append(" and DEVICE_ID = '").append(dev.getDeviceId()).append("' ")
				.append(" and LOG_DATE >= '").append(startDate).append("' ")
				.toString();

		//add the upper bound only when an end date is set
		if ( !endDate.equals("") ) {
			condition += new StringBuilder().append(" and LOG_DATE <= '").append(endDate).append("' ").toString();

		}

		List<Map<String, String>> colInfoList = getFilteredCollectInfoList(dev, "WEL", monItemList);
		for(Map<String, String> c: colInfoList){
			collectIdList.add(String.valueOf(c.get("collect_id")));
			if(c.get("collect_name") != null && !c.get("collect_name").equals("")) {
				collectNameList.add(StringEscapeUtils.escapeHtml3(c.get("collect_name")));
			}else{
				collectNameList.add(c.get("device_code_name"));
			}
		}

		condition += new StringBuilder().append(" and COLLECT_ID in (")
				.append(JoinUtil.joinEnclosed(collectIdList, ",", "'"))
				.append(" )").toString();

		if(colInfoList.size() > 0){
			List<Map<String, Object>> list = Lists.newArrayList();

			if ( endDate.equals("") ) {
				list = logDataManagementService.selectDeviceLogVolumnList(logDate, condition);

			} else { //there is defined end date
				list = logDataManagementService.selectDeviceLogVolumnList(logDate, condition, startDate, endDate);

			}

			//add the formatted log_date as date and time
			for(Map<String, Object> curItem: list){
				curItem.put("date", getFormatDate((String)curItem.get("log_date")));
				curItem.put("time", getFormatTime((String)curItem.get("log_date")));
				curItem.put("value", getDataSizeAsKB(String.valueOf(curItem.get("value")))
						+ "/" + GlobalMessageSourceAccessor.instance().getMessage("lsc.title.time", locale));
			}

			lastDate = getLastLogDate(NumberUtils.toInt(collectIdList.get(0)));

			model.put("data", list);
			model.put("app_name", JoinUtil.joinList(collectNameList, ","));
			model.put("last_date", getFormatDateTime(lastDate));
			return model;
		}else {
			model.put("data", new ArrayList<Object>());
			model.put("app_name", "-");
			model.put("last_date", lastDate);
			return model;

		}
	}
}
