package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.TextValue;
import com.ibm.icu.text.Collator;

/**
 * National character type with JDBC code NCHAR; DEFAULTNCHARTYPE holds up to 256 characters.
 */
public class NCharType extends CharType
{
	static final long serialVersionUID = -5117305801160082662L;
	public static final String TYPE_NAME = "nchar";	
	public final static NCharType DEFAULTNCHARTYPE = new NCharType(256);	
	
	/**
	 * Constructor
	 * @param maxStrLength
	 */
	NCharType(int maxStrLength)
	{
		super((byte) 55, maxStrLength);
	}

	/**
	 * Create a StringValue w/o collation
	 * @return StringValue
	 */
	@Override
	public IValue createValue()
	{
		return DataValueFactory.createNCharValue(this);		
	}	
	
	/**
	 * Create an IValue with the specified collator.
	 */
	@Override
	public IValue createValue(Collator collator)
	{
		TextValue v = DataValueFactory.createNCharValue(this,collator);
		return v;
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.types.IDataType#getTypeName()
	 */
	@Override
	public String getTypeName()
	{
		return TYPE_NAME;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.types.IDataType#getJDBCType()
 	 */
	@Override
	public int getJDBCType()
	{
		return java.sql.Types.NCHAR;
	}
}
