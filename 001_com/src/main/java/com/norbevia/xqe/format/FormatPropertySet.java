package com.norbevia.xqe.format;

import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELogger;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * This class contains all of the format properties and their values
 * associated with a particular formatting unit.  These may correspond
 * with V5 format properties or they may be extended by XQE for new
 * functionality.
 */
public class FormatPropertySet
{

	private static final String DOT = ".";

	/**
	 * The format service used to create property values and look up
	 * format types.
	 */
	private final FormatService mService;
	
	/**
	 * The format id of this property set; invalid until registered.
	 */
	private FormatId formatId;

	/**
	 * cache of the hashcode for performance.  It is only cached once the
	 * formatId is valid.
	 */
	private int hashCode = 0;

	/**
	 * This contains information about the format properties in this object.  This
	 * object may be cached and used to compute a format.
	 */
	private final Map<String, FormatPropertyValue> propertyValuePairs = new TreeMap<String, FormatPropertyValue>();

	/**
	 * Create an empty property set
	 */
	public FormatPropertySet(FormatService service)
	{
		mService = service;
		formatId = FormatId.INVALID_FORMAT_FID;
	}
	
	/**
	 * Create a FormatPropertySet from the properties of the argument 'set'.
	 */
	public FormatPropertySet(FormatPropertySet set)
	{
		mService = set.mService;
		// Copies only the property values; the copy starts unregistered so it can still be edited.
		propertyValuePairs.putAll(set.propertyValuePairs);
		formatId = FormatId.INVALID_FORMAT_FID;
	}

	/**
	 * Add a property value to the property set.
	 * @param value The format property value to add.
	 */
	public void addPropertyValue(FormatPropertyValue value)
	{
		// Once a format id is set, the set is frozen: additions are only logged and ignored.
		if (!formatId.isInvalid())
		{
			XQELogger logger = FormatService.FSLOGGER_FORMAT_SERVICE;
			if (logger.isOn(LogLevel.WARN))
			{
				String warnMsg = "Cannot add " + value.toString() + " to the registered property set " + formatId + ".";
				logger.log(LogLevel.WARN, warnMsg);
			}
		}
		else if (null != value)
		{
			// The map is keyed by name, so adding a second value with the same name replaces the
			// first.
			propertyValuePairs.put(value.getPropertyName(), value);
		}
	}

	/**
	 * Remove a property value from the property set.
	 * @param propertyName The name of the format property to remove.
	 */
	public void removePropertyValue(String propertyName)
	{
		if (!formatId.isInvalid())
		{
			XQELogger logger = FormatService.FSLOGGER_FORMAT_SERVICE;
			if (logger.isOn(LogLevel.WARN))
			{
				String warnMsg = "Cannot remove " + propertyName + " from the registered property set " + formatId + ".";
				logger.log(LogLevel.WARN, warnMsg);
			}
		}
		else if (null != propertyName)
		{
			propertyValuePairs.remove(propertyName);
		}
	}

