/*
 * Marks MDX property nodes so they are written with the keyword TYPED. passesNodeCondition accepts
 * a node only when the flag is not yet set, its first child is a base property and the property is
 * not a string; apply then only sets that flag on the node.
 */
package com.norbevia.xqe.transformation.olap.provider.msas.msas2005;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXProperties;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

final public class SetYukonPropertyKeyWord
		extends
			YukonTransformation
{
	public SetYukonPropertyKeyWord()
	{
		mName = "Set YK property keyWord TYPED"; //$NON-NLS-1$

		// Registered for pass 46 and for COGMDX_PROPERTIES nodes; both methods below cast the node
		// to CogMDXProperties.
		mPassNumbers = new int[] { 46 };
		mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_PROPERTIES };
	}

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.xqe.transformation.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode,
	 *      com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment env)
	{
		((CogMDXProperties) node).setWriteYKTypedKeyWord(true);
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

		// Checked first so that a node apply has already marked fails here and is not matched
		// again.
		boolean bWriteYKPropertyKeyWord = ((CogMDXProperties) node).isWriteYKTypedKeyWord();
		if (bWriteYKPropertyKeyWord)
		{
			traceNodeCondition(false, "YK property keyWord already applied.", trace); //$NON-NLS-1$
			return false;
		}

		// 1025: base property
		if (node.getChild(0).getType() != OLAPNodeTypeEnum.MDX_BASE_PROPERTY)
		{
			traceNodeCondition(false, "The property is not a base property.", trace); //$NON-NLS-1$
			return false;
		}

		// String or character properties keep the untyped form, so only the remaining base
		// properties reach the true result.
		if (((CogMDXProperties) node).isStringProperty())
		{
			traceNodeCondition(false,
					"Only non string (or character) properties need to use this key word.", trace); //$NON-NLS-1$
			return false;
		}

		traceNodeCondition(true, "YK property needs to use the keyWord 'TYPED'.", trace); //$NON-NLS-1$
		return true;
	}
}
