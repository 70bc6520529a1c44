/*
 * Moves a filter below the projection it sits on, rewriting the predicate so that it uses the
 * projected expressions instead of the projection's output columns. passesQueryCondition must hold
 * before apply runs. It looks through a relational query block that supports filtering and
 * requires a project without aggregates. It also checks that referenced computed expressions are
 * supported by the data source, and refuses foreign blocks whose predicate uses with-clause query
 * references. apply then lifts such a block above the filter, substitutes the expressions and
 * swaps filter and project.
 */
package com.norbevia.xqe.transformation.relational.util;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLFilter;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

import java.util.List;

/**
  *  This transformation swaps a filter node with the projection node below it,
  *  so that the filter is applied before the projection. Column references in
  *  the filter predicate are replaced by copies of the projected expressions
  *  they refer to.
  *          
  *       filter                  -->     project
  *         |                               |
  *       project                         filter
  *
  */
 
 public final class SwapFilterAndProjection extends RQETransformation
 {   
     /**
      * Defaults to pass 6.
      */
     public SwapFilterAndProjection()
     {
         this(6);
     }
     
     public SwapFilterAndProjection(int passNumber)
     {    
         mName = "SwapFilterAndProjection."; //$NON-NLS-1$
         mPassNumbers = new int[] { passNumber  };         
         mTypes = new int[] { SQLNodeTypeEnum.SQLFILTER };
     }
     
     public void apply( IXQEQueryNode node, IPlanningEnvironment env )
     {                            
         IXQENodeFactory nodeFactory = env.getNodeFactory();
         
         // When the filter sits on a query block, the block is moved above the filter, so the
         // project becomes the filter's first child.
         IXQEQueryNode temp = node.getChild(0);
         if( temp.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK)
         {
             temp.extract();
             node.insertParent( temp );         
         }
         
         SQLProject child = (SQLProject)node.getChild( 0 );
         SQLValueList vList = child.getOutputList();
         List<SQLFid> fidList = ((SQLFilter)node).getPredicate().getFieldIdentifiers();
         
         // Each column reference is replaced by a deep copy of the output expression at its column
         // number, so the project keeps its own expressions. For example, with outputs [a + 1, b],
         // a predicate "column 0 > 5" becomes "a + 1 > 5".
         for( SQLFid fid : fidList )
         {      
             fid.exchange( nodeFactory.deepCopyNode( vList.getChild( fid.getColumnNo() )) );     
         }
         // The value list is detached before the project is extracted and put above the filter,
         // then added back, so the project ends up over the filter with its original output list.
         vList = (SQLValueList)child.detachSecondChild();
         node.insertParent( child.extract() );
         child.addChild( vList );         
     }

     public boolean passesQueryCondition( IXQEQueryNode node, IPlanningEnvironment env )
     {
         boolean status;
         XQETrace trace = env.getTrace();
     
         // Filter can be swapped with the node below it if that node is of type project
         IXQEQueryNode child = node.getChild(0);
         IDataSource dataSource = null;

         // The block is looked through only if its source is relational, supports the predicate
         // and filtering, and has no reusable query. Otherwise child stays the block and the
         // project test below fails.
         if( child.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK )
         {
             SQLQueryBlock block = (SQLQueryBlock)child;
             dataSource = block.getDataSource();
             if( dataSource != null && dataSource.isRelational() &&
                 node.getChild( 1 ).isSupported( dataSource ) &&
                 block.getReusableQuery() == null )
             {
                 IDataSourceCapabilities capabilities = dataSource.getCapabilities();
			    if(SQLFilter.isFeatureSupported(capabilities))
			    {
                     child = child.getChild( 0 );
                 }
             }
         }

         status = child.getType() == SQLNodeTypeEnum.SQLPROJECT;         
         
         if( status ) 
         {
             SQLValueList vList = ((SQLProject)child).getOutputList();
             // Cannot swap with any project that has aggregate               
             IXQEQueryNode[] aggregates = vList.getDescendantsOfType( SQLNodeTypeEnum.SQLAGGREGATE, true );
             // A filter cannot move under a project that aggregates, because the predicate would
             // then see the rows before aggregation.
             status = aggregates.length == 0;
             if( status )
             {                 
                 List<SQLFid> fidList = ((SQLFilter)node).getPredicate().getFieldIdentifiers();
                 
                 // With no data source from a block, the filter's own source is used; if that is
                 // also null, the support loop is skipped.
                 if( dataSource == null ) dataSource = ((SQLFilter)node).getDataSource();
                 for( int i = 0; i < fidList.size() && status && dataSource != null; ++i )
                 {     
                     SQLFid fid = fidList.get(i);
                     SQLQueryNode sqlQueryNode = (SQLQueryNode)vList.getChild( fid.getColumnNo() );
                     // Plain fid outputs are not checked; only computed expressions must be
                     // supported by the source.
                     if( !(sqlQueryNode instanceof SQLFid) )
                         status = sqlQueryNode.isSupported( dataSource ); 
                 }  
             }
         }
         
         //Make sure that we can push it inside the foreign query block
         if( status )
         {
             status = canFilterBePushedToQueryBlock(node);
         }
         
         if( status )
             traceQueryCondition( status, "Filter node is adjacent to a projection node.", trace ); //$NON-NLS-1$
         
         else
             traceQueryCondition( status, "Filter node is not adjacent to a projection node.", trace ); //$NON-NLS-1$
         
         return status;
     }     

     private static boolean canFilterBePushedToQueryBlock(IXQEQueryNode node)
     {
         IXQEQueryNode child = node.getChild(0);
         
         if( child.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK &&
             ((SQLQueryBlock)child).isForeign() )
         {
             // Applies only when the child is a foreign query block; any relation in the predicate
             // that refers to a with-clause query blocks the push.
             List<IXQEQueryNode> list = node.getChild(1).getDescendantsOfTypeOrdered( SQLNodeTypeEnum.SQLRELATION, false);
             for( IXQEQueryNode item : list )
             {
                 if(((SQLRelation)item).isWithClauseQueryRef())
                     return false;
             }
         }
         return true;
     }
 }
