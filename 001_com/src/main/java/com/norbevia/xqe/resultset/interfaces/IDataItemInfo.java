package com.norbevia.xqe.resultset.interfaces;

public interface IDataItemInfo
{
	/**
	 * Sentinel value returned by getQRDRowsetColumnOrdinal; the ordinal of a real column is never
	 * negative.
	 */
	public static final int COLUMN_ORDINAL_REF_DATAITEM = -1; //  is a reference to a DataItem 
	public static final int COLUMN_ORDINAL_UNKNOWN = -2; // Unknown column ordinal 
		
	
	int[] getQRDRowsetNumbers();
	int getQRDRowsetColumnOrdinal( int indexInQRDRowset );
}
