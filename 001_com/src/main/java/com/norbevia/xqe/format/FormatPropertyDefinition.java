package com.norbevia.xqe.format;

import com.norbevia.xqe.trace.LogLevel;

/**
 * This class provides a definition for a format property that can
 * be understood by the Format Service.
 */
public class FormatPropertyDefinition implements Comparable<FormatPropertyDefinition>
{
	/**
	 * property name
	 */
	private final String propertyName;

	/**
	 * property type
	 */
	private PropertyTypeEnum propertyType;

	/**
	 * default value of the property
	 */
	private FormatPropertyValue defaultValue;

	/**
	 * Cached representation of a property with the empty value.
	 */
	private FormatPropertyValue emptyValue;

	/**
	 * Is it hidden
	 */
	private boolean isHidden;
	

	/**
	 * Return the name of the property
	 */
	public String getPropertyName()
	{
		return propertyName;
	}

	/**
	 * Return the type of the property
	 */
	public PropertyTypeEnum getPropertyType()
	{
		return propertyType;
	}

	/**
	 * Set the type of the property
	 */
	public void setPropertyType(PropertyTypeEnum type)
	{
		this.propertyType = type;
	}
	
	/**
	 * Retrieve the default value of this property.
	 * @return The default value of the property.
	 */
	public FormatPropertyValue getDefaultValue()
	{
		return defaultValue;
	}
	
	/**
	 * Set the default value of this property.
	 */
	public void setDefaultValue(FormatPropertyValue value)
	{
		defaultValue = value;
	}

	/**
	 * Is this property hidden or not
	 */
	public boolean isHidden()
	{
		return isHidden;
	}

	/**
	 * Indicate the hidden status of the property
	 */
	protected void setIsHidden(boolean hidden)
	{
		isHidden = hidden;
	}

	/**
	 * Constructor for this class.  The name of the property cannot be null.
	 * @param propName The name of the format property being defined.
	 * @param propType The type of the format property being defined.
	 * @param defValue The default value of the property.
	 * @param hidden Indicates if the format property is hidden or not.
	 */
	public FormatPropertyDefinition(String propName, PropertyTypeEnum propType, FormatPropertyValue defValue, boolean hidden)
	{
		// avoid making multiple objects of the same name.
		propertyName = propName.intern();
		// propName.intern() throws NullPointerException on a null name, as the constructor comment
		// requires non-null.
		propertyType = propType;
		defaultValue = defValue;
		isHidden = hidden;
	}
	
	/**
	 * Constructor for this class.  The name of the property cannot be null.
	 * @param propName The name of the format property being defined.
	 * @param propType The type of the format property being defined.
	 */
	public FormatPropertyDefinition(String propName, PropertyTypeEnum propType)
	{
		// avoid making multiple objects of the same name.
		propertyName = propName.intern();
		propertyType = propType;
		defaultValue = null;
		isHidden = false;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("PropertyDefinition: ");
		sb.append("name=");
		sb.append(propertyName);
		sb.append(" ");
		sb.append("type=");
		sb.append(propertyType);
		sb.append(" ");
		sb.append("defaultValue=");
		if (null == defaultValue)
		{
			sb.append("not defined");
		}
		else
		{
			sb.append(defaultValue.getStringValue());
		}
		sb.append(" ");
		sb.append("hidden=");
		sb.append(isHidden);
		return sb.toString();
	}

	@Override
	public int compareTo(FormatPropertyDefinition propDef)
	{
		return propertyName.compareTo(propDef.propertyName);
	}


	/**
	 * Return a new instance of a FormatPropertyValue with this propertyname 
	 * and the string representation of the value parameter.
	 */
	public FormatPropertyValue createPropertyValue(Object value)
	{
		try
		{
			// Any type other than the three listed falls through and returns null.
			switch (propertyType)
			{
				case NUMBER:
					// A value that does not parse throws NumberFormatException, which is
					// caught below.
					NumberFormatPropertyValue npValue = new NumberFormatPropertyValue(getPropertyName(), Double.parseDouble(value.toString()));
					return npValue;
				case BOOLEAN:
						// Boolean.parseBoolean yields false for anything other than "true" in any
						// case, so bad input quietly becomes false.
						BooleanFormatPropertyValue bpValue = new BooleanFormatPropertyValue(getPropertyName(), Boolean.parseBoolean(value.toString()));
						return bpValue;
				case TEXT:
					TextFormatPropertyValue tpValue = new TextFormatPropertyValue(getPropertyName(), value.toString());
					return tpValue;
			}
		}
		catch (ClassCastException | NumberFormatException | NullPointerException ex)
		{
			// Cast, parse and null value failures are logged and yield null.
			FormatService.FSLOGGER_STRING_PARSING.log(LogLevel.ERROR, "Can't create property " + getPropertyName() + " of type " + getPropertyType().toString() + " with value " + value + ".");
		}
		// Unknown property type or failed creation: return null
		return null;
	}

	public FormatPropertyValue createEmptyPropertyValue()
	{
		// The empty value is built once per definition and the same instance is reused afterwards.
		if (null != emptyValue)
		{
			return emptyValue;
		}
		
		switch (propertyType)
		{
	    	case NUMBER:
	    		emptyValue = new NumberFormatPropertyValue(propertyName);
	    		break;
	    	case BOOLEAN:
	    		emptyValue = new BooleanFormatPropertyValue(propertyName);
	    		break;
	    	case TEXT:
	    		emptyValue = new TextFormatPropertyValue(propertyName);
	    		break;
	    	default:
	    		// Unknown types fall back to TEXT.
	    		emptyValue = new TextFormatPropertyValue(propertyName);
	    		break;

		}
		return emptyValue;
	}
	
	public static FormatPropertyValue createPropertyValue(final FormatService service,
			String propertyName, Object propertyValue)
	{
		FormatPropertyDefinition propDef = service.getFormatPropertyDefinition(propertyName);
		if (null == propDef)
		{
			// Unknown names still produce a text value, so no property is dropped, only warned
			// about.
			FormatService.FSLOGGER_STRING_PARSING.log(LogLevel.WARN, propertyName + " is not a recognized V5 or XQE format property.");
			TextFormatPropertyValue propVal = new TextFormatPropertyValue(propertyName, propertyValue.toString());
			return propVal;
		}
		else
		{
			return propDef.createPropertyValue(propertyValue);
		}
	}
}
