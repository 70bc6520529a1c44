package com.norbevia.xqe.transformation.relational.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLFunction;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLParameter;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.function.IFunction;
import com.norbevia.xqe.function.FunctionManager;
import com.norbevia.xqe.function.udf.IUDSQLFunction;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * Replaces a call of a user-defined function written in SQL by the function's body: the call
 * node is exchanged with a copy of the body in which each reference to an argument (an
 * SQLParameter named as the argument) is replaced by a copy of the matching call argument.
 */
public final class ReplaceSQLFunction extends RQETransformation
{

    public ReplaceSQLFunction()
    {
        this(SQLBinder.BIND_ADD_DATASOURCES_PASS_NUMBER);
    }

    public ReplaceSQLFunction(int passNumber)
    {
        mName = "Replace user-defined SQL functions with their body.";
        mPassNumbers = new int[] { passNumber };
        mTypes = new int[]
        { SQLNodeTypeEnum.SQLFUNCTION };
    }

    public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        SQLFunction fNode = (SQLFunction) node;
        // Looked up by name and parameter types, as in passesNodeCondition; the cast relies on
        // that check having found an IUDSQLFunction.
        IFunction function = FunctionManager.getUserDefinedFunction(fNode.getFunctionName(), fNode.getParameterTypes());
        replaceFunctionWithAst(environment, fNode, (IUDSQLFunction) function);
    }

    /**
     * Exchanges the call with the function's body, the arguments put in place of the argument
     * references. A function without a body is only attached to the call.
     */
    public static void replaceFunctionWithAst(IPlanningEnvironment environment, SQLFunction fNode, IUDSQLFunction function)
    {
        SQLQueryNode ast = function.getSQLAst();
        // A function without a body stays a call: it only gets the function and its result type,
        // and the tree is not marked modified.
        if (ast == null)
        {
            fNode.setFunction(function);
            fNode.setDataType(function.getResultType());
            return;
        }
        // The body is copied so the function's own AST is never changed and each call gets its own
        // tree.
        IXQEQueryNode body = environment.getNodeFactory().deepCopyNode(ast);
        String[] argNames = function.getArgumentNames();
        IXQEQueryNode[] args = fNode.getChildren();

        // The ref == body check below covers a body that is itself an argument reference, which
        // can't be exchanged in place.
        IXQEQueryNode[] refs = body.getDescendantsOfType(SQLNodeTypeEnum.SQLPARAMETER, true);
        for (IXQEQueryNode ref : refs)
        {
            String name = ((SQLParameter) ref).getName();
            // Names match without regard to case and the first match wins. Argument names past the
            // number of call arguments are ignored, and a reference with no matching name stays in
            // the body.
            for (int i = 0; argNames != null && i < argNames.length && i < args.length; i++)
            {
                if (argNames[i] != null && argNames[i].equalsIgnoreCase(name))
                {
                    // A fresh copy per reference, so an argument used twice in the body becomes
                    // two separate nodes.
                    IXQEQueryNode arg = environment.getNodeFactory().deepCopyNode(args[i]);
                    if (ref == body)
                    {
                        body = arg;
                    }
                    else
                    {
                        ref.exchange(arg, false);
                    }
                    break;
                }
            }
        }
        fNode.exchange(body, false);
        environment.setTreeHasBeenModified();
    }

    /**
     * The node calls a user-defined function written in SQL.
     */
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        SQLFunction fNode = (SQLFunction) node;
        // Only UDF calls are looked up; the function must be an IUDSQLFunction written in SQL,
        // which is what makes the cast in apply hold.
        boolean status = fNode.isUdf();
        if (status)
        {
            IFunction function = FunctionManager.getUserDefinedFunction(fNode.getFunctionName(), fNode.getParameterTypes());
            status = function instanceof IUDSQLFunction && function.isSQLFunction();
        }
        if (status)
        {
            traceQueryCondition(status, "The function is a user-defined SQL function.", trace);
        }
        else
        {
            traceQueryCondition(status, "The function is not a user-defined SQL function.", trace);
        }
        return status;
    }
}
