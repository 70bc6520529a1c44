// Stand-in for IBM XCI's com.ibm.xml.xci.CursorFactory (not served by Maven Central): makes
// one-item cursors over Java values (as Saxon atomic values) to bind as variables.
package com.ibm.xml.xci;

import java.math.BigDecimal;

import com.ibm.xml.xci.internal.XdmCursor;
import com.ibm.xml.xci.internal.values.StringCharsCData;
import com.ibm.xml.xml4j.api.s1.xs.XSTypeDefinition;

import net.sf.saxon.s9api.XdmAtomicValue;

public class CursorFactory {

    private final SessionContext sessionContext;

    public CursorFactory(SessionContext sessionContext) {
        this.sessionContext = sessionContext;
    }

    public SessionContext getSessionContext() {
        return sessionContext;
    }

    /** The type argument is not needed: the Java type decides the atomic type. */
    public Cursor sequence(String value, XSTypeDefinition type, boolean copy) {
        return new StringCharsCData(value);
    }

    public Cursor sequence(short value, XSTypeDefinition type, boolean copy) {
        return new XdmCursor(new XdmAtomicValue(value));
    }

    public Cursor sequence(int value, XSTypeDefinition type, boolean copy) {
        return new XdmCursor(new XdmAtomicValue(value));
    }

    public Cursor sequence(long value, XSTypeDefinition type, boolean copy) {
        return new XdmCursor(new XdmAtomicValue(value));
    }

    public Cursor sequence(float value, XSTypeDefinition type, boolean copy) {
        return new XdmCursor(new XdmAtomicValue(value));
    }

    public Cursor sequence(double value, XSTypeDefinition type, boolean copy) {
        return new XdmCursor(new XdmAtomicValue(value));
    }

    public Cursor sequence(BigDecimal value, XSTypeDefinition type, boolean copy) {
        return value == null ? new XdmCursor(null) : new XdmCursor(new XdmAtomicValue(value));
    }

    public Cursor sequence(boolean value, XSTypeDefinition type, boolean copy) {
        return new XdmCursor(new XdmAtomicValue(value));
    }
}
