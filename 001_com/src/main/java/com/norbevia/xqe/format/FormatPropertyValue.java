package com.norbevia.xqe.format;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * This class represents a format property that is allowed to exist in
 * a FormatPropertySet.  A format property consists of a name and a value.
 * 
 * The property name is come from an application-wide controlled vocabulary
 * which we have termed FormatPropertyDefinition. 
 * 
 * The value acts as a placeholder for the specific value of this format
 * property that we allow to be present in FormatPropertySets.  Its
 * type is inherited from the corresponding FormatPropertyDefinition.
 * 
 */
public abstract class FormatPropertyValue implements Comparable<FormatPropertyValue>
{
	/**
	 * The property name
	 */
	final protected String propertyName;
	
	/**
	 * The property value
	 */
	protected Comparable<?>	propertyValue;
	
	/**
	 * Hash value which is always invariant for this object.
	 */
	private int hashCode = 0;

	/**
	 * Construct this class.  A null property name is stored as the
	 * empty string.
	 * @param propName The name of the property.
	 */
	public FormatPropertyValue(String propName)
	{
		// Make sure that we don't have a null property name by mistake.
		if (null == propName)
		{
			// A null name becomes the empty string so compareTo and hashCode never see null.
			propertyName = "";
		}
		else
		{
			propertyName = propName.intern();
		}
	}

	/**
	 * Return the name of the property
	 */
	public String getPropertyName()
	{
		return propertyName;
	}

	/**
	 * Return the type of the property.
	 */
	public abstract PropertyTypeEnum getPropertyType();

	/**
	 * Determine if the value represented by this format property 
	 * is empty.  That is if a formatted string would result in 
	 * an empty string being returned.
	 * @return boolean indicating whether the value is considered empty
	 */
	public abstract boolean isEmpty();
	
	/**
	 * Return the value of the property in a string format.
	 */
	public String getStringValue()
	{
		return propertyValue.toString();
	}
	
	/**
	 * Prints out the name and value of this FormatPropertyValue.
	 */
	@Override
	public String toString()
	{
		return propertyName + "=\"" + getStringValue() + "\"";
	}

	@Override
	public boolean equals(Object object)
	{
		if (this == object)
		{
			return true;
		}
	
		if (!(object instanceof FormatPropertyValue))
		{
			return false;
		}
		FormatPropertyValue fObject = (FormatPropertyValue)object;
		// Values of different types are never equal, which keeps compareTo from casting one value
		// type to another.
		if (!this.getPropertyType().equals(fObject.getPropertyType()))
		{
			return false;
		}
		return 0 == compareTo(fObject);
	}

	@Override
	public int hashCode()
	{
		// always return the same value after it is initially calculated.
		if (0 != hashCode)
		{
			return hashCode;
		}
		
		// make sure that the inner invariant value is not null, if it is, then this is bad
		if (null == propertyValue)
		{
			throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
										  "The member field 'propertyValue' is not expected to be null.");
		}
		
		// otherwise, calculate the invariant value.
		HashCodeBuilder hcb = new HashCodeBuilder();
		// Includes the name as well as the value, so equal values under different names hash
		// differently.
		hashCode = hcb.append(propertyName).append(propertyValue).toHashCode();

		// ensure that the hash never returns 0.
		if (0 == hashCode)
		{
			hashCode = 1;
		}
		
		return hashCode;
	}

	@Override
	public int compareTo(FormatPropertyValue value)
	{
		int keyCompare = propertyName.compareTo(value.propertyName);
		if (0 == keyCompare)
		{
			// Unchecked because propertyValue may hold different comparable types.
			@SuppressWarnings("unchecked")
			Comparable<Object> valueObj = (Comparable<Object>)propertyValue;
			return valueObj.compareTo(value.propertyValue);
		}
		else
		{
			return keyCompare;
		}
	}
}
