/*
 * Converts a Netezza column's metadata into FM type metadata through four independent lookups.
 * Each method reads the column's datatype string and picks a branch by exact, case-sensitive
 * match. mapDataType returns an FMDataType name and falls back to unknown. mapSize, mapPrecision
 * and mapScale return the column's own size, precision or scale unchanged when no branch matches.
 * The methods share no state, so they can be called in any order.
 */
package com.ibm.norbevia.internal.relmd.metadata._tools.columnConversion;

import com.ibm.norbevia.relmd.metadata._schema.properties.SqlColumn;
import com.ibm.norbevia.relmd.metadata._tools.sqlColumnConversions.rules.FMColumnRule.FMDataType;
import com.ibm.norbevia.relmd.metadata._tools.sqlColumnConversions.rules.SqlColumnConversionRules;

/**
 * The rules to be used to convert Netezza column types to the FM types.
 */
public class NetezzaSqlColumnConversions implements SqlColumnConversionRules {
	public NetezzaSqlColumnConversions() {
	}

	/**
	 * The literal is always the receiver of equals, so a null or unrecognised datatype falls
	 * through every branch and the result stays unknown.
	 */
	public String mapDataType(SqlColumn nativeColumn) {
		String mappedType = FMDataType.unknown.toString();
		String datatype = nativeColumn.datatype();
		if ("BIGINT".equals(datatype))
			mappedType = FMDataType.int64.toString();

		else if ("CHAR".equals(datatype))
			mappedType = FMDataType.character.toString();

		else if ("DATE".equals(datatype))
			mappedType = FMDataType.date.toString();

		else if ("DOUBLE".equals(datatype))
			mappedType = FMDataType.float64.toString();

		else if ("FLOAT".equals(datatype))
			mappedType = FMDataType.float32.toString();

		else if ("INTEGER".equals(datatype))
			mappedType = FMDataType.int32.toString();

		else if ("NCHAR".equals(datatype))
			mappedType = FMDataType.nChar.toString();

		else if ("NUMERIC".equals(datatype))
			mappedType = FMDataType.decimal.toString();

		else if ("NVARCHAR".equals(datatype))
			mappedType = FMDataType.nVarChar.toString();

		else if ("SMALLINT".equals(datatype))
			mappedType = FMDataType.int16.toString();

		else if ("TIME".equals(datatype))
			mappedType = FMDataType.time.toString();

		else if ("TIMESTAMP".equals(datatype))
			mappedType = FMDataType.dateTime.toString();

		else if ("TIMETZ".equals(datatype))
			mappedType = FMDataType.characterLength16.toString();

		else if ("VARCHAR".equals(datatype))
			mappedType = FMDataType.characterLength16.toString();

		return mappedType;
	}

	/**
	 * Fixed-width numeric and date types get a constant byte length. NUMERIC and the character
	 * types derive theirs from the declared size with integer division. For example, NUMERIC size
	 * 10 gives 10 / 2 + 1 = 6, and VARCHAR size 20 gives (20 + 1) * 2 = 42.
	 */
	public Integer mapSize(SqlColumn nativeColumn) {
		Integer mappedLength = nativeColumn.size();
		String datatype = nativeColumn.datatype();
		if ("INTEGER".equals(datatype))
			mappedLength = 4;

		else if ("DOUBLE".equals(datatype))
			mappedLength = 8;

		else if ("BIGINT".equals(datatype))
			mappedLength = 8;

		else if ("TIMESTAMP".equals(datatype))
			mappedLength = 12;

		else if ("DATE".equals(datatype))
			mappedLength = 4;

		else if ("TIME".equals(datatype))
			mappedLength = 8;

		else if ("NUMERIC".equals(datatype))
			mappedLength = (mappedLength / 2) + 1;

		else if ("SMALLINT".equals(datatype))
			mappedLength = (mappedLength - 1) / 2;

		else if ("VARCHAR".equals(datatype))
			mappedLength = (mappedLength + 1) * 2;

		else if ("CHAR".equals(datatype))
			mappedLength = (mappedLength + 1) * 2;

		else if ("NCHAR".equals(datatype))
			mappedLength = (mappedLength + 1) * 2;

		else if ("NVARCHAR".equals(datatype))
			mappedLength = (mappedLength + 1) * 2;

		else if ("FLOAT".equals(datatype))
			mappedLength = 4;

		else if ("TIMETZ".equals(datatype))
			mappedLength = (mappedLength + 1) * 2;

		return mappedLength;
	}

	/**
	 * Fixed-width numeric and date types report precision 0. NUMERIC, TIMETZ and the character
	 * types take the column's size as their precision, so NUMERIC size 10 gives 10. Any other type
	 * keeps its native precision.
	 */
	public Integer mapPrecision(SqlColumn nativeColumn) {
		Integer mappedPrecision = nativeColumn.precision();
		String datatype = nativeColumn.datatype();

		if ("INTEGER".equals(datatype) || "BIGINT".equals(datatype) || "DOUBLE".equals(datatype) || "FLOAT".equals(datatype) || "SMALLINT".equals(datatype) || "TIMESTAMP".equals(datatype) || "DATE".equals(datatype) || "TIME".equals(datatype))
			mappedPrecision = 0;

		else if ("NUMERIC".equals(datatype) || "TIMETZ".equals(datatype) || "VARCHAR".equals(datatype) || "NVARCHAR".equals(datatype) || "CHAR".equals(datatype) || "NCHAR".equals(datatype))
			mappedPrecision = nativeColumn.size();

		return mappedPrecision;
	}

	/**
	 * Only INTEGER, BIGINT, TIME and TIMETZ are forced to scale 0. Every other type, including
	 * NUMERIC, returns the native scale as it is, which may be null.
	 */
	public Integer mapScale(SqlColumn nativeColumn) {
		Integer mappedScale = nativeColumn.scale();
		String datatype = nativeColumn.datatype();

		if ("INTEGER".equals(datatype))
			mappedScale = 0;

		else if ("BIGINT".equals(datatype))
			mappedScale = 0;

		else if ("TIME".equals(datatype))
			mappedScale = 0;

		else if ("TIMETZ".equals(datatype))
			mappedScale = 0;

		return mappedScale;
	}
}
