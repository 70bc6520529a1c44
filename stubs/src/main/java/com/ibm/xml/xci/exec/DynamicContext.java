// Stand-in for IBM XCI's com.ibm.xml.xci.exec.DynamicContext (not served by Maven Central): the
// variable values and function implementations one execution runs with.
package com.ibm.xml.xci.exec;

import java.util.Map;

import javax.xml.namespace.QName;

import com.ibm.xml.xci.Cursor;
import com.ibm.xml.xci.SessionContext;

public interface DynamicContext {

    SessionContext getSessionContext();

    /** The static context given at creation, or null. */
    StaticContext getStaticContext();

    void setErrorHandler(ErrorHandler handler);

    ErrorHandler getErrorHandler();

    /** Binds a variable; a null cursor stands for the empty sequence. */
    void bindVariable(QName name, Cursor value);

    Map<QName, Cursor> getVariables();

    void bindFunction(QName name, int arity, Executable function);

    Executable getFunction(QName name, int arity);
}
