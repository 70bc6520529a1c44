package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.MDXOrder;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5OrderFunction;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;
import com.norbevia.xqe.transformation.v5tocogmdx.V5ToCogMDXUtilities;

/**
 * This class contains the implementation of the V5 Order function to the MDX
 * Order function
 * 
 */
public final class ConvertV5OrderToMDXOrder extends AbstractV5ToCogMDXTransformation {

	/**
	 * Constructor.
	 */
	public ConvertV5OrderToMDXOrder() {
		// This name text is used only for tracing; the node type below selects the order function.
		mName = "Convert V5 Tuple Function to MDX Tuple Function";

		mPassNumbers = new int[] { 3 };
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_ORDER_FCN };
	}

	/**
	 * Applies the transformation that changes the V5 order function into the MDX order function.
	 *
	 * @param node
	 *            the V5 order function to be transformed.
	 * @param environment
	 *            the environment containing important information regarding
	 *            the current transformation.
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {

		IXQENodeFactory nodeFactory = environment.getNodeFactory();

		MDXOrder mdxOrder = (MDXOrder) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_ORDER);
		node.getParent().exchangeChildNode(node, mdxOrder, true);
		// The option is read after the exchange; the old node object is still a V5OrderFunction.
		int v5OrderType = ((V5OrderFunction)node).getOption();
		int mdxOrderType = 0;
		// V5 options 0 and 1 both map to MDX ordering 0, 3 maps to 1, 4 to 3, and 2 stays 2; the
		// default is not reached because passesNodeCondition accepts only 0 to 4.
		switch (v5OrderType) {
			case V5OrderFunction.ORDER_UNSPECIFIED:
				mdxOrderType = 0;
				break;
			case V5OrderFunction.ORDER_ASC:
				mdxOrderType = 0;
				break;
			case V5OrderFunction.ORDER_DESC:
				mdxOrderType = 2;
				break;
			case V5OrderFunction.ORDER_BASC:
				mdxOrderType = 1;
				break;
			case V5OrderFunction.ORDER_BDESC:
				mdxOrderType = 3;
				break;
			default:
				mdxOrderType = 0;
				break;
		}
		mdxOrder.setOrderingProperty(mdxOrderType);
	}

	/**
	 * Verifies whether the V5 Order function can be transformed into a MDX
	 * Order function.
	 * <p>
	 * The implementation assumes the validation of the V5 query verify the following :
	 * <ul><li>the V5 Order property function is validated by the Analytics type of the V5 Order function</li>
	 * <li>the V5 Order expression is validated by the operator expression</li>
	 * <li>the value expression is validated by the base set of functions not portable, portable
	 * or information function.</li>
	 * </ul>
	 * </p>
	 *
	 * @param node
	 *            the V5 Order function.
	 * @param environment
	 *            the environment containing important information regarding
	 *            the current transformation.
	 *
	 * @return true if the condition is satified, i.e. if the V5 Order function can be transformed into a MDX Order function.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {

		XQETrace trace = environment.getTrace();

		boolean status = false;

		if (node.getNumberChildren() == 2) { // Make sure the V5 function has two arguments
			IXQEQueryNode child1 = node.getChild(0);
			IXQEQueryNode child2 = node.getChild(1);

			// Make sure the first argument is a set expression
			// and the second one a value expression
			if (node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)
					&& V5ToCogMDXUtilities.isCoercableToValueExpression(child2)) {
				MDXHierInfo hierarchyInfo = ((AbstractMDXNode)child1).getHierarchyInfo();
				// Only sets projecting a single hierarchy are converted.
				if (hierarchyInfo.getNumProjectedHierarchies() == 1) {
					int v5OrderType = ((V5OrderFunction)node).getOption();
					// Any option outside 0 to 4 leaves status false without a trace message.
					if (v5OrderType == V5OrderFunction.ORDER_UNSPECIFIED || v5OrderType == V5OrderFunction.ORDER_ASC
							|| v5OrderType == V5OrderFunction.ORDER_BASC || v5OrderType == V5OrderFunction.ORDER_BDESC
							|| v5OrderType == V5OrderFunction.ORDER_DESC) {
						status = true;
						traceNodeCondition(status, "The V5 Order expression is valid and could be converted to the MDX expression.",
								trace);
					}
				} else {
					traceNodeCondition(status, "One of the arguments is from a invalid type.", trace);
				}
			} else {
				traceNodeCondition(status, "The set expression from more than one hierarchy.", trace);
			}
		} else {
			traceNodeCondition(status, "The V5 Order function has a missing or extra argument(s).", trace);
		}

		return status;
	}
}
