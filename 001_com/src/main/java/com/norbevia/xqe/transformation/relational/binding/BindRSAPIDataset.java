/*
 * Wraps an RSAPI dataset node in a new SQLFlatten parent whose query item list mirrors the
 * dataset's data items. The constructor sets the single pass and the dataset node type this
 * transformation targets. passesQueryCondition lets it run only when the dataset's parent is a SQL
 * query node other than a flatten. apply then collects one query item per data item, numbers them
 * as columns and inserts the flatten above the dataset.
 */
package com.norbevia.xqe.transformation.relational.binding;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLFlatten;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIRowset;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;

/**
 *  Adds a SQLFlatten node above an RSAPI dataset, exposing its data items as query items.
 */
public final class BindRSAPIDataset extends RQETransformation
{
    /**
     *  BindRSAPIDataset()
     */
    public BindRSAPIDataset()
    {
        // Defaults to pass 1.
        this( 1 );
    }
    
    /**
     *  BindRSAPIDataset()
     *  @param pass
     */
    public BindRSAPIDataset( int pass )
    {
        mName = "Add SQLFlatten nodes.";
        
        mPassNumbers = new int[] { pass };
        
        mTypes = new int[] { RSAPINodeTypeEnum.DATASET };
    }
    
    /**
     *  apply()
     *  @param rule
     *  @param environment
     */
    public void apply( IXQEQueryNode rule, PlanningEnvironment environment )
    {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        RSAPIDataset dataSet = (RSAPIDataset)rule;
        RSAPIEdge[] edges = dataSet.getEdges();
        SQLQueryItemList queryItems = new SQLQueryItemList();

        for ( int i = 0; i < edges.length; i++ )
        {
            // Only rowset 0 of each edge contributes items; a dataset with no edges yields an
            // empty item list.
            RSAPIRowset rowset = edges[i].getRowset( 0 );

            RSAPIDataItem[] dataItems = rowset.getDataItems();
            
            for ( RSAPIDataItem dataItem : dataItems )
            {
                SQLQueryItem qItem = new SQLQueryItem( dataItem.getName(), dataItem.getBaseDataType() );
                qItem.setModelReference( dataItem.getModelReference() );
                queryItems.add( qItem );
            }
        }
        
        // Columns are zero-based and follow edge order, then data item order: edges with 2 and 3
        // items give columns 0–1 and 2–4.
        int columnNo = 0;
        
        for ( SQLQueryItem qItem : queryItems )
        {
            qItem.setColumnNo( columnNo++ );
        }

        SQLFlatten fNode = ( SQLFlatten )nodeFactory.createNode( SQLNodeTypeEnum.SQLFLATTEN );
        
        fNode.setQueryItemList( queryItems );
  
        // Once inserted, the flatten is the dataset's parent, so passesQueryCondition returns
        // false on later checks and the dataset is not wrapped twice.
        rule.insertParent( fNode );
    }
    
    /**
     *  passesQueryCondition(), specify when this rule should be applied.
     *  @param rule  the query node to test.
     *  @param env   The planning environment to use.
     *  @return      True if this rule should be applied against the given node.
     */
    public boolean passesQueryCondition( IXQEQueryNode rule, PlanningEnvironment env )
    {
        XQETrace trace = env.getTrace();
        
        boolean status = false;
        
        IXQEQueryNode parent = rule.getParent();
        
        // A null parent fails the instanceof test, so a root dataset is never wrapped.
        status = parent instanceof SQLQueryNode && parent.getType() != SQLNodeTypeEnum.SQLFLATTEN;
                 
        if ( status )
        {
            traceQueryCondition( status, "Parent node is a SQL query node.", trace);
        }
        else
        {
            traceQueryCondition( status, "Parent node is not a SQL query node.", trace );
        }
        
        return status;
    }
}
