package com.norbevia.xqe.transformation.v5exptomdxexp;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

import java.util.Iterator;

/**
 * This transformation created the MDXEdge node from the V5Edge node.
 * 
 * Before:
 *   ... V5Edge - Expr (children) ...
 *            |- reportHiearchies (property, optional)
 *               
 * After:
 *   ... MDXEdge -  Set (optional if there is anything to union)
 *            |- reportHiearchies (property, optional)
 * 
 */ 
public final class CreateMDQueryAxis extends AbstractV5ToCogMDXTransformation
{
    public CreateMDQueryAxis()
    {
        mName = "Convert V5 Edge to MDX Edge";
        mPassNumbers = new int[]{5};
        mTypes = new int[]{ V5NodeTypeEnum.EDGE };
    }


public void apply( IXQEQueryNode node, PlanningEnvironment environment )
{
	IXQENodeFactory nodeFactory = environment.getNodeFactory();
	MDXEdge mdxEdge = (MDXEdge) nodeFactory.createNode( OLAPNodeTypeEnum.MDX_EDGE );
	V5Edge v5edge = (V5Edge) node;

	// Spacers, report hierarchies, name, edge ID and dimension properties are copied before the
	// V5Edge is swapped out, since it is no longer in the tree afterwards.
	mdxEdge.setSpacerList( v5edge.getSpacerList() );

	if ( v5edge.getPropertyValue("reportHierarchies") != null )
	{
		mdxEdge.setPropertyValue( "reportHierarchies",  v5edge.getPropertyValue("reportHierarchies") );
	}

	// Only copy the property if it is true.
	Boolean bReportMeasure = (Boolean)v5edge.getPropertyValue( "reportMeasure" );
	// A false or missing reportMeasure leaves the property absent on the MDXEdge, never explicitly
	// false.
	if ( Boolean.TRUE.equals(bReportMeasure) )
	{
		mdxEdge.setPropertyValue( "reportMeasure", bReportMeasure );
	}

	int edgeId = v5edge.getEdgeID();
	mdxEdge.setEdgeID( edgeId );
	mdxEdge.setV5Name( (String) v5edge.getPropertyValue("name") );
    @SuppressWarnings("unchecked")
    Iterator<IQueryItem> propIterator = v5edge.getPropertiesForDimension().iterator();
	while ( propIterator.hasNext() )
	{
		IQueryItem property = propIterator.next();
		mdxEdge.addCustomMemberProperty( property );
	}
	// Several children are gathered under one new set node that replaces the edge, and the MDXEdge
	// is inserted above it; passesNodeCondition has checked they share projected hierarchies.
	if ( v5edge.getNumberChildren() > 1 )
	{
		// There are multiple children under a V5 Edge and so we partition or apply the union operator over them.
		IXQEQueryNode mdxSet = nodeFactory.createNode( OLAPNodeTypeEnum.MDX_SET );
		v5edge.getParent().exchangeChildNode( v5edge, mdxSet, true );
		mdxSet.insertParent( mdxEdge );
	}
	else
	// this is already a single set expression, simply collapse this edge node.
	{
		// A single child is kept as is and the MDXEdge takes the V5Edge's place directly.
		v5edge.getParent().exchangeChildNode( v5edge, mdxEdge, true );
	}

	// Propagate the nulls suppression from V5Edge to MDXEdge
	MDXQuery mdxQuery = (MDXQuery)mdxEdge.getParent();

	if ( propagateV5EdgeNullsSuppressionToMDXEdge( mdxQuery ) )
	{
		boolean visualSuppression = v5edge.isNullVisualSuppression();
		// Suppression flags are only ever switched on here, never cleared.
		if ( visualSuppression ) mdxEdge.setMDXNonEmptyProperty(visualSuppression);

		boolean visualZeroSuppression = v5edge.isZeroVisualSuppression();
		if ( visualZeroSuppression ) mdxEdge.setPowerCubeZeroSuppress(visualZeroSuppression);
	}
}

    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment )
    {
        XQETrace trace = environment.getTrace();
        
        // Wait for MDXQuery to become the parent of the MDXEdge node
        V5Edge v5edge = (V5Edge)node;
        if ( v5edge.getParent() == null || v5edge.getParent().getType() != OLAPNodeTypeEnum.MDX_QUERY )
        {
            traceNodeCondition( false, "Wait for the parent to become an MDXQuery.", trace );
            return false;
        }
        
        // Get all the expressions
        IXQEQueryNode[] childSetExpr = node.getChildrenOfCategory( OLAPNodeTypeEnum.ABSTRACT_MDX_SET );
        
        // Every child must be a set expression; an edge with no children or any other child is
        // left untouched.
        if ( node.getNumberChildren() < 1 || node.getNumberChildren() != childSetExpr.length )
        {
            traceNodeCondition( false, "The V5 Edge is invalid...", trace );
            return false;
        }
        
        if ( childSetExpr.length == 1 )
        {
            traceNodeCondition( true, "The V5 Edge contains a single set expression, i.e. we simply need to collapse the node.", trace );
            return true;
        }
        
        MDXHierInfo combineHierInfo = ((AbstractMDXSet)childSetExpr[0]).getHierarchyInfo();
        
        for ( int idx = 1; idx < childSetExpr.length; ++idx )
        {
            MDXHierInfo hi = ((AbstractMDXSet)childSetExpr[idx]).getHierarchyInfo();
            // All children are compared against the first child's projected hierarchies.
            if ( ! combineHierInfo.compareProjectedHierarchies(hi) )
            {
                traceNodeCondition( false, "The expressions within the V5 Edge are not from the same hierarchies.", trace );
                return false;
            }
        }

        traceNodeCondition( true, "Need to perform the union of the children expression.", trace );
        return true;
    }
    
    /**
     * Relational crosstabs never get the flags; otherwise the query capability decides.
     */
    static public boolean propagateV5EdgeNullsSuppressionToMDXEdge( MDXQuery mdxQuery )
    {
        // Not propagated to MDXEdges for relational crosstabs.
        return ! mdxQuery.isRelationaCrosstab() &&
                (mdxQuery.getCapabilities().isSupported("v5.suppress.nulls.useMDXNonEmpty"));
    }
}
