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

import java.util.Set;

/**
 * This class implements the transformation to cast a CogMDXSlicer node to a 
 * slicer node on a referenced hierarchy.  This transformation is applicable 
 * if the expression child of the CogMDXSlicer node projects a hierarchy that is 
 * not projected by the MDXQuery but is referenced on at least one edge or in a
 * value detail filter condition.
 */
public final class CastToSlicerOnReferencedHierarchy extends Transformation
  {
  /**
   * The name string here matches CastToSlicerOnProjectedHierarchy, even though this cast creates
   * node type 1185.
   */
  public CastToSlicerOnReferencedHierarchy()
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
    TNodeAbstractSlicer tNodeSlicer = ( TNodeAbstractSlicer ) factory.createNode( OLAPNodeTypeEnum.TNODE_SLICER_ON_REFERENCED_HIERARCHY );
    tNodeSlicer.setOriginalExpression( cogMDXSlicer.getOriginalExpression() );
    
    // The exchange must come first; the count update below reads child 0 of the new slicer node.
    cogMDXSlicer.exchange( tNodeSlicer, true );
    
    // Update the counts.
    MDXQuery mdxQuery = ( MDXQuery ) tNodeSlicer.getAncestorOfType( OLAPNodeTypeEnum.MDX_QUERY );
    AbstractMDXNode expression = ( AbstractMDXNode ) tNodeSlicer.getChild( 0 );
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
    if ( !( hierInfo.getNumProjectedHierarchies() == 1 ) )
      {
      traceNodeCondition( false, "The first child of the CogMDXSlicer node "
                               + "does not project a single hierarchy.", trace ); 
      return false;
      }
    
    MDXQuery mdxQuery = ( MDXQuery ) node.getAncestorOfType( OLAPNodeTypeEnum.MDX_QUERY );
    IHierarchy hierarchy = hierInfo.getProjectedHierarchy( 0 );
    
    MDXHierInfo projectedHierarchies = mdxQuery.getHierarchyInfo();
    // A hierarchy the query projects belongs to CastToSlicerOnProjectedHierarchy, so it is
    // excluded here to keep the two casts from both applying.
    if ( projectedHierarchies.projectsHierarchy( hierarchy ) )
      {
      // The hierarchy projected by the slicer is also projected in an edge.
      traceNodeCondition( false, "The CogMDXSlicer expression projects a hierarchy "
                               + "that is projected in one of the "
                               + "MDXEdge expressions of the MDXQuery.", trace );
      return false;
      }
    
    Set<IHierarchy> refHierarchies = mdxQuery.getReferencedHierarchiesOnEdges();
    // A reference on an edge is tested before the value detail filters; either one is enough to
    // apply.
    if ( refHierarchies.contains( hierarchy ) )
      {
      traceNodeCondition( true, "The CogMDXSlicer expression projects a hierarchy "
                              + "that is referenced in one or more of the MDXEdge "
                              + "expressions of the MDXQuery.", trace );
      return true;  
      }
    
    // This check is to see if the Slicer hierarchy is referenced in a VDF condition
    if ( DFSLClassificationUtil.queryContainsVDFThatReferencesHierarchy( mdxQuery, hierarchy ) )
      {
      traceNodeCondition( true, "The CogMDXSlicer expression projects a hierarchy "
                              + "that is referenced in one or more of the value "
                              + "comparison conditions in the detail filters in the "
                              + "MDXQuery.", trace );
      return true;
      }
    traceNodeCondition( false, "The CogMDXSlicer expression does not project "
                             + "a hierarchy that is referenced in any of the "
                             + "MDXEdge expressions or VDF condition expressions in the MDXQuery.", trace );
    return false;
    } 
  }
