/*
 * In pass 25, a V5 query can switch request processing to DATABASEONLY. The setting lives in the
 * multi-request context shared through the planning environment, not on the query. The condition
 * requires four things: the query is referenced, it has a query processing hint, the context is
 * not yet DATABASEONLY, and the XQE configuration enables qsAllowDatabaseOnlyForPA while the hint
 * equals "databaseOnly". Because the context is shared, once one query applies the change, the
 * condition fails for every later query.
 */
package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Set the TMR Direct query processing when the query hint says
 * "databaseOnly" and the qsAllowDatabaseOnlyForPA parameter is set to true.
 */
public final class SetTMRDirectQueryProcessing extends Transformation
{
    public SetTMRDirectQueryProcessing()
    {
        mName = "Set TMR Direct query processing.";
        mPassNumbers = new int[]
            { 25 };
        mTypes = new int[]
            { V5NodeTypeEnum.QUERY };
    }

    /**
     * @see com.norbevia.xqe.query.engine.Transformation#apply(IXQEQueryNode,
     *      PlanningEnvironment )
     */
    @Override
    public void apply(IXQEQueryNode p_node, PlanningEnvironment p_environment)
    {
        // The change is written to the shared request context, so it affects the whole request
        // rather than just this query.
        p_environment.getMultiRequestContext().setRequestProcessing(MultiRequestContext.RequestProcessing.DATABASEONLY);
        p_environment.setTreeHasBeenModified();
    }

    /**
     * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(IXQEQueryNode,
     *      PlanningEnvironment )
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode p_node, PlanningEnvironment p_environment)
    {
        XQETrace trace = p_environment.getTrace();

        V5Query v5Query = (V5Query) p_node;
        // Queries that are not referenced are dropped first, before their hint is read.
        if ( ! v5Query.isReferenced() )
        {
            traceQueryCondition( false, "There query is not referenced.", trace );
            return false;
        }
        
        // The hint is read as the property named by the QUERY_PROCESSING hint, and the value must
        // be a String.
        String queryProcessing = (String)v5Query.getPropertyValue(V5Query.QueryHint.QUERY_PROCESSING.getPropertyName());

        if ( queryProcessing == null )
        {
            traceQueryCondition( false, "There is no query processing hint specified.", trace );
            return false;
        }

        // if request processing has already been set, skip
        if (   p_environment.getMultiRequestContext().
                   getRequestProcessing().equals( MultiRequestContext.RequestProcessing.DATABASEONLY) )
        {
            traceQueryCondition( false, "Transformation already applied.", trace );
            return false;
        }

        // Only applies when the qsAllowDatabaseOnlyForPA server parameter is set to true.
        XQEConfiguration config = XQEConfigurationManager.getInstance().
                                      getConfiguration(ServiceEnumeration.XQE);
        // The configuration flag defaults to false when it is absent, and the hint match is
        // case-sensitive. For example, a "databaseOnly" hint with the flag unset fails here.
        if (    config.getBooleanProperty("qsAllowDatabaseOnlyForPA", false) 
             && queryProcessing.equals("databaseOnly") )
        {
            // Both the configuration flag and the "databaseOnly" hint hold at this point.
            traceQueryCondition( true, "The environment request hint can be set to database only.", trace);
            return true;
        }
        else
        {
            // This trace covers both a different hint value and a disabled configuration flag.
            traceQueryCondition( false, "Query hint is not database only or should not be checked.", trace);
            return false;
        }
    }
}
