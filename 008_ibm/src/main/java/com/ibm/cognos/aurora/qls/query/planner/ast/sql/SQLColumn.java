/*
 * Column reference node that adds model metadata to the identifier behaviour it inherits: a data
 * item, a model node, a list of nodes as a hierarchy, and an axis-node map. Each is stored as a
 * node property under its own private key and read back with a cast. A getter therefore returns
 * whatever the matching setter last stored.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.sql;

import com.ibm.cognos.aurora.api.model.IDataItem;
import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.cognos.aurora.qls.query.execution.relational.SQLEmitter;
import com.ibm.cognos.aurora.qls.query.queryspec.AxisNodeMap;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

import java.util.List;

public class SQLColumn extends SQLIdentifier {

	private static final String PROPERTY_DATAITEM = "dataItem";
	private static final String PROPERTY_NODE = "node";
	private static final String PROPERTY_HIERARCHY = "hierarchy";
	private static final String PROPERTY_AXIS_NODE_MAP = "map";

	@Override
	public int getType() {
		return QueryNodeTypeEnum.SQLCOLUMN;
	}

	public void setDataItem(IDataItem dataItem) {
		setPropertyValue(PROPERTY_DATAITEM, dataItem);
	}

	public IDataItem getDataItem() {
		return (IDataItem) getPropertyValue(PROPERTY_DATAITEM);
	}

	public void setNode(INode node) {
		setPropertyValue(PROPERTY_NODE, node);
	}

	public INode getNode() {
		return (INode) getPropertyValue(PROPERTY_NODE);
	}
	/**
	 * The cast is unchecked because the property is stored untyped; setHierarchy stores a
	 * List<INode> under this key.
	 */
	@SuppressWarnings("unchecked")
	public List<INode> getHierarchy() {
		return (List<INode>) getPropertyValue(PROPERTY_HIERARCHY);
	}
	public void setHierarchy(List<INode> hierarchy) {
		setPropertyValue(PROPERTY_HIERARCHY, hierarchy);
	}
	public void setAxisNodeMap(AxisNodeMap map) {
		setPropertyValue(PROPERTY_AXIS_NODE_MAP, map);
	}
	public AxisNodeMap getAxisNodeMap() {
		return (AxisNodeMap)getPropertyValue(PROPERTY_AXIS_NODE_MAP);
	}

	@Override
	public void accept(SQLEmitter visitor) {
		visitor.visit(this);
	}

}
