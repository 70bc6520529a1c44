/*
 * Gives the XMLA service details about a request, taken from a session and a parsed XMLAMessage
 * instead of a servlet request. Most getters look up the session afresh through getSession(),
 * which returns Common.getLocal() at call time, so no session is stored in this object. Body
 * stream, SOAP action, compression flags and request id come from inputMessage. inputMessage is
 * null after the no-argument constructor, so those getters need the two-argument constructor or a
 * subclass override.
 */
package com.ibm.cubeservices.mdx.xmla;

import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.ServerInfo;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.comms.Servlet;
import com.ibm.cubeservices.mdx.protocol.XMLAMessage;
import com.ibm.cubeservices.mdx.security.SecHelpers;

import java.io.InputStream;
import java.net.InetSocketAddress;

/**
 * Holds the connection information that the XMLA service needs to do its work,
 * standing in for an HttpServletRequest.
 */


public class ConnectionInfo {
    private Servlet servlet;
    private XMLAMessage inputMessage;

    public ConnectionInfo(Servlet servlet, XMLAMessage msg) {
        this.servlet = servlet;
        this.inputMessage = msg;
    }
    /**
     * Leaves servlet and inputMessage null; ConnectionInfoJetty uses this constructor and
     * overrides most getters.
     */
    public ConnectionInfo() {
    }


    public XMLAMessage getInputMsg() {
        return inputMessage;
    }

    public Servlet getServlet() {
        return servlet;
    }

    public Session getSession() {
        servlet.getCommon();
        return Common.getLocal();
    }

    public QueryContext getInfoData() {
       return getSession().getInfoData();
    }
    
    public boolean isGzipAllowed() {
        return inputMessage.gzipAllowed();
    }
    
    public boolean isDeflateAllowed() {
        return inputMessage.deflateAllowed();
    }
    
    public long getLastAccessedTime() {
        return  getSession().getLastInputTime();
    }
    
    public long getLastFreedTime() {
         return  getSession().getLastOutputTime();
    }
    
    public String getServerName() {
        getSession();
        Session.getCommon();
        Common.getServerInfo();
        return ServerInfo.lookupHostName();
    }

    /**
     * Any failure while walking from session to channel to socket yields -1 instead of an
     * exception.
     */
    public int getServerPort() {
       try {
           return getSession().getChannel().socket().getLocalPort();
       }
       catch (Throwable t) {
           return -1;
       }    
    }

    public String getContextPath() {
        // Only XMLA sessions report the message URI as the context path. A failing URI lookup also
        // yields an empty string.
        if (getSession().isXMLASession()) {
            try {
            return inputMessage.getURI();
            } 
            catch (Throwable t) {
                return "";
            }
        }
        else {
            return "";
        }
    }
    
    public String getScheme() {
        if (getSession().isXMLASession()) {
            // An XMLA session that is not flagged as HTTP reports https; non-XMLA sessions report
            // an empty scheme.
            if (getSession().isHttpXMLASession()) {
                return "http";
            }
            else {
                return "https";
            }
        }
        else {
            return "";
        }
    }

    public String getRemoteUser() {
        return getSession().getUserName();
    }

    /**
     * Follows the same branches as getScheme: BASIC for HTTP XMLA sessions, SSL for other XMLA
     * sessions, and empty otherwise.
     */
    public String getAuthType() {
        if (getSession().isXMLASession()) {
            if (getSession().isHttpXMLASession()) {
                return "BASIC";
            }
            else {
                return "SSL";
            }
        }
        else {
            return "";
        }
    }
  
    public String getRemoteAddress() {
        try {
            InetSocketAddress addr = (InetSocketAddress) getSession().getChannel().socket().getRemoteSocketAddress();
            return addr.getAddress().toString();
        }
            catch (Throwable t) {
            return "";
        }
    }

    public InputStream getInputStream() {
        return inputMessage.getInputStream();
    }
    
    public String getSOAPaction() {
        return inputMessage.getSOAPaction();
    }
    
    public String getUser() {
        return getRemoteUser();
    }
    
    public String getPassword() {
        return SecHelpers.xxx(getSession().getPassword());
    }
    
  
    public String getRequestId() {
        return inputMessage.keepAliveRef();
    }
    
    public void resetRequestId() {
        getSession().setRequestId("");
    }
    
    /**
     * Keep-alive state is stored on the session, so it is shared by every ConnectionInfo that
     * resolves to the same session.
     */
    public void setKeepAlive(boolean trueOrFalse) {
        getSession().setKeepAlive(trueOrFalse);
    }
    
    public boolean shouldKeepAlive() {
        return getSession().getKeepAlive();
    }

}
