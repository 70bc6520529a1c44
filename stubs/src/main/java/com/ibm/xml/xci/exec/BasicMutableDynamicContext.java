// Stand-in for IBM XCI's com.ibm.xml.xci.exec.BasicMutableDynamicContext (not served by Maven
// Central): a plain DynamicContext holding what the callers bind.
package com.ibm.xml.xci.exec;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import com.ibm.xml.xci.Cursor;
import com.ibm.xml.xci.SessionContext;

public class BasicMutableDynamicContext implements DynamicContext {

    private final SessionContext sessionContext;
    private final StaticContext staticContext;
    private ErrorHandler errorHandler;
    private final Map<QName, Cursor> variables = new LinkedHashMap<QName, Cursor>();
    private final Map<String, Executable> functions = new HashMap<String, Executable>();

    public BasicMutableDynamicContext(SessionContext sessionContext) {
        this(sessionContext, null);
    }

    public BasicMutableDynamicContext(SessionContext sessionContext, StaticContext staticContext) {
        this.sessionContext = sessionContext;
        this.staticContext = staticContext;
    }

    public SessionContext getSessionContext() {
        return sessionContext;
    }

    public StaticContext getStaticContext() {
        return staticContext;
    }

    public void setErrorHandler(ErrorHandler handler) {
        this.errorHandler = handler;
    }

    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    public synchronized void bindVariable(QName name, Cursor value) {
        variables.put(name, value);
    }

    public synchronized Map<QName, Cursor> getVariables() {
        return new LinkedHashMap<QName, Cursor>(variables);
    }

    public synchronized void bindFunction(QName name, int arity, Executable function) {
        functions.put(name + "#" + arity, function);
    }

    public synchronized Executable getFunction(QName name, int arity) {
        return functions.get(name + "#" + arity);
    }
}
