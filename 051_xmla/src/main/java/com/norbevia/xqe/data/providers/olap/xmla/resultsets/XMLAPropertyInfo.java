package com.norbevia.xqe.data.providers.olap.xmla.resultsets;

import com.norbevia.xqe.data.providers.olap.xmla.StringPool;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Represents information about properties, firstly on members, but secondly
 * on any entity in an XMLA result set that may have properties, including axes
 * and cells.
 */
public class XMLAPropertyInfo
{
	private static final String EMPTY_STRING = "";

	private final String fullName;
	private final String qualifier;
	private final String unqualifiedName;

	private ValueTypeEnum dataType = ValueTypeEnum.UNKNOWN;

	private final XMLAValue defaultValue;

	private final int index;

	private final StringPool stringPool = new StringPool();

	/**
	 * Creates a new property and optionally sets a default value associated with the property.
	 * @param theFullName Qualified name of the property; never {@code null} or the empty string.
	 * @param theDefaultValue Default value associated with the property; may be {@code null}.
	 * @param theIndex The numeric index (ordinal) of the property.
	 */
	public XMLAPropertyInfo(String theFullName, XMLAValue theDefaultValue, int theIndex)
	{
		this.fullName = theFullName;
		// Splits at the last dot outside the final bracketed part. "[Dim].[Hier].[Caption]" gives
		// qualifier "[Dim].[Hier]" and name "Caption". "a.b" gives "a" and "b". A name with no dot
		// becomes its own unqualified name with an empty qualifier.
		int lastDotOffset = theFullName.lastIndexOf('.');
		int lastOpenBracketOffset = theFullName.lastIndexOf('[');
		if (lastOpenBracketOffset >= 0 && lastDotOffset > lastOpenBracketOffset && theFullName.endsWith("]"))
		{
			lastDotOffset = theFullName.lastIndexOf('.', lastOpenBracketOffset);
		}
		if (lastDotOffset < 0)
		{
			this.qualifier = EMPTY_STRING;
			this.unqualifiedName = theFullName;
		}
		else
		{
			this.qualifier = theFullName.substring(0, lastDotOffset);

			// Find the opening bracket after the last dot.
			int openBracketOffset = theFullName.indexOf('[', lastDotOffset);
			if (openBracketOffset >= 0)
			{
				if (theFullName.lastIndexOf(']') < openBracketOffset)
				{
					throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Unterminated bracket detected.");
				}
				// Takes the text between the bracket and the final character, which is assumed to
				// be the closing bracket.
				this.unqualifiedName = theFullName.substring(openBracketOffset+1, theFullName.length()-1);
			}
			else
			{
				// A closing bracket after the last dot with no opening bracket there is rejected.
				if ( theFullName.indexOf(']', lastDotOffset) >= 0)
				{
					throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Unbalanced brackets detected.");
				}

				this.unqualifiedName = theFullName.substring(lastDotOffset+1, theFullName.length());
			}
		}

		this.defaultValue = theDefaultValue;
		if (null != theDefaultValue)
		{
			// The default value seeds the data type, which later values may widen.
			this.dataType = theDefaultValue.getDataType();
		}
		this.index = theIndex;
	}

	public String getFullName()
	{
		return fullName;
	}

	public String getQualifier()
	{
		return qualifier;
	}
	
	public String getUnqualifiedName()
	{
		return unqualifiedName;
	}

	public ValueTypeEnum getDataType()
	{
		return dataType;
	}

	/**
	 * Updates the data type associated with this property.
	 * 
	 * When this object is created, the data type is initialized to 
	 * {@code ValueTypeEnum.UNKNOWN} (unless a default value supplies one).
	 * A provided {@code ValueTypeEnum.UNKNOWN} is ignored.  Any other data type
	 * becomes <em>the data type</em> if {@code ValueTypeEnum.UNKNOWN == this.dataType};
	 * otherwise, if it differs from <em>the data type</em>, the data type becomes
	 * {@code ValueTypeEnum.VARIANT}.
	 * @param theDataType data type that appears in an XML response stream.
	 * @return the current internal network data type.
	 */
	ValueTypeEnum updateDataType(ValueTypeEnum theDataType)
	{
		if ( ValueTypeEnum.UNKNOWN != theDataType )
		{
			if ( ValueTypeEnum.UNKNOWN == this.dataType )
			{
				this.dataType = theDataType;
			}
			else if (theDataType != this.dataType)
			{
				this.dataType = ValueTypeEnum.VARIANT;
			}
		}
		return this.dataType;
	}
	
	public XMLAValue getDefaultValue()
	{
		if (null == this.defaultValue)
		{
			// No default value: use a null value of the current data type.
			return XMLAValue.nullOf(this.dataType);
		}

		return defaultValue;
	}

	public int getIndex()
	{
		return index;
	}
	
	public StringPool getStringPool()
	{
		return stringPool;
	}

	public void dumpXML(XMLStreamWriter writer) throws XMLStreamException
	{
		writer.writeStartElement("XMLAPropertyInfo");
		writer.writeAttribute("index", Integer.toString(getIndex()));
		writer.writeAttribute("fullName", getFullName());
		writer.writeAttribute("dataType", getDataType().toString());
		writer.writeStartElement("defaultValue");
		getDefaultValue().dumpXML(writer);
		writer.writeEndElement();
		writer.writeEndElement();
	}
}
