/*
 * Declares a contract that converts a native SqlColumn into target metadata: a type name as a
 * String plus Integer size, precision and scale. It also declares the CCLDataType enum of target
 * type names. The Netezza and Oracle rule classes expose methods with these same four signatures
 * but implement SqlColumnConversionRules instead.
 */
package com.ibm.norbevia.internal.relmd.metadata._tools.columnConversion;

import com.ibm.norbevia.relmd.metadata._schema.properties.SqlColumn;

public interface SqlColumnConversion {
	/**
	 * The trailing underscores in float_, double_ and boolean_ avoid Java keywords, so the name()
	 * of those constants carries the underscore.
	 */
	public enum CCLDataType {
		unknown,
		string,
		int8,
		uint8,
		int16,
		uint16,
		int32,
		uint32,
		int64,
		uint64,
		float_,
		double_,
		decimal,
		date,
		time,
		datetime,
		dtInterval,
		ymInterval,
		blob,
		rowIterator,
		dimIterator,
		masterDataset,
		variant,
		binary,
		varBinary,
		memberUniqueName,
		memberCaption,
		dimensionUniqueName,
		parentUniqueName,
		description,
		hierarchyUniqueName,
		parentLevel,
		levelUniqueName,
		levelNumber,
		levelLabel,
		formattedValue,
		font,
		foreColor,
		backColor,
		fontFlags,
		ordinal,
		nestedDim,
		numberOfParents,
		memberType,
		hasChildren,
		externalBuffer,
		textBlob,
		mime,
		url,
		currency,
		measureItem,
		boolean_,
		timeTz,
		timeStampTZ,
		numeric,
		nChar,
		nVarChar,
		date2,
		time2,
		timestamp2,
		interval2,
		xml,
		row,
		array,
		multiset;
	}

	public String mapDataType(SqlColumn nativeColumn);
	public Integer mapSize(SqlColumn nativeColumn);
	public Integer mapPrecision(SqlColumn nativeColumn);
	public Integer mapScale(SqlColumn nativeColumn);
}
