package com.norbevia.mfw4j.framework;

import com.norbevia.mfw4j.utilities.MFWException;

/**	This class represents a dynamic property in the Model Framework (a node).
 *  The value of a dynamic property is evaluated through the connection in
 *  the associated request context. It is not cached; each time it is
 *  requested, it is calculated again.
 *
 */
public class MFWNodePropertyDynamic  extends MFWNodeProperty
{
	/// *********************************************************************
	/// Construction and usage.
	/// *********************************************************************

	/**	Constructs a property value.
	 * The request context and connection have to be associated with this node
	 * in order to query contextual values of the dynamic value from the database.
	 */
	public MFWNodePropertyDynamic(MFWNodeObject			    objParent,
									MFWInfoPropertyImpl  propInfo,
									MFWRequestContextUser  aContext,
									MFWConnection 		      aConn)
	{
		super (objParent);
		mInfo = propInfo;
		// The context and connection are kept for the node's lifetime, and every read goes back
		// through them.
		MFWException.ASSERT (mInfo.isDynamic(), "Expecting a dynamic property");
		mContext = aContext;
		mConnection = aConn;
	}

	/**	Gets metadata information about this property.
	 */
	public MFWInfoProperty  getPropertyInfo()
	{
		return mInfo;
	}

	/**	Gets the value of this property, evaluated on each call.
	 */
	public String  getValue()
	{
		// Evaluated on each call, so two reads may differ. A null result falls back to the
		// metadata default value.
		String dynValue = mConnection.evaluateDynamicProperty(mContext, mInfo.getRID(), getParentObject());
		if(dynValue == null)
		{
			// if dynamic property cannot be calculated, return the default value
			return mInfo.getDefaultValue();
		}
		return  dynValue;
	}

	public void	setValue(String value)
	{
		MFWException.ASSERT(false, "Value of dynamic property nodes cannot be set");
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
		String dynValue = mConnection.evaluateDynamicProperty(mContext, mInfo.getRID(), getParentObject());
		if(dynValue == null)
		{
			// if dynamic property cannot be calculated, return the default value
			return mInfo.getDefaultBooleanValue();
		}
		// Only the exact lowercase string "true" reads as true; "TRUE" or "1" read as false.
		return  "true".equals(dynValue);
	}

	/**	Sets the boolean value of this property.
	 */
	public void	setBooleanValue(boolean value)
	{
		MFWException.ASSERT(false, "Value of dynamic property nodes cannot be set");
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

		String dynValue = mConnection.evaluateDynamicProperty(mContext, mInfo.getRID(), getParentObject());
		if(dynValue == null)
		{
			return mInfo.getDefaultEnumValue();
		}
		// The evaluated string is mapped back to its enum code through the property metadata.
		return mInfo.getEnumCode(dynValue);
	}
	/**	Sets the enumeration code of this property (if the type is enumerated).
	 */
	public void	setEnumValue(int  value)
	{
		MFWException.ASSERT(false, "Value of dynamic property nodes cannot be set");
	}

	/**
	 * Nulling the connection makes any later read fail, so destroy must come after the last use of
	 * the value.
	 */
	public void destroy(){
		mInfo = null;
		mConnection = null;
		mContext = null;
		super.destroy();
	}

	/// *********************************************************************
	/// *	Implementation.
	/// *********************************************************************
	private MFWInfoPropertyImpl	 mInfo = null;
	private MFWRequestContextUser  mContext = null;
	private MFWConnection  	      mConnection = null;

}
