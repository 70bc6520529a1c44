/*
 * Splits a field name produced by getRFCTableFields into its parameter kind, its structure or
 * table name, and the bare field name that SAPRFCInvocationReader uses to locate the value. The
 * setters let callers override any parsed part afterwards.
 */
package com.norbevia.xqe.data.providers.relational.erp.sap.client;

public class SAPRFCMetadata implements SAPConstants {

	private String fieldName;
	private String structureName;
	private String tableName;
	private boolean tableParameter;
	private boolean importParameter;
	private boolean exportParameter;
	private boolean structureParameter;

	public SAPRFCMetadata(String name) {
		this.fieldName = name;
		initialize(name);
	}

	/**
	 * Worked cases: "Import S F" becomes an import parameter of structure S with field F; "Export
	 * F" becomes a plain export field F; "T F G" becomes table T with field "F G", since for
	 * tables the rest is kept whole. Any prefix other than Import or Export counts as a table, and
	 * a name with no space sets no flags and stays the field name unchanged.
	 */
	private void initialize(String paramName) {
		int index = paramName.indexOf(" ");
		if (index > -1) {
			String prefix = paramName.substring(0, index);
			String paramWithoutPrefix = paramName.substring((prefix.length() + 1));
					
			if ("Import".equals(prefix))
				this.importParameter = true;
			else if ("Export".equals(prefix))
				this.exportParameter = true;
			else
				this.tableParameter = true;
			
			index = paramWithoutPrefix.indexOf(" ");
			if(this.tableParameter) {
				this.tableName = prefix;
				this.fieldName = paramWithoutPrefix;
			} else if (index > -1) {
				this.structureParameter = true;
				this.structureName = paramWithoutPrefix.substring(0, index);
				this.fieldName = paramWithoutPrefix.substring(structureName.length() + 1);
			} else {
				this.fieldName = paramWithoutPrefix;
			}
		}
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getStructureName() {
		return structureName;
	}

	public void setStructureName(String structureName) {
		this.structureName = structureName;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public boolean isTableParameter() {
		return tableParameter;
	}

	public void setTableParameter(boolean tableParameter) {
		this.tableParameter = tableParameter;
	}

	public boolean isImportParameter() {
		return importParameter;
	}

	public void setImportParameter(boolean importParameter) {
		this.importParameter = importParameter;
	}

	public boolean isExportParameter() {
		return exportParameter;
	}

	public void setExportParameter(boolean exportParameter) {
		this.exportParameter = exportParameter;
	}

	public boolean isStructureParameter() {
		return structureParameter;
	}

	public void setStructureParameter(boolean structureParameter) {
		this.structureParameter = structureParameter;
	}

}
