/*
 * Runs a SQL scalar function by calling a named function inside a script engine chosen by the
 * declared language. The constructor evaluates the script source once into that engine. Script
 * errors at that point go into the error list instead of being thrown, and isValid reports whether
 * the list stayed empty. Each execute call turns the parameter values into plain objects, passes
 * them in order to the named script function and stores its return value in the output.
 */
package com.norbevia.xqe.function.udf;

import com.norbevia.xqe.ast.sql.ddl.SQLCreateFunction;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.ErrorList;
import com.norbevia.xqe.function.IFunctionState;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.runtree.XDataContext;

import java.io.InputStream;
import java.io.InputStreamReader;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * This class provides an XQE scalar function whose logic is implemented
 * by a script.
 * 
 */
public class UDScriptScalarFunction
	extends UDScalarFunction 
	implements IFunctionState
{
	
	static final long serialVersionUID = 539883639050706431L;

	/**
	 * One engine manager is shared by every instance, and each instance gets its own engine from
	 * it.
	 */
	private static ScriptEngineManager manager;
    static {
    	manager = new ScriptEngineManager();
    }

	private ScriptEngine scriptEngine;
    private String methodName;

	private ErrorList errorList;

    public UDScriptScalarFunction(SQLCreateFunction ast, InputStream is,  String methodName, ErrorList udfErrorList)
    {
		super(ast);
		
		errorList = udfErrorList;
		// The language name is lowercased, so LANGUAGE values that differ only in case find the
		// same engine; getEngineByName returns null when no engine has that name.
		scriptEngine = manager.getEngineByName(ast.getLanguage().toLowerCase());
		if(scriptEngine != null) {
        if(is != null) {
			InputStreamReader reader = new InputStreamReader(is);
			try {
				scriptEngine.eval(reader);
			} catch (ScriptException e) {
				errorList.add(e.getLocalizedMessage());
			}
        }
		}
        this.methodName = methodName;
	}


	@Override
	public void execute( 
            XDataContext context,
            IParameterEvaluator pEvaluator,
            IValue outputArg)
	{
        int nArgs = pEvaluator.getParameterCount();
        Object[] args = new Object[nArgs];
        for (int i = 0; i < nArgs; i++) {
			Value pValue = (Value)  pEvaluator.getParameter(context, i);
			// When callOnNullInput is not set, any null argument makes the result null without calling
			// the script; otherwise nulls are passed through.
			if (pValue.isNull() && !callOnNullInput) {
				outputArg.setNull();
				return;
			}
			args[i] = pValue.getObject();
        }
        
		// Failures at call time are rethrown wrapped, unlike the parse errors that the constructor
		// only collects.
		try {
			((Value) outputArg).set(((Invocable) scriptEngine).invokeFunction(methodName, args));
		} catch (ScriptException e) {
            throw XQERuntimeException.wrap(e);
		} catch (NoSuchMethodException e) {
            throw XQERuntimeException.wrap(e);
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
