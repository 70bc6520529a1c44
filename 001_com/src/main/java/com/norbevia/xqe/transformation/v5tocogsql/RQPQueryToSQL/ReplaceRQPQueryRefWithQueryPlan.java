/*
 * Replaces each reference to a V5 query with a SQL range variable during pass 51. The range
 * variable is named after that query and holds its query plan. For plans that are RQP queries, it
 * first sets the query-reuse flags from the plan's UDF names, the query's in-predicate mark and
 * its local cache governors. The referenced query keeps a count: while the count exceeds one, each
 * reference gets a deep copy of the plan and lowers the count. The last reference takes the
 * original plan by moving it.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPQueryRef;
import com.norbevia.xqe.ast.rqp.RQPSql;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.util.Governors;

import java.util.Set;

public class ReplaceRQPQueryRefWithQueryPlan extends Transformation
{	
    public ReplaceRQPQueryRefWithQueryPlan()
    {
        mName = "Replace RQPQueryRef with query plan.";
        mPassNumbers = new int[] {51};
        mTypes = new int[] {RQPNodeTypeEnum.RQPQUERYREF};
    }
        
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        RQPQueryRef rqpQueryRef = (RQPQueryRef) node;
        V5Query v5Query = rqpQueryRef.getReferenceOf();
        IXQEQueryNode queryPlan = v5Query.getQueryPlan();
        SQLRangeVar sqlRangeVar = (SQLRangeVar) environment.getNodeFactory().createNode(SQLNodeTypeEnum.SQLRANGEVAR);
        sqlRangeVar.setName(v5Query.getV5QueryName());
        
        if (queryPlan.getType() == RQPNodeTypeEnum.RQPQUERY)
        {
            Set<String> udfNames = (Set<String>)queryPlan.getPropertyValue("UDFNames");
            Object refByInPredicate = v5Query.getPropertyValue("refByInPredicate");
            // A range var is offered for query reuse only when the plan uses no UDFs and the query
            // is not referenced by an IN predicate.
            if (udfNames == null && refByInPredicate == null)
            {
                sqlRangeVar.setCandidateForQueryReuse(true);
            }
            if (udfNames != null)
            {
                // It is not supported to create 2 simultaneous pipes from two datasets from a common sqlrangevar
                //  in the presence of udf's that can only be mapped to a single source.
                //  call to the udf requires 2 pipes, 1 for the subQuery and one for the main query.  so we disable the queryReuse                                  	
                IXQEQueryNode rqpSql = node.getAncestorOfType(RQPNodeTypeEnum.RQPSQL);
                // With no enclosing RQPSql, the UDF case changes nothing.
                if(rqpSql != null)
                {
                    ((RQPSql)rqpSql).setQueryReusable(false);
                    DisableQueryReuseForUDF.addUdfName(rqpSql, udfNames);
                }
            }
            else if (refByInPredicate != null)
            {
                sqlRangeVar.setCandidateForQueryReuse(false);
                sqlRangeVar.setPropertyValue("refByInPredicate", true);
            }
            Governors governors = (Governors)v5Query.getPropertyValue("governors");
            if (governors.isLocalCacheEnabled(environment) &&
                    governors.getLocalCachePolicy() == Governors.LocalCachePolicy.EXPLICITLY_PER_QUERY)
            {
                sqlRangeVar.setPropertyValue("isQueryReusableInNestingCursors", true);
            }
        }

        node.exchange(sqlRangeVar);
        // With a count of 3, the first two references handled get copies and lower the count to 2
        // and then 1. The next reference moves the original plan here.
        if (v5Query.getCount() <= 1)
        {
            queryPlan.move(sqlRangeVar);            
            if (queryPlan.getType() == RQPNodeTypeEnum.RQPQUERY)
            {
                // After the move, the V5 query is detached unless its plan is a relational
                // subquery, in which case the query node stays in the tree.
                if (!RQPUtilities.isRelationalSubquery((RQPQuery)queryPlan))
                {
                    v5Query.detach();
                }
            }                
        }
        else
        {   
            sqlRangeVar.addChild(environment.getNodeFactory().deepCopyNode(queryPlan));
            if (queryPlan.getType() == RSAPINodeTypeEnum.DATASET)
            {
                // The no-metadata mode of a dataset plan is set explicitly on the copy, which is
                // the range var's only child, so the copy keeps the same mode.
                if(((RSAPIDataset)queryPlan).isNoMetadataMode())
                    ((RSAPIDataset)sqlRangeVar.getChild(0)).setNoMetadataMode();  
            }
            v5Query.decrementCount();
        }
    }

    /**
     * Detaches those children of the given query that are join info, fact manager or edge nodes,
     * as returned by getChildrenOfTypes.
     */
    public void removeUnusedNodes(RQPQuery rqpQuery)
    {
        int[] types = {RQPNodeTypeEnum.RQPJOININFO,
                       RQPNodeTypeEnum.RQPFACTMANAGER,
                       V5NodeTypeEnum.EDGE};
        IXQEQueryNode[] rqpQuerychildren = rqpQuery.getChildrenOfTypes(types);
        for (IXQEQueryNode rqpChild : rqpQuerychildren)
        {
            rqpQuery.detachChild(rqpChild);
        }
    }
}
