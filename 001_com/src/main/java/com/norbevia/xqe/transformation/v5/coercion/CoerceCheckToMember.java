/*
 * Reports a member-typed argument that is not a member expression in navigation, period, tuple,
 * complete-tuple and set functions. requiresCoercionCheckToMember scans the member arguments,
 * unwrapping paren containers, and returns the first bad child position or -1. passesNodeCondition
 * returns true only for a real position, and apply turns that child into an error. In a DMR query
 * on a MoserMetadataConnection, treatFactQueryItemInDMRasMeasure exempts tuple children that act
 * as measures. The whole scan is skipped when the transformation runs in the pre-plan library.
 */
package com.norbevia.xqe.transformation.v5.coercion;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5Parameter;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionCheck;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionTypeEnum;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.MetadataConstants;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.CalculatedMemberUnwindException;
import com.norbevia.xqemoser.MoserMetadataConnection;
import com.norbevia.xqemoser.MoserQueryItem;

public class CoerceCheckToMember extends Transformation {

	public CoerceCheckToMember() {
		mName =  "Coerce Check To Member";
		mPassNumbers = new int[1];
		mPassNumbers[0] = 6;
		
		mTypes = new int[]{V5ExpNodeTypeEnum.V5_EXP_ANCESTOR_FCN,
				           V5ExpNodeTypeEnum.V5_EXP_ANCESTORS_FCN,
				           V5ExpNodeTypeEnum.V5_EXP_CHILDREN_FCN,
				           V5ExpNodeTypeEnum.V5_EXP_CLOSINGPERIOD_FCN,
				           V5ExpNodeTypeEnum.V5_EXP_COUSIN_FCN,
				           V5ExpNodeTypeEnum.V5_EXP_FIRSTCHILD_FCN, 
				           V5ExpNodeTypeEnum.V5_EXP_FIRSTSIBLING_FCN, 
				           V5ExpNodeTypeEnum.V5_EXP_LAG_FCN, 
				           V5ExpNodeTypeEnum.V5_EXP_LASTCHILD_FCN, 
				           V5ExpNodeTypeEnum.V5_EXP_LASTPERIODS_FCN, 
				           V5ExpNodeTypeEnum.V5_EXP_LASTSIBLING_FCN, 
				           V5ExpNodeTypeEnum.V5_EXP_LEAD_FCN, 
				           V5ExpNodeTypeEnum.V5_EXP_LEVEL_FCN,
				           V5ExpNodeTypeEnum.V5_EXP_NEXTMEMBER_FCN,
				           V5ExpNodeTypeEnum.V5_EXP_OPENINGPERIOD_FCN,
				           V5ExpNodeTypeEnum.V5_EXP_PARALLELPERIOD_FCN,
				           V5ExpNodeTypeEnum.V5_EXP_PARENT_FCN,
				           V5ExpNodeTypeEnum.V5_EXP_PERIODSTODATE_FCN,
				           V5ExpNodeTypeEnum.V5_EXP_PREVMEMBER_FCN,
				           V5ExpNodeTypeEnum.V5_EXP_SIBLINGS_FCN,
				           V5ExpNodeTypeEnum.V5_EXP_ASCENDANTS_FCN,
				           V5ExpNodeTypeEnum.V5_EXP_TUPLE_FCN,
				           V5ExpNodeTypeEnum.V5_EXP_COMPLETETUPLE_FCN,
						   V5ExpNodeTypeEnum.V5_EXP_SET_FCN};
	}

	@Override
	public void apply(IXQEQueryNode inNode, PlanningEnvironment inEnv) {

		int childPos = requiresCoercionCheckToMember(inNode, inEnv);
		IXQEQueryNode childNode = inNode.getChild(childPos);
		V5ExpressionTypeEnum childNodeExprType = V5ExpressionCheck.getExpressionType(childNode);
		// A parameter whose expression type is VALUE gets a prompt-format warning wrapped in
		// CalculatedMemberUnwindException instead of the generic coercion error.
		if (childNodeExprType == V5ExpressionTypeEnum.VALUE && childNode.getType() == V5ExpNodeTypeEnum.V5_EXP_PARAMETER) {
			String paramName = ((V5Parameter)childNode).getValue();
			XQEMessage	message = new XQEMessage(XQEMessageKeys.WRN_InvalidPromptOrPromptmanyFormat, paramName, childNode);
			throw new CalculatedMemberUnwindException(message);
		} 
		// Call the v5ExpressionCheck to give a message and throw an appropriate exception.
		V5ExpressionCheck.throwInvalidCoercionException(childNode, V5ExpressionTypeEnum.MEMBER);
	}

