package com.norbevia.xqe.data.values;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.types.MapType;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.XDataContext;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

/**
 * An instance of this class holds hash map values.
 */
public class MapValue
    extends Value
    implements Map<Object, IValue>, IElementRef
{
	/** ID required for serializable interface */
	static final long serialVersionUID = 1;

	/** Internal map instance used for implementing this class */
    private Map<Object, IValue> map = new HashMap<Object, IValue>();

    /**
     * Method to create one.
     * @param dType - data type of the value being created
     */
    MapValue( final MapType dType )
    {
        super( dType );
    }

    @Override
    public void clear()
    {
        this.map.clear();
    }

    @Override
    public boolean containsKey( final Object key )
    {
        return this.map.containsKey( key );
    }

    @Override
    public boolean containsValue( final Object value )
    {
        return this.map.containsValue( value );
    }

    @Override
    public Set<Entry<Object, IValue>> entrySet()
	{
        return this.map.entrySet();
    }

    @Override
    public IValue get( final Object key )
    {
        // A Value key (as ELEMENTREF passes it) is unwrapped with getObject, any other key is used
        // as given; put, containsKey and remove use the key as given, so lookups only match
        // entries stored under the unwrapped object.
        return this.map.get( key instanceof Value ? ( (Value)key ).getObject() : key );
    }

    @Override
    public Set<Object> keySet()
    {
        return this.map.keySet();
    }

    @Override
    public IValue put( final Object key, final IValue value )
    {
    	// Any put marks the map as non-null, even when the key or value is null; putAll does not.
    	this.setNotNull();
        return this.map.put( key, value );
    }

    @Override
    public void putAll( final Map<? extends Object, ? extends IValue > m )
    {
        this.map.putAll( m );
    }

    @Override
    public IValue remove( final Object key )
    {
        return this.map.remove( key );
    }

    @Override
    public int size()
    {
        return this.map.size();
    }

    @Override
    public Collection<IValue> values()
    {
        return this.map.values();
    }

	@Override
    public Object copy()
		{
		MapValue v = new MapValue( (MapType)this.dataType );
		
		// State is copied first so a null source yields a null, empty copy. Entries are shared,
		// not copied.
		v.setState( this.getState() );
		if( !v.isNull() )
    {
			for( final Iterator<Map.Entry<Object, IValue>> i = this.map.entrySet().iterator(); i.hasNext(); )
        {
            final Map.Entry <Object, IValue> entry = i.next();
            v.put( entry.getKey(), entry.getValue() );
        }
		}
		return v;
	}

	/**
	 * copy from one map to another
	 *
	 * @param iValue an instance of IValue, really just ever a MapValue instance
	 */
	@Override
    public void copyFrom( final IValue iValue )
		throws XQERuntimeException
	{
		MapValue pValue = (MapValue) iValue;

		this.map.clear();
		this.setState( pValue.getState() );
		if( pValue.isNull() )
			return;
		// Existing entries were cleared above; the source entries are now copied in.
		for( final Iterator<Map.Entry<Object, IValue >> i = pValue.map.entrySet().iterator(); i.hasNext(); )
    {
        final Map.Entry <Object, IValue> entry = i.next();
        this.put( entry.getKey(), entry.getValue() );
    }
	}

	@Override
    public String getString()
	{
		if (isNull())
			return null;

		StringBuilder builder = new StringBuilder();

		builder.append("MAP(");
		int i = 0;

		for( final Iterator<Map.Entry<Object, IValue >> ite = this.map.entrySet().iterator(); ite.hasNext(); ) {
			if (i++ > 0)
				builder.append(", ");			
			Map.Entry<Object, IValue> entry = ite.next();
			builder.append(entry.getKey());
			builder.append(" -> ");
			builder.append(entry.getValue());
		}
		
		builder.append(")");

		return builder.toString();
	}

	@Override
    public void decode( final XDataContext context, final DataInput iStream ) throws IOException
	{
		// Maps cannot be streamed; both decode and encode always fail.
		throw new IOException("Reading unknown type:"+this.getClass().getName());
	}


	@Override
    public void encode( final XDataContext context, final DataOutput oStream) throws IOException
	{
		throw new IOException("Writing unknown type:"+this.getClass().getName());
	}


	@Override
    public boolean exactlyEquivalent( final Value otherValue )
	{
		return false;
	}


	@Override
    public int compareTo( final Object pObject )
	{
		// Every map compares equal to everything, so ordering treats all maps as ties.
		return 0;
	}
	
	/**
	 * Indicates whether the map holds no entries.
	 * @return true if the map is empty
	 */
	@Override
    public boolean isEmpty() {
		return this.map.isEmpty();
	}

	/**
	 * hash code from the map
	 */
	@Override
    public int hashCode() {
        return this.map.hashCode();
    }
	
	/**
	 * equals on the instances of the map (only)
	 */
	@Override
    public boolean equals(final Object obj) {
		// Equality matches any Map with the same entries, including a plain HashMap.
		if (obj instanceof Map) {
			return this.map.equals(obj);
		}
		return false;
	}

	/** {@inheritDoc} */
    @Override
    public void persistAttributes(final XQEPersistContext ctx)
    {
        super.persistAttributes(ctx);
    }


	/** {@inheritDoc} */
	@Override
	public void restore(final XQERestoreContext ctx, final Element node)
	{
	}

}
