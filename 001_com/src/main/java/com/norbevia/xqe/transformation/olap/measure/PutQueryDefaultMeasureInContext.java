/*
 * Copies the query's default measure into each place that evaluates in context: the first set of
 * every edge, either the slicer or the summary filters, and every detail filter.
 * passesNodeCondition fires only when the query has a COGMDX_DEFAULT_MEASURE child, which
 * ResolveQueryDefaultMeasure adds, and the measure is not yet marked as applied. apply sets that
 * mark first, so it runs once per query. Except when a new slicer is built, insertions go through
 * MDXBuilder.insertTNodeAddMemberToContext, and TNODE_ADD_MEMBER_TO_CONTEXT is then enabled for
 * lock node planning.
 */
package com.norbevia.xqe.transformation.olap.measure;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXBooleanExpression;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXDimensionLine;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Put the default measure from within the CogMDXDefaultMeasure into any context
 * related expressions of the MDX query.
 * 
 * @lp.category olap
 * @lp.alias PutQueryDefaultMeasureInContext
 * 
 */
public final class PutQueryDefaultMeasureInContext extends Transformation 
{
  /**
   * Initialize this transformation.
   */
  public PutQueryDefaultMeasureInContext() 
  {
    mName = "Put Query Default Measure In Context.";
    
    int[] passNumbers = 
    {
      3
    };
    mPassNumbers = passNumbers;
    
    int[] nodeTypes = 
    {
      OLAPNodeTypeEnum.MDX_QUERY
    };
    mTypes = nodeTypes;
  }
  
  /**
   * @see com.norbevia.xqe.query.engine.Transformation#apply
   */
  @Override
  public void apply( IXQEQueryNode node, PlanningEnvironment planningEnvironment ) 
  {
    IXQENodeFactory nodeFactory = planningEnvironment.getNodeFactory();
    MDXQuery query = (MDXQuery)node;
    
    AbstractMDXMember queryDefaultMeasure = query.getQueryDefaultMeasure();
    // The mark is set before any change, so passesNodeCondition is already false for this query
    // while apply edits the tree.
    query.setDefaultMeasureApplied();
    
    boolean createSlicer = false;
    // createSlicer becomes true if any one edge reports context-dependent value expression
    // hierarchies, and every edge still receives its own copy of the measure.
    for ( int i = 0; i < query.getEdges().length; ++i )
    {
      MDXEdge mdxEdge = query.getEdges()[i];
      
      mdxEdge.throwOnInvalidChildCategories();
      
      // Test to see if there is a context dependency (ie. Current member location).
      createSlicer |= mdxEdge.getContextDependentValueExpressionHierarchyInfo( mdxEdge ).size() > 0;
      
      // Each insertion point gets its own deep copy, so no node is shared between two parents.
      AbstractMDXMember currentMember = (AbstractMDXMember)nodeFactory.deepCopyNode( queryDefaultMeasure );
      MDXBuilder.insertTNodeAddMemberToContext( nodeFactory, (AbstractMDXSet)mdxEdge.getChild( 0 ), currentMember );
    }
    
    // Example: with no context-dependent edge, a default measure of type MDX_DEFAULTMEMBER, or
    // query hierarchy info that already projects the measures hierarchy, the measure goes to the
    // summary filters instead of the slicer.
    MDXHierInfo slicerHiers = query.getHierarchyInfo();
    
    // If all of these are true populate the slicer.
    if( createSlicer && queryDefaultMeasure.getType() != OLAPNodeTypeEnum.MDX_DEFAULTMEMBER && 
        !slicerHiers.projectsHierarchy( queryDefaultMeasure.getHierarchy() ) )
    {
      MDXDimensionLine slicer = query.getDimensionLine();
      // With no slicer yet, a new dimension line holding a tuple with a copy of the measure is
      // built and attached directly to the query.
      if( slicer == null )
      {
        slicer = (MDXDimensionLine)nodeFactory.createNode( OLAPNodeTypeEnum.MDX_DIMENSIONLINE ); 
        IXQEQueryNode slicerMembers = nodeFactory.createNode( OLAPNodeTypeEnum.MDX_TUPLE );
        query.addChild( slicer );
        slicer.addChild( slicerMembers );
        slicerMembers.addChild( nodeFactory.deepCopyNode( queryDefaultMeasure ) );
      }
      else
      {
        // An existing slicer receives the measure through the same context-insertion helper used
        // for the edges.
        AbstractMDXMember currentMember = (AbstractMDXMember)nodeFactory.deepCopyNode( queryDefaultMeasure );
        MDXBuilder.insertTNodeAddMemberToContext( nodeFactory, slicer, currentMember );
      }      
    }
    else
    {
      // Otherwise, bind the query default measure to the summaryFilters.
      IXQEQueryNode[] mdxSummaryFilters = query.getChildrenOfType( OLAPNodeTypeEnum.COGMDX_SUMMARYFILTER );
      // With no COGMDX_SUMMARYFILTER children this loop does nothing, and the measure then reaches
      // only the edges and detail filters.
      Iterator<IXQEQueryNode> iter = Arrays.asList( mdxSummaryFilters ).iterator();
      
      while( iter.hasNext() )
      {
        AbstractMDXMember currentMember = (AbstractMDXMember)nodeFactory.deepCopyNode( queryDefaultMeasure );
        MDXBuilder.insertTNodeAddMemberToContext( nodeFactory, (AbstractMDXNode)iter.next(),  currentMember );
      }
    }
    
    
    // add the default measure explicitly to each detail filter.
    IXQEQueryNode[] detailFilters = ((MDXQuery)node).getDetailFilters();

    // Detail filters get the measure whichever branch was taken above, and each one is validated
    // before insertion.
    for ( int i = 0; i < detailFilters.length; i++ )
    {
      AbstractMDXBooleanExpression detailFilter = (AbstractMDXBooleanExpression)detailFilters[i];
      
      detailFilter.throwOnInvalidChildCategories();
   
      AbstractMDXMember currentMember = (AbstractMDXMember)nodeFactory.deepCopyNode( queryDefaultMeasure );
      MDXBuilder.insertTNodeAddMemberToContext( nodeFactory, detailFilter, currentMember );      
      
    }
    
    planningEnvironment.enableLockNodeQueryPlanning( OLAPNodeTypeEnum.TNODE_ADD_MEMBER_TO_CONTEXT );  
  }
  
  /**
   * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition
   */
  @Override
  public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment planningEnvironment ) 
  {
    XQETrace trace = planningEnvironment.getTrace();
    
    IXQEQueryNode mdxDefaultMeasure = node.getFirstChildByType( OLAPNodeTypeEnum.COGMDX_DEFAULT_MEASURE );
    if ( mdxDefaultMeasure != null && !( (MDXQuery)node ).isDefaultMeasureApplied() )
    {
      traceQueryCondition( true, "The MDXQuery has a CogMDXDefaultMeasure defined and has not been applied.", trace );
      return true;
    }
    
    traceQueryCondition( false, "The MDXQuery does not have a CogMDXDefaultMeasure defined or it has already been applied.", trace );
    return false;
  }
 

}
