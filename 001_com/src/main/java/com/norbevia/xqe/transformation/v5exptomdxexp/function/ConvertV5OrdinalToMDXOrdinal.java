package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * This class contains the implementation of the V5 Ordinal function to the MDX Ordinal function. 
 * 
 */
public final class ConvertV5OrdinalToMDXOrdinal extends AbstractV5ToCogMDXTransformation {

	/**
	 * Constructor.
	 */
	public ConvertV5OrdinalToMDXOrdinal() {
		mName = "Convert the V5 Ordinal function into the MDX Ordinal function.";

		mPassNumbers = new int[]{3};
		mTypes = new int[]{V5ExpNodeTypeEnum.V5_EXP_ORDINAL_FCN};
	}

	/**
	 * Convert the V5 Ordinal function into the MDX Ordinal function.
	 *
	 * @param node the V5 Ordinal node.
	 *
	 * @param environment the environment containing important information
	 *          regarding the current transformation.
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {

		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		
		IXQEQueryNode mdxOrdinalNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_ORDINAL);
		((AbstractMDXNode)mdxOrdinalNode).setRollupAggregate(((V5SimpleNode)node).getRollupAggregate());
		node.getParent().exchangeChildNode(node, mdxOrdinalNode, true);
	}

	/**
	 * Verifies whether the V5 Ordinal function has a single mdx level expression argument.
	 *
	 * @param node the V5 Ordinal expression.
	 * @param environment the environment containing important information
	 *          regarding the current transformation.
	 *
	 * @return true if the V5 Ordinal function has a single level expression as argument.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {

		XQETrace trace = environment.getTrace();

		// Assume wrong.
		boolean status = false ;

		// Exactly one level expression is required; a member or set argument is not converted.
		if (node.getNumberChildren() == 1 && node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_LEVEL)) {
			status = true;
			traceNodeCondition(status, "The V5 Ordinal function has a single level expression as argument.", trace);
		} else {
			traceNodeCondition(status, "The V5 Ordinal function doesn't have a single argument, or the argument is not a level expression.", trace);
		}
		return status;
	}
}
