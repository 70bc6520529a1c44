/*
 * Describes, for each column label that JDBC DatabaseMetaData result sets use, the java.sql.Types
 * code, SQL type name and Java class its values carry, so that metadata result sets built by the
 * driver can report column types. Each constant is built once by the private constructor. A static
 * map from label to constant is filled after all constants exist, and getColumnDescriptor looks
 * names up in it. The constants and the map are written only during class initialisation and are
 * only read after that.
 */
package com.norbevia.jdbc.driver;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * This is an enum that helps us return metadata values correctly for the fake resultsets for metadata.
 * It was designed so that DatabaseMetadata type queries can return expected metadata values for JDBC correctly.
 *
 */

public enum MetadataColumnDescriptor {
	
	/**
	 * These are the columns of the getTables result, together with TYPE_CAT through REF_GENERATION
	 * below. Every constant's column name equals its own constant name, and the map below is keyed
	 * by that same string.
	 */
	TABLE_CAT("TABLE_CAT", Types.VARCHAR,"VARCHAR", String.class),
	TABLE_SCHEM("TABLE_SCHEM", Types.VARCHAR,"VARCHAR", String.class),
	TABLE_NAME("TABLE_NAME", Types.VARCHAR,"VARCHAR", String.class),
	TABLE_TYPE("TABLE_TYPE", Types.VARCHAR,"VARCHAR", String.class),
	REMARKS("REMARKS", Types.VARCHAR,"VARCHAR", String.class),
	
	TYPE_CAT("TYPE_CAT", Types.VARCHAR,"VARCHAR", String.class),
	TYPE_SCHEM("TYPE_SCHEM", Types.VARCHAR,"VARCHAR", String.class),
	SELF_REFERENCING_COL_NAME("SELF_REFERENCING_COL_NAME", Types.VARCHAR,"VARCHAR", String.class),
	REF_GENERATION("REF_GENERATION", Types.VARCHAR,"VARCHAR", String.class),
	
	/**
	 * TABLE_CATALOG is the getSchemas column, and the rest up to SOURCE_DATA_TYPE are getColumns
	 * columns. DATA_TYPE and SQL_DATA_TYPE hold java.sql.Types codes as their values, so they are
	 * typed INTEGER here, not VARCHAR.
	 */
	TABLE_CATALOG("TABLE_CATALOG",  Types.VARCHAR,"VARCHAR", String.class),
	COLUMN_NAME("COLUMN_NAME",  Types.VARCHAR,"VARCHAR", String.class),
	DATA_TYPE("DATA_TYPE",  Types.INTEGER,"INTEGER", Integer.class),
	TYPE_NAME("TYPE_NAME",  Types.VARCHAR,"VARCHAR", String.class),
	COLUMN_SIZE("COLUMN_SIZE",  Types.INTEGER,"INTEGER", Integer.class),
	BUFFER_LENGTH("BUFFER_LENGTH",  Types.INTEGER,"INTEGER", Integer.class),
	DECIMAL_DIGITS("DECIMAL_DIGITS",  Types.INTEGER,"INTEGER", Integer.class),
	NUM_PREC_RADIX("NUM_PREC_RADIX",  Types.INTEGER,"INTEGER", Integer.class),
	NULLABLE("NULLABLE",  Types.INTEGER,"INTEGER", Integer.class),
	COLUMN_DEF("COLUMN_DEF",  Types.VARCHAR,"VARCHAR", String.class),
	SQL_DATA_TYPE("SQL_DATA_TYPE",  Types.INTEGER,"INTEGER", Integer.class),
	SQL_DATETIME_SUB("SQL_DATETIME_SUB",  Types.INTEGER,"INTEGER", Integer.class),
	CHAR_OCTET_LENGTH("CHAR_OCTET_LENGTH",  Types.INTEGER,"INTEGER", Integer.class),
	ORDINAL_POSITION("ORDINAL_POSITION",  Types.INTEGER,"INTEGER", Integer.class),
	IS_NULLABLE("IS_NULLABLE",  Types.VARCHAR,"VARCHAR", String.class),
	SCOPE_CATLOG("SCOPE_CATLOG",  Types.VARCHAR,"VARCHAR", String.class),
	SCOPE_SCHEMA("SCOPE_SCHEMA",  Types.VARCHAR,"VARCHAR", String.class),
	SCOPE_TABLE("SCOPE_TABLE",  Types.VARCHAR,"VARCHAR", String.class),
	SOURCE_DATA_TYPE("SOURCE_DATA_TYPE",  Types.INTEGER,"INTEGER", Integer.class),
	 
	/**
	 * These are the primary-key columns, as in getPrimaryKeys.
	 */
	KEY_SEQ("KEY_SEQ",  Types.INTEGER,"INTEGER", Integer.class),
	PK_NAME("PK_NAME",  Types.VARCHAR,"VARCHAR", String.class),
	
	
	/**
	 * NON_UNIQUE is the only BOOLEAN column, in the getIndexInfo group that runs to
	 * FILTER_CONDITIONS. A consumer reading getColumnClass must expect Boolean here, not Integer
	 * or String.
	 */
	NON_UNIQUE("NON_UNIQUE", Types.BOOLEAN,"BOOLEAN", Boolean.class),
	
