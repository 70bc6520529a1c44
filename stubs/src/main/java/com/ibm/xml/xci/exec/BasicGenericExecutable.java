// Stand-in for IBM XCI's com.ibm.xml.xci.exec.BasicGenericExecutable (not served by Maven Central):
// base of the function implementations callers write in Java and bind to a dynamic context.
package com.ibm.xml.xci.exec;

import javax.xml.namespace.QName;

public abstract class BasicGenericExecutable implements Executable {

    private final QName name;
    private final StaticContext staticContext;

    protected BasicGenericExecutable(QName name, StaticContext staticContext) {
        this.name = name;
        this.staticContext = staticContext;
    }

    public QName getName() {
        return name;
    }

    public StaticContext getStaticContext() {
        return staticContext;
    }
}
