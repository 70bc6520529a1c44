/*
 * Turns a TNodeBuildTagTuple into a tuple shape around a new TNodeBuildTagMember placeholder,
 * which is given the node's first projected hierarchy and CogMDXGroup. If there are several
 * projected hierarchies, the placeholder's new parent is a TNodeAddMemberToTupleWithDefaultMembers
 * that carries the remaining hierarchies; otherwise its parent is a plain MDX tuple node. The
 * TNodeBuildTagTuple itself is then extracted. BuildTagMember, at pass 40, later resolves the
 * placeholder.
 */
package com.norbevia.xqe.transformation.olap.tagging;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeAddMemberToTupleWithDefaultMembers;
import com.norbevia.xqe.ast.olap.TNodeBuildTagMember;
import com.norbevia.xqe.ast.olap.TNodeBuildTagTuple;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

public final class BuildTagTuple
        extends Transformation
{
	public BuildTagTuple()
	{
		mName = "Build Tag Tuple";
		mPassNumbers = new int[] { 39 };
		// TNodeBuildTagTuple node type
		mTypes = new int[] { OLAPNodeTypeEnum.TNODE_BUILD_TAG_TUPLE };
	}
	
	@Override
	public void apply(IXQEQueryNode aNode, PlanningEnvironment aPlanEnv)
	{
		
		XQENodeFactory factory = aPlanEnv.getNodeFactory();
		
		TNodeBuildTagMember tNodeBuildTagMember = (TNodeBuildTagMember)factory.createNode(OLAPNodeTypeEnum.TNODE_BUILD_TAG_MEMBER);
		MDXHierInfo hierInfo =  ((TNodeBuildTagTuple)aNode).getHierarchyInfo();		
		tNodeBuildTagMember.setHierarchy(hierInfo.getProjectedHierarchy(0));
		
		CogMDXGroup cogMDXGroup = ((TNodeBuildTagTuple)aNode).getCogMDXGroup();
		tNodeBuildTagMember.setCogMDXGroup(cogMDXGroup);
		// The placeholder must be a child first so that insertParent can put the wrapper between
		// this node and the placeholder.
		aNode.addChild(tNodeBuildTagMember);
		
		if(hierInfo.getNumProjectedHierarchies() > 1){
			TNodeAddMemberToTupleWithDefaultMembers tNode = (TNodeAddMemberToTupleWithDefaultMembers)factory.createNode(OLAPNodeTypeEnum.TNODE_ADD_MEMBER_TO_TUPLE_WITH_DEFAULT_MEMBERS);
			tNodeBuildTagMember.insertParent(tNode);
			// The loop starts at 1 because hierarchy 0 already belongs to the placeholder; with
			// three hierarchies, 1 and 2 go to the wrapper.
			for (int i = 1; i < hierInfo.getNumProjectedHierarchies(); i++)
			{
				// add the rest of projected hierarchies to new TNodeAddMemberToTupleWithDefaultMembers node
				tNode.addHierarchy(hierInfo.getProjectedHierarchy(i));
			}
		}
		else{
			tNodeBuildTagMember.insertParent(factory.createNode(OLAPNodeTypeEnum.MDX_TUPLE));
		}
				
		aNode.extract();
		
	}
	
	
	@Override
	public boolean passesNodeCondition(IXQEQueryNode aNode, PlanningEnvironment aPlanEnv)
	{
		XQETrace trace = aPlanEnv.getTrace();
		
		// apply ends by extracting this node, which needs a parent.
		if ( aNode.getParent() == null )
		{
			traceNodeCondition( false, "The target TNodeBuildTagTuple node does not have a parent node.", trace );
			return false;	
		}

		MDXHierInfo hierInfo =  ((TNodeBuildTagTuple)aNode).getHierarchyInfo();
		// apply reads projected hierarchy 0, so an empty hierarchy info is rejected.
		if (hierInfo.getNumProjectedHierarchies() == 0)
		{
			traceNodeCondition( false, "A set of hierarchies has not been specified for the TNodeBuildTagTuple node.", trace );
			return false;
		}
		
		traceNodeCondition( true, "The target TNodeBuildTagTuple node can be converted to tuple.", trace );
		return true;
	}
}
