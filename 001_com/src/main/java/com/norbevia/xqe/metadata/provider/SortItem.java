package com.norbevia.xqe.metadata.provider;

import com.norbevia.xqe.metadata.ISortItem;

/**
 * Metadata object representing a sort item: the referenced object, its sort
 * order and its null placement.
 */
public class SortItem extends Metadata implements ISortItem {

	private NullPlacementType nullPlacement;
	private SortType sort;
	private String refObject;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getRefObject() {
		return this.refObject;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NullPlacementType getNullPlacement() {
		return this.nullPlacement;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SortType getSort() {
		return this.sort;
	}

	/**
	 * set refobject
	 * 
	 * @param refObj
	 */
	public void setRefObject(String refObj) {
		this.refObject = refObj;
	}

	/**
	 * set nullPlacement
	 * 
	 * @param nPlacement
	 */
	public void setNullPlacement(NullPlacementType nPlacement) {
		this.nullPlacement = nPlacement;
	}

	/**
	 * @param sortType
	 */
	public void setSort(SortType sortType) {
		this.sort = sortType;
	}

}
