/*
 * Replaces null-safe equality tests with a plain equality comparison. Two shapes are matched: a
 * negated IS DISTINCT FROM, and an OR of the form a = b OR (a IS NULL AND b IS NULL).
 * passesNodeCondition checks the shape and, when the data source supports generating
 * equal-or-null, also requires that neither side can be null. apply then turns the OR into its
 * equality branch and the IS DISTINCT FROM into a new EQUAL comparison.
 */
package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLIsDistinctFrom;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

public class RewriteIsNotDistinctFromExpression
		extends RQETransformation 
{

  public RewriteIsNotDistinctFromExpression()
  {
    mName = "Rewrite is not distinct from expression.";
    mPassNumbers = new int[]{0};
    mTypes = new int[]{SQLNodeTypeEnum.SQLLOGICAL, SQLNodeTypeEnum.SQLISDISTINCTFROM};
  }
    
  @Override
  public void apply(
    IXQEQueryNode         pNode, 
    IPlanningEnvironment aEnv)
  {
    IXQENodeFactory nodeFactory = aEnv.getNodeFactory();

    // The OR form keeps only its first child, the a = b comparison, dropping the IS NULL branch.
    if ( pNode.getType() == SQLNodeTypeEnum.SQLLOGICAL )
      pNode.exchange( pNode.getChild(0) );

    else
    {
      // Built without operands; only the EQUAL subtype is set before it takes the predicate's
      // place.
      SQLComparison compare =
          (SQLComparison)nodeFactory.createNode(SQLNodeTypeEnum.SQLCOMPARISON);
     
      compare.setSubType(SQLComparison.SubType.EQUAL);    
      
      pNode.exchange( compare, true );
    }
  }

  @Override
  public boolean passesNodeCondition(
    IXQEQueryNode         pNode, 
    IPlanningEnvironment aEnv)
  {    
    XQETrace trace = aEnv.getTrace();
    boolean result = true;
    
    SQLQueryBlock queryBlock = (SQLQueryBlock)pNode.getAncestorOfType(
      SQLNodeTypeEnum.SQLQUERYBLOCK);
    IDataSource dataSource = queryBlock.getDataSource();

    // The cast to SQLLogical is reached only when the node is not an IS DISTINCT FROM, since the
    // || short-circuits.
    result = (dataSource  != null)  &&
          ( (pNode.getType() == SQLNodeTypeEnum.SQLISDISTINCTFROM) || 
            (((SQLLogical)pNode).getSubType() == SQLLogical.SubType.OR) );
    
    if ( result )
    {
      SQLQueryNode  leftExpr  = (SQLQueryNode)pNode.getChild(0);
      SQLQueryNode  rightExpr = (SQLQueryNode)pNode.getChild(1);

      // Verify that the logical OR expression has the form
      // "a = b OR (a IS NULL AND b IS NULL)".
      if ( pNode.getType() == SQLNodeTypeEnum.SQLLOGICAL )
      {
        result =  ( leftExpr.getType() == SQLNodeTypeEnum.SQLCOMPARISON ) &&
               (((SQLComparison)leftExpr).getSubType() == SQLComparison.SubType.EQUAL) &&
               ( rightExpr.getType() == SQLNodeTypeEnum.SQLLOGICAL ) &&
               (((SQLLogical)rightExpr).getSubType() == SQLLogical.SubType.AND);

        if ( result )
          result = rightExpr.getChild(0).getType() == SQLNodeTypeEnum.SQLISNULL &&
                   rightExpr.getChild(1).getType() == SQLNodeTypeEnum.SQLISNULL;

        // Operands must line up in order: for a = b OR (a IS NULL AND b IS NULL), a matches the
        // first IS NULL and b the second, so a = b OR (b IS NULL AND a IS NULL) is rejected.
        if ( result )
          result = leftExpr.getChild(0).isSameExpression( rightExpr.getChild(0).getChild(0),false ) &&
                   leftExpr.getChild(1).isSameExpression( rightExpr.getChild(1).getChild(0),false );
      }
      else
        result = ((SQLIsDistinctFrom)pNode).isNegated();

      // If the data source supports generating equal-or-null, only convert
      // the expression when neither side can be null.
      if ( result )
      {
        // Without that capability the rewrite goes ahead whatever the nullability; with it, both
        // children must be non-nullable.
        result = !dataSource.getCapabilities().isSupported("performance.generateEqualOrNull")
          || !leftExpr.isNullable() && !rightExpr.isNullable();
      }
    }
    
    if ( result )
      traceQueryCondition(result, "The is distinct from expression can be rewritten.", trace);
    else
      traceQueryCondition(result, "The is distinct from expression cannot be rewritten.", trace);
    
    return result;
  }
}
