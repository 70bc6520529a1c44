/*
 * Keeps a rowset name and a column name for each projection index, plus a Boolean flag for moving
 * or running functions, all held as node properties under fixed keys. The register methods create
 * each map on first use, so the getters return null until something has been registered.
 */
package com.norbevia.xqe.ast.rqp;

import java.util.HashMap;
import java.util.Map;

/**
 * Contains the complete projection for a query
 */
public class RQPProjectionList extends RQPNode {
	public static final String PROP_MAP_ROWSETNAME = "rowSetNames";
	public static final String PROP_MAP_COLUMNNAME = "columnNames";

	public static final String PROP_HAS_MOVING_RUNNING_FUNCTION = "hasMovingRunningFunction";

	//
	// Constructors
	//

	RQPProjectionList() {
		// nothing to do
	}

	//
	// Methods
	//

	// from IXQEQueryNode
	@Override
	public int getType() { return RQPNodeTypeEnum.RQPPROJECTIONLIST; }

	@SuppressWarnings("unchecked")
        public Map<Integer, String> getRowsetNames() {
		// The cast is unchecked, so this key must only ever hold an Integer-to-String map.
		Map<Integer, String> rowsetNames = (Map<Integer, String>) getPropertyValue(PROP_MAP_ROWSETNAME);
		return rowsetNames;
	}
	
	@SuppressWarnings("unchecked")
        public Map<Integer, String> getColumnNames() {
		Map<Integer, String> columnNames = (Map<Integer, String>) getPropertyValue(PROP_MAP_COLUMNNAME);
		return columnNames;
	}
	
	public void registerRowsetName(int projectionIndex, String rowsetName) {
		Map<Integer, String> rowsetNames = getRowsetNames();
		// The map is created on first use; a repeated index replaces the earlier name because
		// HashMap.put overwrites.
		if (rowsetNames == null) {
			rowsetNames = new HashMap<Integer, String>();
			setPropertyValue(PROP_MAP_ROWSETNAME, rowsetNames);
		}
		
		rowsetNames.put(projectionIndex, rowsetName);
	}
	
	public void registerColumnName(int projectionIndex, String columnName) {
		Map<Integer, String> columnNames = getColumnNames();
		if (columnNames == null) {
			columnNames = new HashMap<Integer, String>();
			setPropertyValue(PROP_MAP_COLUMNNAME, columnNames);
		}
		
		columnNames.put(projectionIndex, columnName);
	}
	
	public void registerRowsetNameAndColumnName(int projectionIndex, String rowsetName, String columnName)
	{
		// Skipping when either name is null keeps the two maps in step, so this method never adds
		// an index to only one of them.
		if ((null == rowsetName) || (null == columnName)) {
			return;
		}
		registerRowsetName(projectionIndex, rowsetName);
		registerColumnName(projectionIndex, columnName);
	}

	/**
	 * Returns null if the flag was never set, which differs from false.
	 */
	public Boolean getHasMovingRunningProperty() {
		Boolean value = (Boolean) getPropertyValue(PROP_HAS_MOVING_RUNNING_FUNCTION);
		return value;
	}
	
	public void setHasMovingRunningProperty(Boolean value) {
		setPropertyValue(PROP_HAS_MOVING_RUNNING_FUNCTION, value);
	}
}
