/*
 * Answers, one aspect per call on the same column, the converted data type, size, precision and
 * scale, as used by the toolkit's fmColumn.
 */
package com.ibm.norbevia.relmd.metadata._tools.sqlColumnConversions.rules;

import com.ibm.norbevia.relmd.metadata._schema.properties.SqlColumn;

public interface SqlColumnConversionRules {
	String mapDataType (SqlColumn column);
	Integer mapSize (SqlColumn column);
	Integer mapPrecision (SqlColumn column);
	Integer mapScale (SqlColumn column);
}
