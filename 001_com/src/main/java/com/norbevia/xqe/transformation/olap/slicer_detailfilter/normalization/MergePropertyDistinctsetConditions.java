/*
 * Merges two sibling property-filtered sets under an MDXDistinct, so the distinct set filters once
 * on the combined property condition. passesNodeCondition checks that the enclosing CogMDXIn is
 * normalized and sits directly under a CogMDXDetailFilter. It also requires nested MDXDistinct
 * nodes to be merged first, then asks requiresOptimization whether a merge target exists. apply
 * repeats the same search, trying MDXIntersect sets before MDXFilter sets, wraps the target's
 * condition in a new logical node with the other set's condition, and detaches the other set.
 */
package com.norbevia.xqe.transformation.olap.slicer_detailfilter.normalization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.AbstractMDXSetOperator;
import com.norbevia.xqe.ast.olap.CogMDXIn;
import com.norbevia.xqe.ast.olap.MDXFilter;
import com.norbevia.xqe.ast.olap.MDXIntersect;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
<pre>
This transformation merges the property comparison of an MDXIntersect or MDXFilter set below an MDXDistinct
into another such set below the same MDXDistinct that projects the same levels. The comparisons are combined
with the node's logical operator.
</pre>
 */

public final class MergePropertyDistinctsetConditions extends Transformation
{
    public MergePropertyDistinctsetConditions()
    {
        mName = "Merge Property MDXDistinct Conditions.";

        mPassNumbers = new int[]{7};

        mTypes = new int[]{OLAPNodeTypeEnum.MDX_DISTINCT};
    }

