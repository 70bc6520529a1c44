package com.norbevia.xqe.transformation.v5exptomdxexp.msas2000;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXProperties;
import com.norbevia.xqe.ast.olap.MDXStrToValueFunction;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.provider.ProviderTransformation;

/**
 * Converts numeric properties used in value expressions by wrapping them in a StrToValue function.
 */
public final class ConvertPropertyTypes extends ProviderTransformation
{
	/**
	 * Constructor
	 */
	public ConvertPropertyTypes()
	{
		// The only provider this transformation matches is "XO". The base class compares it
		// against the query's data source type.
		super(new String[]{"XO"});   //$NON-NLS-1$

		mName = "Convert property types for MSAS";   //$NON-NLS-1$
		mPassNumbers = new int[]{3};
		mTypes = new int[]{OLAPNodeTypeEnum.COGMDX_PROPERTIES};
	}

	/**
	 * Apply the transformation.
	 *
	 * @param node The node on which to apply the transformation.
	 * @param environment Planning environment
	 */
	public void apply(
			IXQEQueryNode node,
			PlanningEnvironment environment)
	{
		// The node is a property node whose checks passed in passesNodeCondition.
		IXQENodeFactory factory = environment.getNodeFactory();
		// Create an MDXStrToValue node and insert it as the parent of the property
		MDXStrToValueFunction strtoval = (MDXStrToValueFunction) factory.createNode(OLAPNodeTypeEnum.MDX_STRTOVALUE);
		// The new function node sits between the property and its value-expression parent. On a
		// later pass the parent check sees category 1155 and stops a second wrap.
		node.insertParent(strtoval);
	}
	
	/**
	 * Can the transformation pass the condition 
	 *
	 * @param node The node on which to apply the transformation.
	 * @param environment Planning environment
	 * @return true if can applied on the node
	 */
	public boolean passesNodeCondition(
			IXQEQueryNode node,
			PlanningEnvironment environment)
	{
		// Checks run in a fixed order. The provider match comes first, and each failing check is
		// traced with a reason.
		XQETrace trace = environment.getTrace();
		
		// assure that the provider is MSAS2000
		if (!super.passesNodeCondition(node, environment))
		{
			return false;
		}
		// Validate the children before inspecting the first one.
		node.throwOnInvalidChildCategories();
		// Only the first child is inspected, after throwOnInvalidChildCategories has rejected bad
		// child categories.
		if (node.getChild(0).getType() != OLAPNodeTypeEnum.MDX_BASE_PROPERTY)
		{
			traceNodeCondition(false,"The property is not a base property.",trace); //$NON-NLS-1$
			return false;
		}
		// Do nothing if property is not a numeric type
		if (!((CogMDXProperties) node).isNumericProperty())
		{
			traceNodeCondition(false,"Property is not a numeric type, no need to convert.",trace); //$NON-NLS-1$
			return false;
		}
		// we only need to apply once.
		if (node.getParent().isOfCategory(OLAPNodeTypeEnum.MDX_STRTOVALUE))
		{
			traceNodeCondition(false,"Transformation already applied, no need to convert.",trace); //$NON-NLS-1$
			return false;
		}
		// Only need to change the type when the property is used within a value expression.
		else if (!node.getParent().isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION))
		{
			traceNodeCondition(false,"The property is not used in a value expression.",trace); //$NON-NLS-1$
			return false;
		}
		
		traceNodeCondition(true,"Property type must be converted.",trace);  //$NON-NLS-1$
		return true;
	}

}
