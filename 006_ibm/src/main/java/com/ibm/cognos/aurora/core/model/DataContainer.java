/*
 * Forms a tree of containers within one associative model, each holding its own data items,
 * references to model nodes and child containers. Items added here get this container as their
 * back-link, which AbstractDataItem uses for its id and to resolve physical metadata while
 * decoding. getAllDataItems and getAllNodes gather contents depth first. encodeBinary and
 * decodeBinary write and rebuild the whole subtree, pushing this container as "dataContainerRef"
 * on the encoder context while they run.
 */
package com.ibm.cognos.aurora.core.model;

import com.ibm.cognos.aurora.api.model.IAssociativeModel;
import com.ibm.cognos.aurora.api.model.IDataContainer;
import com.ibm.cognos.aurora.api.model.IDataItem;
import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.query.IQueryLogicalStorage;
import com.ibm.cognos.aurora.api.util.EncoderContext;
import com.ibm.cognos.aurora.api.util.MultiPartIdentifier;
import com.ibm.norbevia.aurora.core.io.EncodeUtil;
import com.ibm.norbevia.aurora.core.util.PropertyContainer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DataContainer implements IDataContainer
{
	private final IAssociativeModel mModel;
	private final IDataContainer mParent;
	private final List<IDataContainer> mChildren = new ArrayList<IDataContainer>();
	private String mName;
	private MultiPartIdentifier mId;
	private String mType;
	private final List<IDataItem> mDataItems = new ArrayList<IDataItem>();
	private final List<INode> mNodes = new ArrayList<INode>();
	private PropertyContainer mProps = new PropertyContainer();

	public DataContainer(IAssociativeModel model)
	{
		this.mModel = model;
		this.mParent = null;
	}

	public DataContainer(IAssociativeModel model, IDataContainer parent)
	{
		this.mModel = model;
		this.mParent = parent;
	}

	public DataContainer(IAssociativeModel model, IDataContainer parent, String name, String type)
	{
		this.mModel = model;
		this.mParent = parent;
		this.mName = name;
		this.mType = type;
	}

	
	@Override
	public IQueryLogicalStorage getQLS()
	{
		return this.mModel.getQLS();
	}
	
	@Override
	public IAssociativeModel getModel()
	{
		return this.mModel;
	}

	@Override
	public MultiPartIdentifier getId()
	{
		// Cached like the item id: a root gives a one-part identifier of its name, and a child
		// appends its name to the parent's id; decodeBinary clears the cache.
		if (null == this.mId)
		{
			if (null == this.mParent)
				this.mId = new MultiPartIdentifier(new String[] { this.mName });
			else
				this.mId = this.mParent.getId().append(this.mName);
		}
		return this.mId;
	}

	@Override
	public String getName()
	{
		return this.mName;
	}

	@Override
	public String getType()
	{
		return this.mType;
	}

	public IDataContainer getParent()
	{
		return this.mParent;
	}

	@Override
	public List<IDataContainer> getChildren()
	{
		// The live list is returned, not a copy, so changes made through it change this container.
		return mChildren;
	}

	public IDataContainer getChild(String name)
	{
		for (IDataContainer c : mChildren)
		{
			// Linear scan that returns the first child with that name, or null if none matches.
			if (c.getName().equals(name))
				return c;
		}
		return null;
	}

	public IDataContainer createChild(String name, String type)
	{
		DataContainer child = new DataContainer(mModel, this, name, type);
		this.mChildren.add(child);
		return child;
	}

	public List<IDataItem> getDataItems()
	{
		return this.mDataItems;
	}

	@Override
	public void getAllDataItems(List<IDataItem> result)
	{
		// Own items come first, then each child's in list order, recursively; root items [a] with
		// child items [b] give [a, b]. Nothing is cleared, so results are appended to whatever the
		// caller's list already holds.
		result.addAll(this.mDataItems);
		for (IDataContainer c : mChildren)
			c.getAllDataItems(result);
	}

	public void addDataItem(IDataItem di)
	{
		this.mDataItems.add(di);
		// Sets the back-link after adding; adding the same item twice lists it twice.
		di.setContainer(this);
	}

	public IDataItem getDataItemByName(String name)
	{
		for (IDataItem di : this.mDataItems)
		{
			if (di.getName().equals(name))
				return di;
		}
		return null;
	}

	public void removeDataItem(IDataItem di)
	{
		this.mDataItems.remove(di);
		// The back-link is cleared only if it still points here, so an item already moved to
		// another container keeps its new owner.
		if (this == di.getContainer())
			di.setContainer(null);
	}

	@Override
	public List<INode> getNodes()
	{
		return this.mNodes;
	}

	@Override
	public void getAllNodes(List<INode> result)
	{
		result.addAll(this.mNodes);
		for (IDataContainer sc : mChildren)
			sc.getAllNodes(result);
	}

	public void addNode(INode node)
	{
		this.mNodes.add(node);
	}

	public void removeNode(INode node)
	{
		mNodes.remove(node);
	}

	public String[] getPropertyNames()
	{
		return this.mProps.getPropertyNames();
	}

	public IValue getProperty(String name)
	{
		return this.mProps.get(name);
	}

	public void setProperty(String name, IValue value)
	{
		this.mProps.set(name, value);
	}

	@Override
	public void encodeBinary(DataOutput out, EncoderContext ctx) throws IOException
	{
		// Pushed for the whole subtree and popped in finally; each child pushes its own entry on
		// top while it encodes.
		ctx.push("dataContainerRef", this);
		try
		{
			EncodeUtil.writeString(out, this.mName);
			EncodeUtil.writeString(out, this.mType);

			this.mProps.encodeBinary(out, ctx);

			out.writeInt(this.mDataItems.size());
			for (IDataItem di : this.mDataItems)
			{
				// The concrete class name precedes each item, so decodeBinary can instantiate the
				// right type.
				EncodeUtil.writeString(out, di.getClass().getName());
				di.encodeBinary(out, ctx);
			}

			out.writeInt(this.mNodes.size());
			for (INode n : this.mNodes)
				EncodeUtil.writeString(out, n.getId());

			out.writeInt(this.mChildren.size());
			for (IDataContainer dc : mChildren)
				dc.encodeBinary(out, ctx);
		}
		finally
		{
			ctx.pop("dataContainerRef");
		}
	}

	public void decodeBinary(DataInput in, EncoderContext ctx) throws IOException
	{
		ctx.push("dataContainerRef", this);
		try
		{
			// Cleared because the name read next may differ, and getId would otherwise return the
			// stale cached value.
			this.mId = null;

			this.mName = EncodeUtil.readString(in);

			this.mType = EncodeUtil.readString(in);

			this.mProps.decodeBinary(in, ctx);

			this.mDataItems.clear();
			int sz = in.readInt();
			for (int i = 0; i < sz; ++i)
			{
				String diClassName = EncodeUtil.readString(in);
				IDataItem di;
				try
				{
					Class<?> clazz = Class.forName(diClassName);
					// Needs a public no-argument constructor; any failure is rethrown as an
					// unchecked RuntimeException.
					di = (IDataItem) clazz.newInstance();
				}
				catch (Exception ex)
				{
					throw new RuntimeException(ex);
				}
				// The item is attached before it is decoded, because AbstractDataItem.decodeBinary
				// needs getContainer().getModel() to resolve its physical metadata.
				addDataItem(di);
				di.decodeBinary(in, ctx);
			}

			this.mNodes.clear();
			sz = in.readInt();
			for (int i = 0; i < sz; ++i)
			{
				String id = EncodeUtil.readString(in);
				INode n = this.mModel.findNode(id);
				if (null == n)
					throw new RuntimeException("Cannot find node by id: " + id);
				this.mNodes.add(this.mModel.findNode(id));
			}

			this.mChildren.clear();
			sz = in.readInt();
			for (int i = 0; i < sz; ++i)
			{
				// Children are created with this container as parent, so their ids extend this
				// container's id.
				DataContainer dc = new DataContainer(mModel, this);
				dc.decodeBinary(in, ctx);
				this.mChildren.add(dc);
			}
		}
		finally
		{
			ctx.pop("dataContainerRef");
		}
	}

// ----------------------------------------------------------------------
// Interface implementations: Object
// ----------------------------------------------------------------------

	@Override
	public String toString()
	{
		return this.mDataItems.toString();
	}
}
