package com.ibm.norbevia.internal.ombridge.schema;

/**
 * The <code>Property</code> class represents a property defined within a schema.
 */
public class Property
{
	protected final String	name;
	protected final Type	type;
	protected final int		minOccurs;
	protected final int		maxOccurs;

	/**
	 * minOccurs and maxOccurs are stored as given. The constructor does not check their range or
	 * ordering.
	 */
	public Property(String name, Type type, int minOccurs, int maxOccurs)
	{
		this.name = name;
		this.type = type;
		this.minOccurs = minOccurs;
		this.maxOccurs = maxOccurs;
	}

	/**
	 * Get the name of the property.
	 * 
	 * @return Name of the property.
	 */
	public String name()
	{
		return name;
	}

	/**
	 * Get the type of the property.
	 * 
	 * @return Type of the property.
	 */
	public Type type()
	{
		return type;
	}

	/**
	 * Get the 'minOccurs' value of the property.
	 * 
	 * @return Value of the attribute.
	 */
	public int minOccurs()
	{
		return minOccurs;
	}

	/**
	 * Get the 'maxOccurs' value of the property.
	 * 
	 * @return Value of the attribute.
	 */
	public int maxOccurs()
	{
		return maxOccurs;
	}

}
