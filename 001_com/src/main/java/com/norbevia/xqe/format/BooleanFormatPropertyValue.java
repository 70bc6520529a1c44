package com.norbevia.xqe.format;

/**
 * The BooleanFormatPropertyValue represents boolean valued properties of
 * a FormatPropertySet.
 * 
 */
public final class BooleanFormatPropertyValue extends FormatPropertyValue
{
	private static final boolean EMPTY_VALUE = false;

	/**
	 * Create a BooleanFormatPropertyValue with a specified name. The default
	 * value is false.
	 * @param propertyName - the property name
	 */
	public BooleanFormatPropertyValue(String propertyName)
	{
		this(propertyName, EMPTY_VALUE);
	}

	/**
	 * Create a BooleanFormatPropertyValue with the passed name and value.
	 * @param propertyName - the property name
	 * @param val - the property value
	 */
	public BooleanFormatPropertyValue(String propertyName, boolean val)
	{
		super(propertyName);
		// The value is wrapped so that the base class can compare and hash it as a Comparable.
		propertyValue = new ComparableBoolean(val);
	}
	
	@Override
	public PropertyTypeEnum getPropertyType()
	{
		return PropertyTypeEnum.BOOLEAN;
	}

	@Override
	public boolean isEmpty()
	{
		// A true value is never empty; only false counts as empty, matching the default.
		return !getValue();
	}
	
	public boolean getValue()
	{
		ComparableBoolean b = (ComparableBoolean)propertyValue;
		return b.getBooleanValue();
	}
	
	private class ComparableBoolean implements Comparable<Object>
	{
		private final Boolean bool;
		
		ComparableBoolean(boolean bValue)
		{
			bool = new Boolean(bValue);
		}
		
		@Override
		public int compareTo(Object object) throws ClassCastException
		{
			// A null argument sorts below any value, so compareTo never throws on null.
			if (null == object)
			{
				return 1;
			}
			if (!(object instanceof ComparableBoolean))
			{
				throw new ClassCastException();
			}
			ComparableBoolean bObject = (ComparableBoolean)object;
			// Ordering puts false before true, so a false property sorts first among equal names.
			if (bool.equals(bObject.bool))
			{
				return 0;
			}
			if (bool.booleanValue())
			{
				return 1;
			}
			else
			{
				return -1;
			}
		}

		@Override
		public String toString()
		{
			return bool.toString();
		}

		@Override
		public boolean equals(Object object)
		{
			// Equality is defined through compareTo, so a non-ComparableBoolean argument throws
			// ClassCastException instead of returning false.
			return 0 == compareTo(object);
		}

		@Override
		public int hashCode()
		{
			return bool.hashCode();
		}

		public boolean getBooleanValue()	{ return bool; }
	}
}
