/*
 * Holds a connection's parameters as named values in a PropertyContainer, with the "password"
 * entry masked, and serialises them in binary or XML form. Every public method synchronizes on the
 * instance, so concurrent readers and writers of one spec take turns. The typed getters map both
 * an absent key and a null-valued entry to null.
 */
package com.ibm.cognos.aurora.core.model;

import com.ibm.cognos.aurora.api.model.IConnectionSpec;
import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.model.value.ValueFactory;
import com.ibm.cognos.aurora.api.util.EncoderContext;
import com.ibm.norbevia.aurora.core.util.PropertyContainer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import org.dom4j.Element;

public class ConnectionSpec implements IConnectionSpec
{
	/**
	 * Final, so each spec keeps one container for its lifetime; the decode methods fill it in
	 * place.
	 */
	private final PropertyContainer mProps;

// ----------------------------------------------------------------------
// Constructors
// ----------------------------------------------------------------------

	public ConnectionSpec()
	{
		mProps = new PropertyContainer();
		mProps.maskProperty("password");
	}

	/**
	 * Used by duplicate: builds a new container from the given one and masks the password again on
	 * the result.
	 */
	private ConnectionSpec(PropertyContainer container)
	{
		mProps = new PropertyContainer(container);
		mProps.maskProperty("password");
	}

// ----------------------------------------------------------------------
// Interface implementation: IConnectionSpec
// ----------------------------------------------------------------------

	public synchronized boolean containsParameter(String key)
	{
		return this.mProps.contains(key);
	}

	public synchronized String[] getParameterKeys()
	{
		return mProps.getPropertyNames();
	}

	public synchronized void setParameterValue(String key, Object value)
	{
		// The raw object is wrapped by ValueFactory, so the getters later convert it back through
		// IValue.
		this.mProps.set(key, ValueFactory.create(value));
	}

	public synchronized Object getParameterValue(String key)
	{
		IValue value = this.mProps.get(key);

		// An absent key and a stored null value both give null, so callers cannot tell them apart
		// here.
		if (null == value || value.isNull())
			return null;
		return value.objectValue();
	}

	@Override
	public synchronized String getParameterStringValue(String key)
	{
		IValue value = this.mProps.get(key);

		if (null == value || value.isNull())
			return null;
		return value.stringValue();
	}

	public synchronized Integer getParameterIntegerValue(String key)
	{
		IValue value = this.mProps.get(key);

		if (null == value || value.isNull())
			return null;
		// The conversion is left to IValue.intValue, and the result is autoboxed to Integer.
		return value.intValue();
	}

	public synchronized Boolean getParameterBooleanValue(String key)
	{
		IValue value = this.mProps.get(key);

		if (null == value || value.isNull())
			return null;
		return value.booleanValue();
	}

	public synchronized void removeParameter(String key)
	{
		this.mProps.remove(key);
	}

	public synchronized IConnectionSpec duplicate()
	{
		return new ConnectionSpec(this.mProps);
	}

	@Override
	public synchronized void encodeBinary(DataOutput out, EncoderContext ctx) throws IOException
	{
		mProps.encodeBinary(out, ctx);
	}

	@Override
	public synchronized void decodeBinary(DataInput in, EncoderContext ctx) throws IOException
	{
		mProps.decodeBinary(in, ctx);
	}

	@Override
	public synchronized void encodeElement(Element elem, EncoderContext ctx)
	{
		// Only an exact Boolean.TRUE under stableTestOutput turns this on; any other value,
		// including the string "true", leaves it off.
		boolean stableTestOut = Boolean.TRUE.equals(ctx.get("stableTestOutput"));
		if (stableTestOut)
			ctx.push("suppressedProps", Arrays.asList(new String[] { "storageUUID" }));
		try
		{
			mProps.encodeElement(elem, ctx);
		}
		finally
		{
			// Popped in finally, so the suppression never outlives this call, even when encoding
			// throws.
			if (stableTestOut)
				ctx.pop("suppressedProps");
		}
	}

	@Override
	public synchronized void decodeElement(Element elem, EncoderContext ctx)
	{
		mProps.decodeElement(elem, ctx);
	}

// ----------------------------------------------------------------------
// Interface implementation: Object
// ----------------------------------------------------------------------

	@Override
	public synchronized int hashCode()
	{
		return this.mProps.hashCode();
	}

	@Override
	public synchronized boolean equals(Object o)
	{
		if (this == o)
			return true;
		// Only another ConnectionSpec can be equal, and equality rests on the property containers,
		// matching hashCode above.
		if (!(o instanceof ConnectionSpec))
			return false;
		ConnectionSpec other = (ConnectionSpec) o;
		return this.mProps.equals(other.mProps);
	}

	@Override
	public synchronized String toString()
	{
		return this.mProps.toString();
	}
}
