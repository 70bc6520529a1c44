/*
 * Declares an executable expression node. It is opened and closed around a data context, reports
 * its data type and its name at a rowset offset, and dumps itself to a trace.
 */
package com.norbevia.xqe.runtree;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.trace.XQETrace;

public interface IXExpression extends IExecutable
{
	// Mark an operator as being ready to process 
	public void open(XDataContext context, IRowsetInfo log);
	public void close(XDataContext context);

	public IDataType getDataType();
	public IDataType getDataType(IRowsetInfo log, int offset);
	public String getName(IRowsetInfo log, int offset);
    public void dump(XQETrace writer);
}
