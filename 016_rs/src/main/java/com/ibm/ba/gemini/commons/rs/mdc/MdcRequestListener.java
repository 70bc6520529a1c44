/*
 * Fills the SLF4J MDC with per-request logging context when a servlet request starts, and empties
 * it when the request ends. requestInitialized takes the context path and component name and
 * version from the ServletContext. For HTTP requests it also takes the URI, query, method, and
 * values from two URL-encoded "name=value;name=value" headers, which pass through getHeaderQuietly
 * and then parseHeader. Because MDC values are bound to the thread, requestDestroyed must clear
 * them so a pooled thread does not carry one request's values into the next.
 */
package com.ibm.ba.gemini.commons.rs.mdc;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.annotation.WebListener;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.MDC;

@WebListener("MdcRequestListener")
public class MdcRequestListener implements ServletRequestListener {
     
    final static String REQUEST_TENANT = "tenant";
    final static String REQUEST_USER = "user";
    final static String REQUEST_METHOD = "method";
    final static String REQUEST_QUERY = "query";
    final static String REQUEST_URI = "requestUri";
    final static String REQUEST_PROTOCOL = "protocol";
    final static String CONTEXT_PATH = "contextPath";
    final static String ATTRIBUTE_PREFIX = "com.ibm.ba.";
    final static String COMPONENT_VERSION = "ComponentVersion";
    final static String COMPONENT_NAME = "ComponentName";
    
    final static String BA_SCX_SUBSCRIPTION = "ba-scx-subscription";
    final static String BA_SCX_USER = "userid";
    final static String BA_SCX_TENANT = "tid";
    final static String BA_TRANSACTION_HDR = "ba-transaction";
    /**
     * Each tag is looked up in the parsed ba-transaction header and stored under the same name as
     * its MDC key.
     */
    final static String[] BA_TAGS = { "waSessionId", "rootTransactionId", "parentTransactionId", "currentTransactionId" };
  
    
    public void requestDestroyed(ServletRequestEvent sre) {
        // This removes every MDC key on the thread, including keys set by other code during the
        // request.
        MDC.clear();
    }
    
    public void requestInitialized(ServletRequestEvent sre) {
        if(sre == null) return;
        ServletContext context = sre.getServletContext();
        if (context != null) {        	
        	put(CONTEXT_PATH, context.getContextPath());
        	// The attribute is looked up as "com.ibm.ba.ComponentName"; if it is missing, put
        	// stores the text "null".
        	put(COMPONENT_NAME, (String) context.getAttribute(ATTRIBUTE_PREFIX + COMPONENT_NAME));
        	put(COMPONENT_VERSION, (String) context.getAttribute(ATTRIBUTE_PREFIX + COMPONENT_VERSION));    		
        }
        ServletRequest request = sre.getServletRequest();
        if (request != null) {
            put(REQUEST_PROTOCOL, request.getProtocol());
            if (request instanceof HttpServletRequest){
                HttpServletRequest httpRequest = (HttpServletRequest)request;
                put(REQUEST_URI,httpRequest.getRequestURI());
                put(REQUEST_QUERY, httpRequest.getQueryString());
                put(REQUEST_METHOD, httpRequest.getMethod());
                String scxSubscription = getHeaderQuietly(httpRequest, BA_SCX_SUBSCRIPTION);
                Map<String, String> userValues = parseHeader(scxSubscription);
                // If the header or its tid pair is missing or blank, the MDC gets "none" instead.
                put(REQUEST_TENANT, userValues.get(BA_SCX_TENANT), "none");
                put(REQUEST_USER, userValues.get(BA_SCX_USER), "none");
                String baTransaction = getHeaderQuietly(httpRequest, BA_TRANSACTION_HDR);
                Map<String, String> transactionValues = parseHeader(baTransaction);
                for(String tag : BA_TAGS)
                	put(tag, transactionValues.get(tag), "none");
            }
        }    
    }
    
    /**
     * String.valueOf turns a null value into the text "null", so a request without a query string
     * logs "null".
     */
    private void put(String key, String value) {
    	if(key != null)
    		MDC.put(key, String.valueOf(value));    	
    }
    
    /**
     * Null, empty and whitespace-only values are all replaced with defaultValue.
     */
    private void put(String key, String value, String defaultValue) {
    	if(key != null)
    		MDC.put(key, StringUtils.isBlank(value) ? defaultValue : value);    	
    }
    
    private String getHeaderQuietly(HttpServletRequest httpRequest, String name) {
    	try {
    		String hdrValue = httpRequest.getHeader(name);    		
    		// A missing or empty header gives "" without decoding; URLDecoder also turns '+' into
    		// a space.
    		return StringUtils.isEmpty(hdrValue) ? "" : URLDecoder.decode(hdrValue, "UTF-8");
    	}
    	catch(UnsupportedEncodingException | IllegalArgumentException e) {
    		return "";
    	}
    }
    
    // Parses a "name=value;name=value" header into a map, skipping malformed or blank pairs.
    private Map<String, String> parseHeader(String scxHeader) {
        // The empty map makes every later get return null, which the put callers replace with
        // their default.
        if(StringUtils.isEmpty(scxHeader)) return Collections.emptyMap();        
        final Map<String, String> map = new HashMap<String, String>();        
        final String[] pairs =  StringUtils.split(scxHeader, ';');
        for(String pair : pairs) {
            // StringUtils.split merges adjacent separators, so "tid==x" still gives two parts, but
            // "tid=a=b" gives three and is skipped.
            final String[] nameVal = StringUtils.split(pair, '=');
            if(ArrayUtils.getLength(nameVal) == 2) {
                final String key = StringUtils.trim(nameVal[0]);
                final String val = StringUtils.trim(nameVal[1]);
                if(!StringUtils.isBlank(key) && !StringUtils.isBlank(val)) {
                    map.put(key, val);
                }
            }
        }
        return map;
    }
}
