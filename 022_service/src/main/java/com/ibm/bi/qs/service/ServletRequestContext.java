/*
 * Holds the HTTP request and user preferences for one query call, derives a product locale from
 * them, records a metadata retrieval time, and reads request or servlet-context attributes.
 */
package com.ibm.bi.qs.service;

import com.ibm.bi.platform.commons.shared.UserPreferences;

import javax.servlet.http.HttpServletRequest;

/**
 * This passes context information to the query service from the servlet layer.
 */
public class ServletRequestContext {
    private final HttpServletRequest httpServletRequest;
    private final UserPreferences userPreferences;
    private long metadataRetrievalTime = 0;

    public ServletRequestContext(HttpServletRequest httpServletRequest, UserPreferences userPreferences) {
        this.httpServletRequest = httpServletRequest;
        this.userPreferences = userPreferences;
    }

    public HttpServletRequest getHttpServletRequest() {
        return httpServletRequest;
    }

    public UserPreferences getUserPreferences() {
        return userPreferences;
    }
    
    /**
     * The preference locale wins; otherwise the request locale's language code is used, for
     * example "en" for en-US; null when neither source is present.
     */
    public String getProductLocale(){
    	String locale=null;
    	if(userPreferences != null ){
    		locale = userPreferences.getProductLocale();
    	}
    	if(locale!=null){
    		return locale;
    	} 
    	if (httpServletRequest !=null){
    		return httpServletRequest.getLocale().getLanguage();
    	}
    	return null;
    }

    public void setMetadataRetrievalTime(long t) {
        metadataRetrievalTime = t;
    }

    /**
     * Negative stored values read back as 0, so a value of -5 is returned as 0.
     */
    public long getMetadataRetrievalTime() {
        return metadataRetrievalTime > 0 ? metadataRetrievalTime : 0;
    }

    @SuppressWarnings("unchecked")
    public <T> T getAttribute(String name) {
        return (T) httpServletRequest.getAttribute(name);
    }

    @SuppressWarnings("unchecked")
    public <T> T getContextAttribute(String name) {
        return (T) httpServletRequest.getServletContext().getAttribute(name);
    }
}
