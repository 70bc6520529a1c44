/*
 * Reclassifies a CogMDXSlicer whose single projected hierarchy is neither referenced on an edge of
 * the enclosing MDXQuery nor used by a value detail filter in it, replacing it with an
 * unreferenced-hierarchy slicer node. The checks run in a fixed order: valid children, exactly one
 * projected hierarchy, edge references, then VDF references. The first check that fails ends the
 * method with a traced false. Unlike the referenced-hierarchy cast, this check never consults the
 * query's projected hierarchies. apply then swaps the node and updates the query's per-hierarchy
 * count.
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

import java.util.Set;

/**
 * This class implements the transformation to cast a CogMDXSlicer node to a 
 * TNodeSlicerOnUnreferencedHierarchy node.  This transformation is applicable
 * if the expression child of the CogMDXSlicer node projects a hierarchy that is not
 * referenced on any edge or in any value detail filter condition in the MDXQuery.
 */
public final class CastToSlicerOnUnreferencedHierarchy extends Transformation
  {
  /**
   * This transformation runs in pass 8 on COGMDX_SLICER nodes, the same pass and node type as the
   * projected- and referenced-hierarchy slicer casts, so their conditions together decide which
   * cast a slicer receives.
   */
  public CastToSlicerOnUnreferencedHierarchy()
    {
    mName = "Cast To Slicer On Unreferenced Hierarchy.";
    mPassNumbers = new int[] { 8 };
    mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_SLICER };
    }
  
  @Override
  public void apply( IXQEQueryNode node, PlanningEnvironment environment )
    {
    IXQENodeFactory factory = environment.getNodeFactory();
    CogMDXSlicer cogMDXSlicer = ( CogMDXSlicer ) node;
    // The factory builds a node of the unreferenced-hierarchy type, and only the original
    // expression is copied over to it explicitly.
    TNodeAbstractSlicer tNodeSlicer = ( TNodeAbstractSlicer ) factory.createNode( OLAPNodeTypeEnum.TNODE_SLICER_ON_UNREFERENCED_HIERARCHY );
    tNodeSlicer.setOriginalExpression( cogMDXSlicer.getOriginalExpression() );
    
    // After this exchange the tree position belongs to tNodeSlicer, so the query lookup below
    // starts from the new node and not from the replaced one.
    cogMDXSlicer.exchange( tNodeSlicer, true );
    
    // Update the counts.
    MDXQuery mdxQuery = ( MDXQuery ) tNodeSlicer.getAncestorOfType( OLAPNodeTypeEnum.MDX_QUERY );
    AbstractMDXNode expression = ( AbstractMDXNode ) tNodeSlicer.getChild( 0 );
    // The count update reads the expression back through the new node's child 0, so it relies on
    // the exchange having carried the expression child over. Index 0 is the sole projected
    // hierarchy that passesNodeCondition guaranteed.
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
    // A slicer whose expression projects zero hierarchies or several hierarchies is refused by
    // this transformation.
    if ( !( hierInfo.getNumProjectedHierarchies() == 1 ) )
      {
      traceNodeCondition( false, "The first child of the CogMDXSlicer node "
                               + "does not project a single hierarchy.", trace ); 
      return false;
      }
    
    MDXQuery mdxQuery = ( MDXQuery ) node.getAncestorOfType( OLAPNodeTypeEnum.MDX_QUERY );
    
    // Any reference on an edge disqualifies the slicer, even one that is not a projection.
    Set<IHierarchy> refHierarchies = mdxQuery.getReferencedHierarchiesOnEdges();
    IHierarchy hierarchy = hierInfo.getProjectedHierarchy( 0 );
    if ( refHierarchies.contains( hierarchy ) )
      {
      // The hierarchy projected by the slicer is also referenced in an edge.
      traceNodeCondition( false, "The CogMDXSlicer expression projects a hierarchy "
                               + "that is referenced in one or more of the MDXEdge "
                               + "expressions of the MDXQuery.", trace );
      return false;
      }
    
    // This check is to see if the Slicer hierarchy is referenced in a VDF condition
    if ( DFSLClassificationUtil.queryContainsVDFThatReferencesHierarchy( mdxQuery, hierarchy ) )
      {
      traceNodeCondition( false, "The CogMDXSlicer expression projects a hierarchy "
                               + "that is referenced in one or more of the value "
                               + "comparison conditions in the detail filters in the "
                               + "MDXQuery.", trace );
      return false;
      }  
    // Reaching this point means both lookups came back negative for the slicer's hierarchy.
    traceNodeCondition( true, "The CogMDXSlicer expression projects a hierarchy "
                            + "that is not referenced in any of the MDXEdge "
                            + "expressions or VDF condition expressions in the MDXQuery.", trace );
    return true;
    } 
  }
