/*
 * Presents another cell iterator as an XCellIterator, forwarding hasNext, next and release to it
 * and copying each returned cell's ordinal into currentOrdinal. Release logs any failure and drops
 * the source, so hasNext and nextImpl must not be called afterwards.
 */
package com.norbevia.xqe.runtree;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.ICellIterator;
import com.norbevia.xqe.resultsets.md.XCellIterator;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

/**
 * This class serves as a grid cell iterator via the XCellIterator interface but really returns
 * cells from another cell iterator. 
 */
public class XCellIteratorAdaptor extends XCellIterator
{
	private ICellIterator sourceIterator;
	private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE,
			"XQE", "Exception",
			LogLevel.ERROR);

	public XCellIteratorAdaptor(XDataContext context, ICellIterator source, Integer id)
	{
		super(context, id);
		sourceIterator = source;
	}
	
	@Override
	public void release()
	{
		if (null != sourceIterator)
		{
			try
			{
				sourceIterator.release();
			}
			catch (Exception ex)
			{
				mErrorLogger.log(ex);
			}
			finally 
			{
				// Cleared in finally so later release calls skip the source, even when its release
				// threw.
				sourceIterator = null;
			}
		}		
	}

	@Override
	public boolean hasNext()
	{
		return sourceIterator.hasNext();
	}

	@Override
	public ICell nextImpl()
	{
		ICell result = sourceIterator.next();
		// A null cell leaves currentOrdinal at the last returned ordinal.
		if (null != result)
			currentOrdinal = result.getOrdinal();
		return result;
	}

	@Override
	public boolean hasPipelineIterator()
	{
		// Only an XCellIterator source can report a pipeline iterator; any other ICellIterator
		// counts as having none.
		if (sourceIterator instanceof XCellIterator)
			return ((XCellIterator)sourceIterator).hasPipelineIterator();
		else
			return false;
	}

}
