/*
 * Holds one process-wide ServletContext that setServletContext stores and getServletContext
 * returns, null until set.
 */
package com.selnolia.lsc.utils.system;

import javax.servlet.ServletContext;

public class ApplicationUtil {
	private static ServletContext context;
	public ApplicationUtil() {
	}
	
	public static void setServletContext(ServletContext context){
		ApplicationUtil.context = context;
	}
	
	public static ServletContext getServletContext(){
		return context;
	}
}
