package com.norbevia.xqe.transformation.v5exptomdxexp;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.BaseProperty;
import com.norbevia.xqe.ast.olap.MDXStringConstant;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5RoleValueFunction;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * Converts V5RoleValueFunction to a TNodeProjProperty.
 */
public final class ConvertV5RoleValueToTNodePrjProperty extends AbstractV5ToCogMDXTransformation
{
	
	private static final String THE_TRANSFORMATION_IS_NOT_APPLICABLE = "The transformation is not applicable."; //$NON-NLS-1$

	/**
	 * Ctor.
	 */
	public ConvertV5RoleValueToTNodePrjProperty()
	{
		mName = "Convert a V5RoleValueFunction node into a TNodeProjProperty node.";  //$NON-NLS-1$
		mPassNumbers = new int [] {3};
		mTypes = new int [] 
             {
				 V5ExpNodeTypeEnum.V5_EXP_ROLEVALUE_FCN
			 };
	}

	/**
	 * Converts a V5RoleValueFunction node into a TNodeProjProperty.
	 * 
	 * @param node The V5RoleValueFunction node to convert into a TNodeProjProperty.
	 * @param planningEnvironment The XQE planning environment.
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment planningEnvironment)
	{
		IXQENodeFactory nodeFactory = planningEnvironment.getNodeFactory();
		V5RoleValueFunction rvFunc = (V5RoleValueFunction)node;
		RoleTypeEnum roleType = rvFunc.getRoleType();
        MDXStringConstant propertyNameNode = (MDXStringConstant) node.getChild(0);
        String propertyName = propertyNameNode.getConstantValue();

        // Detach the axis from node.
		AbstractMDXNode theAxisSet = (AbstractMDXNode)node.detachChild(1);
		
		IQueryItem propertyMetadata = rvFunc.getPropertyMetadata();
		// Metadata lookup by role name is only tried for roles that bind directly from metadata;
		// other roles bind by role below.
		if (propertyMetadata == null && (roleType == RoleTypeEnum.MEMBER_CUSTOM_PROPERTY
										|| roleType == RoleTypeEnum.BUSINESS_KEY
										|| roleType.getDataType() == null))
			propertyMetadata = ConvertV5RoleValueToMDXProperties.bindV5RoleValueMetadataProperty(rvFunc, propertyName, theAxisSet);
		if (propertyMetadata == null)
		{
			// Custom properties have no role-based binding, so lacking metadata they are invalid.
			if (roleType == RoleTypeEnum.MEMBER_CUSTOM_PROPERTY)
				throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidRole, propertyName);
		}
		
		// A member-category axis is wrapped in a new set node so the projected property always
		// applies to a set.
		if (theAxisSet.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER))
		{
			AbstractMDXNode set = (AbstractMDXNode) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET);
			theAxisSet.insertParent(set);
			theAxisSet = set;
		}

		// Create the property node.
		BaseProperty baseProp = (BaseProperty)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_BASE_PROPERTY);
		if (propertyMetadata != null)
		{
			baseProp.bind(propertyMetadata);
		}
		else
		{
			String mdxName = rvFunc.getMDXName();
			
			// Roles without an MDX name and without an MDX keyword fall back to the member unique
			// name; custom properties are excluded because they are handled above.
			if (mdxName == null && roleType != RoleTypeEnum.MEMBER_CUSTOM_PROPERTY && roleType.toMDXKeyword() == null)
				// Fall back to the member unique name when the role has no MDX name.
				mdxName = "MEMBER_UNIQUE_NAME";
			baseProp.bind(rvFunc.getRoleType(), rvFunc.getDataType(), mdxName);
		}
		
		IXQEQueryNode prjPropertyNode = nodeFactory.createNode(OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY);
		prjPropertyNode.addChild(theAxisSet);
		prjPropertyNode.addChild(baseProp);
		// Under a data item reference, the referenced RSAPI data item must carry a data type; a
		// missing one stops planning with an exception.
		if (rvFunc.getParent().getType() == V5NodeTypeEnum.DATAITEMREF)
		{
	        // Refuse the conversion when the referenced data item has no data type.
			RSAPIDataItem refDataItem = (RSAPIDataItem) ((V5DataItemRef)rvFunc.getParent()).getPropertyValue("RSAPIRefDataItem"); //$NON-NLS-1$
			if(refDataItem.getDataType() == null)
				throw new IllegalStateException();
		}
		

		// The rollup aggregate is copied from the replaced node after the exchange, so the new
		// property node aggregates the same way.
		node.getParent().exchangeChildNode(node, prjPropertyNode); 
        ((AbstractMDXNode)prjPropertyNode).setRollupAggregate(((V5SimpleNode)node).getRollupAggregate());             
	}
	
	/**
	 * Evaluates whether the target V5RoleValueFunction node can be converted 
	 *   to a TNodeProjProperty node.
	 * 
	 * @param node The V5RoleValueFunction node to within an V5ValueSet node.
	 * @param planningEnvironment The XQE planning environment.
	 * 
	 * @return True if the V5RoleValueFunction can be converted to a TNodeProjProperty,
	 *           false otherwise.
	 */
	@Override
	public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment planningEnvironment)
	{
		XQETrace xqeTrace = planningEnvironment.getTrace();
		// Invoke parent class condition.
		//
		if (!super.passesQueryCondition(node, planningEnvironment))
		{
			traceQueryCondition(false, THE_TRANSFORMATION_IS_NOT_APPLICABLE, xqeTrace);
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Evaluates whether the target V5RoleValueFunction node can be converted 
	 *   to a TNodeProjProperty node.
	 * 
	 * @param node The V5RoleValueFunction node to within an V5ValueSet node.
	 * @param planningEnvironment The XQE planning environment.
	 * 
	 * @return True if the V5RoleValueFunction can be converted to a TNodeProjProperty,
	 *           false otherwise.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment planningEnvironment)
	{
		XQETrace xqeTrace = planningEnvironment.getTrace();
		V5RoleValueFunction rvFunc = (V5RoleValueFunction)node;
		StringBuilder debugMsg = null;
		if (xqeTrace.getTraceLevel() != 0)
			debugMsg = new StringBuilder();
		
		// Validate the V5RoleValueFunction node.
		//
		boolean result = ConvertV5RoleValueToMDXProperties.validateV5RoleValueFunction(rvFunc, debugMsg);
		if (xqeTrace.getTraceLevel() != 0)
			traceNodeCondition(result, debugMsg.toString(), xqeTrace);
		if (!result)
			return false;
		
		// This is the complement of the MDX properties conversion: it applies only on doNotCreate,
		// and neither applies on wait.
		result = (ConvertV5RoleValueToMDXProperties.doCreateMDXProperty(rvFunc, debugMsg) 
				     == ConvertV5RoleValueToMDXProperties.Result.doNotCreate);
		
		if (xqeTrace.getTraceLevel() != 0)
		{
			traceNodeCondition(result, debugMsg.toString(), xqeTrace);
	    	if (result)
				traceNodeCondition(result, "The transformation is applicable.", xqeTrace); //$NON-NLS-1$
			else
				traceNodeCondition(result, THE_TRANSFORMATION_IS_NOT_APPLICABLE, xqeTrace);
		}
    	
    	return result;
	}

}
