package com.norbevia.xqe.transformation.v5exptomdxexp.rsapicompensation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.data.types.MemberType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIUsage;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

/**
 * Update the RSAPI usage and data type of a CogMDX group's data items from fact to identifier
 * with member data type.
 */
final public class UpdateRSAPIDataTypeForCogMDXGroup extends Transformation
{
	/**
	 * Property key marking that the update has been applied to a node.
	 */
	static public final String RSAPI_DATA_TYPE_AND_USAGE_UPDATED = "rsapiDataTypeAndUsageUpdated"; //$NON-NLS-1$

	/**
	 * Constructor for the transformation.
	 */
	public UpdateRSAPIDataTypeForCogMDXGroup()
	{

		mName = "Update RSAPI expression usage to identifier when within a CogMDX Group."; //$NON-NLS-1$

		mPassNumbers = new int[] { 4 };

		mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_GROUP };
	}

	/**
	 * Update related RSAPI data usage and / or data type.
	 *
	 * @param node the node to be updated.
	 * @param environment the planning environment
	 */
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		// The cast relies on mTypes limiting this transformation to type 1027 nodes.
		CogMDXGroup group = (CogMDXGroup) node;
		List<RSAPIDataItem> rsapiRefDataItems = group.getRSAPIDataItemList();
		// Only items with FACT usage change. They become identifier usage with member data type,
		// and all other items are left as they are.
		for (RSAPIDataItem rsapiRefDataItem : rsapiRefDataItems)
		{
			if (rsapiRefDataItem.getUsage() == RSAPIUsage.FACT)
			{
				rsapiRefDataItem.setDataType(MemberType.MEMBERTYPE);
				rsapiRefDataItem.setUsage(RSAPIUsage.IDENTIFIER);
			}
		}
		//Mark to just apply once against this query node
		node.setPropertyValue(RSAPI_DATA_TYPE_AND_USAGE_UPDATED, Boolean.TRUE);
	}

	/** 
	 * Apply the transform only if a related RSAPI data item "usage" property is set to "fact"
	 * and the transform has not been applied yet.
	 * 
	 * @param node the node to be updated.
	 * @param environment the planning environment
	 * @return true if the node pass query condition.
	 */
	public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		// The comparison is by identity with Boolean.TRUE, which matches the value stored in
		// apply.
		if (node.getPropertyValue(RSAPI_DATA_TYPE_AND_USAGE_UPDATED) == Boolean.TRUE)
		{
			traceQueryCondition(false, "The RSAPI usage and data type does not need to be updated.", trace); //$NON-NLS-1$               
			return false;
		}
		CogMDXGroup group = (CogMDXGroup) node;
		List<RSAPIDataItem> rsapiRefDataItems = group.getRSAPIDataItemList();
		// An empty item list falls through to the failing trace. A single FACT item is enough to
		// pass.
		for (RSAPIDataItem rsapiRefDataItem : rsapiRefDataItems)
		{
			if (rsapiRefDataItem.getUsage() == RSAPIUsage.FACT)
			{
				traceQueryCondition(true, "The RSAPI usage and data type need to be updated.", trace); //$NON-NLS-1$               
				return true;
			}
		}
		traceQueryCondition(false, "The related RSAPI usage not set as fact.", trace); //$NON-NLS-1$
		return false;
	}

}
