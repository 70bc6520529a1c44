/*
 * Represents one dimension of a cube: it stores the ordinal, the cardinality, the dimension type
 * and the unique name of the default hierarchy, and owns its hierarchies as children. The default
 * hierarchy is resolved lazily from that name and cached. setDefaultHUN, populateFromRecord and
 * both decode methods clear that cache when they change the name, while setDefaultHierarchy sets
 * the cache and the name together. Encoding extends the base class layout with these fields in a
 * fixed order.
 */
package com.ibm.cognos.aurora.qls.model.physical.olap;

import com.ibm.cognos.aurora.api.model.physical.EPhysicalMetadataType;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapCube;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapDimension;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapHierarchy;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapModel;
import com.ibm.cognos.aurora.api.query.provider.dim.EDimensionType;
import com.ibm.cognos.aurora.api.query.provider.dim.IDimensionRecord;
import com.ibm.cognos.aurora.api.util.EncoderContext;
import com.ibm.norbevia.aurora.core.io.EncodeUtil;
import com.ibm.cognos.aurora.qls.exception.QLSMessageKeys;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

import org.dom4j.Element;

public final class OlapDimension extends AbstractOlapMetadata implements IOlapDimension
{
	public OlapDimension(IOlapModel model, IOlapCube parent)
	{
		super(model, parent);
	}
	public EPhysicalMetadataType getType()
	{
		return EPhysicalMetadataType.OLAP_DIMENSION;
	}
	public IOlapCube getCube()
	{
		return (IOlapCube)getParent();
	}
	public int getOrdinal()
	{
		return mOrdinal;
	}
	public void setOrdinal(int ordinal)
	{
		mOrdinal = ordinal;
	}
	public long getCardinality()
	{
		return mCardinality;
	}
	public void setCardinality(long cardinality)
	{
		mCardinality = cardinality;
	}
	public EDimensionType getDimensionType()
	{
		return mDimensionType;
	}
	public void setDimensionType(EDimensionType dimType)
	{
		mDimensionType = dimType;
	}
	public boolean isMeasureDimension()
	{
		// A null type, which setDimensionType(null) allows, makes both of these checks false.
		return EDimensionType.MEASURE == mDimensionType;
	}
	public boolean isTimeDimension()
	{
		return EDimensionType.TIME == mDimensionType;
	}
	public List<IOlapHierarchy> getHierarchies()
	{
		return getChildren(EPhysicalMetadataType.OLAP_HIERARCHY, IOlapHierarchy.class);
	}
	public IOlapHierarchy findHierarchy(String hierarchyUniqueName)
	{
		 for(IOlapHierarchy hier : getHierarchies())
		 {
			 if(hier.getUniqueName().equals(hierarchyUniqueName))
			 {
			 	return hier;
			 }
		 }
		 return null;
	}
	public void addHierarchy(IOlapHierarchy hier)
	{
		addChild(hier);
	}
	public IOlapHierarchy getDefaultHierarchy()
	{
		if(null == mCachedDefaultHierarchy)
		{
		    // There are two ways to fail: no default name at all, or a name that matches no child
		    // hierarchy. In either case nothing is cached, so the next call tries again.
		    if(null == mDefaultHUN)
		    {
                throw new QLSRuntimeException(QLSMessageKeys.MOD_DefaultHierarchyNotKnown);
		    }
			mCachedDefaultHierarchy = findHierarchy(mDefaultHUN);
		    if(null == mCachedDefaultHierarchy)
		    {
                throw new QLSRuntimeException(QLSMessageKeys.MOD_HierarchyNotFound, mDefaultHUN);
		    }
		}
		return mCachedDefaultHierarchy;
	}
	public void setDefaultHUN(String defaultHUN)
	{
		mCachedDefaultHierarchy = null;
		mDefaultHUN = defaultHUN;
	}
	public void setDefaultHierarchy(IOlapHierarchy defaultHier)
	{
		mCachedDefaultHierarchy = defaultHier;
		// This calls getUniqueName on the argument, so passing a null hierarchy throws
		// NullPointerException.
		mDefaultHUN = defaultHier.getUniqueName();
	}
	public void populateFromRecord(IDimensionRecord record)
	{
		mCachedDefaultHierarchy = null;
		setInternalName(record.getName());
		setName(record.getName());
		setUniqueName(record.getUniqueName());
		setCaption(record.getCaption());
		setOrdinal(record.getOrdinal());
		setCardinality(record.getCardinality());
		setDefaultHUN(record.getDefaultHierarchy());
		setDimensionType(record.getDimensionType());
	}
    protected void encodePropertiesElement(Element elem, EncoderContext ctx)
    {
        super.encodePropertiesElement(elem, ctx);
		// Ordinal, cardinality and type are always written, with a null type written as UNKNOWN,
		// so decodePropertiesElement can read them without null checks. Only defaultHUN may be
		// absent.
		elem.addElement("ordinal").setText(Integer.toString(mOrdinal));
		elem.addElement("cardinality").setText(Long.toString(mCardinality));
		if(null != mDimensionType)
		{
			elem.addElement("dimensionType").setText(mDimensionType.name());
		}
		else
		{
			elem.addElement("dimensionType").setText(EDimensionType.UNKNOWN.name());
		}
		if(null != mDefaultHUN)
		{
			elem.addElement("defaultHUN").setText(mDefaultHUN);
		}
	}
    protected void decodePropertiesElement(Element elem, EncoderContext ctx)
    {
		super.decodePropertiesElement(elem, ctx);
		mCachedDefaultHierarchy = null;
        // elementText returns null for a missing child, and parseInt and valueOf reject null.
        // Input must therefore follow the layout of encodePropertiesElement, where only defaultHUN
        // may be missing, and a missing defaultHUN decodes to null.
        mOrdinal = Integer.parseInt(elem.elementText("ordinal"));;
        mCardinality = Long.parseLong(elem.elementText("cardinality"));;
        mDimensionType = EDimensionType.valueOf(elem.elementText("dimensionType"));;
        mDefaultHUN = elem.elementText("defaultHUN");
	}
    protected void encodePropertiesBinary(DataOutput out, EncoderContext ctx) throws IOException
    {
		super.encodePropertiesBinary(out, ctx);
		out.writeInt(mOrdinal);
		out.writeLong(mCardinality);
		if(null != mDimensionType)
		{
			// The type is stored as its enum ordinal in a short and read back with values()[n].
			// The declaration order of EDimensionType must therefore stay the same between writing
			// and reading. If the enum were reordered, a stored 2 would decode as whatever
			// constant then sits at position 2.
			out.writeShort(mDimensionType.ordinal());
		}
		else
		{
			out.writeShort(EDimensionType.UNKNOWN.ordinal());
		}
		if(null != mDefaultHUN)
		{
			out.writeBoolean(true);
			EncodeUtil.writeString(out, mDefaultHUN);
		}
		else
		{
			out.writeBoolean(false);
		}
	}
    protected void decodePropertiesBinary(DataInput in, EncoderContext ctx) throws IOException
    {
		super.decodePropertiesBinary(in, ctx);
		mOrdinal = in.readInt();
		mCardinality = in.readLong();
		mDimensionType = EDimensionType.values()[in.readShort()];
		mCachedDefaultHierarchy = null;
		if(in.readBoolean())
		{
			mDefaultHUN = EncodeUtil.readString(in);
		}
		else
		{
			mDefaultHUN = null;
		}
	}

	private int mOrdinal;
	private long mCardinality;
	/**
	 * The type defaults to REGULAR until the dimension is populated or decoded. Decoding never
	 * yields null here, because both encoders write UNKNOWN in place of a null type.
	 */
	private EDimensionType mDimensionType = EDimensionType.REGULAR;

	private String mDefaultHUN;
	/**
	 * This is derived from mDefaultHUN and must be cleared whenever that name changes. It is
	 * volatile so that a lazily resolved value is visible across threads.
	 */
	private volatile IOlapHierarchy mCachedDefaultHierarchy;
}