	INDEX_QUALIFIER("INDEX_QUALIFIER", Types.VARCHAR,"VARCHAR", String.class),
	INDEX_NAME("INDEX_NAME", Types.VARCHAR,"VARCHAR", String.class),
	TYPE("TYPE", Types.INTEGER,"INTEGER", Integer.class),
	
	ASC_OR_DESC("ASC_OR_DESC", Types.VARCHAR,"VARCHAR", String.class),
	CARDINALITY("CARDINALITY", Types.INTEGER,"INTEGER", Integer.class),
	PAGES("PAGES", Types.INTEGER,"INTEGER", Integer.class),
	FILTER_CONDITIONS("FILTER_CONDITIONS", Types.VARCHAR,"VARCHAR", String.class),
	
	/**
	 * These are the key-relationship columns, as in getImportedKeys and getExportedKeys.
	 * UPDATE_RULE, DELETE_RULE and DEFERRABILITY carry DatabaseMetaData integer codes.
	 */
	PKTABLE_CAT("PKTABLE_CAT", Types.VARCHAR,"VARCHAR", String.class),
	PKTABLE_SCHEM("PKTABLE_SCHEM", Types.VARCHAR,"VARCHAR", String.class),
	PKTABLE_NAME("PKTABLE_NAME", Types.VARCHAR,"VARCHAR", String.class),
	PKCOLUMN_NAME("PKCOLUMN_NAME", Types.VARCHAR,"VARCHAR", String.class),
	FKTABLE_CAT("FKTABLE_CAT", Types.VARCHAR,"VARCHAR", String.class),
	FKTABLE_SCHEM("FKTABLE_SCHEM", Types.VARCHAR,"VARCHAR", String.class),
	FKTABLE_NAME("FKTABLE_NAME", Types.VARCHAR,"VARCHAR", String.class),
	FKCOLUMN_NAME("FKCOLUMN_NAME", Types.VARCHAR,"VARCHAR", String.class),
	UPDATE_RULE("UPDATE_RULE", Types.INTEGER,"INTEGER", Integer.class),
	DELETE_RULE("DELETE_RULE", Types.INTEGER,"INTEGER", Integer.class),
	FK_NAME("FK_NAME", Types.VARCHAR,"VARCHAR", String.class),
	DEFERRABILITY("DEFERRABILITY", Types.INTEGER,"INTEGER", Integer.class);
	
	
	
	

	/**
	 * Label the column appears under. It is set by the constructor, and nothing in this enum
	 * changes it afterwards.
	 */
	private String columnName = null;
	/**
	 * A java.sql.Types code, for example Types.INTEGER for COLUMN_SIZE. getColumnTypeName returns
	 * the matching text.
	 */
	private int columnType = 0;
	private String columnTypeName = null;
	/**
	 * Java class of the column's values, for example Integer.class for KEY_SEQ, reported alongside
	 * the type code.
	 */
	private Class<?> columnClass = null;
	
	/**
	 * Index from name to constant, used by getColumnDescriptor. It cannot be filled from the
	 * constructor, because enum constants are created before other static fields are initialised,
	 * so the map would still be null there.
	 */
	private static Map<String, MetadataColumnDescriptor> map =  new HashMap<String, MetadataColumnDescriptor>();