	/**
	 * Set the value of the format type property to the passed value. 
	 * @param formatTypeName The name of the format type to set.
	 */
	public void setFormatType(String formatTypeName)
	{
		XQELogger spLogger = FormatService.FSLOGGER_STRING_PARSING;
		if (!formatId.isInvalid())
		{
			if (spLogger.isOn(LogLevel.ERROR))
			{
				spLogger.log(LogLevel.ERROR, "Cannot set the formatType property on registered property set " + formatId.toString() + ".");
			}
		}
		else
		{
			// An unrecognized type is still stored; the check only decides whether to warn.
			if (spLogger.isOn(LogLevel.WARN) && null == mService.getFormatType(formatTypeName))
			{
				String warnMsg = "The format type " + formatTypeName + " is not recognized.";
				spLogger.log(LogLevel.WARN, warnMsg);
			}
			addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "formatType", formatTypeName));
		}
	}

	/**
	 * Gets the value of the format type property
	 * @return A string containing the format type or null
	 */
	public String getFormatTypeName()
	{
		FormatPropertyValue propValue = this.getPropertyValue("formatType");
		if(propValue != null)
		{
			return propValue.getStringValue();
		}
			
		return null;		
	}


	/**
	 * Return the names of each of the properties in the property set.
	 * The list is the set of names bound to values for format property set, and not necessarily
	 * any format property definition.
	 */
	public Set<String> getPropertyNames()
	{
		return Collections.unmodifiableSet(propertyValuePairs.keySet());
	}
	
	/**
	 * Specifies the currency for the format.  The argument is not a currency
	 * symbol but a three-letter ISO 4217 currency code.
	 * @param currencyCodeStr A string containing the three letter ISO 4217 currency code.
	 */
	public void setCurrencyCode(String currencyCodeStr)
	{
		XQELogger spLogger = FormatService.FSLOGGER_STRING_PARSING;
		if (!formatId.isInvalid())
		{
			if (spLogger.isOn(LogLevel.ERROR))
			{
				spLogger.log(LogLevel.ERROR, "Cannot set the currencyCode property on registered property set " + formatId.toString() + ".");
			}
		}
		else
		{
			String formatTypeName = getFormatTypeName();
			// A currency code is accepted when the format type is unset or is currencyFormat.
			if (null != formatTypeName && !formatTypeName.equals("currencyFormat"))
			{
				if (spLogger.isOn(LogLevel.ERROR))
				{
					spLogger.log(LogLevel.ERROR, "Cannot set the currencyCode property on a property set whose format type is " + formatTypeName + ".");
				}
			}
			else
			{
				addPropertyValue(FormatPropertyDefinition.createPropertyValue(mService, "currencyCode", currencyCodeStr));
			}
		}
		
	}
	
	/**
	 * Return the corresponding FormatId.
	 */
	public FormatId getFormatId()
	{
		return formatId;
	}

	/**
	 * Set the FormatId on the object.
	 */
	protected void setFormatId(FormatId id)
	{
		// The format id can be set only once; later calls leave the first id in place.
		if (!formatId.isInvalid())
		{
			XQELogger logger = FormatService.FSLOGGER_FORMAT_SERVICE;
			if (logger.isOn(LogLevel.WARN))
			{
				String warnMsg = "Cannot change the format id of property set " + formatId + " once it has been registered.";
				logger.log(LogLevel.WARN, warnMsg);
			}
		}
		else
		{
			formatId = id;
		}
	}

	/**
	 * Get the property value object associated with the property name.
	 */
	public FormatPropertyValue getPropertyValue(String propertyName)
	{
		return propertyValuePairs.get(propertyName);
	}

	/**
	 * Get the list of property values.  Unmodifiable
	 */
	Collection<FormatPropertyValue> getPropertyValues()
	{
		return Collections.unmodifiableCollection(propertyValuePairs.values());
	}

	/**
	 * Two sets are equal if both have the same valid format id, or otherwise
	 * if they hold equal property values.
	 */
	@Override
	public boolean equals(Object object)
	{
		// Two FPS's that exactly equal each other are considered equal
		if (this == object)
		{
			return true;
		}
		// make sure our argument object is a FormatPropertySet
		if (!(object instanceof FormatPropertySet))
		{
			return false;
		}

		FormatPropertySet set = (FormatPropertySet)object;

		// If the FormatIds are both valid, comparing them is enough
		if (!formatId.isInvalid() && !set.formatId.isInvalid())
		{
			return formatId.equals(set.formatId);
		}
		
		// Otherwise compare the property values one by one
		if (propertyValuePairs.size() != set.propertyValuePairs.size())
		{
			return false;
		}

		// TreeMap iterates in name order, so the values line up pairwise by property name.
		Iterator<FormatPropertyValue> i = propertyValuePairs.values().iterator();
		Iterator<FormatPropertyValue> j = set.propertyValuePairs.values().iterator();
		while (i.hasNext() && j.hasNext())
		{
			if (!i.next().equals(j.next()))
			{
				return false;
			}
		}
		return true;
	}

	
	@Override
	public int hashCode()
	{
		// If the hashCode value is not zero, and the formatId is not invalid,
		// then the hashCode can be returned as previously computed, since it is a
		// immutable value.
		if (0 != hashCode && !formatId.isInvalid())
		{
			return hashCode;
		}
		
		HashCodeBuilder hcb = new HashCodeBuilder();
		
		// Values are hashed in the TreeMap's name order, so equal sets hash equally.
		for (FormatPropertyValue value : propertyValuePairs.values())
		{
			hcb.append(value);
		}
		
		// ensure that the hash never returns 0.
		int tempHashCode = hcb.toHashCode();
		if (0 == tempHashCode)
		{
			tempHashCode = 1;
		}
		
		// If the formatId is valid, then we want to set a constant
		// value for hashCode for the lifetime of the object.
		if (!formatId.isInvalid())
		{
			hashCode = tempHashCode;
		}

		// otherwise we don't cache it
		return tempHashCode;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("FPS");
		sb.append(" ");
		sb.append("fId=");
		sb.append(formatId.toString() + "{");
		for (FormatPropertyValue value : propertyValuePairs.values())
		{
			sb.append(" " + value.toString());
		}
		sb.append("}");
		return sb.toString();
	}
}
