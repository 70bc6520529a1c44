package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.MDXComparisonOperator;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5NullIfFunction;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * This class contains the implementation of the NullIf function to the IIF norbevia MDX function.
 * <p>
 * For example :
 * <pre>
 * summary(NULLIF([mdx_measure_ref1], [mdx_measure_ref2])) by [dimension]
 * summary(NULLIF([Quantity], 10000)) by [TypeName]
 * </pre>
 * 
 * The value returned if null only if the first numeric, textual or date-time expression is equal
 * to the second one.
 * </p>
 * <p>
 * Therefore the above expression can be written as shown in the pseudo summary statement below.
 * <pre>
 * summary(iif([Quantity] = 10000, null, [Quantity])) by [TypeName]
 * </pre>
 * </p>
 * 
 */
public class ConvertV5NullIfFunctionToMDXIIF extends AbstractV5ToCogMDXTransformation {

	/**
	 * Constructor.
	 */
	public ConvertV5NullIfFunctionToMDXIIF() {
		mName = "Convert the V5NullIfFunction function to the MDXIIF function.";

		mPassNumbers = new int[] { 3 };
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_NULLIF_FCN };
	}

	/**
	 * Convert the V5NullIfFunction expression into the Norbevia MDX IIF function.
	 *
	 * @param node
	 *            the V5NullIfFunction node.
	 * @param environment
	 *            the environment containing important information regarding
	 *            the current transformation.
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {

		IXQENodeFactory nodeFactory = environment.getNodeFactory();

		V5NullIfFunction v5NullIfFunction = (V5NullIfFunction)node;
		// passesNodeCondition has already rejected a null data type, so getSubType is reached only
		// with a type set.
		IDataType dataType = v5NullIfFunction.getDataTypeProperty();
		int iifType = 0;
		// The IIF node type follows the result type: numeric, text or date-time; any other type is
		// rejected with an unsupported-query error.
		if (dataType.getSubType() == DataSubType.NUMERICTYPE) {
			iifType = OLAPNodeTypeEnum.MDX_NUMERIC_IIF;
		} else if (dataType.getSubType() == DataSubType.TEXTTYPE) {
			iifType = OLAPNodeTypeEnum.MDX_STRING_IIF;
		} else if (dataType.getSubType() == DataSubType.DATETIMETYPE) {
			iifType = OLAPNodeTypeEnum.MDX_DATETIME_IIF;
		} else {
			throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_Unsupported_IIF_FunctionArgument);
		}

		AbstractMDXNode mdxIIF = (AbstractMDXNode) nodeFactory.createNode(iifType);
		// The rollup aggregate is copied so summaries over the new IIF behave as they did over
		// NULLIF.
		mdxIIF.setRollupAggregate(((V5SimpleNode)node).getRollupAggregate());
		// Inserting the IIF above the node first gives the comparison below a parent to sit under
		// as the IIF's first child.
		node.insertParent(mdxIIF);

		MDXComparisonOperator mdxComparison = (MDXComparisonOperator) nodeFactory
				.createNode(OLAPNodeTypeEnum.MDX_COMPARISONOPERATOR);
		// Operator type 1 is the comparison between the two NULLIF arguments, giving iif(a op b,
		// null, a).
		mdxComparison.setOperatorType(MDXComparisonOperator.COMP_OP_EQ);
		// The exchange turns the NULLIF node into the comparison, keeping its two arguments as
		// children.
		node.exchange(mdxComparison, true);

		IXQEQueryNode mdxNull = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_NULL);
		mdxIIF.addChild(mdxNull);
		// The first argument is deep-copied because it also stays inside the comparison; one node
		// cannot have two parents.
		mdxIIF.addChild(nodeFactory.deepCopyNode(mdxComparison.getChild(0)));

	}

	/**
	 * Verifies whether the V5NullIfFunction has 2 arguments.
	 * <p>
	 * The implementation assumes the validation of the V5 query verify the following :
	 * <ul><li>the V5NullIfFunction is validated by the Analytics type of the V5NullIfFunction</li>
	 * <li>the V5NullIfFunction expression is validated by the operator expression</li>
	 * <li>the value expression is validated by the base set of functions not portable, portable
	 * or information function.</li>
	 * </ul>
	 * </p>
	 *
	 * @param node
	 *            the V5 NullIfFunction expression.
	 * @param environment
	 *            the environment containing important information regarding
	 *            the current transformation.
	 *
	 * @return true if the V5 NullIfFunction function has 2 arguments.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		boolean status = false;

		final int maxNumchildren = 2;

		V5NullIfFunction v5NullIfFunction = (V5NullIfFunction)node;
		// Both two children and a known data type are needed, since apply selects the IIF kind
		// from that type.
		if ((node.getNumberChildren() == maxNumchildren) && (v5NullIfFunction.getDataTypeProperty() != null)) {
			status = true;
			traceNodeCondition(status, "The V5NullIfFunction function has 2 valid arguments.", trace);
		} else {
			traceNodeCondition(status, "The V5NullIfFunction function does not have " + maxNumchildren + " valid arguments.", trace);
		}

		return status;
	}
}
