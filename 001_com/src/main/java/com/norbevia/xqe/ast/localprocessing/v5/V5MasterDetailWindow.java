/*
 * Query node recording the setup for a master-detail restriction: three node ids (master, detail
 * and combined), an id for an XV5MasterDetailWindow and a reference to one, and a list of
 * parameter names. Each value is kept in the inherited property store under its own key. Setters
 * box the ints and getters cast them back. The int getters unbox the stored value, so each should
 * be called only after its matching setter.
 */
package com.norbevia.xqe.ast.localprocessing.v5;

import com.norbevia.xqe.ast.XQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.runtree.v5.XV5MasterDetailWindow;

import java.util.List;

/**
 * V5 XQE query node to restrict results based on Master Detail Relationship.
 * 
 */
public final class V5MasterDetailWindow extends XQEQueryNode {
	/**
	 * These are keys into the property store, and each setter and getter pair below must use the
	 * same key or the getter would miss the stored value.
	 */
	private static final String PROPERTY_MDW_NODEID_MASTER = "MasterDetailWindowNodeIdForMaster";

	private static final String PROPERTY_MDW_NODEID_DETAIL = "MasterDetailWindowNodeIdForDetail";

	private static final String PROPERTY_MDW_NODEID_COMBINED = "MasterDetailWindowNodeIdForCombined";

	private static final String PROPERTY_MDW_XNODEID = "MasterDetailWindowXNodeId";

	private static final String PROPERTY_MDW_XNODE = "MasterDetailWindowXNode";

	private static final String PROPERTY_PARAMETER_NAME = "MasterDetailParameterName";

	/**
	 * This is the return type of the node type
	 * 
	 * @return the type of the node
	 */
	@Override
	public int getType() {
		return LocalProcessingNodeTypeEnum.V5_MASTERDETAIL_WINDOW;
	}

	/**
	 * This method checks to see if the node is of the given category
	 * 
	 * @param category
	 * @return true if the node is of the given category
	 */
	@Override
	public boolean isOfCategory(int category) {
		if (category == LocalProcessingNodeTypeEnum.V5_MASTERDETAIL_WINDOW)
			return true;
		return super.isOfCategory(category);
	}

	public void setMasterDetailWindowNodeIDMaster(int id) {
		setPropertyValue(PROPERTY_MDW_NODEID_MASTER, id);
	}

	/**
	 * Unboxing fails if setMasterDetailWindowNodeIDMaster was never called. The same holds for the
	 * detail, combined and XNode id getters.
	 */
	public int getMasterDetailWindowNodeIDMaster() {
		return ((Integer) getPropertyValue(PROPERTY_MDW_NODEID_MASTER)).intValue();
	}

	public void setMasterDetailWindowNodeIDDetail(int id) {
		setPropertyValue(PROPERTY_MDW_NODEID_DETAIL, id);
	}

	public int getMasterDetailWindowNodeIDDetail() {
		return ((Integer) getPropertyValue(PROPERTY_MDW_NODEID_DETAIL)).intValue();
	}

	public void setMasterDetailWindowNodeIDCombined(int id) {
		setPropertyValue(PROPERTY_MDW_NODEID_COMBINED, id);
	}

	public int getMasterDetailWindowNodeIDCombined() {
		return ((Integer) getPropertyValue(PROPERTY_MDW_NODEID_COMBINED)).intValue();
	}

	public void setMasterDetailWindowXNodeID(int id) {
		setPropertyValue(PROPERTY_MDW_XNODEID, id);
	}

	public int getMasterDetailWindowXNodeID() {
		return ((Integer) getPropertyValue(PROPERTY_MDW_XNODEID)).intValue();
	}

	/**
	 * Keeps the run-tree node itself alongside its separately stored id; the two are set
	 * independently of each other.
	 */
	public void setMasterDetailWindowXNode(XV5MasterDetailWindow id) {
		setPropertyValue(PROPERTY_MDW_XNODE, id);
	}

	public XV5MasterDetailWindow getMasterDetailWindowXNode() {
		return (XV5MasterDetailWindow) getPropertyValue(PROPERTY_MDW_XNODE);
	}

	/**
	 * The unchecked cast assumes the stored value is the List<String> passed to
	 * setMasterDetailParameterName.
	 */
	public List<String> getMasterDetailParameterNames() {
		return (List<String>) getPropertyValue(PROPERTY_PARAMETER_NAME);
	}

	public void setMasterDetailParameterName(List<String> parameterNames) {
		setPropertyValue(PROPERTY_PARAMETER_NAME, parameterNames);
	}
}
