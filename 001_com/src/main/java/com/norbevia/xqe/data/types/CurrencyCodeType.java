package com.norbevia.xqe.data.types;

/**
 * String data type.  For characters or strings of variable lengths.
 * 
 */
public class CurrencyCodeType extends StringType
{
	static final long serialVersionUID = -5117305801160055555L; // Serial Version ID

	public static final String TYPE_NAME = "currencyCode";
	
	// This is the default object for the CurrencyCodeType.
	public final static CurrencyCodeType DEFAULTCURRENCYCODETYPE = new CurrencyCodeType();
	
	/**
	 * Constructor for the datatype of type CurrencyCodeType.
	 */
	CurrencyCodeType()
	{
		// Same code 1 as BusinessKeyType. createValue is inherited unchanged from StringType.
		super((byte) 1);
	}

	@Override
	public String getTypeName() { return TYPE_NAME; }	

	/*
	 * 	@see com.norbevia.xqe.data.DataType#toString()
	 */
	@Override
	public String toString() { return "currencyCode"; }
}
