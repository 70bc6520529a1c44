/*
 * Wraps a model data security object node and gives it a fixed metadata type, a text form built
 * from its search path values, and a getter for the security filter search path.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.metadata.ISecurityObject;
import com.norbevia.xqe.metadata.MetadataType;

import java.util.List;

public class MFWModelDataSecurityObject extends MFWMetadata implements ISecurityObject
{
	public MFWModelDataSecurityObject(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandles)
	{
		super(mfwConnection, mfwHandles);
	}

	@Override
	public MetadataType getObjectType()
	{
		return MetadataType.MODELDATASECURITYOBJECT;
	}

	@Override
	public String toString()
	{
		// The cmSearchPath values are joined with ";" as separators. For example, the values a and
		// b give "a;b", and a null list gives "".
		List<String> levels = this.getConnection().queryValues(this.getHandle(), MFWModelRes.getInstance().RID_cmSearchPath,
		    new short[] {});
		if (levels == null)
		{
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (String level : levels)
		{
			sb.append(level);
			sb.append(";");
		}
		// Removes the separator after the last value. The length check keeps an empty list
		// returning "" without error.
		if (sb.length() > 0)
		{
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}

	public String getSecurityObjectSearchPath()
	{
		return queryValue(MFWConstant.RID_SECURITYFILTERSEARCHPATH, new short[] {});
	}

}
