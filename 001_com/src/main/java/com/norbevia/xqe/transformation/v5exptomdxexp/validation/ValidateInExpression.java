package com.norbevia.xqe.transformation.v5exptomdxexp.validation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * Transformation rule to validate in expression.
 */
public final class ValidateInExpression extends AbstractV5ToCogMDXTransformation {

	public ValidateInExpression() {
		mName = "Validate In expression.";
		mPassNumbers = new int[] { 0 };
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_IN_EXP, };
	}

	/**
	 * Throws an exception for the unsupported In expression, naming the enclosing data item.
	 * @param aTargetNode the In expression node
	 * @param aEnv {@link PlanningEnvironment} object.
	 */
	public void apply(IXQEQueryNode aTargetNode, PlanningEnvironment aEnv) {
		// Stays empty when neither a data item ref nor a value set is an ancestor; the ref
		// ancestor is tried first.
		String pivotName = "";
		V5DataItemRef ref =
				(V5DataItemRef) aTargetNode.getAncestorOfType(V5NodeTypeEnum.DATAITEMREF);
		if (ref != null)
			pivotName = ref.getDataItemRefProperty();
		else {
			V5ValueSet valueSet =
					(V5ValueSet) aTargetNode.getAncestorOfType(V5NodeTypeEnum.VALUESET);
			if (valueSet != null)
				pivotName = valueSet.getRefDataItemProperty();
		}
		throw new XQERuntimeException(XQEMessageKeys.PLN_UnsupportedInExpression, pivotName);
	}

	/**
	 * This method will determine if the In expression has a set as its first operand and is not
	 * within a detail filter.
	 * @param aTargetNode Node to validate against.
	 * @param aEnv {@link PlanningEnvironment}
	 * @return true when the node conditions passed.
	 */
	public boolean passesNodeCondition(IXQEQueryNode aTargetNode, PlanningEnvironment aEnv) {

		XQETrace traceOn = aEnv.getTrace();

		IXQEQueryNode child = aTargetNode.getChild(0);
		if (!child.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_SET)) {
			traceQueryCondition(
					false,
					"The first operand of the V5InExpression node is not a set.",
					traceOn);
			return false;
		}

	
		IXQEQueryNode detailFilterNode =
				aTargetNode.getAncestorOfTypes(new int[] { OLAPNodeTypeEnum.COGMDX_DETAILFILTER,
						V5NodeTypeEnum.DETAILFILTER, });
		// Inside a detail filter of type 1010 or 101008, the expression is not matched here and no
		// error is thrown.
		if (detailFilterNode != null) {	
			// TODO Can we support IN expressions within detail filters?
			traceQueryCondition(
					false,
					"The node is within a CogMDXDetailFilter node.",
					traceOn);
			return false;			
		}
		traceQueryCondition(true, "The In expression is invalid.", traceOn);
		return true;
	}

}
