package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLIsDistinctFrom;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * Expands a row-valued IS DISTINCT FROM into an OR of per-column tests when the data source cannot
 * run it.
 */
public class RewriteIsDistinctFromPredicate
		extends RQETransformation 
{

  public RewriteIsDistinctFromPredicate()
  {
    mName = "Rewrite IS DISTINCT FROM predicate.";
    mPassNumbers = new int[]{0};
    mTypes = new int[]{SQLNodeTypeEnum.SQLISDISTINCTFROM};
  }
    
  @Override
  public void apply(
    IXQEQueryNode         pNode, 
    IPlanningEnvironment env)
  {
    IXQENodeFactory nodeFactory = env.getNodeFactory();
    
    IXQEQueryNode predicate = null;

    IXQEQueryNode leftChild = pNode.getChild( 0 );
    IXQEQueryNode rightChild = pNode.getChild( 1 );
    boolean negated = ((SQLIsDistinctFrom)pNode).isNegated();

    // Both children are taken to have the same number of elements; (a,b) vs (c,d) becomes (a IS
    // DISTINCT FROM c) OR (b IS DISTINCT FROM d), and the negated form (a IS NOT DISTINCT FROM c)
    // AND (b IS NOT DISTINCT FROM d).
    for ( int i = 0; i < leftChild.getNumberChildren(); i++ )
    {
      IXQEQueryNode isDistinctFrom = nodeFactory.
        createNode( SQLNodeTypeEnum.SQLISDISTINCTFROM );
      ((SQLIsDistinctFrom)isDistinctFrom).setNegated( negated );

      isDistinctFrom.addChild( leftChild.getChild(i) );
      isDistinctFrom.addChild( rightChild.getChild(i) );

      if ( predicate == null )
        predicate = isDistinctFrom;
      else
      {
        // An OR node, as rows differ when any column differs; an AND node for the negated form.
        SQLLogical andNode = (SQLLogical)nodeFactory.
          createNode( SQLNodeTypeEnum.SQLLOGICAL );
        
        andNode.setSubType( negated ? SQLLogical.SubType.AND : SQLLogical.SubType.OR );
        andNode.addChild( predicate );
        andNode.addChild( isDistinctFrom );
        
        predicate = andNode;
      }
    }
    
    pNode.exchange( predicate );
  }

  @Override
  public boolean passesNodeCondition(
    IXQEQueryNode         pNode, 
    IPlanningEnvironment env)
  {    
    XQETrace pTrace = env.getTrace();
    boolean rc = true;
    
    SQLQueryBlock pQueryBlock = (SQLQueryBlock)pNode.getAncestorOfType(
      SQLNodeTypeEnum.SQLQUERYBLOCK);
    IDataSource pDS = pQueryBlock.getDataSource();
        
    // Rewritten only when the left child is a value list (type 301040) and the data source does
    // not support the node.
    rc = ((pDS != null)  &&
          ( pNode.getChild(0).getType() ==
         SQLNodeTypeEnum.SQLROWVALUECONSTRUCTOR) &&
          ( !pNode.isSupported( pDS ) ));    
    
        
    if ( rc )
      traceQueryCondition(rc, "The IS DISTINCT FROM predicate needs to be " +
                              "rewritten.", pTrace);
    else
      traceQueryCondition(rc, "The IS DISTINCT FROM predicate does not need " +
                              "to be rewritten.", pTrace);
    
    return rc;
  }
}
