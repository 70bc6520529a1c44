package com.norbevia.xqe.ast.localprocessing.v5;

import com.norbevia.xqe.ast.XQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;

/**
 * A show-all rule for one edge, identified by its edge ordinal and an optional data item name.
 * 
 */
public class V5ShowAllRule extends XQEQueryNode {

	/**
	 * The edge ordinal.
	 */
	private static final String EDGE_ORDINAL = "edgeOrdinal";
	
	/**
	 * The data item name.
	 */
	private static final String DATA_ITEM_NAME = "dataItemName";

	public V5ShowAllRule() {
		super();
	}

	@Override
	public int getType() {
		return LocalProcessingNodeTypeEnum.V5_SHOW_ALL_RULE;
	}

	@Override
	public boolean isOfCategory(int category) {
		if (category == LocalProcessingNodeTypeEnum.V5_SHOW_ALL_RULE)
			return true;
		return super.isOfCategory(category);
	}

	/**
	 * Stored autoboxed. getEdgeOrdinal returns null until this is called.
	 */
	public void setEdgeOrdinal(int num)
	{
		setPropertyValue(EDGE_ORDINAL, num);
	}
	
	/**
	 * A null or empty name removes the property, so the getter returns null in both cases.
	 */
	public void setDataItemName(String dataItemName) {
		if (dataItemName == null || dataItemName.isEmpty()) {
			removeProperty(DATA_ITEM_NAME);
		} else {
			setPropertyValue(DATA_ITEM_NAME, dataItemName);
		}
	}
	
	public Integer getEdgeOrdinal()
	{
		return (Integer)getPropertyValue(EDGE_ORDINAL);
	}
	
	public String getDataItemName() {
		return (String) getPropertyValue(DATA_ITEM_NAME);
	}
}
