package com.norbevia.xqe.transformation.olap.provider.msas.msas2005;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Calculated measure name references will be transformed as calculated measure
 * definitions. For calculated measures defined with a COUNT expression, a
 * certain format string should be specified if not already specified.
 * 
 */
final public class SetCountFormatOnCalculatedMember
	extends
		YukonTransformation
{
	/**
	 * The Constructor
	 */
	public SetCountFormatOnCalculatedMember()
	{
		// The name is only a label for this transformation; the pass number and node type below
		// decide where it runs.
		mName = "Set Count Format on Calculated Member."; //$NON-NLS-1$

		mPassNumbers = new int[] { 46 };
		mTypes = new int[] { OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION };
	}

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.transformation.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode,
	 *      com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment env)
	{
		// Unconditional: passesNodeCondition has already confirmed that neither this node nor its
		// first child carries a format string.
		node.setPropertyValue("FORMAT_STRING", "#"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.transformation.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode,
	 *      com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
	{
		XQETrace trace = env.getTrace();

		// Check inputs are as expected.
		node.throwOnInvalidChildCategories();

		// Set format string only if one is not present.
		if (node.getPropertyValue("FORMAT_STRING") == null //$NON-NLS-1$
			&& node.getChild(0).getPropertyValue("FORMAT_STRING") == null) //$NON-NLS-1$
		{
			// Child 0 is the expression the calculated member is defined by;
			// throwOnInvalidChildCategories above ensures it can be read.
			IXQEQueryNode child = node.getChild(0);

			// Let check specific cases for MDXNumericIIF.
			if (child.isOfCategory(OLAPNodeTypeEnum.MDX_NUMERIC_IIF))
			{
				// For a numeric IIF the answer comes only from its operands; the node's own format
				// and category are not consulted.
				if (!checkIIFOperands(child))
				{
					traceNodeCondition(
						false,
						"The MDXNumericIIF expression does not return an operand that needs a number format.", //$NON-NLS-1$
						trace);
					return false;
				}
				else
				{
					traceNodeCondition(
						true,
						"The MDXNumericIIF expression returns an operand that needs a number format.", //$NON-NLS-1$
						trace);
					return true;
				}
			}

			String format = (String) child.getPropertyValue("FORMAT_STRING"); //$NON-NLS-1$
			// A child whose format is already "#" counts as a number format, so the outer member
			// gets the same format.
			if ("#".equals(format)) //$NON-NLS-1$
			{
				traceNodeCondition(true, "The target node is an expression returning a number format.", //$NON-NLS-1$
					trace);
				return true;
			}

			// Only Count (1087) and Rank (1100) expressions need the number format; any other
			// category is left alone.
			if (!child.isOfCategories(new int[] {
				OLAPNodeTypeEnum.MDX_COUNT,
				OLAPNodeTypeEnum.MDX_RANK }))
			{

				traceNodeCondition(false, "The target node is not a Count or Rank expression.", //$NON-NLS-1$
					trace);
				return false;
			}

			traceNodeCondition(
				true,
				"The target node is a Count or Rank expression that needs a number format.", //$NON-NLS-1$
				trace);
			return true;

		}

		// Reached when either this node or its first child already has a format string, so an
		// existing format is never overwritten.
		traceNodeCondition(false, "The target node has a format property already set.", trace); //$NON-NLS-1$
		return false;
	}

	/**
	 * recursive look at the iif expression
	 * 
	 * @param node the MDXNumericIIF expression
	 * @return true if both operands need a number format
	 */
	private boolean checkIIFOperands(IXQEQueryNode node)
	{
		// Children 1 and 2 are the two result operands of the IIF; child 0 is not examined.
		node.throwOnInvalidChildCategories();
		boolean b1 = false;
		// check 1st operand
		IXQEQueryNode child1 = node.getChild(1);
		if (child1.isOfCategory(OLAPNodeTypeEnum.MDX_NUMERIC_IIF))
		{
			// Nested IIFs are walked recursively, so every leaf operand must qualify for the whole
			// expression to qualify.
			b1 = checkIIFOperands(child1);
		}
		else
		{
			String format = (String) child1.getPropertyValue("FORMAT_STRING"); //$NON-NLS-1$
			if ("#".equals(format)) //$NON-NLS-1$
			{
				b1 = true;
			}

			if (child1.isOfCategories(new int[] {
				OLAPNodeTypeEnum.MDX_COUNT,
				OLAPNodeTypeEnum.MDX_RANK }))
			{

				b1 = true;
			}

			// Returns early so the second operand is not examined once the first fails.
			if (!b1)
			{
				return false;
			}
		}

		boolean b2 = false;
		// check 2nd operand
		IXQEQueryNode child2 = node.getChild(2);
		if (child2.isOfCategory(OLAPNodeTypeEnum.MDX_NUMERIC_IIF))
		{
			b2 = checkIIFOperands(child2);
		}
		else
		{
			String format = (String) child2.getPropertyValue("FORMAT_STRING"); //$NON-NLS-1$
			if ("#".equals(format)) //$NON-NLS-1$
			{
				b2 = true;
			}

			if (child2.isOfCategories(new int[] {
				OLAPNodeTypeEnum.MDX_COUNT,
				OLAPNodeTypeEnum.MDX_RANK }))
			{

				b2 = true;
			}

			if (!b2)
			{
				return false;
			}
		}

		// Both flags are true here whenever this line is reached, since each failing branch has
		// already returned.
		if (b1 && b2)
		{
			return true;
		}
		return false;
	}
}
