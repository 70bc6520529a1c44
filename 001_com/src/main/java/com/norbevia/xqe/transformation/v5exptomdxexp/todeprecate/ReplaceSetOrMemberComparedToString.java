/*
 * Rewrites a comparison, starts-with, ends-with, contains or in expression whose left operand is a
 * member or set and whose right operand is a string. The left side is replaced by the member
 * caption of that member or set. passesNodeCondition checks the operand shapes. apply builds a
 * role-value function node set up for MEMBER_CAPTION and swaps it in for the left operand.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.todeprecate;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXValueExpression;
import com.norbevia.xqe.ast.olap.MDXStringConstant;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5RoleValueFunction;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

public final class ReplaceSetOrMemberComparedToString extends
		AbstractV5ToCogMDXTransformation {

	public ReplaceSetOrMemberComparedToString() {
		mName = "Replace with caption property any member or set compared to string. To deprecate!";
		mPassNumbers = new int[] { 3 };
		mTypes = new int[] { 
				V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP,
				V5ExpNodeTypeEnum.V5_EXP_STARTSWITH_EXP,
				V5ExpNodeTypeEnum.V5_EXP_ENDSWITH_EXP,
				V5ExpNodeTypeEnum.V5_EXP_CONTAINS_EXP,
				V5ExpNodeTypeEnum.V5_EXP_IN_EXP		
		};
	}

	public void apply(IXQEQueryNode aTargetNode, PlanningEnvironment aEnv) {
		IXQENodeFactory nodeFactory = aEnv.getNodeFactory();
		// The role type, data type and MDX name all come from MEMBER_CAPTION, so the new node
		// stays consistent with that role.
		V5RoleValueFunction v5RoleValue = (V5RoleValueFunction) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_ROLEVALUE_FCN);
		v5RoleValue.setRoleType(RoleTypeEnum.MEMBER_CAPTION);
		v5RoleValue.setDataType(RoleTypeEnum.MEMBER_CAPTION.getDataType());
		v5RoleValue.setMDXName(RoleTypeEnum.MEMBER_CAPTION.toMDXKeyword());
		MDXStringConstant roleName= (MDXStringConstant) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_STRING_CONSTANT);
		roleName.setConstantValue(RoleTypeEnum.MEMBER_CAPTION.toV5Keyword());
		// Child order matters here: the role-name constant goes first, and the member or set is
		// added second.
		v5RoleValue.addChild(roleName);
		// The cast relies on the node condition having confirmed that the left operand is a member
		// or set.
		AbstractMDXNode memberOrSet= (AbstractMDXNode) aTargetNode.detachChild(0);
		v5RoleValue.addChild(memberOrSet);
		// After detachChild(0), child 0 is the former right operand, so inserting before it puts
		// the new node back in the left position. For example, (member, "abc") becomes ("abc") and
		// then (roleValue(caption, member), "abc").
		aTargetNode.addChildBeforeNode(v5RoleValue,aTargetNode.getChild(0));
	}
	
	public boolean passesNodeCondition(IXQEQueryNode aTargetNode, PlanningEnvironment aEnv) {
		XQETrace traceOn=aEnv.getTrace();
		boolean status=false;
		StringBuilder msgStr = new StringBuilder();
		// Assumes the target has at least two children.
		IXQEQueryNode leftOperand=aTargetNode.getChild(0);
		IXQEQueryNode rightOperand=aTargetNode.getChild(1);
		int aTypes[]= new int[] {OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER,
				OLAPNodeTypeEnum.ABSTRACT_MDX_SET };
		// isOfCategories passes if the left operand is either a member or a set.
		status=leftOperand.isOfCategories(aTypes);
		if (status) {
			// The && short-circuits, so the cast to a value expression only runs once the category
			// check has passed.
			status = rightOperand.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION)
				&& ((AbstractMDXValueExpression) rightOperand).isString();
			if (!status)
				msgStr.append("right operand is not a string.");
		} else {
			msgStr.append("Left operand is neither a member or a set.");
		}
		if (status) {
			// The buffer holds either one failure reason or this success message, never both.
			msgStr.append("The node is");
			msgStr.append(" ");
			msgStr.append("a comparison to string of either a member or a set.");
		}
		traceNodeCondition(status, msgStr.toString(), traceOn);
		return status;
	}
}
