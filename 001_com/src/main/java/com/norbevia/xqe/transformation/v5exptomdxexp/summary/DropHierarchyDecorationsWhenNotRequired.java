package com.norbevia.xqe.transformation.v5exptomdxexp.summary;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyDecoration;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

//=================================================================================================
// Transformation DropHierarchyDecorationsWhenNotRequired
//
// Transformation drops the hierarchy decoration node for the Group or Nest node(inside
// abstract summary function) when not required.
//
// Query Pre-Conditions: (not specific for this transformation)
// 		- At the current query planning state, the tree has to be under Pass 2
//
// Applicable Node: CogMDXGroup, CogMDXNest
//	Input State:
//		Select:[ ]
//             Group Hierarchy Decoration Ref=>[ ]
//			   Nest Hierarchy Decoration Ref=>[ ]
//		[Coke]
//
//	Output State:	    
//		Select:[ ]
//		[Coke]
//
// Pre-Conditions: 
//		- Current Tree state is from pass2.
//	    - The group or nest node has a hierarchy decoration.
//		- The group or nest node is within a summary expression of an abstract tuple branch.
//=================================================================================================
public final class DropHierarchyDecorationsWhenNotRequired extends Transformation
{

	/***********************************************************************************************
	 * DropHierarchyDecorationsWhenNotRequired()
	 * create a DropHierarchyDecorationsWhenNotRequired object for the given group or nest node.
	 **********************************************************************************************/
	public DropHierarchyDecorationsWhenNotRequired()
	{
		mName = "Transformation drops the hierarchy decoration node for the Group or Nest node when not required. ";
		mPassNumbers = new int[]
		{
			2
		};
		mTypes = new int[]
		{
			OLAPNodeTypeEnum.COGMDX_NEST, 
			OLAPNodeTypeEnum.COGMDX_GROUP
		};
	}

	/***********************************************************************************************
	 * apply()
	 *
	 * Drop the Hierarchy Decoration Reference node property from the group or nest node
	 * (inside summary).
	 * @param node
	 *
	 * @param environment
	 *            the environment object:
	 *            indicate the current pass number
	 **********************************************************************************************/
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		// need to remove the OLAPDecorationRef property
		node.removeProperty("olapDecorationRef");
	}

	/***********************************************************************************************
	 * passesQueryCondition ()
	 * 
	 * This function will check several conditions to see if the Nested/grouped node is ready to be
	 * transformed, includes:
	 *     - The nest/group node is inside an summary node
	 *     - There was an olap decoration.
	 * 
	 * @param node
	 *            A reference to the node that we want to test.
	 *
	 * @param environment
	 *            A reference to the environment.
	 * 
	 * @return true if all conditions are satisfied
	 **********************************************************************************************/
	public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		// allow transformation if all conditions are passed
		XQETrace trace = environment.getTrace();
		// Stays false unless the node is under a 1028 ancestor and carries a hierarchy decoration,
		// so both must hold for apply to run.
		boolean status = false;


		// if the group node is not under an summary function, stop this
		// transformation.
		OLAPHierarchyDecoration decoNode = ((AbstractMDXNode)node).getOLAPHierarchyDecorationProperty();
		// Without a decoration apply would have nothing to remove, so both conditions are tested
		// together.
		IXQEQueryNode ancestor = node.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARYEXPR);
		if (ancestor != null && decoNode != null)
		{
			status = true;
			traceQueryCondition(status, "The summary expression is within another summary expression of an abstract tuple branch.", trace);
		}
		else
		{
			traceQueryCondition(status, "The summary expression is not within another summary expression.", trace);
			return status; 
		}

		return status;
	}
}
