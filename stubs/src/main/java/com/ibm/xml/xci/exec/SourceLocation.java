// Stand-in for IBM XCI's com.ibm.xml.xci.exec.SourceLocation (not served by Maven Central): where in
// a query, path or stylesheet an error was found (taken from Saxon's error locations).
package com.ibm.xml.xci.exec;

public class SourceLocation {

    private final String systemId;
    private final int line;
    private final int column;

    public SourceLocation(String systemId, int line, int column) {
        this.systemId = systemId;
        this.line = line;
        this.column = column;
    }

    public String getSystemId() {
        return systemId;
    }

    public int getLineNumber() {
        return line;
    }

    public int getColumnNumber() {
        return column;
    }

    @Override
    public String toString() {
        return (systemId == null ? "" : systemId) + ":" + line + ":" + column;
    }
}
