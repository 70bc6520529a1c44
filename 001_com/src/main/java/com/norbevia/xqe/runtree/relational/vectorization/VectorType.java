package com.norbevia.xqe.runtree.relational.vectorization;

/**
 * This enumeration holds all the possible vector types within the XQE
 * vectorization implementation.
 */
public enum VectorType
{
	BYTES("Bytes"),
	DECIMAL("Decimal"),
	DOUBLE("Double"),
	INTERVAL("Interval"),
	LONG("Long"),
	STRING("String"),
	/**
	 * Each constant keeps a display name for toString.
	 */
	TIMESTAMP("Timestamp");

	// The name of the vector type for output purposes.
	private String name;
	
	/**
	 * Constructor used to set the vector type name for the enumeration.
	 */
	VectorType(String vectorName)
	{
		this.name = vectorName;
	}
	
	/**
	 * Used by toString to provide the printable vector type name.
	 */
	@Override
	public String toString()
	{
		return name;
	}
}
