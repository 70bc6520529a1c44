/*
 * Query node for show-all processing that keeps a sub query set and an array of data items as
 * optional properties and finds its edge rule among its child nodes. Passing null to either setter
 * removes the property instead of storing null.
 */
package com.norbevia.xqe.ast.localprocessing.v5;

import com.norbevia.xqe.ast.XQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.rsapi.RSAPIDataItem;

public class V5ShowAll extends XQEQueryNode {
	public static final String SUB_QUERY_SET = "subQuerySet";

	private static final String ORIGINAL_RSAPI_DATA_ITEM_ARRAY = "originalRSAPIDataItemArray";

	@Override
	public int getType() {
		return LocalProcessingNodeTypeEnum.V5_SHOW_ALL;
	}

	@Override
	public boolean isOfCategory(int category) {
		if (category == LocalProcessingNodeTypeEnum.V5_SHOW_ALL)
			return true;
		return super.isOfCategory(category);
	}

	/**
	 * Examines only the first V5_SHOW_ALL_RULE child and returns it when its edge ordinal equals
	 * edgeNum, otherwise null. That rule's ordinal must be set, because it is unboxed here.
	 */
	public V5ShowAllRule getShowAllRule(int edgeNum) {
		V5ShowAllRule queryNode = (V5ShowAllRule) getFirstChildByType(LocalProcessingNodeTypeEnum.V5_SHOW_ALL_RULE);
		if (null != queryNode && queryNode.getEdgeOrdinal().intValue() == edgeNum) {
			return queryNode;
		} else {
			return null;
		}
	}

	public V5QuerySet getSubQuerySet() {
		return (V5QuerySet) getPropertyValue(SUB_QUERY_SET);
	}

	public void setSubQuerySet(V5QuerySet subQuerySet) {
		if (null == subQuerySet) {
			removeProperty(SUB_QUERY_SET);
		} else {
			setPropertyValue(SUB_QUERY_SET, subQuerySet);
		}
	}

	/**
	 * Returns the array last stored; after setOriginalRSAPIDataItemArray(null) the property is
	 * removed.
	 */
	public RSAPIDataItem[] getOriginalRSAPIDataItemArray() {
		return (RSAPIDataItem[]) getPropertyValue(ORIGINAL_RSAPI_DATA_ITEM_ARRAY);
	}

	public void setOriginalRSAPIDataItemArray(RSAPIDataItem[] originalRSAPIDataItemArray) {
		if (null == originalRSAPIDataItemArray) {
			removeProperty(ORIGINAL_RSAPI_DATA_ITEM_ARRAY);
		} else {
			setPropertyValue(ORIGINAL_RSAPI_DATA_ITEM_ARRAY, originalRSAPIDataItemArray);
		}
	}
}
