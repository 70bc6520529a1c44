/*
 * Base implementation of a data item: a named, typed member of an IDataContainer that also holds a
 * property bag, optional physical metadata and a set of value decorations. Its identifier is
 * derived from the container's identifier plus its own name and is cached on first use.
 * encodeBinary writes name, type, physical-metadata reference, properties and decorations in a
 * fixed order that decodeBinary reads back. Decoding resolves the metadata through the container's
 * model, so the container must be set before decodeBinary is called. Value fetching is left to
 * subclasses; the base versions throw UnsupportedOperationException.
 */
package com.ibm.cognos.aurora.core.model;

import com.ibm.cognos.aurora.api.model.IAssociativeModel;
import com.ibm.cognos.aurora.api.model.IDataContainer;
import com.ibm.cognos.aurora.api.model.IDataItem;
import com.ibm.cognos.aurora.api.model.datatype.DataTypes;
import com.ibm.cognos.aurora.api.model.datatype.IDataType;
import com.ibm.cognos.aurora.api.model.physical.IPhysicalMetadata;
import com.ibm.cognos.aurora.api.model.physical.IPhysicalModel;
import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.model.value.decor.IValueDecoration;
import com.ibm.cognos.aurora.api.model.value.decor.ValueDecorations;
import com.ibm.cognos.aurora.api.query.data.IValueIterator;
import com.ibm.cognos.aurora.api.util.EncoderContext;
import com.ibm.cognos.aurora.api.util.MultiPartIdentifier;
import com.ibm.norbevia.aurora.core.io.EncodeUtil;
import com.ibm.norbevia.aurora.core.util.PropertyContainer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class AbstractDataItem implements IDataItem
{
	private IDataContainer mContainer;
	private MultiPartIdentifier mId;
	private String mName;
	/**
	 * Named IValue properties, serialised by encodeBinary between the metadata reference and the
	 * decorations.
	 */
	private PropertyContainer mProps = new PropertyContainer();
	private IDataType mDataType;
	private IPhysicalMetadata mPhysicalMetadata;
	/**
	 * Kept as a set, so adding an equal decoration twice stores it once; getValueDecorations hands
	 * out only a read-only view of it.
	 */
	private final Set<IValueDecoration> mValueDecorations = new HashSet<IValueDecoration>(2);

	public AbstractDataItem()
	{
		// Items built without arguments start with the unknown type rather than null, though
		// decodeBinary may later set null if the stream says no type was written.
		this.mDataType = DataTypes.getUnknownType();
	}

	public AbstractDataItem(IDataContainer container, String name, IDataType dataType)
	{
		this.mContainer = container;
		this.mName = name;
		this.mDataType = dataType;
	}

	public MultiPartIdentifier getId()
	{
		// The id is built once and cached. With no container it is a single-part identifier
		// holding the name; otherwise it is the container's id with the name appended (container
		// [sales, orders] and name qty give [sales, orders, qty]). Later setName or setContainer
		// calls do not rebuild it.
		if (null == this.mId)
		{
			if (null == this.mContainer)
				this.mId = new MultiPartIdentifier(
					new String[]
			{ this.mName });
			else
				this.mId = this.mContainer.getId().append(this.mName);
		}
		return this.mId;
	}

	@Override
	public String getName()
	{
		return this.mName;
	}

	public void setName(String name)
	{
		this.mName = name;
	}

	public String[] getPropertyNames()
	{
		return mProps.getPropertyNames();
	}

	@Override
	public IValue getProperty(String name)
	{
		return mProps.get(name);
	}

	@Override
	public void setProperty(String name, IValue value)
	{
		// A null value deletes the property instead of storing a null entry.
		if (null == value)
			mProps.remove(name);
		else
			mProps.set(name, value);
	}

	@Override
	public IDataType getDataType()
	{
		return this.mDataType;
	}

	public void setDataType(IDataType dataType)
	{
		this.mDataType = dataType;
	}

	@Override
	public IDataContainer getContainer()
	{
		return this.mContainer;
	}

	@Override
	public void setContainer(IDataContainer value)
	{
		this.mContainer = value;
	}

	public Set<IValueDecoration> getValueDecorations()
	{
		return Collections.unmodifiableSet(mValueDecorations);
	}

	public void addValueDecoration(IValueDecoration decoration)
	{
		mValueDecorations.add(decoration);
	}

	public IValueIterator fetchUniqueValues()
	{
		// Passes -1 as the row count; the base overload below throws, so this works only where a
		// subclass overrides fetchUniqueValues(long).
		return fetchUniqueValues(-1);
	}

	public IValueIterator fetchValues(long requiredRowCount)
	{
		// May be overridden by subclasses that know how to fetch values
		throw new UnsupportedOperationException();
	}

	public IValueIterator fetchUniqueValues(long requiredRowCount)
	{
		// May be overridden by subclasses that know how to fetch unique values
		throw new UnsupportedOperationException();
	}

	@Override
	public IPhysicalMetadata getPhysicalMetadata()
	{
		return this.mPhysicalMetadata;
	}

	public void setPhysicalMetadata(IPhysicalMetadata metadata)
	{
		this.mPhysicalMetadata = metadata;
	}

	@Override
	public void encodeBinary(DataOutput out, EncoderContext ctx) throws IOException
	{
		EncodeUtil.writeString(out, this.mName);

		// Each optional part is preceded by a boolean flag, so decodeBinary knows whether to read
		// it.
		if (null != this.mDataType)
		{
			out.writeBoolean(true);
			DataTypes.encodeBinary(out, ctx, mDataType);
		}
		else
			out.writeBoolean(false);

		if (null != this.mPhysicalMetadata)
		{
			out.writeBoolean(true);
			// The metadata is written as a reference, not in full: the data source name of its
			// physical model, then its internal unique name, which decodeBinary uses to look it up
			// again.
			EncodeUtil.writeString(out, this.mPhysicalMetadata.getModel().getDataSource().getName());
			EncodeUtil.writeString(out, this.mPhysicalMetadata.getInternalUniqueName());
		}
		else
			out.writeBoolean(false);

		mProps.encodeBinary(out, ctx);

		out.writeInt(this.mValueDecorations.size());
		for (IValueDecoration decor : this.mValueDecorations)
			ValueDecorations.encodeBinary(out, ctx, decor);
	}

	@Override
	public void decodeBinary(DataInput in, EncoderContext ctx) throws IOException
	{
		this.mName = EncodeUtil.readString(in);

		if (in.readBoolean())
			this.mDataType = DataTypes.decodeBinary(in, ctx);
		else
			this.mDataType = null;

		if (in.readBoolean())
		{
			// Resolving the reference needs the associative model, which is reached only through
			// the container; decoding an item not yet placed in a container with a model fails
			// here.
			if (null == this.mContainer || null == this.mContainer.getModel())
				throw new RuntimeException("Associative model was not available.");
			IAssociativeModel model = this.mContainer.getModel();

			String dataSourceName = EncodeUtil.readString(in);

			String internalUN = EncodeUtil.readString(in);

			// Each failed lookup aborts with a RuntimeException naming what is missing, after name
			// and type have already been overwritten.
			IPhysicalModel physModel = model.getPhysicalModel(dataSourceName);
			if (null == physModel)
				throw new RuntimeException("Could not find physical model: " + dataSourceName);

			IPhysicalMetadata physMD = physModel.lookupMetadata(internalUN);
			if (null == physMD)
				throw new RuntimeException("Could not find physical metadata: " + internalUN);

			setPhysicalMetadata(physModel.lookupMetadata(internalUN));
		}

		mProps.decodeBinary(in, ctx);

		// Existing decorations are discarded first, so the result matches the stream rather than
		// merging with earlier state.
		this.mValueDecorations.clear();
		int numDecorations = in.readInt();
		for (int i = 0; i < numDecorations; ++i)
			this.mValueDecorations.add(ValueDecorations.decodeBinary(in, ctx));
	}

	@Override
	public String toString()
	{
		return mName;
	}
}
