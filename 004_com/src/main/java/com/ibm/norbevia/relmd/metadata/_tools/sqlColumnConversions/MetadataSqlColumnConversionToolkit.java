/*
 * Declares how a SqlColumn is turned into a new SqlColumn under a set of conversion rules, plus a
 * separate mapping of one data type string.
 */
package com.ibm.norbevia.relmd.metadata._tools.sqlColumnConversions;

import com.ibm.norbevia.relmd.metadata._schema.properties.SqlColumn;
import com.ibm.norbevia.relmd.metadata._tools.sqlColumnConversions.rules.SqlColumnConversionRules;

public interface MetadataSqlColumnConversionToolkit {
	SqlColumn fmColumn(SqlColumn sqlColumn, SqlColumnConversionRules rules);
	String cclDataType(String dataType);
}
