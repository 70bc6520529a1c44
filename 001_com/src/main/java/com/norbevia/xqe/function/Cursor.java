package com.norbevia.xqe.function;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.util.IQueryReuseManager;

/**
 * Table function that returns a previously produced result set again instead of running a new
 * query. Its single argument, typed as text, carries cursor information that the request's query
 * reuse manager resolves to a tabular result set, and its result type is a row.
 */
public class Cursor extends TableFunction {

    private static final byte [][] ACCEPTED_TYPES = {
        DataTypeCode.ALL_TEXT_TYPES,
    };
    
	public Cursor() {
		super("Cursor", ACCEPTED_TYPES,true);
	}
    protected IDataType getResultDataTypeImpl(IDataType[] argumentTypes) {
            return DataTypeFactory.getRowType();
    }
	
    public ITabularResultSet execute(XDataContext context, IParameterEvaluator evaluator,
                             IRowsetInfo rowsetInfo) throws XQERuntimeException
	{
        // The manager comes from the request environment, so it is only available when the request
        // supplies one.
        IQueryReuseManager qrm = context.getEnvironment().getRequestEnvironment().getQueryReuseManager();
        
        // Without a manager there is nothing to resolve the cursor against, so the call fails with
        // an internal error.
        if( qrm == null )
        {
            throw new XQERuntimeException( XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                "Incorrect use of Cursor function - missing query reuse manager.");
        }
        
        // The value's underlying object must be an IQueryReuseManager.CursorInfo, or the cast
        // below throws.
        Value param = (Value)evaluator.getParameter(context, 0);
        
        // parameter holds the cursor info of the result set to reuse
        IQueryReuseManager.CursorInfo ci = (IQueryReuseManager.CursorInfo)param.getObject();
        // The result set is returned directly as the function result.
        ITabularResultSet iResultSet = qrm.getResultSet(ci, context);
        
        return iResultSet;
    }
      
}
