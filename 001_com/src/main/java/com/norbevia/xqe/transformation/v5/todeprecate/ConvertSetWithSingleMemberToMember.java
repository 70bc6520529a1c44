package com.norbevia.xqe.transformation.v5.todeprecate;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Transformation to eliminate a set over a single member expression
 * within a detail filter.
 * 
 */
public final class ConvertSetWithSingleMemberToMember extends Transformation
{

	/**
	 * Constructor for class ConvertSetWithSingleMemberToMember.
	 */
	public ConvertSetWithSingleMemberToMember()
	{
        mName = "Remove the Set over a single member expression when filtering on namedSet.";
		mPassNumbers = new int[] { 2 };
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_SET_FCN };
	}

	/**
	 * Perform the transformation.
	 * 
	 * @param aNode
	 *            The input set node.
	 * @param aPlanningEnvironment
	 *            The planning environment.
     * 
	 */
	@Override
	public void apply(IXQEQueryNode aNode, PlanningEnvironment aPlanningEnvironment)
	{
        // Strip the set over this member
	    IXQEQueryNode parent = aNode.getParent();
        // The single member child takes the set's place under the same parent, and the set node is
        // dropped.
        parent.exchangeChildNode(aNode, aNode.getChild(0));
	}

	/**
	 * Check the query condition. The visiting of this transformation has restricted that the input node <br>
	 * is of type set. Here it will further check that <br>
	 *   <ul>
     *   <li> Has a V5DetailFilter ancestor</li>
	 *   </ul>
	 * <br>
	 * 
	 * @param aNode
	 *            The input node.
	 * @param aPlanningEnvironment
	 *            The planning environment.
	 * @return True or False.
	 */
	@Override
	public boolean passesQueryCondition(IXQEQueryNode aNode, PlanningEnvironment aPlanningEnvironment)
	{
	    XQETrace trace = aPlanningEnvironment.getTrace();
	    boolean status = false;
	    
        //      Has a V5DetailFilter ancestor
        IXQEQueryNode[] v5DetailFilterNodes =  aNode.getAncestorsOfType(V5NodeTypeEnum.DETAILFILTER);
        // A null or empty ancestor array both mean no detail filter above, so the set is left
        // alone.
        if ( v5DetailFilterNodes != null && v5DetailFilterNodes.length > 0)
        {
            // This branch traces as a node condition while the else branch traces as a query
            // condition.
            traceNodeCondition(true, "The set has a V5DetailFilter ancestor.", trace);
            status = true;
        }
        else 
        {
            traceQueryCondition(status, "The set has no ancestor of type V5DetailFilter.", trace);
        }

		return status;

	}

	/**
	 * Check the node condition.
     * <br>
     * Original V5Set structure is like this:
     * <br>
     * <pre>
     * V5Set                               
     *   V5SelectExpression                
     * .....
     * </pre>
     * to
     * <br>
     * <pre>
     *   V5SelectExpression                
     * .....
     * </pre>
     * <br> 
	 * @param aNode
	 *            The input expression node of type set e.g. V5Set
	 * @param aPlanningEnvironment
	 *            The planning environment.
	 * @return True or False.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode aNode, PlanningEnvironment aPlanningEnvironment)
	{
		XQETrace trace = aPlanningEnvironment.getTrace();

		// test to make sure the expression has only a single member
		int numContainedMembers = aNode.getNumberChildren();
		// An empty set fails here too, although the trace message mentions only "more than one".
		if (numContainedMembers != 1 )
		{
		    traceQueryCondition(false, "The V5 set defined has more than one member.", trace);
			return false;
		}
		
		// test to make sure the parent is a detail filter and the set is its second child
		IXQEQueryNode parent = aNode.getParent();
		// The set must be the parent's second child (position 1); in any other position it is
		// kept.
		if ( !parent.isOfCategory(V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP)
		        || parent.getPositionOfChild(aNode) != 1)
		{
		    traceQueryCondition(false, "We only strip off the set over single member for detail filter", trace);
		    return false;
		}

		// test to make sure the set has only a single child
		if ( aNode.getNumberChildren() == 1 )
		{
		    // test to make sure the single child is a member expression
		    IXQEQueryNode child = aNode.getChild(0);
		    int[] memberCategoryArray = new int[]{V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME, V5ExpNodeTypeEnum.V5_ABSTRACT_MEMBER};
		    // A StepExpression directly over a member also counts, checked one level deep only;
		    // deeper nesting is rejected.
		    if( child.isOfCategories( memberCategoryArray ) 
		            || ( 
		                    child.getType() == V5NodeTypeEnum.DATAITEM 
		                    && child.getChild(0).isOfCategories( memberCategoryArray ) 
		                )
		        )                        
            {
		        traceQueryCondition(true, "The V5 set defined only has single member.", trace);
                return true;
            }
		}
		
	    traceQueryCondition(false, "The V5 set either has more than one child or the child is not member.", trace);
		return false;
		
	}

}
