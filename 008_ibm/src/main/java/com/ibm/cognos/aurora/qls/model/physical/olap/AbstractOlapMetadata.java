/*
 * Holds the name, unique name and caption shared by OLAP metadata objects, and moves them to and
 * from two encodings: dom4j XML child elements and a binary DataOutput stream. Subclasses call
 * these encode and decode methods through super first, then append their own fields after these
 * three. A null field is left out of the XML and written as a false flag in binary. Decoding sets
 * that field back to null, so a round trip keeps absent values absent.
 */
package com.ibm.cognos.aurora.qls.model.physical.olap;

import com.ibm.cognos.aurora.api.model.physical.olap.IOlapMetadata;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapModel;
import com.ibm.cognos.aurora.api.util.EncoderContext;
import com.ibm.norbevia.aurora.core.io.EncodeUtil;
import com.ibm.cognos.aurora.qls.model.physical.AbstractPhysicalMetadata;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.dom4j.Element;

public abstract class AbstractOlapMetadata extends AbstractPhysicalMetadata implements IOlapMetadata
{
	public AbstractOlapMetadata(IOlapModel model, IOlapMetadata parent)
	{
		super(model, parent);
	}
	public final IOlapModel getOlapModel()
	{
		return (IOlapModel)getModel();
	}
	public String getName()
	{
		return mName;
	}
	public void setName(String name)
	{
		mName = name;
	}
	public String getCaption()
	{
		return mCaption;
	}
	public void setCaption(String caption)
	{
		mCaption = caption;
	}
	public String getUniqueName()
	{
		return mUniqueName;
	}
	public void setUniqueName(String uniqueName)
	{
		mUniqueName = uniqueName;
	}
	protected void encodePropertiesElement(Element elem, EncoderContext ctx)
	{
		if(null != mName)
		{
			elem.addElement("name").setText(mName);
		}
		if(null != mUniqueName)
		{
			elem.addElement("uniqueName").setText(mUniqueName);
		}
		if(null != mCaption)
		{
			elem.addElement("caption").setText(mCaption);
		}
	}
	protected void decodePropertiesElement(Element elem, EncoderContext ctx)
	{
		// Each property is looked up by element name, so element order in the XML does not matter.
		// A missing element clears the field instead of keeping an older value.
		Element propElem = elem.element("name");;
		if(null != propElem)
		{
			mName = propElem.getText();
		}
		else
		{
			mName = null;
		}
		propElem = elem.element("uniqueName");;
		if(null != propElem)
		{
			mUniqueName = propElem.getText();
		}
		else
		{
			mUniqueName = null;
		}
		propElem = elem.element("caption");;
		if(null != propElem)
		{
			mCaption = propElem.getText();
		}
		else
		{
			mCaption = null;
		}
	}
    protected void encodePropertiesBinary(DataOutput out, EncoderContext ctx) throws IOException
    {
		// The binary layout gives each field a presence boolean, followed by the string only when
		// the flag is true. The stream carries no field names, so the order (name, unique name,
		// caption) must match decodePropertiesBinary exactly.
		if(null != mName)
		{
			out.writeBoolean(true);
			EncodeUtil.writeString(out, mName);
		}
		else
		{
			out.writeBoolean(false);
		}
		if(null != mUniqueName)
		{
			out.writeBoolean(true);
			EncodeUtil.writeString(out, mUniqueName);
		}
		else
		{
			out.writeBoolean(false);
		}
		if(null != mCaption)
		{
			out.writeBoolean(true);
			EncodeUtil.writeString(out, mCaption);
		}
		else
		{
			out.writeBoolean(false);
		}
	}
    protected void decodePropertiesBinary(DataInput in, EncoderContext ctx) throws IOException
    {
		// Flags and strings are read back in the order they were written. Any change to the order
		// on one side misaligns every later value, including the fields subclasses read after this
		// call.
		if(in.readBoolean())
		{
			mName = EncodeUtil.readString(in);
		}
		else
		{
			mName = null;
		}
		if(in.readBoolean())
		{
			mUniqueName = EncodeUtil.readString(in);
		}
		else
		{
			mUniqueName = null;
		}
		if(in.readBoolean())
		{
			mCaption = EncodeUtil.readString(in);
		}
		else
		{
			mCaption = null;
		}
	}
	
	private String mName;
	private String mCaption;
	private String mUniqueName;
}
