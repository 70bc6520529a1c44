package com.norbevia.xqe.function;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * Interface for a table function
 * 
 * 
 */
public interface ITableFunction extends IFunction {
	/**
	 * 
	 * @param context
	 *            XDataContext for this run
	 * @param parameterEvaluator
	 *            An instance of IParameterEvaluator for evaluating parameters of the functions
	 * @param rowsetinfo
	 *            an instance of IRowsetInfo that can be used for constructing the resultset
	 * @return Tabular Resultset
	 * @throws XQERuntimeException
	 *             Thrown during runtime when there is an error
	 */
	public ITabularResultSet execute(XDataContext context, IParameterEvaluator parameterEvaluator,
			IRowsetInfo rowsetinfo) throws XQERuntimeException;
}
