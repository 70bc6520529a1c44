/*
 * Base for runtree result set values that hold a rowset description from which their data type is
 * derived. The constructors either take a resource tracker or fetch one from the context's
 * multi-request context. rowsetInfo may start null and be set later by subclasses through
 * setTabularRowsetInfo. Iterator accessors throw until a subclass overrides them, and
 * vectorization is off unless a subclass returns a context.
 */
package com.norbevia.xqe.runtree;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.ResultSetValue;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;
import com.norbevia.xqe.util.IReleasable;
import com.norbevia.xqe.util.resource.ReleasableResourceTracker;

/**
 * Base class for runtree result set values
 */
public abstract class XResultSetBase extends ResultSetValue {

    protected IRowsetInfo rowsetInfo;

    public XResultSetBase(XDataContext context, Integer originatingNode) {
        this(context,(IRowsetInfo)null,originatingNode);
    }

    public XResultSetBase(XDataContext context, IRowsetInfo theRowsetInfo, Integer originatingNode) {
        // Needs context.getEnvironment() and its multi-request context to be non-null, since the
        // tracker is read from them.
        super(context,originatingNode,context.getEnvironment().getMultiRequestContext().getResourceTracker());
        rowsetInfo = theRowsetInfo;
    }

    public XResultSetBase(XDataContext context, Integer originatingNode, ReleasableResourceTracker tracker) {
		this(context, (IRowsetInfo)null, originatingNode, tracker);
    }

	public XResultSetBase(XDataContext context, IRowsetInfo theRowsetInfo, Integer originatingNode,
			ReleasableResourceTracker tracker) {
		super(context, originatingNode, tracker);
		rowsetInfo = theRowsetInfo;
	}

    public ITabularIterator getTabularIterator(XVectorContext vContext){
        throw new UnsupportedOperationException();
    }

    public IScrollableIterator getScrollableTabularIterator(){
        throw new UnsupportedOperationException();
    }

    protected void setTabularRowsetInfo(IRowsetInfo theRowsetInfo) {
        rowsetInfo = theRowsetInfo;
    }       
    
    public IRowsetInfo getTabularRowsetInfo() {
        return rowsetInfo;
    }

    @Override
    public IDataType getDataType() {
        // Wraps the row type in a multiset type, so rowsetInfo must be set before this is called
        // or it throws a NullPointerException.
        return DataTypeFactory.getMultisetType( rowsetInfo.getDataType());
    }
    
	public XVectorContext getVectorizationContext(){
    	return null;
    }  

    public boolean isVectorized(){
    	// This class returns a null context, so the result is false unless a subclass overrides
    	// getVectorizationContext.
    	return getVectorizationContext() != null;
    }  

	/**
	 * Null entries are skipped, and the array entries are left in place after each release.
	 */
	protected static <T extends IReleasable> void releaseNonNullReleasables(T[] releasables) {
		for (IReleasable releasable : releasables) {
			if (null != releasable) {
				releasable.release();
			}
		}
	}
}
