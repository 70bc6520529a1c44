/*
 * Converts an OR'd detail filter into a TNodeValueDetailFilter. A TNodeORdMDFsAndVDFs node always
 * qualifies, and a TNodeORdMDFsOnDiffHiers node qualifies only when it is flagged as post auto
 * aggregation. apply first rewrites each CogMDXIn operand of the top-level OR into a value
 * comparison, using the query's level info. It then replaces the filter node with a value detail
 * filter that carries the same properties.
 */
package com.norbevia.xqe.transformation.olap.slicer_detailfilter.classification;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXBooleanExpression;
import com.norbevia.xqe.ast.olap.CogMDXIn;
import com.norbevia.xqe.ast.olap.MDXComparisonOperator;
import com.norbevia.xqe.ast.olap.MDXOr;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeAbstractDetailFilter;
import com.norbevia.xqe.ast.olap.TNodeValueDetailFilter;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Converts an OR'd detail filter into a TNodeValueDetailFilter by turning its
 * CogMDXIn operands into value comparisons.
 */
public final class ConvertORdFilterToVDF extends Transformation
  {
  public  ConvertORdFilterToVDF()
    {
    mName = "Convert OR'd Filter to a Value Detail Filter.";
    mPassNumbers = new int[] { 8 };
    // Two transformation node types are accepted, both produced earlier from CogMDXDetailFilter
    // nodes; passesNodeCondition handles each type differently.
    mTypes = new int[] { OLAPNodeTypeEnum.TNODE_OR_MDFS_AND_VDFS, OLAPNodeTypeEnum.TNODE_OR_MDFS_ON_DIFF_HIERS };
          
    }
  
  @Override
  public void apply( IXQEQueryNode node, PlanningEnvironment environment )
    {
    TNodeAbstractDetailFilter tNodeDetailFilter = (TNodeAbstractDetailFilter) node;
    IXQENodeFactory factory = environment.getNodeFactory();
    
    // Child 0 is cast to MDXOr without a check, so both accepted node types must hold an OR
    // expression as their first child.
    MDXOr mdxOr = ( MDXOr ) tNodeDetailFilter.getChild( 0 );
    
    AbstractMDXBooleanExpression[] orConditions = mdxOr.getAssociativeOperands( false );
     
    MDXQuery mdxQuery = ( MDXQuery ) tNodeDetailFilter.getAncestorOfType( OLAPNodeTypeEnum.MDX_QUERY );
    MDXLevelInfo levelInfo = mdxQuery.getLevelInfo();
    for ( int i = 0; i < orConditions.length  ; i++)
      {
      AbstractMDXBooleanExpression condition = orConditions[i];
      
      // Only operands that are themselves CogMDXIn nodes are converted. Any other operand, such as
      // an AND of CogMDXIn conditions, is left unchanged inside the OR.
      if ( condition.getType() == OLAPNodeTypeEnum.COGMDX_IN )
        {
          
        MDXComparisonOperator compExpr = 
                   DFSLClassificationUtil.castCogMDXInToValue( factory, 
                                                               ( CogMDXIn ) condition, 
                                                               levelInfo );
        // The replacement goes through the operand's own parent rather than mdxOr, so it works
        // wherever the operand actually sits under the OR.
        condition.getParent().exchangeChildNode( condition, compExpr );
        }
      }
    
    // The new node is created only after all operands are rewritten, so the subtree it takes over
    // already holds the value comparisons.
    TNodeValueDetailFilter tNode = ( TNodeValueDetailFilter ) factory.createNode( OLAPNodeTypeEnum.TNODE_VALUE_DETAIL_FILTER );
    
    // Copy the properties from the original detail filter node to the new node
    DFSLClassificationUtil.copyProperties( tNodeDetailFilter, tNode );
    
    tNodeDetailFilter.exchange( tNode, true );
    }
  
  @Override
  public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment environment )
    {
    XQETrace trace = environment.getTrace();
    
    // Unlike the cast transformations, invalid child categories make this check throw instead of
    // returning a traced false.
    node.throwOnInvalidChildCategories();
    
      if ( node.getType() == OLAPNodeTypeEnum.TNODE_OR_MDFS_AND_VDFS )
        {
        traceNodeCondition( true, "Node is detail filter between MDFs and VDFs.", trace );
        return true;
        }
      
      TNodeAbstractDetailFilter tNode = (TNodeAbstractDetailFilter) node;
      // For example, a TNodeORdMDFsOnDiffHiers whose post auto aggregation flag is false fails
      // here and keeps its type.
      if ( tNode.getPostAutoAggregation() )
        {
        traceNodeCondition( true, "OR MDF between different hierarchies with a PostAA timing should be treated as VDFs.", trace );
        return true;
        }
    
    traceNodeCondition( false, "OR filter does not need to be coverted to a value detail filter.", trace );
    return false;
    }
  }
