/*
 * Describes a property that the members of a level carry: its value type and its role. The values
 * come from a provider property record or from a decode method. The parent is the level, and the
 * cube is reached through it. The XML form stores the role by its constant name, and the binary
 * form by its ordinal, which changes the rules for changing the enum.
 */
package com.ibm.cognos.aurora.qls.model.physical.olap;

import com.ibm.cognos.aurora.api.model.datatype.DataTypes;
import com.ibm.cognos.aurora.api.model.datatype.IDataType;
import com.ibm.cognos.aurora.api.model.physical.EPhysicalMetadataType;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapCube;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapLevel;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapMemberProperty;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapModel;
import com.ibm.cognos.aurora.api.query.provider.dim.EPropertyRole;
import com.ibm.cognos.aurora.api.query.provider.dim.IPropertyRecord;
import com.ibm.cognos.aurora.api.util.EncoderContext;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.dom4j.Element;

/**
 * A property of the members of a level: its value type and role (the caption or a custom
 * attribute).
 */
public class OlapMemberProperty extends AbstractOlapMetadata implements IOlapMemberProperty {

	/**
	 * Starts as the unknown type and a custom property until populateFromRecord or a decode method
	 * sets real values.
	 */
	private IDataType mDataType = DataTypes.getUnknownType();
	private EPropertyRole mRole = EPropertyRole.CUSTOM_PROPERTY;

	public OlapMemberProperty(IOlapModel model, IOlapLevel parent) {
		super(model, parent);
	}

	public EPhysicalMetadataType getType() {
		return EPhysicalMetadataType.OLAP_MEMBER_PROPERTY;
	}

	public IOlapCube getCube() {
		return getLevel().getCube();
	}

	public IOlapLevel getLevel() {
		return (IOlapLevel) getParent();
	}

	public IDataType getDataType() {
		return mDataType;
	}

	public void setDataType(IDataType dataType) {
		mDataType = dataType;
	}

	public EPropertyRole getRole() {
		return mRole;
	}

	public void setRole(EPropertyRole role) {
		mRole = role;
	}

	/**
	 * The record's name is copied into both the internal name and the name.
	 */
	public void populateFromRecord(IPropertyRecord record) {
		setInternalName(record.getName());
		setName(record.getName());
		setUniqueName(record.getUniqueName());
		setCaption(record.getCaption());
		setDataType(record.getDataType());
		setRole(record.getRoleType());
	}

	@Override
	protected void encodePropertiesElement(Element elem, EncoderContext ctx) {
		super.encodePropertiesElement(elem, ctx);
		DataTypes.encodeElement(elem.addElement("dataType"), ctx, mDataType); //$NON-NLS-1$
		// Stored by constant name, so renaming an EPropertyRole constant makes
		// EPropertyRole.valueOf throw IllegalArgumentException for old XML.
		elem.addElement("role").setText(mRole.name()); //$NON-NLS-1$
	}

	@Override
	protected void decodePropertiesElement(Element elem, EncoderContext ctx) {
		super.decodePropertiesElement(elem, ctx);
		mDataType = DataTypes.decodeElement(elem.element("dataType"), ctx); //$NON-NLS-1$
		mRole = EPropertyRole.valueOf(elem.elementText("role")); //$NON-NLS-1$
	}

	@Override
	protected void encodePropertiesBinary(DataOutput out, EncoderContext ctx) throws IOException {
		super.encodePropertiesBinary(out, ctx);
		DataTypes.encodeBinary(out, ctx, mDataType);
		// Stored as the enum ordinal in a short, so reordering or inserting EPropertyRole
		// constants changes what existing binary data decodes to.
		out.writeShort(mRole.ordinal());
	}

	@Override
	protected void decodePropertiesBinary(DataInput in, EncoderContext ctx) throws IOException {
		super.decodePropertiesBinary(in, ctx);
		mDataType = DataTypes.decodeBinary(in, ctx);
		// An ordinal beyond the current constants throws ArrayIndexOutOfBoundsException.
		mRole = EPropertyRole.values()[in.readShort()];
	}
}
