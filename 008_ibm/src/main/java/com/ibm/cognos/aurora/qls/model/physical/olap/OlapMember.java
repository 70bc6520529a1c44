/*
 * Holds one member of a level as the provider described it: its name fields, its parent's unique
 * name, its ordinal and its child count. These are filled from a provider record by
 * populateFromRecord, or restored by the decode methods. The member's parent is its level, and the
 * cube and hierarchy are reached through that level. Both encodings write these fields after the
 * superclass properties, and each decode method must read them back in the same order.
 */
package com.ibm.cognos.aurora.qls.model.physical.olap;

import com.ibm.cognos.aurora.api.model.physical.EPhysicalMetadataType;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapCube;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapHierarchy;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapLevel;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapMember;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapModel;
import com.ibm.cognos.aurora.api.query.provider.dim.IMemberRecord;
import com.ibm.cognos.aurora.api.util.EncoderContext;
import com.ibm.norbevia.aurora.core.io.EncodeUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.dom4j.Element;

/**
 * A member of a level, as the provider described it. Members are read on demand and cached by
 * the cube; they are not children of their level.
 */
public class OlapMember extends AbstractOlapMetadata implements IOlapMember {

	/**
	 * Null when the member has no parent; the XML form then has no parentUniqueName element, and
	 * the binary form writes a false flag in its place.
	 */
	private String mParentUniqueName;
	private long mOrdinal;
	private long mChildrenCardinality;

	public OlapMember(IOlapModel model, IOlapLevel parent) {
		super(model, parent);
	}

	public EPhysicalMetadataType getType() {
		return EPhysicalMetadataType.OLAP_MEMBER;
	}

	public IOlapCube getCube() {
		return getLevel().getCube();
	}

	public IOlapHierarchy getHierarchy() {
		return getLevel().getHierarchy();
	}

	public IOlapLevel getLevel() {
		return (IOlapLevel) getParent();
	}

	public String getParentUniqueName() {
		return mParentUniqueName;
	}

	public void setParentUniqueName(String parentUniqueName) {
		mParentUniqueName = parentUniqueName;
	}

	public long getOrdinal() {
		return mOrdinal;
	}

	public void setOrdinal(long ordinal) {
		mOrdinal = ordinal;
	}

	public long getChildrenCardinality() {
		return mChildrenCardinality;
	}

	public void setChildrenCardinality(long childrenCardinality) {
		mChildrenCardinality = childrenCardinality;
	}

	/**
	 * The record's name is used as both the internal name and the display name.
	 */
	public void populateFromRecord(IMemberRecord record) {
		setInternalName(record.getName());
		setName(record.getName());
		setUniqueName(record.getUniqueName());
		setCaption(record.getCaption());
		setParentUniqueName(record.getParentUniqueName());
		setOrdinal(record.getOrdinal());
		setChildrenCardinality(record.getChildrenCardinality());
	}

	@Override
	protected void encodePropertiesElement(Element elem, EncoderContext ctx) {
		super.encodePropertiesElement(elem, ctx);
		// The element is left out for a null parent name, and on decoding elementText returns null
		// for a missing element, so null survives the round trip.
		if (null != mParentUniqueName) {
			elem.addElement("parentUniqueName").setText(mParentUniqueName); //$NON-NLS-1$
		}
		elem.addElement("ordinal").setText(Long.toString(mOrdinal)); //$NON-NLS-1$
		elem.addElement("childrenCardinality").setText(Long.toString(mChildrenCardinality)); //$NON-NLS-1$
	}

	@Override
	protected void decodePropertiesElement(Element elem, EncoderContext ctx) {
		super.decodePropertiesElement(elem, ctx);
		mParentUniqueName = elem.elementText("parentUniqueName"); //$NON-NLS-1$
		// Long.parseLong throws NumberFormatException if the element is missing, so ordinal and
		// childrenCardinality must be present in every stored member.
		mOrdinal = Long.parseLong(elem.elementText("ordinal")); //$NON-NLS-1$
		mChildrenCardinality = Long.parseLong(elem.elementText("childrenCardinality")); //$NON-NLS-1$
	}

	@Override
	protected void encodePropertiesBinary(DataOutput out, EncoderContext ctx) throws IOException {
		super.encodePropertiesBinary(out, ctx);
		// A presence flag comes before the optional string, and decodePropertiesBinary reads it
		// first to decide whether a string follows.
		out.writeBoolean(null != mParentUniqueName);
		if (null != mParentUniqueName) {
			EncodeUtil.writeString(out, mParentUniqueName);
		}
		// The write order is superclass data, flag, optional parent name, ordinal, then
		// cardinality; changing it breaks reading of data already stored.
		out.writeLong(mOrdinal);
		out.writeLong(mChildrenCardinality);
	}

	@Override
	protected void decodePropertiesBinary(DataInput in, EncoderContext ctx) throws IOException {
		super.decodePropertiesBinary(in, ctx);
		mParentUniqueName = in.readBoolean() ? EncodeUtil.readString(in) : null;
		mOrdinal = in.readLong();
		mChildrenCardinality = in.readLong();
	}
}
