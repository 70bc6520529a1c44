package com.norbevia.xqe.transformation.olap.slicer_detailfilter.classification;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXBooleanExpression;
import com.norbevia.xqe.ast.olap.CogMDXDetailFilter;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeValueDetailFilter;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This class implements the transformation to cast a CogMDXDetailFilter node to
 * a TNodeValueDetailFilter node.  This transformation is applicable if the 
 * child expression of the CogMDXDetailFilter is a value comparison or a logical
 * expression that is a combination of the value comparisons.
 */
public final class CastToValueDetailFilter extends Transformation
  {
  /**
   * Competes with CastToORdMDFsOnDiffHiers for the same node type 1010 in pass 8.
   */
  public CastToValueDetailFilter()
    {
    mName = "Cast To Value Detail Filter.";
    mPassNumbers = new int[] { 8 };
    mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_DETAILFILTER };
    }
  
  @Override
  public void apply( IXQEQueryNode node, PlanningEnvironment environment )
    {    
    CogMDXDetailFilter detailFilter = ( CogMDXDetailFilter ) node;
    IXQENodeFactory factory = environment.getNodeFactory();
    TNodeValueDetailFilter tNode = ( TNodeValueDetailFilter ) factory.createNode( OLAPNodeTypeEnum.TNODE_VALUE_DETAIL_FILTER );
    
    // Copy the properties from the original detail filter node to the new node
    DFSLClassificationUtil.copyProperties( detailFilter, tNode );
    
    detailFilter.exchange( tNode, true );
    }
  
  @Override
  public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment environment )
    {   
    XQETrace trace = environment.getTrace();
    
    // A filter pushed to the relational provider is left uncast, and this is traced as a query
    // condition rather than a node condition.
    if ( ( ( CogMDXDetailFilter ) node ).pushDetailFilterToRelationalProvider() )
      {
      traceQueryCondition( false, "Detail filter pushed to the relational query, not applicable.", trace );
      return false;
      }
    
    if ( !node.validateChildCategories() )
      {
      traceNodeCondition( false, "The CogMDXDetailFilter node has invalid child nodes.", trace );
      return false;
      }
    
    // The cast applies only when the whole condition tree consists of value comparisons.
    if ( !( ( AbstractMDXBooleanExpression ) node.getChild( 0 ) ).isConditionsOnValueExpressions() )
      {
      traceNodeCondition( false, "The detail filter condition is not a value comparison "
                               + "or a logical expression that is a combination of value comparisons.", trace );
      return false;
      }
    
    MDXQuery mdxQuery = ( MDXQuery ) node.getAncestorOfType( OLAPNodeTypeEnum.MDX_QUERY );  
       
    // If any of the original detail filter conditions contain value comparisons then
    // a TNodeValueDetailFilter node may have been created for that original
    // CogMDXDetailFilter node.  The multiple value comparisons should be merged into 
    // one TNodeValueDetailFilter, so no further one is created.
    if ( mdxQuery != null && ( mdxQuery.getDescendantsOfType( OLAPNodeTypeEnum.TNODE_VALUE_DETAIL_FILTER, false ).length > 0 ) )    
      {
      traceNodeCondition( false, "The query already contains a TNodeValueDetailFilter node.  "
                               + "Multiple CogMDXDetailFilter nodes with conditions on value "
                               + "expressions should be been merged by the MergeValueDetailFilters transformation.", trace );
      return false;
      }
    
    traceNodeCondition( true, "The detail filter condition is a value comparison "
                            + "or a logical expression that is a combination of value comparisons.", trace );
    return true;
    }
  }
