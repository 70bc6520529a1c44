package com.norbevia.xqe.transformation.v5exptomdxexp.validation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5RoleValueFunction;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionCheck;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

/**
 * This transformation validates the second argument for a V5 Role Value function.
 */
public final class ValidateSecondArgForV5RoleValueFunction extends Transformation {

	/**
	 * Instantiates a new {@link ValidateSecondArgForV5RoleValueFunction} 
	 */
	public ValidateSecondArgForV5RoleValueFunction() {
		mName = "Validate the second argument for roleValue function.";
		mPassNumbers = new int[] { 0, };
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_ROLEVALUE_FCN };
	}

	/**
	 * Throws an exception for an invalid argument of the role value function.
	 * 
	 * @param aTargetNode The V5 Role Value function.
	 * @param aEnv planning environment
	 */
	public void apply(IXQEQueryNode aTargetNode, PlanningEnvironment aEnv) {
		throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidArgumentForRoleValueFunction);
	}

	/**
	 * Matches a V5 Role value function that projects the measures dimension, unless it asks for
	 * the caption of a member expression.
	 * 
	 * @param aTargetNode The V5 Role Value function.
	 * @param aEnv planning environment
	 * @return boolean true when the query conditions pass, otherwise false.
	 */
	public boolean passesNodeCondition(IXQEQueryNode aTargetNode, PlanningEnvironment aEnv) {
		XQETrace traceOn = aEnv.getTrace();
		// Only two-argument calls are checked; any other arity passes this validation untouched.
		if (aTargetNode.getNumberChildren() != 2) {

			traceQueryCondition(false, "The V5RoleValueFunction does not have 2 arguments.",
					traceOn);

			return false;
		}

		MDXHierInfo hierInfo = ((V5SimpleNode) aTargetNode).getHierarchyInfo();
		List<IHierarchy> hierarchyList = hierInfo.getProjectedHierarchies();

		// The first measures hierarchy settles the result; hierarchies outside the measures
		// dimension are skipped.
		for (IHierarchy hier : hierarchyList) {			
			if (hier.getDimension().isMeasuresDimension()) {
				RoleTypeEnum roleType = ((V5RoleValueFunction)aTargetNode).getRoleType();
				// A caption request on measures is allowed only when child 1 is a member
				// expression; every other role on measures is rejected.
				if( roleType == RoleTypeEnum.MEMBER_CAPTION ) {
					IXQEQueryNode memberExpr = aTargetNode.getChild(1);
					if( !V5ExpressionCheck.isMemberExpression( memberExpr ) ) {
						traceQueryCondition(true,
								"The V5RoleValueFunction node has an invalid use of the measures dimension.", traceOn);
						return true;
					}
				} else {
					traceQueryCondition(true,
							"The V5RoleValueFunction node is invalid.", traceOn);
					return true;	
				}
			}
		}
		traceQueryCondition(false, "The V5RoleValueFunction node is valid.", traceOn);
		return false;
	}

}
