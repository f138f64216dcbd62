/*
 * Looks up a Spring bean by id for web code, first in the context found for the request, then in
 * the root web application context of the servlet context; it returns null if neither contains the
 * id.
 */
package com.selnolia.lsc.utils.spring;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.servlet.support.RequestContextUtils;

public class GetBeanUtil {

    /**
     * Uses the request bound to the current thread, so it works only while a request is being
     * handled on that thread.
     */
    public static Object getBean(String beanId) throws Exception {
    	HttpServletRequest request = ((ServletRequestAttributes)RequestContextHolder.getRequestAttributes()).getRequest();
    	return getBean(request, beanId);
    }
    
    public static Object getBean(HttpServletRequest request, String beanId) throws Exception {

        Object beanObject = null ;
        WebApplicationContext webApplicationContext = RequestContextUtils.findWebApplicationContext(request);

        if( webApplicationContext.containsBean( beanId ) ){

            beanObject = webApplicationContext.getBean(beanId);
            return beanObject ;
        }

        // getSession() creates a session if none exists, only to reach the servlet context.
        HttpSession hs = request.getSession();
        ServletContext sc = hs.getServletContext();
        webApplicationContext = WebApplicationContextUtils.getWebApplicationContext(sc);

        if(webApplicationContext.containsBean(beanId)){

            beanObject = webApplicationContext.getBean(beanId);
            return beanObject ;
        }
        return beanObject ;
    }
}
