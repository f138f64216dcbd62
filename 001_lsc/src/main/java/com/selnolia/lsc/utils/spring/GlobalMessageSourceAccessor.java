/*
 * Process-wide holder for a Spring MessageSourceAccessor, reached through instance(), so code
 * outside Spring wiring can resolve messages. Until an accessor is set, lookups do not fail: the
 * forms with a default message return that default, and the others return an empty string. Lookups
 * without a locale use the JVM default, except the args-only form, which leaves the locale to the
 * accessor.
 */
package com.selnolia.lsc.utils.spring;

import java.util.Locale;

import org.springframework.context.support.MessageSourceAccessor;

public class GlobalMessageSourceAccessor {
	private static GlobalMessageSourceAccessor instance = null;
	private MessageSourceAccessor messageSourceAccessor;

	public void setMessageSourceAccessor(MessageSourceAccessor msAccessor) {
        // Writes to the singleton rather than to this object, so a container-created instance
        // still configures the one that instance() hands out.
        instance().messageSourceAccessor = msAccessor;
	}

    private GlobalMessageSourceAccessor() {
        // to prevent instantiation
    }

    public static GlobalMessageSourceAccessor instance() {

        // Checked again inside the lock so that two threads racing here create only one instance.
        if (instance == null) {

            synchronized (GlobalMessageSourceAccessor.class) {

                if (instance == null) {
                    instance = new GlobalMessageSourceAccessor();
                }
            }
        }
        return instance;
    }

    public String getMessage(String key) {
        return getMessage(key, Locale.getDefault());
    }

    public String getMessage(String key, String defaultMessage) {
        return getMessage(key, defaultMessage, Locale.getDefault());
    }

    public String getMessage(String key, Locale loc) {
    	if(messageSourceAccessor == null) {
    		return "";
    	}
    	
        return messageSourceAccessor.getMessage(key, loc);
    }

    public String getMessage(String key, String defaultMessage, Locale loc) {
    	if(messageSourceAccessor == null) {
    		return defaultMessage;
    		
    	}
    	
        return messageSourceAccessor.getMessage(key, defaultMessage, loc);
    }

    public String getMessage(String key, Object[] args, Locale loc) {
    	if(messageSourceAccessor == null) {
    		return "";
    	}

        return messageSourceAccessor.getMessage(key, args, loc);
    }
    
    public String getMessage(String key, Object[] args) {
    	if(messageSourceAccessor == null) {
    		return "";
    	}

        return messageSourceAccessor.getMessage(key, args);
    }

}
