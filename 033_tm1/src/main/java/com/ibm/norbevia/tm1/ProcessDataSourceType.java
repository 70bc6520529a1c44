/*
 * The eleven source kinds used by getDataSourceType and setDataSourceType on Process.
 */
package com.ibm.norbevia.tm1;

public enum ProcessDataSourceType
{
	None,
	ASCII,
	ODBC,
	TM1CubeView,
	TM1DimensionSubset,
	ODBOCube,
	ODBODimension,
	ODBOMDXQuery,
	NorbeviaPackage,
	NorbeviaDimension,
	NorbeviaQuery
}
