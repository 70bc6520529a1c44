/*
 * Extends the XCI basic mutable dynamic context so that an XQE data context travels with it into
 * XL-TXE evaluation, where code holding this context reads it back through the getter. Both
 * constructors reject a null data context after the superclass is built, so the getter never
 * returns null.
 */
package com.norbevia.xqe.function.xml.xltxej;

import com.norbevia.xqe.runtree.XDataContext;
import com.ibm.xml.xci.SessionContext;
import com.ibm.xml.xci.exec.BasicMutableDynamicContext;
import com.ibm.xml.xci.exec.StaticContext;

//XL-TXE dynamic context that carries the XQE data context
public final class XQEDynamicContext extends BasicMutableDynamicContext {
    private static final String ERRMSG_DATACONTEXT_WAS_NULL = "dataContext was null";

    private final XDataContext mDataContext;

    public XQEDynamicContext(SessionContext sessionContext, XDataContext dataContext) {
        super(sessionContext);
        if (null == dataContext) {
            throw new IllegalArgumentException(ERRMSG_DATACONTEXT_WAS_NULL);
        }
        this.mDataContext = dataContext;
    }

    /**
     * Same check as the other constructor, but it also passes a static context to the superclass.
     */
    public XQEDynamicContext(SessionContext sessionContext, StaticContext staticContext, XDataContext dataContext) {
        super(sessionContext, staticContext);
        if(null == dataContext) {
            throw new IllegalArgumentException(ERRMSG_DATACONTEXT_WAS_NULL);
        }
        this.mDataContext = dataContext;
    }

    public XDataContext getDataContext() {
        return this.mDataContext;
    }

}
