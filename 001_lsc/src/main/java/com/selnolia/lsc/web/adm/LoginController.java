/*
 * Serves the application's entry page and reports the caller's servlet session id as JSON. index
 * makes sure a session exists before forwarding to the JSP. getSessionId returns the id of the
 * request's session, creating a session first if the request has none.
 */
package com.selnolia.lsc.web.adm;

import com.selnolia.lsc.web.cmm.BaseController;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 최초 화면 로딩 및 Redirection 에 대한 기초 컨트롤러
 */
@Controller
public class LoginController extends BaseController {
	
	private Logger logger = LogManager.getLogger(LoginController.class);

    /**
     * Initial web page.
     */
    @RequestMapping({"/", "/index.html"})
    public String index( HttpServletRequest req, HttpServletResponse resp ) {
        // Passing true makes the container create a session when the request has none, so the
        // forwarded page already runs inside a session on the first visit.
        HttpSession session = req.getSession(true);
		if( session != null ) {
			logger.debug( "Session created" );
		}
        
        return "forward:/WEB-INF/views/index.jsp";
    }
    
    /**
     * get Session ID.
     * @param req
     * @param resp
     * @return Map<String,Object>
     */
    @RequestMapping("/admin/login/getSessionId.do")
    @ResponseBody
    public Map<String,Object> getSessionId( HttpServletRequest req, HttpServletResponse resp ) {

        String status = "s";
        // getSession() with no argument also creates a session when none exists, so a first call
        // still yields an id; status is fixed at "s" for every call.
        String session_id = req.getSession().getId();
     
        Map<String,Object> model = new HashMap<String,Object>();
        model.put( "status", status );
        model.put( "session_id", session_id );

        return model;
    }
}
