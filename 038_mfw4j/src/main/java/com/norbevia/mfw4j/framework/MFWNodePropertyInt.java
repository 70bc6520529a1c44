package com.norbevia.mfw4j.framework;

import com.norbevia.mfw4j.utilities.MFWException;

/**	This class represents an actual property in the Model Framework
 *	(a node).
 *
 */
final public class MFWNodePropertyInt extends MFWNodeProperty
{
	/// *********************************************************************
	/// *	Construction and usage.
	/// *********************************************************************

	/**	Constructs a property value.
	 */
	public MFWNodePropertyInt(MFWNodeObject			     objParent,
							   MFWInfoPropertyImpl  propInfo,
							   int							  aValue)
	{
		super (objParent);
		mInfo = propInfo;
		mValue = aValue;
	}

	/**	Gets metadata information about this property.
	 */
	public MFWInfoProperty  getPropertyInfo()
	{
		return  mInfo;
	}
	/**
	 * Values other than the enumerated type are read as booleans: only 1 gives "true", and 0, 2 or
	 * -1 all give "false".
	 */
	public String  getValue()
	{
		// data type 2 is enumerated; otherwise the value is a boolean stored as 1/0
		if (mInfo.getDataType() == MFWInfoProperty.DATA_TYPE_ENUM)
			return  mInfo.validateEnumeratedValue(mValue);

		return (mValue == 1 ? "true": "false");
	}

	public void	setValue(String value)
	{
		MFWException.ASSERT(false, "set value is not supported yet!");
	}

	/// *********************************************************************
	/// Boolean-specific routines.
	/// *********************************************************************
	/**	Gets the boolean value of this property.
	 */
	public boolean  getBooleanValue()
	{
		// data type 4 is boolean
		MFWException.ASSERT(mInfo.getDataType() == MFWInfoProperty.DATA_TYPE_BOOLEAN,
			"getBooleanValue is supported only for boolean properties");
		// Only 1 counts as true, which matches the 1/0 encoding made by makeDefaultPropertyNode.
		return (mValue == 1);
	}
	/**	Sets the boolean value of this property.
	 */
	public void	setBooleanValue(boolean value)
	{
		MFWException.ASSERT(false, "set value is not supported yet!");
	}

	/// *********************************************************************
	/// Enumerated type-specific routines.
	/// *********************************************************************
	/**	Gets the enumeration code of this property (if the type is enumerated).
	 */
	public int	 getEnumValue()
	{
		MFWException.ASSERT(mInfo.getDataType() == MFWInfoProperty.DATA_TYPE_ENUM,
			"getEnumValue is supported only for enumerated properties");
		return mValue;
	}
	/**	Sets the enumeration code of this property (if the type is enumerated).
	 */
	public void	setEnumValue(int  value)
	{
		MFWException.ASSERT(false, "set value is not supported yet!");
	}

	public void destroy(){
		mInfo = null;
		super.destroy();
	}

	/// *********************************************************************
	/// *	Implementation.
	/// *********************************************************************
	private MFWInfoPropertyImpl  	  mInfo = null;		// Metadata associated with this value.
	private int    mValue = 0;
}