	public int requiresCoercionCheckToMember(IXQEQueryNode inNode, PlanningEnvironment inEnv) {

		int potentialProblemNodePosition = -1;

		int firstChildPos = 0;
		// Some node types start the member arguments at a later child.
		if (inNode.getType() == V5ExpNodeTypeEnum.V5_EXP_LASTPERIODS_FCN 
				  || inNode.getType() == V5ExpNodeTypeEnum.V5_EXP_PERIODSTODATE_FCN 
				  || inNode.getType() == V5ExpNodeTypeEnum.V5_EXP_CLOSINGPERIOD_FCN 
				  || inNode.getType() == V5ExpNodeTypeEnum.V5_EXP_OPENINGPERIOD_FCN) {
			firstChildPos = 1;
		}
		// Parallel period skips its first two arguments; with three children, only child 2 is
		// examined.
		if(inNode.getType() == V5ExpNodeTypeEnum.V5_EXP_PARALLELPERIOD_FCN){
			firstChildPos = 2;
		}
		
		// The condition means i < number of children; when no child lies at or past firstChildPos,
		// nothing is checked and -1 is returned.
		for (int i = firstChildPos; i + 1 <= inNode.getNumberChildren(); i++) {
			IXQEQueryNode node = inNode.getChild(i);

			IXQEQueryNode childNode = node;

			while (childNode.getType() == V5NodeTypeEnum.DATAITEM) {
				childNode = childNode.getChild(0);
			}

			// An exempt child is passed over without checks. The exemption applies only under a
			// tuple function, which checks all of its children anyway, so the loop goes on.
			if (treatFactQueryItemInDMRasMeasure(inNode, childNode, inEnv)) {
				continue;
			}

			boolean memberExpr = V5ExpressionCheck.isMemberExpression(childNode);
			if (!memberExpr) {
				// This ensures that a member expr is used against a member context.
				potentialProblemNodePosition = i;
				break; // Found a bad node stop checking
			} else {
				// Only these node kinds have all of their children checked
				if (!inNode.isOfCategories(new int[] { V5ExpNodeTypeEnum.V5_EXP_COUSIN_FCN, V5ExpNodeTypeEnum.V5_ABSTRACT_TUPLE,
						V5ExpNodeTypeEnum.V5_EXP_SET_FCN })) {
					// Every other registered function has only its first member argument checked.
					// For example, tuple(m1, 5) accepts child 0, moves on and returns 1 for the
					// literal, while a parent function stops after child 0 whatever follows.
					break;
				}
			}
		}
		return potentialProblemNodePosition;
	}
	/**
	 * In a DMR query on a Moser metadata connection, a child of a tuple function
	 * that is a fact query item or of node type 201032 is treated as a measure
	 * and is not checked for a member context.
	 */
	protected boolean treatFactQueryItemInDMRasMeasure(IXQEQueryNode inNode, IXQEQueryNode childNode, PlanningEnvironment inEnv){
		// Only a MoserMetadataConnection can exempt a child; the empty branch falls through to the
		// next check.
		MetadataConnection mdConn = inEnv.getMetadataConnection();
		if( mdConn instanceof MoserMetadataConnection){
		}else{
            //MDX should not treat time and fact in this way.	
			return false; 
		}
		// The exemption covers only direct children of a tuple function.
		if( inNode.getType() != V5ExpNodeTypeEnum.V5_EXP_TUPLE_FCN){
			return false;
		}	
		// Needs an enclosing query marked DMR; a node with no QUERY ancestor is not exempt.
		IXQEQueryNode q = inNode.getAncestorOfType(V5NodeTypeEnum.QUERY);
		if( q!=null &&  ((V5Query)q).isDMR() ){			
		}else{
			return false;
		}
		int tp = childNode.getType();
		// A member summary child is exempt before any metadata is looked at.
		if( tp == V5ExpNodeTypeEnum.V5_EXP_MEMBER_SUMMARY_FCN){
			return true;
		}
		if( tp != V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER){
			return false;
		}
		V5BoundModelIdentifier mdObj = ((V5BoundModelIdentifier)childNode);
		IMetadata meta = mdObj.getMetadata();
		// A bound identifier without metadata gets the usual member check.
		if( meta== null)
			return false;
		if( (meta instanceof MoserQueryItem) ){
			MoserQueryItem moserQI = ((MoserQueryItem)meta);
			// Only a MoserQueryItem whose usage equals the FACT constant counts as a measure; any
			// other metadata type gives false.
			if(MetadataConstants.FACT.equals(moserQI.getUsage())){
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean passesNodeCondition(IXQEQueryNode inNode, PlanningEnvironment inEnv) {
		XQETrace trace = inEnv.getTrace();
	
		int nodePos = -1;
		// The check is skipped in the pre-plan transformation library.
		if(!getTransformationLibrary().getLibraryName().equals("PrePlanV5TransformationLibrary")){
			nodePos = requiresCoercionCheckToMember(inNode, inEnv);
		}

		if(nodePos==-1){
			traceNodeCondition(false, "There are no issues with checking for MEMBER context", trace);
		}else{
			traceNodeCondition(true, String.valueOf(nodePos) + " child node can not be coerced to MEMBER.", trace);
		}

		// True signals a bad child and lets apply raise the error.
		return (!(nodePos == -1));
	}

}
