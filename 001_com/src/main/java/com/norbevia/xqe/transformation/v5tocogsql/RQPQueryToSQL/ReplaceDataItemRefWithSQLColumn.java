/*
 * In pass 44, replaces a bound data item reference with an SQL column. Only references to a nested
 * query set item or a query item are handled. The first name part serves as both the table name
 * and the name of the referenced query. The column is the projection alias found in that query's
 * RQPQuery plan, or the second name part when no alias is found.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;

public class ReplaceDataItemRefWithSQLColumn
    extends RQPTransformation
{
    /**
     * Runs only in pass 44 and only on V5_EXP_BOUND_DATAITEM_REFERENCE nodes.
     */
    public ReplaceDataItemRefWithSQLColumn()
    {
        mPassNumbers = new int []{ 44 };
        mTypes = new int []{ V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE };
        mName = "Replace V5DataItemReference with SQLColumn";
    }

    @Override
    public void apply( IXQEQueryNode node,
                       PlanningEnvironment environment )
    {
         V5BoundDataItemReference dataItemRef = (V5BoundDataItemReference) node;
         // getNameParts must hold at least two entries, since indexes 0 and 1 are read.
         String tableName = dataItemRef.getNameParts()[0];
         // Use the projection alias of the referenced subquery when there is one,
         // otherwise the item name.
         String columnName = findProjectionAlias(dataItemRef.getNameParts()[0],dataItemRef.getNameParts()[1],dataItemRef);
         // A null alias, from any failed lookup step, falls back to the item name.
         if (columnName == null )
             columnName = dataItemRef.getNameParts()[1];

         node.exchange( RQPUtilities.createSQLColumn( environment.getNodeFactory(), tableName, 
                                                     columnName ) );
    
    }
    
    // Finds the alias of the projection in the query plan of the referenced subquery.
    private String findProjectionAlias(String subQueryName, String nodeName,IXQEQueryNode node)
    {
        // Returns null when no V5Query has this name or when it has no query plan.
        V5QuerySet rootQuerySet = V5QuerySet.getRootQuerySet(node);
        V5Query v5Query = rootQuerySet.getV5Query(subQueryName);
        
        if ( v5Query == null)
            return null;
        
        IXQEQueryNode queryPlan = v5Query.getQueryPlan();
        if ( queryPlan == null)
            return null;
        // Only plain RQPQUERY plans are searched for an alias; any other plan type gives null.
        if ( queryPlan.getType() == RQPNodeTypeEnum.RQPQUERY)
        {
            String aliasName = RQPUtilities.getAliasName((RQPQuery)queryPlan,nodeName);    
            if ( aliasName != null)
                return aliasName;
        }
        return null;    
            
    }

    @Override
    public boolean passesNodeCondition( IXQEQueryNode node,
                                        PlanningEnvironment environment )
    {
        if (!super.passesNodeCondition( node, environment ))
        {
            return false;
        }

        V5BoundDataItemReference dataItemRef = (V5BoundDataItemReference)node;

        // A reference must be a nested query set item or a query item to be converted.
        if (!dataItemRef.isNestedQuerySetRefItem() && !dataItemRef.isQueryRefItem())
            return false;

        return true;
    }
}
