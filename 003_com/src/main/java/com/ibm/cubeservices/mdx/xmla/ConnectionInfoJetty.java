/*
 * Adapts ConnectionInfo to a servlet request from Jetty. Request details come from the
 * HttpServletRequest, while user, password and keep-alive are held in fields set by the caller.
 * Only the parent's no-argument constructor is called, so inherited methods not overridden here
 * see a null servlet and a null message. Headers are read through getHeaderValue, which
 * getRequestId uses to pick a request id.
 */
package com.ibm.cubeservices.mdx.xmla;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

public class ConnectionInfoJetty extends ConnectionInfo {
    public static final String NORBEVIA_REQUESTID_HEADER_PROPERTY = "RequestId";
    public static final String CONNECT_REQUESTID_HEADER_PROPERTY = "Connection";
    public static final String DEFAULT_CONNECT_HEADER_PROPERTY_VALUE = "keep-alive";

    private HttpServletRequest request;
    private String user;
    private String pwd;
    private boolean keepAlive;
    
    /**
     * With this constructor, user and pwd stay null and keepAlive stays false.
     */
    public ConnectionInfoJetty(HttpServletRequest request){
        this.request = request;
    }
    public ConnectionInfoJetty(HttpServletRequest request, String user, String pwd){
        this.request = request;
        this.user=user;
        this.pwd=pwd;
    }
    /**
     * Leaves request null, so every getter that reads the request needs an instance built by one
     * of the other constructors.
     */
    public ConnectionInfoJetty() {
        super();
    }

        /**
         * Uses the servlet API's getSession(), which creates an HTTP session if none exists, and
         * returns that session's last access time.
         */
        public long getLastAccessedTime() {
            return request.getSession().getLastAccessedTime();
        }
    
        public String getServerName() {
            return request.getServerName();
        }

        public int getServerPort() {
           return request.getServerPort();
        }

        public String getContextPath() {
            return request.getContextPath();
        }
        
        public String getScheme() {
            return request.getScheme();
        }

        public String getRemoteUser() {
            return request.getRemoteUser();
        }
  
        public String getRemoteAddress() {
            return request.getRemoteAddr();
        }

        /**
         * An IOException from the container becomes a null stream, which callers have to handle.
         */
        public InputStream getInputStream() {
            try {
                return request.getInputStream();
            } catch (IOException e) {
                return null;
            }
        }
        
        public String getUser() {
            return user;
        }
        
        public String getPassword() {
            return pwd;
        }
        
        /**
         * The RequestId header is preferred. Without it, the Connection header's value is used as
         * the id unless it is absent or equals keep-alive in any letter case. For example,
         * "Connection: close" with no RequestId yields "close", while "Connection: Keep-Alive"
         * yields null.
         */
        public String getRequestId() {
            String reqId = getHeaderValue(NORBEVIA_REQUESTID_HEADER_PROPERTY);
            if (reqId == null){
                String v = getHeaderValue(CONNECT_REQUESTID_HEADER_PROPERTY);
                if (v != null && !v.equalsIgnoreCase(DEFAULT_CONNECT_HEADER_PROPERTY_VALUE)){
                    reqId = v;
                }
            }
            return reqId;
        }
        
        /**
         * Keep-alive is kept on this object, not on a session as in the parent, so it lasts only
         * as long as this wrapper.
         */
        public void setKeepAlive(boolean keepAlive) {
            this.keepAlive = keepAlive;
        }
        
        public boolean shouldKeepAlive() {
            return this.keepAlive;
        }

        public Enumeration getHeaderNames() {
            return request.getHeaderNames();
        }

        public String getHeaderValue(String headerName) {
            return request.getHeader(headerName);
        }
}
