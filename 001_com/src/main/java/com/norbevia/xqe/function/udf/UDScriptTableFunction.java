/*
 * Runs a SQL table function by calling a named script function that returns a cursor-like object,
 * then reading rows from that object through script method calls. The constructor evaluates the
 * script once and collects script errors into the error list. The script function runs when
 * execute builds the inner result set. Each iterator then calls next, getObject and wasNull on the
 * returned object to fill one reused row, and release calls close on it. The script object must
 * therefore provide next, getObject, wasNull and close, and only forward iteration is offered.
 */
package com.norbevia.xqe.function.udf;

import com.norbevia.xqe.ast.sql.ddl.SQLCreateFunction;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.ErrorList;
import com.norbevia.xqe.function.IFunctionState;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XTabularIterator;

import java.io.InputStream;
import java.io.InputStreamReader;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * This class provides an XQE table function whose logic is implemented
 * by a script.
 * 
 */
public class UDScriptTableFunction  
	extends UDTableFunction
	implements IFunctionState
{
	static final long serialVersionUID = 539883639050706431L;

	/**
	 * One engine manager is shared by every instance, and each instance gets its own engine from
	 * it.
	 */
	private static ScriptEngineManager manager = new ScriptEngineManager();
    private Invocable iScriptEngine;
   
    private String methodName;

	private ErrorList errorList;

    /**
	 * Construct an UDScriptTableFunction instance by parsing the node in the AST that was created when the DDL 
	 * statement that defines created this function.
	 * 
     * @param  ast corresponding to the function declaration when executing a CREATE FUNCTION statment
     * @param is script source to evaluate, may be null
     * @param method name of the script function that returns the result set
     * @param udfErrorList empty error list to be filled in if there are any errors
     */
    public UDScriptTableFunction(SQLCreateFunction ast, InputStream is, String method, ErrorList udfErrorList)
	{
		super(ast);

		errorList = udfErrorList;
		methodName = method;
		
		// The language name is lowercased, so LANGUAGE values that differ only in case find the
		// same engine.
		ScriptEngine scriptEngine = manager.getEngineByName(ast.getLanguage().toLowerCase());
        if(is != null) {
			InputStreamReader reader = new InputStreamReader(is);
			try {
				scriptEngine.eval(reader);
			} catch (ScriptException e) {
				errorList.add(e.getLocalizedMessage());
			}
        }
        
		// Every later call goes through invokeFunction or invokeMethod, so only the Invocable view
		// of the engine is kept.
		iScriptEngine = (Invocable) scriptEngine;

	}
	

	@Override
	public ITabularResultSet execute(XDataContext context,
			IParameterEvaluator pEvaluator,
			IRowsetInfo rowsetInfo)
	{
		// The script function runs right here, because the inner result set calls it from its
		// constructor.
		return new TabularHybridResultSet(context,
				new UDScriptTableFunctionResultSet(context, pEvaluator, rowsetInfo));
	}


	private final class UDScriptTableFunctionResultSet extends XResultSetBase implements ITabularResultSet
    {
		private IParameterEvaluator pEvaluator; 
		/**
		 * Cursor object returned by the script; it is shared by every iterator from this result
		 * set and cleared by release.
		 */
		private Object resultSet;
		
		public UDScriptTableFunctionResultSet(XDataContext context, IParameterEvaluator parameterEvaluator, IRowsetInfo theRowsetInfo)
	    {
			super(context,context.getNodeId());
			pEvaluator = parameterEvaluator;		

	        int nArgs = pEvaluator.getParameterCount();
	        Object[] args = new Object[nArgs];
	        for (int i = 0; i < nArgs; i++) {
				Value pValue = (Value)  pEvaluator.getParameter(context, i);
				args[i] = pValue.getObject();
	        }
	        
			try {
				// Arguments are passed in parameter order, with no leading state object as in the
				// aggregate form.
				resultSet = iScriptEngine.invokeFunction(methodName,  args);
			} catch (ScriptException e) {
	            throw XQERuntimeException.wrap(e);
			} catch (NoSuchMethodException e) {
	            throw XQERuntimeException.wrap(e);
			}

			setTabularRowsetInfo(theRowsetInfo);
	    }

		/* (non-Javadoc)
         * @see com.norbevia.xqe.resultset.interfaces.ITabularResultSet#getScrollableTabularIterator()
         */
        @Override
		public IScrollableIterator getScrollableTabularIterator()
        {
    	    // The script cursor is only read forward through next, so scrolling is not offered.
    	    throw new UnsupportedOperationException();
        }

        /* (non-Javadoc)
         * @see com.norbevia.xqe.resultset.interfaces.ITabularResultSet#getTabularIterator()
         */
        @Override
		public ITabularIterator getTabularIterator()
        {
        	return new UDScriptTableFunctionIterator(getDataContext());
        }

        private final class UDScriptTableFunctionIterator extends XTabularIterator
        {
			/**
			 * Count of rows returned so far, reported by getIndex; after the first row it is 1.
			 */
			private int nRows;
			private IRow result;
			private int nColumns;
			
			private UDScriptTableFunctionIterator (XDataContext context)
			{
				super(context,context.getNodeId());
				startTimer();
				nColumns = rowsetInfo.getNumColumns();
				// A single row object is reused for every row, so each nextImpl call overwrites
				// the values returned by the one before.
				result = DataValueFactory.createRowValue(context.getLocalCollator(), rowsetInfo);
				stopTimer();
			}

			@Override
			public Object nextImpl()
			{
				if (context.isCanceled()) {
	                throw new OperationCanceledException(context.getCancelSource());				
	            }

				try {
					// A false from the script's next ends iteration; returning null is how this
					// iterator signals the end.
					Boolean hasNext = (Boolean) iScriptEngine.invokeMethod(resultSet, "next", (Object[]) null);
					if(!hasNext) {
						return null;
					}

					nRows ++;
					// Script result set columns are 1-based
					for(int i = 0; i < nColumns; i++) {
						Value value = (Value) result.getColumn(i);
						Object object = iScriptEngine.invokeMethod(resultSet, "getObject", i + 1);
						value.set(object);
						// wasNull refers to the column just read, so the value is set first and
						// then replaced with null when the script reports a null.
						Boolean wasNull = (Boolean) iScriptEngine.invokeMethod(resultSet, "wasNull", (Object[]) null);
						if(wasNull) {
						    value.setNull();
						}
					}

				} catch (ScriptException e) {
		            throw XQERuntimeException.wrap(e);
				} catch (NoSuchMethodException e) {
		            throw XQERuntimeException.wrap(e);
				}
				return result;
			}

			@Override
			public long getIndex() {
				return nRows;
			}

			@Override
			public void release() {
				try {
					iScriptEngine.invokeMethod(resultSet, "close", (Object[]) null);
					// The reference is cleared only after close succeeds; if close throws, it
					// stays set.
					resultSet = null;
				} catch (ScriptException e) {
		            throw XQERuntimeException.wrap(e);
				} catch (NoSuchMethodException e) {
		            throw XQERuntimeException.wrap(e);
				}
			}
        }

        /**
         * Nothing to release here, because the iterator's release closes the script cursor.
         */
        @Override
        public void releaseImpl()
        {
        }

    }


	@Override
	public boolean isValid() {
		return errorList.isEmpty();
	}


	@Override
	public ErrorList getErrors() {
		return errorList;
	}

    /**
     * A script table function is identified by its script and method name rather than a jar or
     * class, so these accessors are unsupported.
     */
    @Override
	public String getJarName()
    {
        throw new UnsupportedOperationException();
    }

    @Override
	public String getClassName()
    {
        throw new UnsupportedOperationException();
    }

    @Override
	public String getMethodName()
    {
        throw new UnsupportedOperationException();
    }
}
