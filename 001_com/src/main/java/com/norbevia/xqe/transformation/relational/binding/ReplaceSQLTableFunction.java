package com.norbevia.xqe.transformation.relational.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLParameter;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLTableFunction;
import com.norbevia.xqe.function.FunctionManager;
import com.norbevia.xqe.function.IFunction;
import com.norbevia.xqe.function.udf.IUDSQLFunction;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * Replaces a call of a user-defined table function written in SQL by the function's query,
 * before anything else is bound: the call is exchanged with a copy of the query in which each
 * reference to an argument (an SQLParameter named as the argument) is replaced by a copy of the
 * matching call argument. Table functions written in Java or a script are bound later by
 * BindSQLTableFunction.
 */
public final class ReplaceSQLTableFunction extends RQETransformation
{

    public ReplaceSQLTableFunction()
    {
        this(SQLBinder.BIND_USER_DEFINED_FUNCTIONS_PASS_NUMBER);
    }

    public ReplaceSQLTableFunction(int passNumber)
    {
        mName = "Replace user-defined SQL table functions with their query.";
        mPassNumbers = new int[] { passNumber };
        mTypes = new int[]
        { SQLNodeTypeEnum.SQLTABLEFUNCTION };
    }

    public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        SQLTableFunction fNode = (SQLTableFunction) node;
        // Non-null here: passesNodeCondition only passes when getSQLFunction finds the function,
        // so the casts and getSQLAst need no checks.
        IUDSQLFunction function = (IUDSQLFunction) getSQLFunction(fNode);
        // Copied so the function's stored query is never changed and each call gets its own tree.
        IXQEQueryNode body = environment.getNodeFactory().deepCopyNode(function.getSQLAst());
        String[] argNames = function.getArgumentNames();
        IXQEQueryNode[] args = fNode.getChildren();

        // Each reference gets its own copy of the argument. Names match without regard to case,
        // the first match wins, and a reference with no matching argument stays as it is.
        for (IXQEQueryNode ref : body.getDescendantsOfType(SQLNodeTypeEnum.SQLPARAMETER, false))
        {
            String name = ((SQLParameter) ref).getName();
            for (int i = 0; argNames != null && i < argNames.length && i < args.length; i++)
            {
                if (argNames[i] != null && argNames[i].equalsIgnoreCase(name))
                {
                    ref.exchange(environment.getNodeFactory().deepCopyNode(args[i]), false);
                    break;
                }
            }
        }
        // The call is replaced by the query before binding goes on, and the tree is marked
        // modified.
        fNode.exchange(body, false);
        environment.setTreeHasBeenModified();
    }

    /**
     * Returns the function only for a UDF call written in SQL whose AST is a query; null for every
     * other table function, which this transformation then leaves alone.
     */
    private static IFunction getSQLFunction(SQLTableFunction fNode)
    {
        // Checked first so no lookup is made for table functions that are not UDFs.
        if (fNode.getSubType() != SQLTableFunction.SubType.UDF)
        {
            return null;
        }
        IFunction function = FunctionManager.getUserDefinedFunction(fNode.getFunctionName(), fNode.getParameterTypes());
        if (function instanceof IUDSQLFunction && function.isSQLFunction()
                && ((IUDSQLFunction) function).getSQLAst() instanceof SQLQueryNode)
        {
            return function;
        }
        return null;
    }

    /**
     * The node calls a user-defined table function written in SQL.
     */
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        boolean status = getSQLFunction((SQLTableFunction) node) != null;
        if (status)
        {
            traceQueryCondition(status, "The table function is a user-defined SQL function.", trace);
        }
        else
        {
            traceQueryCondition(status, "The table function is not a user-defined SQL function.", trace);
        }
        return status;
    }
}
