package com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.trace.XQEDebugLog;

import java.util.List;

/**
 * This class encapsulates the default pushdown actions that the PushdownManager
 * delegates to. These are stub methods.
 */
public class DefaultPushdownAdapter implements IPushdownAdapter
{
    /**
    * The default implementation supports only one pushdown request in the
    * interpreter pipeline.
    */
    public boolean isMultipleDataQueriesSupported(PushdownManager pushdownManager)
    {
        // Returning false limits the pipeline to a single pushdown request.
        return false;
    }

    /**
     * Parent-child hierarchies are not supported.
     */
    public boolean isParentChildHierarchiesSupported(PushdownManager pushdownManager)
    {
        return false;
    }

    /**
     * Every cube is enabled.
     */
    public boolean isCubeEnabledForPushdown(String cubeName)
    {
        // No cube is excluded by this adapter.
        return true;
    }

    /**
     * Dumps the cancel explanation to the debug log.
     */
    public void logCancelExplanation(String explanation)
    {
        // The explanation is only logged here; it does not change the outcome of the cancel.
        XQEDebugLog.out.println("Pushdown not applicable: " + explanation);
    }

    /**
     * Returning false leaves the set and result set untouched, so regular evaluation keeps
     * handling the query.
     */
    public boolean executeImpl(QueryStrategy queryStrategy,
        Object setToFetch,
        IMember[] measureMembers,
        IResultSet resultSet,
        Object root)
        throws InterpreterException
    {
        // Let regular set evaluation keep handling the
        // query.
        return false;
    }

    /**
     * A null block tells the caller to fall back to regular axis iteration.
     */
    public Block executeImpl(String currentCube, String report, List<Level> levelNames,
        InterpreterContext interpreterContext, PushdownManager pushDownManager, boolean bCallSelf)
        throws Exception
    {
        //Let regular axis iteration happen.  Return null.
        return null;
    }

    /**
     * Generates no expression, so the query nodes passed in are left unchanged.
     */
    @Override
    public void generatePushdownV5Expression(List<IMember> measureset, PlanningEnvironment planEnv,
        IXQEQueryNode query, IXQEQueryNode mq, IXQEQueryNode rnode, PushdownManager pushdownManager) {
    }
}
