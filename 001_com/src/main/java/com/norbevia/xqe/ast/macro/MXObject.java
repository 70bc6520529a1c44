/*
 * Macro object value: a node that is also an IValue, holding string keys mapped to values, built
 * by object literals and returned unchanged when executed. Missing keys read as a fresh
 * MXUndefined rather than null. Apart from toString, which prints the map, the IValue methods here
 * return null, zero or false, or do nothing.
 */
package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.util.xml.XMLWriter;
import com.ibm.icu.text.Collator;

import java.util.HashMap;

public class MXObject extends MXNode implements IValue
{
    HashMap<String, IValue> theMap = new HashMap<String,IValue>();
    
	IValue executeImpl(XDataContext context)
    {
        return this;
    }
    
    public void add( String key, IValue valueExpr )
    {
        // A repeated key replaces the earlier value.
        theMap.put( key, valueExpr );
    }
    
    public IValue get( String key )
    {
        // Each miss creates a new MXUndefined, so two misses never return the same instance.
        IValue n = theMap.get( key );
        if (n == null)
            n = new MXUndefined();
        return n;
    }
	

    @Override
    public int getType()
    {
        return MXNodeTypeEnum.MXOBJECT;
    }

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		// An empty map prints as {}.
		if( theMap != null )
			sb.append( theMap.toString() );
		return sb.toString();
	}

	@Override
	public int compareTo(Object obj) 
	{
		return 0;
	}

	@Override
	public void release() 
	{
	}

	@Override
	public IDataType getDataType() 
	{
		return null;
	}

	@Override
	public boolean isPrimitive() 
	{
		return false;
	}

	@Override
    public boolean isMetadata() 
	{
		return false;
	}

	@Override
	public boolean isResultSet() 
	{
		return false;
	}

	@Override
	public boolean isNull() 
	{
		return false;
	}

	@Override
	public void setNull() 
	{
	}

	@Override
	public void toXML(XMLWriter xmlWriter) 
	{
	}

	@Override
	public Object toJSON() 
	{
		return null;
	}

	@Override
	public Object copy() 
	{
		return null;
	}

	@Override
	public void copyFrom(IValue value) 
	{
	}

	@Override
	public Object hashKey() 
	{
		return null;
	}

	@Override
	public Object hashKey(Collator collator) 
	{
		return null;
	}

	@Override
	public int fastHash() 
	{
		return 0;
	}

	@Override
	public int sizeOf() 
	{
		return 0;
	}
}
