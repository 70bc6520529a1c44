package com.norbevia.mfw4j.framework;

import com.norbevia.mfw4j.utilities.MFWStringHelper;

/**	This class represents an actual property in the Model Framework
 *	(a node).
 *
 */
public abstract class MFWNodeProperty extends MFWNode
{
	/// *********************************************************************
	/// Construction and usage.
	/// *********************************************************************

	/**	Constructs a property node.
	 */
	protected MFWNodeProperty(MFWNodeObject  aParent)
	{
		// A property's parent is fixed at construction and cleared only by destroy. getCluster and
		// equals depend on it, so they fail after destroy.
		mParent	= aParent;
	}

	/**	Gets the parent object of this property.
	 */
	public MFWNodeObject	getParentObject()
	{
		return mParent;
	}

	public MFWCluster getCluster(){
		return mParent.getCluster();
	}

	/**	Gets metadata information about this property.
	 */
	public abstract MFWInfoProperty getPropertyInfo();

	/**	Gets information about this property.
	 */
	public MFWInfo getInfo()
	{
		return getPropertyInfo();
	}
	/**	Gets the value of this property.
	 */
	public abstract String  getValue();

	/**	Sets the value of this property.
	 */
	public abstract void	setValue(String value);

	/// *********************************************************************
	/// Boolean-specific routines.
	/// *********************************************************************
	/**	Gets the boolean value of this property.
	 */
	public abstract boolean  getBooleanValue();
	/**	Sets the boolean value of this property.
	 */
	public abstract void	setBooleanValue(boolean value);

	/// *********************************************************************
	/// Enumerated type-specific routines.
	/// *********************************************************************
	/**	Gets the enumeration code of this property (if the type is enumerated).
	 */
	public abstract int	 getEnumValue();
	/**	Sets the enumeration code of this property (if the type is enumerated).
	 */
	public abstract void	setEnumValue(int  value);

	/**	Produces a user-readable version of this object.
	 */
	public String  toString()
	{
		StringBuffer  outStr = new StringBuffer ("MFWNodeProperty: ");
		outStr.append (getName());

		// Descend up the chain to get the ancestry
		outStr.append ("\n\tAncestry: ");
		boolean		bMultiple = false;
		MFWNodeObject	parent = getParentObject();

		while (parent != null)
		{
			if (bMultiple)
				outStr.append ("->");
			else
				bMultiple = true;

			outStr.append (parent.getName());
			parent = parent.getParentObject();
		}

		outStr.append ("\n\tValue: ");
		outStr.append (getValue());
		outStr.append ("\n");

		return (outStr.toString());
	}

	/**	Two property nodes are equal when their name RID, parent and value match.
	 */
	public boolean  equals(Object  o)
	{
		if (o instanceof MFWNodeProperty)
		{
			MFWNodeProperty  thatProp = (MFWNodeProperty)o;
			// Equality needs the same name RID, an equal parent and equal values, with null values
			// compared through areEqual. The class does not override hashCode here, so equal
			// properties may hash differently.
			if (getNameRID() != thatProp.getNameRID())
				return false;
			else
				return (mParent.equals (thatProp.mParent) &&
					MFWStringHelper.areEqual (getValue(), thatProp.getValue()));
		}

		return (false);
	}

	public void destroy(){
		mParent = null;
		super.destroy();
	}

	/// *********************************************************************
	/// *	Implementation.
	/// *********************************************************************
	private MFWNodeObject   mParent = null;
	/**	Factory routine.
	 */
	public static MFWNodeProperty makeDefaultPropertyNode(MFWNodeObject	     parentObj,
								   MFWInfoObjectImpl.ChildInfo  childInfo)
	{
		MFWInfoPropertyImpl propInfo = (MFWInfoPropertyImpl)childInfo.getInfo();

		// Only single properties have default values.
		if (childInfo.hasSingleMultiplicity() && (propInfo.getDefaultValue().length() != 0))
		{
				// data type 2 is enumerated, 4 is boolean
				if (propInfo.getDataType() == MFWInfoProperty.DATA_TYPE_ENUM)
					return new MFWNodePropertyInt(parentObj, propInfo, propInfo.getDefaultEnumValue());
				else if (propInfo.getDataType() == MFWInfoProperty.DATA_TYPE_BOOLEAN)
					return new MFWNodePropertyInt(parentObj, propInfo, propInfo.getDefaultBooleanValue() ? 1: 0);
				else
					return new MFWNodePropertyString(parentObj, propInfo, propInfo.getDefaultValue());
		}
		else
			return null;
	}
}
