package com.ibm.norbevia.xqe.resultsdk.wrapper;

import com.norbevia.xqe.data.types.MemberType;
import com.ibm.norbevia.xqe.resultsdk.IDataType;

/**
 * Class to wrap the different data types of the V5 result and present
 * them as the common types defined for the public Results SDK
 */
class DataTypeWrapper implements IDataType
{
  private com.norbevia.xqe.data.types.IDataType mDataType;

  DataTypeWrapper(com.norbevia.xqe.data.types.IDataType dataType)
  {
    mDataType = dataType;
  }


	/*
	 * @see com.ibm.norbevia.xqe.resultsdk.IDataType#isString()
	 */
	@Override
	public boolean isString()
	{
		// Member-type values are reported as strings as well as text types, so callers read them
		// through the string path.
		return mDataType.isTextType() || mDataType == MemberType.MEMBERTYPE;
	}

	/*
	 * @see com.ibm.norbevia.xqe.resultsdk.IDataType#isDouble()
	 */
	@Override
	public boolean isDouble()
	{
		return mDataType.isDouble();
	}

	/*
	 * @see com.ibm.norbevia.xqe.resultsdk.IDataType#isBigDecimal()
	 */
	@Override
	public boolean isBigDecimal()
	{
		return mDataType.isDecimal();
	}

	/*
	 * @see com.ibm.norbevia.xqe.resultsdk.IDataType#isInteger()
	 */
	@Override
	public boolean isInteger()
	{
		return mDataType.isInteger();
	}

	/**
	 * Exposes the wrapped type as a String for easy tracing
	 */
	public String toString()
	{
		String dataTypeString = "Other";
		// The checks run in a fixed order and the first match wins, so a type that answers true to
		// several checks is reported by the earliest one.
		if(isBigDecimal())
		{
			dataTypeString = "BigDecimal";
		}
		else if(isDouble())
		{
			dataTypeString = "Double";
		}
		else if(isInteger())
		{
			dataTypeString = "Integer";
		}
		else if(isString())
		{
			dataTypeString = "String";
		}

		return dataTypeString;
	}

}
