package com.norbevia.mfw4j.framework;

import com.norbevia.mfw4j.utilities.MFWException;

/**	This class represents an actual property in the Model Framework
 *	(a node).
 *
 */
final public class MFWNodePropertyString extends MFWNodeProperty
{
	/// *********************************************************************
	///*	Construction and usage.
	/// *********************************************************************
	/**	Constructs a property value.
	 */
	public MFWNodePropertyString(MFWNodeObject			     objParent,
						  			MFWInfoPropertyImpl  propInfo,
						  			String							  aValue)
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

	public String  getValue()
	{
		return  mValue;
	}

	public void	setValue(String value)
	{
		MFWException.ASSERT(false, "set value is not supported yet!");
	}


	/// *********************************************************************
	///* Boolean-specific routines.
	/// *********************************************************************
	/**	Gets the boolean value of this property.
	 */
	public boolean  getBooleanValue()
	{
		// data type 4 is boolean
		MFWException.ASSERT(mInfo.getDataType() == MFWInfoProperty.DATA_TYPE_BOOLEAN,
			"getBooleanValue is supported only for boolean properties");
		// String nodes never hold a typed value, so this returns false whenever the assert passes.
		return false;
	}

	/**	Sets the boolean value of this property.
	 */
	public void	setBooleanValue(boolean value)
	{
		MFWException.ASSERT(false, "setBooleanValue is supported only for boolean properties");
	}

	/// *********************************************************************
	/// Enumerated type-specific routines.
	/// *********************************************************************
	/**	Gets the enumeration code of this property (if the type is enumerated).
	 */
	public int	 getEnumValue()
	{
		// data type 2 is enumerated
		MFWException.ASSERT(mInfo.getDataType() == MFWInfoProperty.DATA_TYPE_ENUM,
			"getEnumValue is supported only for enumerated properties");
		// Returns code 0 whenever the assert passes, whatever string is stored.
		return 0;
	}

	/**	Sets the enumeration code of this property (if the type is enumerated).
	 */
	public void	setEnumValue(int  value)
	{
		MFWException.ASSERT(false, "setEnumValue is supported only for enumerated properties");
	}

	public void destroy(){
		mInfo = null;
		mValue = null;
		super.destroy();
	}

	/// *********************************************************************
	/// *	Implementation.
	/// *********************************************************************
	private MFWInfoPropertyImpl  mInfo = null;
	private String mValue = null;
}
