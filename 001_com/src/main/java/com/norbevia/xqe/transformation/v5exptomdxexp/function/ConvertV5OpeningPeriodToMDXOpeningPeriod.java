package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.MDXOpeningClosingPeriod;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * This class contains the implementation of the V5 OpeningPeriod function to the MDX OpeningPeriod function 
 * 
 */
public final class ConvertV5OpeningPeriodToMDXOpeningPeriod extends AbstractV5ToCogMDXTransformation {

	/**
	 * Constructor.
	 */
	public ConvertV5OpeningPeriodToMDXOpeningPeriod() {
		mName = "Convert the V5 OpeningPeriod function by the MDX OpeningPeriod function.";

		mPassNumbers = new int[]{3};
		mTypes = new int[]{V5ExpNodeTypeEnum.V5_EXP_OPENINGPERIOD_FCN};
	}

	/**
	 * Convert the V5 OpeningPeriod function by the MDX OpeningPeriod function.
	 *
	 * @param node the V5 OpeningPeriod node.
	 *
	 * @param environment the environment containing important information
	 *          regarding the current transformation.
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {

		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		
		IXQEQueryNode mdxOpeningPeriodNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_OPENINGCLOSINGPERIOD);
		((MDXOpeningClosingPeriod)mdxOpeningPeriodNode).setFunctionProperty(0);
		node.getParent().exchangeChildNode(node, mdxOpeningPeriodNode, true);
	}

	/**
	 * Verifies whether the V5 OpeningPeriod function has a level expression as first argument and,
	 * if present, a member expression of the same hierarchy as second argument.
	 *
	 * @param node the V5 function
	 * @param environment the environment containing important information
	 *          regarding the current transformation.
	 *
	 * @return true if the V5 OpeningPeriod function has valid arguments.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {

		XQETrace trace = environment.getTrace();

		boolean status = false ;
		
		int nbrChildren = node.getNumberChildren();
		// Zero or more than two arguments cannot come from a valid V5 query and are rejected
		// first.
		if ((nbrChildren < 1) || (nbrChildren > 2)) {
			traceNodeCondition(status, "The V5 OpeningPeriod expression doesn't have 1 or 2 arguments: Invalid V5 Query.", trace);
		} else if(node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_LEVEL)) {
			if (nbrChildren == 2) {
				if (node.getChild(1).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER)) {
					MDXHierInfo firstExprHierInfo = ((AbstractMDXNode)node.getChild(0)).getHierarchyInfo();
					MDXHierInfo secondExprHierInfo = ((AbstractMDXNode)node.getChild(1)).getHierarchyInfo();
					// With a member argument, it must project the same hierarchies as the level,
					// or no conversion happens.
					if (firstExprHierInfo.compareProjectedHierarchies(secondExprHierInfo)) {
						status = true;
						traceNodeCondition(status, "The V5 OpeningPeriod expression is valid and has 2 argument.", trace);
					} else {
						traceNodeCondition(status, "the mdx level and member expression are not from the same hierarchy.", trace);
					}
				} else {
					traceNodeCondition(status, "The V5 OpeningPeriod expression second argument is not a mdx member expression.", trace);
				}
			} else {
				// With only the level argument, no hierarchy check is needed.
				status = true;
				traceNodeCondition(status, "The V5 OpeningPeriod expression is valid and has single mdx level expression as argument.", trace);
			}
		} else {
			traceNodeCondition(status, "The V5 OpeningPeriod expression first argument is not a mdx level expression.", trace);
		}

		return status;
	}
}
