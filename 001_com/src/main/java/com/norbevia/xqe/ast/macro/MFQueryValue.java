/*
 * Implements the queryValue macro function. It checks one or two string arguments and passes the
 * first (a multi-part identifier) and the optional second (a filter expression) to
 * MacroRunQueryValue. It then returns the string that the query run produces. The context's
 * environment is cast to ExecutionEnvironment, so the macro relies on being evaluated where that
 * environment is available.
 */
package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.bibushandler.MacroRunQueryValue;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.runtree.XDataContext;

public class MFQueryValue extends MFAbstractFunction
{

    @Override
    IValue executeImpl(XDataContext theContext, MXFunction theFunctionNode)
    {
        String v5MultiPartID; 
        String v5FilterExpression; 

        int numArgs = theFunctionNode.getNumberChildren();
        // Only one or two arguments are accepted; any other count is reported before any argument
        // is evaluated.
        if ( numArgs != 1 && numArgs != 2 )
        {
            throwErrorNumberOfArguments( numArgs, 2);
            return null;
        }

        v5MultiPartID = null;
        IValue firstArg = theFunctionNode.getParameter(theContext, 0);
        if (firstArg instanceof StringValue)
        {
            v5MultiPartID = firstArg.toString();
        }
        else
        {
            throwErrorInvalidArgumentType(1, firstArg, "string");	
        }

        // This stays null when only the identifier is passed, so null is handed on as the filter.
        v5FilterExpression = null;
        if (numArgs == 2)
        {
            IValue secondArg = theFunctionNode.getParameter(theContext, 1);
            if (secondArg instanceof StringValue)
            {
                v5FilterExpression = secondArg.toString();
            }
            else
            {
                throwErrorInvalidArgumentType(2, secondArg, "string");
            }
        }

        ExecutionEnvironment execEnv = (ExecutionEnvironment) theContext.getEnvironment();
        execEnv.getMultiRequestContext();
        
        
        String queryValue = createAndRunV5Query(execEnv, v5MultiPartID, v5FilterExpression);

        StringValue outputVal = DataValueFactory.createStringValue();
        // A null result is rendered as the literal text "null", so the macro always expands to a
        // string.
        if (queryValue == null)
            queryValue = "null";
        outputVal.set(queryValue);
        return outputVal;
    }

    /**
     * A new MacroRunQueryValue is created for each call here rather than kept on the function
     * object.
     */
    private String createAndRunV5Query(ExecutionEnvironment execEnv, String v5MultiPartID, String filterExpression)
    {
        final MacroRunQueryValue query = new MacroRunQueryValue();
        return query.run(execEnv, v5MultiPartID, filterExpression);
    }

    @Override
    public String getFunctionName()
    {
        return "queryValue";
    }

}