	/**
	 * Runs after all constants exist. Each new constant needs its own put here, or
	 * getColumnDescriptor returns null for its name. Putting the same key twice keeps only the
	 * later constant.
	 */
	static 
    {
        map.put("TABLE_CAT",MetadataColumnDescriptor.TABLE_CAT);
        map.put("TABLE_SCHEM",MetadataColumnDescriptor.TABLE_SCHEM);
        map.put("TABLE_NAME",MetadataColumnDescriptor.TABLE_NAME);
        map.put("TABLE_TYPE",MetadataColumnDescriptor.TABLE_TYPE);
        map.put("REMARKS",MetadataColumnDescriptor.REMARKS);
        map.put("TYPE_CAT",MetadataColumnDescriptor.TYPE_CAT);
        map.put("TYPE_SCHEM",MetadataColumnDescriptor.TYPE_SCHEM);
        map.put("SELF_REFERENCING_COL_NAME",MetadataColumnDescriptor.SELF_REFERENCING_COL_NAME);
        map.put("REF_GENERATION",MetadataColumnDescriptor.REF_GENERATION);
        map.put("TABLE_CATALOG",MetadataColumnDescriptor.TABLE_CATALOG);
        map.put("COLUMN_NAME",MetadataColumnDescriptor.COLUMN_NAME);
        map.put("DATA_TYPE",MetadataColumnDescriptor.DATA_TYPE);
        map.put("TYPE_NAME",MetadataColumnDescriptor.TYPE_NAME);
        map.put("COLUMN_SIZE",MetadataColumnDescriptor.COLUMN_SIZE);
        map.put("BUFFER_LENGTH",MetadataColumnDescriptor.BUFFER_LENGTH);
        map.put("DECIMAL_DIGITS",MetadataColumnDescriptor.DECIMAL_DIGITS);
        map.put("NUM_PREC_RADIX",MetadataColumnDescriptor.NUM_PREC_RADIX);
        map.put("NULLABLE",MetadataColumnDescriptor.NULLABLE);
        map.put("COLUMN_DEF",MetadataColumnDescriptor.COLUMN_DEF);
        map.put("SQL_DATA_TYPE",MetadataColumnDescriptor.SQL_DATA_TYPE);
        map.put("SQL_DATETIME_SUB",MetadataColumnDescriptor.SQL_DATETIME_SUB);
        map.put("CHAR_OCTET_LENGTH",MetadataColumnDescriptor.CHAR_OCTET_LENGTH);
        map.put("ORDINAL_POSITION",MetadataColumnDescriptor.ORDINAL_POSITION);
        map.put("IS_NULLABLE",MetadataColumnDescriptor.IS_NULLABLE);
        map.put("SCOPE_CATLOG",MetadataColumnDescriptor.SCOPE_CATLOG);
        map.put("SCOPE_SCHEMA",MetadataColumnDescriptor.SCOPE_SCHEMA);
        map.put("SCOPE_TABLE",MetadataColumnDescriptor.SCOPE_TABLE);
        map.put("SOURCE_DATA_TYPE",MetadataColumnDescriptor.SOURCE_DATA_TYPE);
        map.put("KEY_SEQ",MetadataColumnDescriptor.KEY_SEQ);
        map.put("PK_NAME",MetadataColumnDescriptor.PK_NAME);
        
        map.put("NON_UNIQUE",MetadataColumnDescriptor.NON_UNIQUE);
        map.put("INDEX_QUALIFIER",MetadataColumnDescriptor.INDEX_QUALIFIER);
        map.put("INDEX_NAME",MetadataColumnDescriptor.INDEX_NAME);
        map.put("TYPE",MetadataColumnDescriptor.TYPE);
        map.put("ASC_OR_DESC",MetadataColumnDescriptor.ASC_OR_DESC);
        map.put("CARDINALITY",MetadataColumnDescriptor.CARDINALITY);
        map.put("PAGES",MetadataColumnDescriptor.PAGES);
        map.put("FILTER_CONDITIONS",MetadataColumnDescriptor.FILTER_CONDITIONS);
        
        map.put("PKTABLE_CAT",MetadataColumnDescriptor.PKTABLE_CAT);
        map.put("PKTABLE_SCHEM",MetadataColumnDescriptor.PKTABLE_SCHEM);
        map.put("PKTABLE_NAME",MetadataColumnDescriptor.PKTABLE_NAME);
        map.put("PKCOLUMN_NAME",MetadataColumnDescriptor.PKCOLUMN_NAME);
        map.put("FKTABLE_CAT",MetadataColumnDescriptor.FKTABLE_CAT);
        map.put("FKTABLE_SCHEM",MetadataColumnDescriptor.FKTABLE_SCHEM);
        map.put("FKTABLE_NAME",MetadataColumnDescriptor.FKTABLE_NAME);
        map.put("FKCOLUMN_NAME",MetadataColumnDescriptor.FKCOLUMN_NAME);
        
        map.put("UPDATE_RULE",MetadataColumnDescriptor.UPDATE_RULE);
        map.put("DELETE_RULE",MetadataColumnDescriptor.DELETE_RULE);
        
        map.put("FK_NAME",MetadataColumnDescriptor.FK_NAME);
        map.put("DEFERRABILITY",MetadataColumnDescriptor.DEFERRABILITY);
    }
	
	/**
	 * This is the internal constructor used to create the enum
	 * @param columnName
	 * @param columnType
	 * @param columnTypeName
	 * @param columnClass
	 */
	private MetadataColumnDescriptor(String columnName, int columnType, String columnTypeName, Class<?> columnClass) {
		this.columnName = columnName;
		this.columnType = columnType;
		this.columnTypeName = columnTypeName;
		this.columnClass = columnClass;
	}
	public String getColumnName() {
		return columnName;
	}
	public int getColumnType() {
		return columnType;
	}
	public String getColumnTypeName() {
		return columnTypeName;
	}
	public Class<?> getColumnClass() {
		return columnClass;
	}
	
	/**
	 * Matches the label exactly and case-sensitively. getColumnDescriptor("KEY_SEQ") gives KEY_SEQ
	 * with Types.INTEGER, while "key_seq", an unknown name or null gives null.
	 */
	public static MetadataColumnDescriptor getColumnDescriptor(String columnName) {
		return map.get(columnName);
	}
}
