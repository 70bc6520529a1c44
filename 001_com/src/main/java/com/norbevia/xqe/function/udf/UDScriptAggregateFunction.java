package com.norbevia.xqe.function.udf;

import com.norbevia.xqe.ast.sql.ddl.SQLCreateFunction;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.ErrorList;
import com.norbevia.xqe.function.IFunctionState;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.runtree.XDataContext;

import java.io.InputStream;
import java.io.InputStreamReader;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * This class provides an XQE aggregate function whose logic is implemented
 * by a script.
 * 
 */
public class UDScriptAggregateFunction  
	extends UDAggregateFunction
	implements IFunctionState
{
	static final long serialVersionUID = 539883639050706431L;

	/**
	 * One engine manager is shared by every instance; each instance still gets its own engine from
	 * it.
	 */
	private static ScriptEngineManager manager = new ScriptEngineManager();
    private Invocable iScriptEngine;

	private ErrorList errorList;


	/**
	 * Construct an UDScriptAggregateFunction instance by parsing the node in the AST that was created when the DDL 
	 * statement that defines created this function.
	 * 
     * @param  ast corresponding to the function declaration when executing a CREATE FUNCTION statment
     * @param is script source to evaluate, may be null
     * @param udfErrorList empty error list to be filled in if there are any errors
     */
    public UDScriptAggregateFunction(SQLCreateFunction ast, InputStream is, ErrorList udfErrorList)
	{
		super(ast);
		errorList = udfErrorList;
		
		// If no engine is registered for the language, scriptEngine is null and eval below fails
		// with a NullPointerException.
		ScriptEngine scriptEngine = manager.getEngineByName(ast.getLanguage().toLowerCase());
        if(is != null) {
			InputStreamReader reader = new InputStreamReader(is);
			try {
				// Script errors are collected rather than thrown, so construction succeeds and
				// isValid() reports false.
				scriptEngine.eval(reader);
			} catch (ScriptException e) {
				errorList.add(e.getLocalizedMessage());
			}
        }
        
		iScriptEngine = (Invocable) scriptEngine;
	}

    public ISetFunctionState initialize( XDataContext context, IParameterEvaluator pEvaluator, IDataType stateType)
    {
    	Object fStateObj = null;
		try {
			// The script's initialize function takes no arguments; whatever it returns becomes the
			// per-group state object.
			fStateObj = iScriptEngine.invokeFunction("initialize", (Object[]) null);
		} catch (Exception e) {
            throw XQERuntimeException.wrap(e);
		}
    	
    	return new State(fStateObj);
    }

    /**
     * Holds one aggregation group; all groups share this function's script engine and differ only
     * in the state object.
     */
    private class State implements ISetFunctionState
		{
			private int count = 0; // Number of values currently aggregated
			private Object fStateObj;
			
			public State(Object stateObj)
			{
				fStateObj = stateObj;
			}
			
			public Object getStateObject() {
				return fStateObj;
			}

			public long getCount()
			{
				return count;
			}


	
			public void iterate(XDataContext context, IParameterEvaluator pEvaluator)
			{
				// The script receives the state object followed by the parameter values, so script
				// functions take one more argument than the SQL function.
				Object[] args = getArguments(context, pEvaluator);
				
				try {
					iScriptEngine.invokeFunction("iterate", args);
				} catch (Exception e) {
		            throw XQERuntimeException.wrap(e);
				}
	
				// The count is only changed after the script call succeeds, so a failing row is
				// not counted.
				count ++;
			}
	
			public void remove(XDataContext context, IParameterEvaluator pEvaluator)
			{
				Object[] args = getArguments(context, pEvaluator);
				
				try {
					iScriptEngine.invokeFunction("remove", args);
				} catch (Exception e) {
		            throw XQERuntimeException.wrap(e);
				}
	
				// Mirrors iterate; the count can go negative if remove is called for rows never
				// iterated.
				count --;
			}

			public void getResult(XDataContext context, IValue output)
			{
				Object result = null;
				try {
					// getResult and terminate receive only the state object, not any parameter
					// values.
					result = iScriptEngine.invokeFunction("getResult", fStateObj);
				} catch (Exception e) {
		            throw XQERuntimeException.wrap(e);
				}
				((Value) output).set( result);
			}

			/**
			 * Lets the script release the aggregation state.
			 */
			public void terminate(XDataContext context)
			{
				try {
					iScriptEngine.invokeFunction("terminate", fStateObj);
				} catch (Exception e) {
		            throw XQERuntimeException.wrap(e);
				}
			}
			
			// The state object is passed as the first script argument, followed by the parameter values
			private Object[] getArguments(XDataContext context, IParameterEvaluator pEvaluator) 
			{
				int nArgs = pEvaluator.getParameterCount();
				Object[] args = new Object[nArgs + 1];
				args[0] = getStateObject();
				for (int i = 0; i < nArgs; i++) {
					Value pValue = (Value)  pEvaluator.getParameter(context, i);
					if(pValue.isNull()) {
						args[i + 1] = null;
					} else {
						args[i + 1] = pValue.getObject();
					}
				}
				
				return args;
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
	}
