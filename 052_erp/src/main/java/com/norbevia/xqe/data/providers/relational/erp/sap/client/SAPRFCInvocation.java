/*
 * Collects the inputs for one RFC call: the function name, import parameters kept in insertion
 * order, and for each table parameter a list of row filters, each row a map from column to value.
 * After execution the JCoFunction is stored with setData so SAPRFCInvocationReader can read the
 * results. The getters return unmodifiable views, so entries are added only through the add
 * methods.
 */
package com.norbevia.xqe.data.providers.relational.erp.sap.client;

import com.sap.conn.jco.JCoFunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SAPRFCInvocation implements SAPConstants {
	
	/**
	 * One row of a table parameter; a later filter on the same column replaces the earlier value.
	 */
	public static final class RFCTableRowFilter {
		private final Map<String, String> colFilters;

		protected RFCTableRowFilter() {
			colFilters = new HashMap<String, String>();
		}

		public void addColumnFilter(String colname, String value) {
			this.colFilters.put(colname, value);
		}
				
		public void addColumnFilters(Map<String, String> colfilters) {
			this.colFilters.putAll(colfilters);
		}
		
		public Map<String, String> getColumFilters() {
			return Collections.unmodifiableMap(this.colFilters);
		}

	}

	protected static RFCTableRowFilter getRFCTableRowFilter() {
		return new RFCTableRowFilter();
	}

	private final String rfc;
	private final Map<String, String> importParams;
	private final Map<String, List<RFCTableRowFilter>> tableParams;
	private JCoFunction data;

	public SAPRFCInvocation(String rfc) {
		this.rfc = rfc;
		this.importParams = new LinkedHashMap<String, String>();
		this.tableParams = new LinkedHashMap<String, List<RFCTableRowFilter>>();
	}

	public void addImportParam(String name, String value) {
		this.importParams.put(name, value);
	}
	
	public void addImportParams(Map<String, String> params) {
		this.importParams.putAll(params);
	}
	
	/**
	 * Each call creates a new single-column row, so two calls for the same table give two rows
	 * rather than one row with two columns. The table name is the text before the first space of
	 * colname, and the full colname is kept as the column key; colname must contain a space, since
	 * indexOf then returns -1 and substring throws.
	 */
	public void addRowFilter(String colname, String colvalue) {
		String tblName = getTableName(colname);
		List<RFCTableRowFilter> tblrows = this.tableParams.get(tblName);
		RFCTableRowFilter rowFilter = new RFCTableRowFilter();
		rowFilter.addColumnFilter(colname, colvalue);
		if (tblrows == null) {
			List<RFCTableRowFilter> tablerows = new ArrayList<RFCTableRowFilter>(
					1);
			tablerows.add(rowFilter);
			this.tableParams.put(tblName, tablerows);
		} else {
			tblrows.add(rowFilter);
		}
	}
	
	/**
	 * Merges rows by position: incoming row i adds its columns to existing row i, and incoming
	 * rows beyond the existing count are appended. For example existing [A, B] and incoming [C, D,
	 * E] become [A+C, B+D, E]. A table not yet present stores the incoming list object itself, so
	 * later additions to that table also land in the caller's list.
	 */
	public void addTableRowFilters(Map<String, List<RFCTableRowFilter>> tableparameters) {
		for (Map.Entry<String, List<RFCTableRowFilter>> entry : tableparameters.entrySet()) {
			String tableName = entry.getKey();
			List<RFCTableRowFilter> rows = entry.getValue();
			List<RFCTableRowFilter> targetTableRows = this.tableParams.get(tableName);
			if (targetTableRows == null) {
				this.tableParams.put(tableName, rows);
				continue;
			}
			int rowIndex = 0;
			for (RFCTableRowFilter targetRow : targetTableRows) {
				if(rowIndex < rows.size()) {
					RFCTableRowFilter trow = rows.get(rowIndex);
					targetRow.addColumnFilters(trow.getColumFilters());
					rowIndex++;
				}
			}
			for(; rowIndex < rows.size(); rowIndex++) {
				RFCTableRowFilter trow = rows.get(rowIndex);
				targetTableRows.add(trow);
			}
		}
	}
	
	private String getTableName(String colname) {
		int i = colname.indexOf(" ");
		return colname.substring(0, i);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("importParams=");
		sb.append(this.importParams.toString());
		sb.append(" tableParams = {");
		// The row counter keeps running across tables instead of restarting at 1 for each table.
		int i = 1;
		for (Map.Entry<String, List<RFCTableRowFilter>> ent : this.tableParams
				.entrySet()) {
			String tableName = ent.getKey();
			List<RFCTableRowFilter> rows = ent.getValue();
			sb.append(" Table = ");
			sb.append(tableName);
			sb.append(" [");
			for (RFCTableRowFilter row : rows) {
				sb.append(" row");
				sb.append(i++);
				sb.append(" = ");
				sb.append(row.colFilters);
			}
			sb.append(" ]");
		}
		sb.append(" }");

		return sb.toString();
	}

	public Map<String, String> getImportParams() {
		return Collections.unmodifiableMap(this.importParams);
	}

	public Map<String, List<RFCTableRowFilter>> getTableParams() {
		return Collections.unmodifiableMap(this.tableParams);			
	}

	public String getRfc() {
		return this.rfc;
	}

	/**
	 * Set once the function has run; the reader's constructor treats a null value as no result.
	 */
	protected void setData(JCoFunction data) {
		this.data = data;
	}

	protected JCoFunction getData() {
		return data;
	}

	protected String getImportParameterValue(String name) {
		return this.importParams.get(name);
	}
}
