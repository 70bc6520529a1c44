/*
 * Function that builds a tabular result set from its evaluated arguments and rowset info, and
 * takes a row type as its signature.
 */
package com.norbevia.xqe.function;

import com.norbevia.xqe.data.types.RowType;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.runtree.XDataContext;

public interface IProcedure extends IFunction
{
    ITabularResultSet execute(XDataContext context, IParameterEvaluator evaluator, IRowsetInfo rowsetInfo);
    
    void setSignature(RowType signature);
}
