package com.norbevia.xqe.ast.rqp;

import com.norbevia.xqe.query.engine.PlanningEnvironment;

//
// This class represends a single sort item in a sort list. 
//
public class RQPSortItem extends RQPNode
{	
    	// property names
	public static final String PROP_STRING_SORTORDER = "sortOrder";
	/**
	 * The sort order property is not set to this value by create; it is stored exactly as the
	 * caller passes it, even when null.
	 */
	public static final String RQP_DEFAULT_SORT = "ascending";
	public static final String PROP_STRING_VALUESETNAME = "valueSetName";
	public static final String PROP_EXPLICIT_SORT = "explicitSort";
	public static final String PROP_LEVEL_KEY = "levelKey";
	
	// Creates a sort item with the given sort order and a self reference to the data item
	public static RQPSortItem create(PlanningEnvironment env, String refDataItem, String sortAttribute)
	{
		// The factory is asked for type 801019, the same code getType returns, so the cast to
		// RQPSortItem relies on the two staying equal.
		RQPSortItem sort = (RQPSortItem)env.getNodeFactory().createNode(RQPNodeTypeEnum.RQPSORTITEM);
		sort.setPropertyValue(PROP_STRING_SORTORDER,sortAttribute);

		// The data item self reference is added as the first child;
		// RQPSortList.findDataItemSelfRef reads child 0 on that assumption.
		RQPDataItemSelfRef dataItemSelfRef = RQPDataItemSelfRef.create(env, refDataItem);
		sort.addChild(dataItemSelfRef);

		return sort;
	}

	RQPSortItem()
	{
	}

	@Override
	public int getType()
	{
		// This type code must match the one passed to the node factory in create.
		return RQPNodeTypeEnum.RQPSORTITEM;
	}
	
	public String getSortOrder()
	{
		return (String)getPropertyValue(PROP_STRING_SORTORDER);
	}

	public void setSortOrder(String order)
	{
		setPropertyValue(PROP_STRING_SORTORDER,order);
	}

	public String getValueSetNameProperty()
	{
		return (String)getPropertyValue(PROP_STRING_VALUESETNAME);
	}

	public void setValueSetNameProperty(String valueSetName)
	{
		setPropertyValue(PROP_STRING_VALUESETNAME , valueSetName);
	}

}
