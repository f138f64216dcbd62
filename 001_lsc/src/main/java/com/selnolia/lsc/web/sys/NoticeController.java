/*
 * Serves JSON notice data for the user in SecurityLoginInfo, fetching lists and counts from
 * NoticeMgmtService. Every response has status "s" except a click request without a usable notice
 * id.
 */
package com.selnolia.lsc.web.sys;

import com.selnolia.lsc.db.notice.service.NoticeMgmtService;
import com.selnolia.lsc.db.notice.vo.NoticeMgmtVO;
import com.selnolia.lsc.security.SecurityLoginInfo;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.web.cmm.BaseController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class NoticeController extends BaseController {

	/**
	 * 공지사항 service
	 */
	private NoticeMgmtService noticeMgmtService = new NoticeMgmtService();
	
	/**
	 * 공지사항 클릭 갱신
	 * 
	 * @param req
	 * @param resp
	 * @return
	 */
	@RequestMapping(value = "/noti/noticeClicked.do")
	public @ResponseBody Map<String, Object> noticeClicked(HttpServletRequest req, HttpServletResponse resp) {
		Map<String, Object> model = new HashMap<String, Object>();
		
		// A missing notice_id defaults to -1, which is rejected just below before any database
		// work.
		Integer noticeId = getParamInteger(req, "notice_id", -1);
		
		if(noticeId == -1) {
			model.put("status", "f");
			model.put("message", "Invalid notice id!");
			return model;
		}
		
		String userId = SecurityLoginInfo.instance().getUserId();
		
		String updateTime = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
		// The click is recorded with the current time formatted as "yyyy-MM-dd HH:mm:ss".
		this.noticeMgmtService.updateNoticeClicked(noticeId, userId, updateTime);
		
		// After the click is recorded, the same response carries the refreshed unread list
		// (arguments 0 and 5) and the unread count.
		List<NoticeMgmtVO> noticeList = this.noticeMgmtService.selectUnreadNoticeList(userId, 0, 5);
		int noticeCount = this.noticeMgmtService.selectUnreadNoticeCount(userId);
		
		model.put("noticeCount", noticeCount);
		model.put("noticeList", noticeList);
		
		model.put("status", "s");
		model.put("message", "");
        return model;
	}
	
	/**
	 * 공지사항 목록 조회
	 * 
	 * @param req
	 * @param resp
	 * @return
	 */
	@RequestMapping(value = "/noti/noticeList.do")
    public @ResponseBody Map<String, Object> noticeList(HttpServletRequest req, HttpServletResponse resp) {
		Map<String, Object> model = new HashMap<String, Object>();
		
		// Defaults to read_status 0 and notice_count 5; both values go to the service unchanged.
		Integer readStatus = getParamInteger(req, "read_status", 0);
		Integer maxCount = getParamInteger(req, "notice_count", 5);
		
		String userId = SecurityLoginInfo.instance().getUserId();
		
		List<NoticeMgmtVO> noticeList = this.noticeMgmtService.selectNoticeList(userId, readStatus, maxCount);
		// The count query does not take readStatus, so the count is not filtered by read status
		// the way the list is.
		int noticeCount = this.noticeMgmtService.selectNoticeCount(userId);
		
		model.put("noticeCount", noticeCount);
		model.put("noticeList", noticeList);
		
		model.put("status", "s");
		model.put("message", "");
        return model;
	}
	
	/**
	 * 읽지 않은 공지사항 목록 조회
	 * 
	 * @param req
	 * @param resp
	 * @return
	 */
	@RequestMapping(value = "/noti/unreadNoticeList.do")
    public @ResponseBody Map<String, Object> unreadNoticeList(HttpServletRequest req, HttpServletResponse resp) {
		Map<String, Object> model = new HashMap<String, Object>();
		
		String userId = SecurityLoginInfo.instance().getUserId();
		
		// Uses the same fixed arguments 0 and 5 as noticeClicked.
		List<NoticeMgmtVO> noticeList = this.noticeMgmtService.selectUnreadNoticeList(userId, 0, 5);
		int noticeCount = this.noticeMgmtService.selectUnreadNoticeCount(userId);
		
		model.put("noticeCount", noticeCount);
		model.put("noticeList", noticeList);
		
		model.put("status", "s");
		model.put("message", "");
        return model;
	}
}
