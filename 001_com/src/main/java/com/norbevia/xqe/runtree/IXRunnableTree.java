/*
 * Declares a runnable query tree: execute turns a data context and a dataset into a result set,
 * and two methods return int status codes.
 */
package com.norbevia.xqe.runtree;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIResultSet;

public interface IXRunnableTree
{
	public int isValidPlannedQuery();
	public RSAPIResultSet execute(XDataContext dataContext, RSAPIDataset dataSet) throws XQERuntimeException;
	public int isRSAPISupportedQuery();
}
