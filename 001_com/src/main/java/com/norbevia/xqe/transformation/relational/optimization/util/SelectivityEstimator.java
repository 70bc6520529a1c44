package com.norbevia.xqe.transformation.relational.optimization.util;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryNode;

/**
 * SelectivityEstimator provides access to methods that
 * go into estimating selectivity of predicates.
 * 
 */
public class SelectivityEstimator
{
  /**
   * Default cardinality of a relation.
   */
  public static final double DEFAULT_RELATION_CARDINALITY = 1000;

  /**
   * Default selectivity of an equality predicate.
   */
  public static final double DEFAULT_EQUAL_SELECTIVITY    = 0.10;
  
  /**
   * Default selectivity of a range predicate.
   */
  public static final double DEFAULT_RANGE_SELECTIVITY    = 0.30;
  
  /**
   * Current estimate for column = column comparison.
   * 
   * @param lFid left hand side field id.
   * @param rFid right hand side field id.
   * @return the selectivity factor used in join.
   */
  public static double equalColumn(SQLFid lFid, SQLFid rFid)
  {
    // Every column-to-column equality currently gets the default equality selectivity of 0.10; the
    // field ids are not consulted.
    double selectivity = SelectivityEstimator.DEFAULT_EQUAL_SELECTIVITY;
    return selectivity;
  }
  

  /**
   * Return default selectivity for an expression.
   * 
   * @param fid Field id of the expression.
   * @return the selectivity factor for expression.
   */
  public static double equalExpression(SQLFid fid)
  {
    double selectivity = SelectivityEstimator.DEFAULT_EQUAL_SELECTIVITY;
  
    return selectivity;
  }

  /**
   * Returns 1.0, meaning no filtering, for any node that is not a comparison and for comparison
   * kinds not listed below.
   */
  public static double getSelectivity(SQLQueryNode node)
  {
    double selectivity = 1.0;
    if (node.getType() == SQLNodeTypeEnum.SQLCOMPARISON)
    {
      IXQEQueryNode lNode = node.getChild(0);
      IXQEQueryNode rNode = node.getChild(1);
      
      switch( ((SQLComparison) node).getSubType())
      {
        case EQUAL:
          // Equality is estimated only when the left side is a field; a constant or expression on
          // the left keeps 1.0.
          if (lNode.getType() == SQLNodeTypeEnum.SQLFID)
          {
            SQLFid lFid = (SQLFid)lNode;
            if (rNode.getType() == SQLNodeTypeEnum.SQLFID)
            {
              SQLFid rFid = (SQLFid) rNode;
              if (lFid.getSourceNo() == rFid.getSourceNo())
              {
                // Both are local to same source, typical of filters... , e.g. a = b
                selectivity = equalColumn(lFid, rFid);
              }
              else
              {
                // Binding expressions refer to both left and right sources
                selectivity = Math.min(equalExpression(lFid), equalExpression(rFid));
              }
            }
            else
            {
              selectivity = equalExpression(lFid);
            }
          }
          break;
        case LESS:
        case LESSEQUAL:
        case GREATER:
        case GREATEREQUAL:
        {
          // All four range comparisons share one estimate of 0.30, whatever their operands.
          selectivity = SelectivityEstimator.DEFAULT_RANGE_SELECTIVITY;
          break;
        }  
        default:
      }
    }
    return selectivity;
  }
}
