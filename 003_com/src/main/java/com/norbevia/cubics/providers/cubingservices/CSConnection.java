/*
 * Wraps a cube-services Session as a server connection: it creates a companion interpreter Session
 * named by the session id, keeps a map from implementation objects to their API objects, and hands
 * out statements bound to this connection.
 */
package com.norbevia.cubics.providers.cubingservices;

import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.sapi.IServerConnection;
import com.ibm.cubeservices.mdx.sapi.IServerStatement;

import java.util.HashMap;

public class CSConnection implements IServerConnection{

    public Session getSession() {
        return session;
    }

    public void setSession(Session session) {
        this.session = session;
    }
    public QueryContext getInfoData() {
        return session.getInfoData();
    }
    public String getSessionId(){
        return String.valueOf(getSession().getId());
    }
    
    public com.norbevia.xqe.runtree.olap.mdx.interpreter.Session getCubicsSess(){
        return cubicsSession;
    }
    public Session session;
    private com.norbevia.xqe.runtree.olap.mdx.interpreter.Session cubicsSession;
    private HashMap implementationToAPIObject = new HashMap();
    
    /**
     * The session is assigned first because getSessionId reads it to name the interpreter session.
     */
    public CSConnection(Session session){
        this.session = session;
        this.cubicsSession = new com.norbevia.xqe.runtree.olap.mdx.interpreter.Session(this.getSessionId());
    }
    
    /**
     * Returns null for an implementation never registered through putAPIObject.
     */
    public Object getAPIObject(Object implementation)
    {
        return implementationToAPIObject.get(implementation);
    }

    public void putAPIObject(Object implementation, Object api)
    {
        implementationToAPIObject.put(implementation, api);
    }

    public CSProvider getProvider(){
        return session.getProvider();
    }
    
    public IServerStatement getStatement()
    {
        // A new statement is created on each call.
        CSStatement stmt = new CSStatement(this);
        return stmt;
    }    
    
}
