/*
 * Looks up a localized message text by the key in the "msgid" request parameter and returns it as
 * JSON under "message", using the messageSourceAccessor inherited from BaseController.
 */
package com.selnolia.lsc.web.cmm;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 메시지 응답 컨트롤러
 */
@Controller
public class MessageController extends BaseController {
    
    /**
     * 메시지 셀렉트
     * @param req
     * @param resp
     * @return Map<String,Object>
     */
    @RequestMapping("/get/message.do")
    @ResponseBody
    public Map<String,Object> oidSelect( HttpServletRequest req, HttpServletResponse resp ) {
        String msgid = req.getParameter("msgid");
        Map<String,Object> model = new HashMap<String,Object>();

        // The locale comes from the request, so the same key gives text in the language the client
        // asked for.
        model.put("message", messageSourceAccessor.getMessage( msgid, req.getLocale() ));

        return model;
    }
}
