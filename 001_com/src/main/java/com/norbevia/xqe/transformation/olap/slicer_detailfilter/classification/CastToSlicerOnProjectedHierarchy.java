/*
 * Reclassifies a CogMDXSlicer whose expression projects exactly one hierarchy that the enclosing
 * MDXQuery also projects, replacing it with a slicer node of the projected-hierarchy type.
 * passesNodeCondition decides whether the transformation applies during pass 8, and apply swaps in
 * the new node and then records the slicer's hierarchy in the query's per-hierarchy count of
 * member filters and slicers.
 */
package com.norbevia.xqe.transformation.olap.slicer_detailfilter.classification;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.CogMDXSlicer;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeAbstractSlicer;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This class implements the transformation to cast a CogMDXSlicer node to a 
 * TNodeSlicerOnProjectedHierarchy node.  This transformation is applicable 
 * if the expression child of the CogMDXSlicer node projects a hierarchy that is 
 * projected by the MDXQuery.
 */
public final class CastToSlicerOnProjectedHierarchy extends Transformation
  {
  /**
   * The name, pass 8 and the single COGMDX_SLICER type tell the engine when and on which nodes to
   * try this transformation.
   */
  public CastToSlicerOnProjectedHierarchy()
    {
    mName = "Cast To Slicer On Projected Hierarchy.";
    mPassNumbers = new int[] { 8 };
    mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_SLICER };
    }
  
  @Override
  public void apply( IXQEQueryNode node, PlanningEnvironment environment )
    {
    IXQENodeFactory factory = environment.getNodeFactory();
    CogMDXSlicer cogMDXSlicer = ( CogMDXSlicer ) node;
    TNodeAbstractSlicer tNodeSlicer = ( TNodeAbstractSlicer ) factory.createNode( OLAPNodeTypeEnum.TNODE_SLICER_ON_PROJECTED_HIERARCHY );
    // The new node comes fresh from the factory, so the slicer's original expression is carried
    // over to it before the new node takes the slicer's place.
    tNodeSlicer.setOriginalExpression( cogMDXSlicer.getOriginalExpression() );
    
    cogMDXSlicer.exchange( tNodeSlicer, true );
    
    // Update the counts.
    MDXQuery mdxQuery = ( MDXQuery ) tNodeSlicer.getAncestorOfType( OLAPNodeTypeEnum.MDX_QUERY );
    // The expression is read from the new node after the exchange, so this count update depends on
    // the exchange having moved the slicer's expression child across to the new node.
    AbstractMDXNode expression = ( AbstractMDXNode ) tNodeSlicer.getChild( 0 );
    // Index 0 is the only projected hierarchy, because passesNodeCondition rejected any slicer
    // that projects zero hierarchies or more than one.
    mdxQuery.updateCountOfMDFandSlicerByHierarchy( expression.getHierarchyInfo().getProjectedHierarchy( 0 ) );
    }
  
  @Override
  public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment environment )
    {  
    XQETrace trace = environment.getTrace();
    
    if ( !node.validateChildCategories() )
      {
      traceNodeCondition( false, "The CogMDXSlicer node has invalid child nodes.", trace );
      return false;
      }
    
    MDXHierInfo hierInfo = ( ( AbstractMDXNode ) node.getChild( 0 ) ).getHierarchyInfo();
    // A slicer whose expression projects zero hierarchies or two or more hierarchies is rejected
    // here, which keeps every later getProjectedHierarchy(0) call unambiguous.
    if ( !( hierInfo.getNumProjectedHierarchies() == 1 ) )
      {
      traceNodeCondition( false, "The first child of the CogMDXSlicer node "
                               + "does not project a single hierarchy.", trace ); 
      return false;
      }
    
    MDXQuery mdxQuery = ( MDXQuery ) node.getAncestorOfType( OLAPNodeTypeEnum.MDX_QUERY );
    MDXHierInfo projectedHierarchies = mdxQuery.getHierarchyInfo();
    IHierarchy hierarchy = hierInfo.getProjectedHierarchy( 0 );
    // Only the query's projected hierarchies are checked here; references on edges or in value
    // detail filters do not qualify a slicer for this transformation.
    if ( !projectedHierarchies.projectsHierarchy( hierarchy ) )
      {
      traceNodeCondition( false, "The CogMDXSlicer expression does not project "
                               + "a hierarchy that is referenced in any of the "
                               + "MDXEdge expressions or VDF condition expressions in the MDXQuery.", trace );
      return false;  
      }
    
    // The hierarchy projected by the slicer is also projected in an edge.
    traceNodeCondition( true, "The CogMDXSlicer expression projects a hierarchy "
                            + "that is referenced in one or more of the MDXEdge "
                            + "expressions of the MDXQuery.", trace );
    return true;
    } 
  }