    /*************************************************************************************************
    * Apply the transformation
    **************************************************************************************************/
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment env)
    {
        IXQENodeFactory factory = env.getNodeFactory();


      	// The sets to merge are the children of the MDXDistinct, or of its MDX_SET child when it
      	// wraps one; passesNodeCondition and requiresOptimization unwrap the same way, so all
      	// three look at the same level.
      	AbstractMDXSetOperator distinctSet = (AbstractMDXSetOperator)node;
       	IXQEQueryNode childSet = node.getChild(0);
       	if ( childSet.getType() == OLAPNodeTypeEnum.MDX_SET )
       	{
       	   distinctSet = (AbstractMDXSetOperator)childSet;
       	}


       	// These are overwritten on each iteration, so after the loops they describe the set whose
       	// search produced the target that stopped the loop.
       	IXQEQueryNode propertyComparison = null;
       	IXQEQueryNode target = null;
       	IXQEQueryNode setToRemove = null;

		IXQEQueryNode[] intersectSets = distinctSet.getDescendantsOfType(OLAPNodeTypeEnum.MDX_INTERSECT, false);
	    for (IXQEQueryNode intersetSet : intersectSets)
	    {
	        // requiresOptimization rejects any intersect whose second operand is not an MDXFilter,
	        // so this is that filter's condition, the part that will be moved.
	        propertyComparison = intersetSet.getChild(1).getChild(1);
	        setToRemove = intersetSet;
	        // The search runs over all intersects below the whole MDXDistinct and skips the
	        // candidate itself by identity. With two mutually matching intersects A then B, A is
	        // removed and B receives its condition.
	        target = findMergeTargetForPropertyDistinctsetCondition((MDXIntersect)setToRemove, node);

	        if( target!= null )
	        {
	        	break;
	        }
	    }

	    // Filters are searched only when no intersect target was found; intersects take precedence.
	    if( target == null )
	    {
	    	IXQEQueryNode[] filterNodes = distinctSet.getDescendantsOfType(OLAPNodeTypeEnum.MDX_FILTER, false);
	    	for ( IXQEQueryNode filterNode : filterNodes  )
	    	{
	    		// A bare MDXFilter holds its condition directly in its second child, one level
	    		// shallower than under an intersect.
	    		propertyComparison = filterNode.getChild(1);
	    		setToRemove = filterNode;
	    		target = findMergeTargetForPropertyDistinctsetCondition((MDXFilter)filterNode, node);
	    		if( target!= null )
	    		{
	    			break;
	    		}
	    	}
	    }

        // The combining operator defaults to MDX_OR; a "logicalOperator" integer property on the
        // MDXDistinct replaces it, and that value is passed straight to createNode as the node
        // type.
        int operator = OLAPNodeTypeEnum.MDX_OR;
        Integer operatorProp = node.getIntegerPropertyValue("logicalOperator");
        if ( operatorProp != null )
        {
        	operator = operatorProp.intValue();
        }

        IXQEQueryNode mdxOperator = factory.createNode( operator );
        // The parent is read before the detach below, after which the removed set no longer has
        // one.
        IXQEQueryNode parent = setToRemove.getParent();

        // target is used without a null check, so apply depends on passesNodeCondition having
        // returned true for this node. insertParent wraps the target's existing condition, and the
        // moved condition is added as the operator's second operand, e.g. OR(targetCondition,
        // movedCondition).
        if( target.getType() == OLAPNodeTypeEnum.MDX_FILTER )
        {
        	target.getChild(1).insertParent(mdxOperator);
        	mdxOperator.addChild(propertyComparison.detach());
        	setToRemove.detach();
        }
        else
        {
        	target.getChild(1).getChild(1).insertParent(mdxOperator);
        	mdxOperator.addChild(propertyComparison.detach());
        	setToRemove.detach();
        }

        // When the removed set sat inside an MDX_SET, both that set's parent and the MDX_SET
        // itself are extracted, outer node first.
        if (parent.getType() == OLAPNodeTypeEnum.MDX_SET)
        {
            parent.getParent().extract();
            parent.extract();
        }
    }

    /*************************************************************************************************
    * Return true if it is okay for the transformation to try and merge the MDXDistinct functions
    **************************************************************************************************/
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();
        // The checks below apply to the enclosing CogMDXIn, not to the MDXDistinct itself.
        IXQEQueryNode cogMDXIn = node.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_IN);
        if (cogMDXIn == null)
        {
            traceNodeCondition(false, "No CogMDXIn node found. Does not match the pattern.", trace);

            return false;
        }

        if (!((CogMDXIn)cogMDXIn).isNormalized())
        {
            traceNodeCondition(false, "The ancestor CogMDXIn node has not yet been normalized by the " +
                                      "NormalizeCogMDXIn transformation.", trace);
            return false;
        }
        if (cogMDXIn.getParent().getType() != OLAPNodeTypeEnum.COGMDX_DETAILFILTER)
        {
            traceNodeCondition(false, "The ancestor of the target CogMDXIn node is not an CogMDXDetailFilter node.", trace);
            return false;
        }

        IXQEQueryNode[] cogMDXInNodes = cogMDXIn.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_IN, false);
        for (int i = 0; i < cogMDXInNodes.length; i++)
        {
            if (!((CogMDXIn)cogMDXInNodes[i]).isNormalized())
            {
                traceNodeCondition(false, "The ancestor CogMDXDetailFilter node condition contains a " +
                        "CogMDXIn node that has not yet been normalized by the " +
                        "NormalizeCogMDXIn transformation.", trace);
                return false;
            }
        }

        // Make sure the child categories are valid
        if (!node.validateChildCategories())
        {
            traceNodeCondition( false, "The child node of the target MDXDistinct node is invalid.", trace );
            return false;
        }


       	AbstractMDXSetOperator distinctSet = (AbstractMDXSetOperator)node;
       	IXQEQueryNode childSet = node.getChild(0);
       	if ( childSet.getType() == OLAPNodeTypeEnum.MDX_SET )
       	{
       	   distinctSet = (AbstractMDXSetOperator)childSet;
       	}

       	// Any nested MDXDistinct that can still be merged makes this node fail, so merges proceed
       	// from the innermost distinct outward.
       	IXQEQueryNode[] distinctNodes = distinctSet.getDescendantsOfType(OLAPNodeTypeEnum.MDX_DISTINCT, false);
       	for( int i = 0; i < distinctNodes.length; i++ )
       	{
       		 if( requiresOptimization( distinctNodes[i]))
       		 {
       			traceNodeCondition( false, "The child node of the MDXDistinct node need to merge first.", trace );
                return false;
       		 }
       	}

        if(!requiresOptimization(node))
        {
        	traceNodeCondition( false, "The MDXDistinct node does not need merge the children.", trace );
            return false;
        }

        traceNodeCondition( true, "The children from MDXDistinct can be merged.", trace );
        return true;
    }


    /*************************************************************************************************
    * Returns true if the two child sets of the given node are of the same kind and can be merged.
    **************************************************************************************************/
    public boolean requiresOptimization(IXQEQueryNode node)
    {
    	AbstractMDXSetOperator mdxSet = (AbstractMDXSetOperator)node;
       	IXQEQueryNode childSet = node.getChild(0);
       	if ( childSet.getType() == OLAPNodeTypeEnum.MDX_SET )
       	{
       	   mdxSet = (AbstractMDXSetOperator)childSet;
       	}
       	IXQEQueryNode[] children = mdxSet.getChildren();

    	// Exactly two sibling sets are required; with one child, or three or more, nothing is
    	// merged.
    	if( 2 != children.length )
    	{
    		return false;
    	}

    	// Both children must be the same kind: two intersects, two filters or two distincts. For
    	// example [MDX_INTERSECT, MDX_FILTER] returns false here.
    	boolean optimize = (((children[0].getType() == OLAPNodeTypeEnum.MDX_INTERSECT )
	    				&& (children[1].getType() == OLAPNodeTypeEnum.MDX_INTERSECT )) ||
    				      ((children[0].getType() ==  OLAPNodeTypeEnum.MDX_FILTER)  &&
	    				      (children[1].getType() ==  OLAPNodeTypeEnum.MDX_FILTER))||
	    				   ((children[0].getType() ==  OLAPNodeTypeEnum.MDX_DISTINCT)  &&
		    				      (children[1].getType() ==  OLAPNodeTypeEnum.MDX_DISTINCT)));
    	if( optimize == false )
    	{
    		return false;
    	}

	    IXQEQueryNode[] intersectSets = mdxSet.getDescendantsOfType(OLAPNodeTypeEnum.MDX_INTERSECT, false);
	    for (IXQEQueryNode intersetSet : intersectSets)
	    {
	    	IXQEQueryNode secondChild = intersetSet.getChild(1);
	    	// One intersect without an MDXFilter second operand, or without COGMDX_PROPERTIES in
	    	// its filter condition, ends the check with false if it is reached before any
	    	// intersect has found a target.
	    	if(secondChild.getType() != OLAPNodeTypeEnum.MDX_FILTER ||
	    			//Check if there is any properties function inside the filter set
    				secondChild.getChild(1).getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_PROPERTIES, true).length == 0)
    		{
	    		return false;
	    	}

	        if( findMergeTargetForPropertyDistinctsetCondition((MDXIntersect)intersetSet, node) != null )
	        {
	        	return true;
	        }
	    }

	    // Reached only when no intersect found a target. Both filters must contain properties.
	    // Only the first child is searched from, since that search can return the second child as
	    // its target.
	    if( children[0].getType() == OLAPNodeTypeEnum.MDX_FILTER )
	    {
	    	if(children[0].getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_PROPERTIES, false).length == 0 ||
	    		children[1].getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_PROPERTIES, false).length == 0)
	    	{
	    		return false;
	    	}
    		if( findMergeTargetForPropertyDistinctsetCondition((MDXFilter)children[0], node) != null )
    		{
                return true;
    		}
	    }

	    // Two MDXDistinct children end here with false unless an intersect below them found a
	    // target above.
	    return false;
    }

    /**
     * Returns the first MDXIntersect below node, in getDescendantsOfType order, that meets four
     * conditions: it has an MDXMembers first operand, an MDXFilter second operand and property
     * references, and its members set projects the same levels as the given intersect according to
     * compareProjectedLevels. Returns null when none qualifies.
     */
    public MDXIntersect findMergeTargetForPropertyDistinctsetCondition(MDXIntersect intersetSet, IXQEQueryNode node)
    {
    	IXQEQueryNode[] intersectSets = node.getDescendantsOfType(OLAPNodeTypeEnum.MDX_INTERSECT, false);
	    for (IXQEQueryNode theIntersetSet : intersectSets)
	    {
	    	IXQEQueryNode target = theIntersetSet;

	        if ( target.getChild(0).getType() == OLAPNodeTypeEnum.MDX_MEMBERS
	        		&& target != intersetSet
	        		&& target.getChild(1).getType() == OLAPNodeTypeEnum.MDX_FILTER
	        		&& target.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_PROPERTIES, false).length > 0
	        		&& ((AbstractMDXSet)(target.getChild(0))).getLevelInfo().compareProjectedLevels(intersetSet.getLevelInfo()))
	        {
	        	return (MDXIntersect)target;
	        }
	    }

	    return null;
    }


    /**
     * Same search for bare MDXFilter sets: the first other filter below node whose first operand
     * is MDXMembers, that contains property references and whose projected levels compare equal to
     * the given filter's; unlike the intersect overload, the second operand is not checked.
     */
    public MDXFilter findMergeTargetForPropertyDistinctsetCondition(MDXFilter filter, IXQEQueryNode node)
    {
    	IXQEQueryNode[] filterNodes = node.getDescendantsOfType(OLAPNodeTypeEnum.MDX_FILTER, false);
	    for (IXQEQueryNode filterNode : filterNodes)
	    {
	    	IXQEQueryNode target = filterNode;

	        if ( target.getChild(0).getType() == OLAPNodeTypeEnum.MDX_MEMBERS && target != filter
	        		&& target.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_PROPERTIES, false).length > 0
	        		&& ((AbstractMDXSet)(target.getChild(0))).getLevelInfo().compareProjectedLevels(filter.getLevelInfo()))
	        {
	        	return (MDXFilter)target;
	        }
	    }

	    return null;
    }
}
