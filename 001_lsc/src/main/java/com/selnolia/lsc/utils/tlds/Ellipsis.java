/*
 * Custom JSP tag that renders its body into a StringWriter, then prints that text shortened by
 * TextUtils.truncateWithEllipsis to maxLength, which is 80 unless the page sets it through
 * setMaxLength. Any failure while rendering or printing is rethrown as a RuntimeException carrying
 * only the message.
 */
package com.selnolia.lsc.utils.tlds;

import com.selnolia.lsc.utils.TextUtils;

import java.io.StringWriter;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.JspFragment;
import javax.servlet.jsp.tagext.SimpleTagSupport;

public class Ellipsis extends SimpleTagSupport {

	private int maxLength = 80;

	public void doTag() {

		JspWriter out = getJspContext().getOut();
		JspFragment body = getJspBody();
		
		StringWriter stringWriter = new StringWriter();
		try {
			body.invoke(stringWriter);
			
			// process ellipsis
			out.print(TextUtils.truncateWithEllipsis(stringWriter.getBuffer().toString(), getMaxLength()));
		}
		catch (Exception ex) {
			throw new RuntimeException(ex.getMessage());
		}
	}
	
	//============구현메서드============//
	public void 	setMaxLength(int len) 	{ this.maxLength = len; }
	public int 	getMaxLength() 			{ return maxLength; }
	//=================================//

}
