/*
 * Holds a data source's type, name and optional connection spec, and round-trips them through a
 * binary stream or an XML element. Each encode method writes fields in the order its decode
 * partner reads them, so the two in a pair must change together.
 */
package com.ibm.cognos.aurora.core.model;

import com.ibm.cognos.aurora.api.model.EDataSourceType;
import com.ibm.cognos.aurora.api.model.IConnectionSpec;
import com.ibm.cognos.aurora.api.model.IDataSource;
import com.ibm.cognos.aurora.api.util.EncoderContext;
import com.ibm.norbevia.aurora.core.io.EncodeUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.dom4j.Element;

public class DataSource implements IDataSource {

	public DataSource() {
	}

	public DataSource(EDataSourceType aType) {
		mType = aType;
	}

	public DataSource(EDataSourceType aType, String aName) {
		mType = aType;
		mName = aName;
	}

	public final EDataSourceType getType() {
		return mType;
	}

	@Override
	public final String getName() {
		return mName;
	}

	@Override
	public final IConnectionSpec getConnectionSpec() {
		return mConnSpec;
	}

	public final void setConnectionSpec(IConnectionSpec aConnSpec) {
		mConnSpec = aConnSpec;
	}

	public void encodeBinary(DataOutput aDOut, EncoderContext aCtx) throws IOException {
		EncodeUtil.writeString(aDOut, mName);
		// The type is stored as its ordinal, so reordering the EDataSourceType constants changes
		// how existing binary data decodes.
		aDOut.writeShort(mType.ordinal());
		if (null != mConnSpec) {
			// decodeBinary reads this presence flag first to decide whether a connection spec
			// follows.
			aDOut.writeBoolean(true);
			mConnSpec.encodeBinary(aDOut, aCtx);
		} else {
			aDOut.writeBoolean(false);
		}
	}

	public void decodeBinary(DataInput aDIn, EncoderContext aCtx) throws IOException {
		mName = EncodeUtil.readString(aDIn);
		// An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException.
		mType = EDataSourceType.values()[aDIn.readShort()];
		if (aDIn.readBoolean()) {
			// The spec is always rebuilt as a ConnectionSpec, whatever implementation was encoded.
			mConnSpec = new ConnectionSpec();
			mConnSpec.decodeBinary(aDIn, aCtx);
		} else {
			mConnSpec = null;
		}
	}

	public void encodeElement(Element aElem, EncoderContext aCtx) {
		// With this context flag set, a fixed placeholder replaces the name so the output does not
		// vary, and decoding such output yields the placeholder as the name.
		if (Boolean.TRUE.equals(aCtx.get("stableTestOutput"))) {
			aElem.addElement("name").setText("suppressed-for-testing");
		} else {
			aElem.addElement("name").setText(mName);
		}
		aElem.addElement("type").setText(mType.name());
		if (null != mConnSpec) {
			Element connSpecElem = aElem.addElement("connectionSpec");
			mConnSpec.encodeElement(connSpecElem, aCtx);
		}
	}

	public void decodeElement(Element aElem, EncoderContext aCtx) {
		mName = aElem.elementText("name");
		// Enum.valueOf throws if the type element is missing or names no constant.
		mType = EDataSourceType.valueOf(aElem.elementText("type"));

		Element connSpecElem = aElem.element("connectionSpec");
		if (null != connSpecElem) {
			mConnSpec = new ConnectionSpec();
			mConnSpec.decodeElement(connSpecElem, aCtx);
		} else {
			mConnSpec = null;
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("name=").append(mName).append(';');
		sb.append("type=").append(mType).append(';');
		sb.append("spec=").append(mConnSpec);
		return sb.toString();
	}

	private EDataSourceType mType;
	private String mName;
	private IConnectionSpec mConnSpec;
}
