/*
 * Reads a procedure parameter's mode, name, precision, scale, size, value and data type from the
 * model. Each call queries its attribute again, except the data type, which is cached after the
 * first call.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IProcParameter;

public class MFWProcParameter extends MFWMetadata implements IProcParameter {
	
	/**
	 * Cache for getDataType; it stays null until the type is first asked for.
	 */
	protected IDataType dataType = null;

	MFWProcParameter(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle) {
		super(mfwConnection, mfwHandle);
	}

	@Override
	public String getMode() {
		return queryValue(MFWConstant.RID_MODE, new short[0]);
	}

	@Override
	public String getParameterName() {
		return queryValue(MFWConstant.RID_PARAMETER_NAME, new short[0]);
	}

	@Override
	public IDataType getDataType() {
		if (dataType != null) {
			return dataType;
		}
		dataType = getDataTypeFromModel();
		return dataType;
	}

	/**
	 * Precision, scale and size come back as the raw stored strings, without parsing.
	 */
	@Override
	public String getPrecision() {
		return queryValue(MFWModelRes.getInstance().RID_precision, new short[0]);
	}

	@Override
	public String getScale() {
		return queryValue(MFWModelRes.getInstance().RID_scale, new short[0]);
	}

	@Override
	public String getSize() {
		return queryValue(MFWModelRes.getInstance().RID_size, new short[0]);
	}

	@Override
	public String getValue() {
		// A missing value is turned into an empty string, so this method never returns null.
		String value = queryValue(MFWModelRes.getInstance().RID_value, new short[0]);
		if (value == null) {
			value = "";
		}
		return value;
	}

}
