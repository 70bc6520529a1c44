/*
 * Reads the values of an executed SAPRFCInvocation row by row. The constructor captures the
 * function's import, export and table parameter lists and takes the row count from the first table
 * parameter. Callers check hasData, call fetchField for each SAPRFCMetadata, then nextRow; import
 * and export values do not depend on the row position, while table values are read at
 * currentRowNo.
 */
package com.norbevia.xqe.data.providers.relational.erp.sap.client;

import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import java.util.List;

public class SAPRFCInvocationReader implements SAPConstants {
	

	private JCoParameterList importParameters;
	private JCoParameterList exportParameters;
	private JCoParameterList tableParameters;
	
	private int totalRows = 0;
	private int currentRowNo = 0;

	protected SAPRFCInvocationReader(SAPRFCInvocation rfcinv, List<SAPRFCMetadata> selectedFields) {
		JCoFunction data = rfcinv.getData();
		if (data != null) {			
			this.importParameters = data.getImportParameterList();
			this.tableParameters = data.getTableParameterList();
			this.exportParameters = data.getExportParameterList();
			parseFields();
		} else {
			// With no executed function, starting past row 0 makes hasData false from the start,
			// since 0 rows are counted.
			this.currentRowNo = 1;
		}
	}

	/**
	 * Only table index 0 sets the row count; other tables are read at the same index, and
	 * getTableParameterValue returns null once that index passes their own size.
	 */
	private void parseFields() {
		if (this.tableParameters != null) {
			JCoTable table = this.tableParameters.getTable(0);
			if(table != null)
				this.totalRows = table.getNumRows();
		} 
	}

	/**
	 * Row 0 always counts as available, so a call with no table rows still yields one row for its
	 * import and export values. For example totalRows 3 allows rows 0, 1 and 2, while totalRows 0
	 * allows only row 0.
	 */
	protected boolean hasData() {
		return (this.currentRowNo == 0 || this.currentRowNo < this.totalRows);
	}

	protected boolean nextRow() {
		this.currentRowNo++;
		return this.hasData();
	}

	protected JCoField fetchField(SAPRFCMetadata queriedField) {
		
		JCoField field = null;
		if (queriedField.isImportParameter()) {
							
			if (this.importParameters != null) {
				 field = getRFCField(importParameters, queriedField);
			}
		} else if(queriedField.isExportParameter()) {
			if(this.exportParameters != null){
				 field = getRFCField(exportParameters, queriedField);
			}			
		} else if (queriedField.isTableParameter()) {
			field = getTableParameterValue(queriedField);
		}
		return field;		
	}
	
	private JCoField getRFCField(JCoParameterList parameterList, SAPRFCMetadata saprfcfield) {
		JCoField field = null;
		if(parameterList != null) {
			String fieldname = saprfcfield.getFieldName();
			if(saprfcfield.isStructureParameter()) {
				JCoStructure structure = parameterList.getStructure(saprfcfield.getStructureName());
				field = SAPUtil.getField(structure.getFieldIterator(), fieldname);
			} else {
				field = SAPUtil.getField(parameterList.getFieldIterator(), fieldname);
			}
		}
		return field;
	}

	private JCoField getTableParameterValue(SAPRFCMetadata rfcfield) {
		JCoField field = null;
		String tablename = rfcfield.getTableName();
		String fieldname = rfcfield.getFieldName();
		JCoTable table = this.tableParameters.getTable(tablename);
		// The bounds check makes a table shorter than the current row give a null field instead of
		// an error from setRow.
		if (table != null && this.currentRowNo < table.getNumRows()) {
			table.setRow(this.currentRowNo);
			field = SAPUtil.getField(table.getFieldIterator(), fieldname);
		}
			
		return field;
	 }

}
