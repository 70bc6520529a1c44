package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.qep.QEPMergeJoin;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLSortKey;
import com.norbevia.xqe.ast.sql.SQLSortKeyList;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

import java.util.List;

/**
 * If there is no NULL ordering specified for the QEPMergeJoin/equality join keys, then generate the NULL ordering.
 * The null order of the sort keys is determined based on the datasource capability. In case the sort
 * keys have explicitly specified nulls ordering at the query level then that ordering should be applied.
 * 
 */
public class ResolveNullOrdering extends RQETransformation 
{
   
    /**
     * Constructor.
     */
    public ResolveNullOrdering()
    {
        mName = "Resolve null ordering for merge join.";
        mPassNumbers = new int[] { 6 };
        // Runs in pass 6 on merge join nodes (901014).
        mTypes = new int[] { QEPNodeTypeEnum.QEPMERGEJOIN };        
    }
    
    /**
     * Apply the transformation.
     * @param pNode  Tree Node pointer to the tree node that the transformation applies to
     * @param pEnv   IPlanningEnvironment
     */
    @Override
    public void apply(IXQEQueryNode pNode, IPlanningEnvironment pEnv)
    {
        IDataSource pDs = null;
        
        //If QEPMergeJoin has no null ordering specified then determine order based on datasource.
        List<IXQEQueryNode> pNodeOrderedDescendents = pNode.getFirstDescendantsOfTypeOrdered( SQLNodeTypeEnum.SQLSORT, false );
        // Only the first sort's query block supplies the data source; when it has none, every key
        // falls back to NULLS LAST.
        SQLQueryBlock pQueryBlock = (SQLQueryBlock)pNodeOrderedDescendents.get(0).getFirstDescendantOfTypeOrdered( SQLNodeTypeEnum.SQLQUERYBLOCK, false );
        if( pQueryBlock != null )
        {
            pDs = pQueryBlock.getDataSource();
        }
        
        SQLSortKeyList sortKeyList = (SQLSortKeyList)pNodeOrderedDescendents.get(0).getChild(1);
        // There is one null ordering entry for each join key, whatever the number of sort keys.
        int nNumKeys = ((QEPMergeJoin)pNode).getJoins().size();
        
        SQLSortKey.NullOrdering nullOrdering[] = new SQLSortKey.NullOrdering[nNumKeys];  
        for(int i=0;i<nNumKeys;i++)
        {
            //Default NullOrdering is NULLS LAST.
            nullOrdering[i] = SQLSortKey.NullOrdering.NULLS_LAST; 
        }
        
        if(pDs!=null)
        {
            // Find out the datasource capability
            IDataSourceCapabilities dsCapabilities = null;
            dsCapabilities = pDs.getCapabilities();
        
            //This is the case when query explicitly specifies null ordering.
            for(int i=0; i< Math.min(nNumKeys, sortKeyList.getNumberChildren());i++)
            {
                SQLSortKey sortKey = (SQLSortKey)sortKeyList.getChild( i );
                if( sortKey.getNullOrder() != SQLSortKey.NullOrdering.UNSPECIFIED)
                {
                    nullOrdering[i] =  sortKey.getNullOrder();
                }
                else
                {
                    //Let's decide the Null order based on data source capability i.e who return null first ...ASC or DESC
                    if( dsCapabilities.isSupported( "general.nullsAreSortedLow" ) )
                    {
                        if( sortKey.isAscending() )
                        {
                            nullOrdering[i] = SQLSortKey.NullOrdering.NULLS_FIRST;
                        }
                        else
                        {
                            nullOrdering[i] = SQLSortKey.NullOrdering.NULLS_LAST;
                        }
                    }
                    if( dsCapabilities.isSupported( "general.nullsAreSortedHigh" ) )
                    {
                        if( sortKey.isAscending() )
                        {
                            nullOrdering[i] = SQLSortKey.NullOrdering.NULLS_LAST;
                        }
                        else
                        {
                            nullOrdering[i] = SQLSortKey.NullOrdering.NULLS_FIRST;
                        }
                    }
                    if( dsCapabilities.isSupported( "general.nullsAreSortedAtStart" ) )
                    {
                        // if result sorted at start then null must be at top
                        nullOrdering[i] = SQLSortKey.NullOrdering.NULLS_FIRST;
                    }
                    if( dsCapabilities.isSupported( "general.nullsAreSortedAtEnd" ) )
                    {
                        // if result sorted at end then null must be at bottom
                        nullOrdering[i] = SQLSortKey.NullOrdering.NULLS_LAST;
                    }
                }
            }
        }
        
        // update sort nodes' sort keys with proper null ordering.
        for (int j=0; j<pNodeOrderedDescendents.size(); j++)
        {
            SQLSortKeyList pNodeSortKeyList = (SQLSortKeyList)pNodeOrderedDescendents.get(j).getChild(1);
            // Only update null ordering if unspecified
            for (int i=0; i<(Math.min(nNumKeys, pNodeSortKeyList.getNumberChildren()));i++)
            {
                SQLSortKey sortKey = (SQLSortKey)pNodeSortKeyList.getChild(i);
                if (sortKey.getNullOrder() == SQLSortKey.NullOrdering.UNSPECIFIED)
                {
                    sortKey.setNullOrder(nullOrdering[i]);
                }
            }
        }
        
        ((QEPMergeJoin)pNode).setNullOrdering(nullOrdering);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode pNode, IPlanningEnvironment pEnv)
    {
        XQETrace trace = pEnv.getTrace();
        boolean status = ( (QEPMergeJoin)pNode).getNullOrdering() == null;
        
        if (status)
        {                 
            traceQueryCondition(status, "Null ordering has not been resolved." ,trace);
        }
        else
        {
            traceQueryCondition(status, "Null ordering has been resolved." ,trace);
        }
        
        return status;
    }
}
