package com.norbevia.xqe.transformation.olap.aggregation_distribution;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXNumericPropertiesWrapper;
import com.norbevia.xqe.ast.olap.CogMDXProperties;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

public class WrapCogMDXPropertiesWhenNumeric extends Transformation
{
	public WrapCogMDXPropertiesWhenNumeric()
	{
		mName = "Wrap numeric MDXProperties";
		mPassNumbers = new int[]{27};
		mTypes = new int[]{OLAPNodeTypeEnum.COGMDX_PROPERTIES};
	}

	@Override
	public void apply(IXQEQueryNode inNode, PlanningEnvironment inEnvironment)
	{
		IXQENodeFactory xqeNodeFactory = inEnvironment.getNodeFactory();
		CogMDXNumericPropertiesWrapper xqeNumericPropertiesWrapper = (CogMDXNumericPropertiesWrapper)xqeNodeFactory.createNode(OLAPNodeTypeEnum.COGMDX_NUMERIC_PROPERTIES_WRAPPER);
		inNode.insertParent(xqeNumericPropertiesWrapper);
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode inNode, PlanningEnvironment inEnvironment)
	{
		XQETrace xqeTrace = inEnvironment.getTrace();

		// Once wrapped, the node's parent is the wrapper, so this check stops the same node from
		// being wrapped again on a later visit.
		if (inNode.getParent().getType() == OLAPNodeTypeEnum.COGMDX_NUMERIC_PROPERTIES_WRAPPER)
		{
			traceNodeCondition (false, "The property has already been wrapped.", xqeTrace);
			return false;
		}		
		// Properties that are not numeric keep their place without a wrapper.
		if (((CogMDXProperties)inNode).isNumeric())
		{
			traceNodeCondition(true, "The property is numeric.", xqeTrace);
			return true;
		}

		traceNodeCondition(false, "The property is not numeric.", xqeTrace);
		return false;
	}
}
