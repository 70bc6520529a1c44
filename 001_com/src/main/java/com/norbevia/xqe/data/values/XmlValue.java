/*
 * Holds an XML value as an ordered list of dom4j nodes, and tracks a null state through the base
 * Value. Text input is parsed as a fragment: it is wrapped in one synthetic root, parsed, and the
 * root's children are detached into the list. Streams and single nodes can also be stored as one
 * node. getString serializes the nodes back to text with no declaration or formatting. Comparison,
 * copying from other value kinds and binary encoding all go through that serialized text.
 */
package com.norbevia.xqe.data.values;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.types.XmlType;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.util.xml.XMLUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

import org.dom4j.Document;
import org.dom4j.DocumentException;

import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlValue extends Value
{
	static final long serialVersionUID = 1L;
	/**
	 * Replaced as a whole by each set call; it keeps its old content while the value is null.
	 */
	private List<Node> nodeList = new ArrayList();

	XmlValue(XmlType pType)
	{
		super(pType);
	}

	@Override
	public void set(Object object) throws XQERuntimeException
	{
		// A null object makes the value null rather than raising an error.
		if (object == null)
		{
			this.setNull();
			return;
		}
		// Strings go to the fragment parser; any other object goes to the base class handling.
		if (object instanceof String)
			this.set((String)object);
		else 
			super.set(object);
	}

	@Override
	public void set(String sValue)
	{
		//handle null string
		if ( sValue == null || sValue.compareTo("") == 0 )
		{
			setNull();
			return;
		} else {
			setNotNull();
		}
		
			// Wrapping lets a fragment with several top-level nodes parse as one document; for
			// example "<a/>text<b/>" yields three nodes: element a, the text node and element b.
			StringBuilder buf=new StringBuilder(sValue.length());
			buf.append("<wrapper>");
			Matcher m = XMLUtils.XMLDECL_PATTERN.matcher(sValue);
			// When XMLUtils.XMLDECL_PATTERN matches, only its first capture group is wrapped
			// instead of the whole input.
			if (m.find())
			{
				buf.append(m.group(1));				
			}
			else
				buf.append(sValue);
			buf.append("</wrapper>");
			
			try
			{
				Document document = createReader().read(new StringReader(buf.toString()));
				Element wrapper=document.getRootElement();
				if (wrapper != null)
				{
					this.nodeList.clear();
					Iterator<Node> it = wrapper.content().iterator();
					while(it.hasNext())
						this.nodeList.add(it.next());
					// The nodes are copied into nodeList before any is detached, so the detach
					// loop does not change the list it is walking.
					it = this.nodeList.iterator();
					while (it.hasNext())
						it.next().detach();		// detach the nodes from the wrapper element
				}
				return;
			}
			catch (Exception e)
			{
				// Any parse failure surfaces as an unchecked XQERuntimeException.
				throw new XQERuntimeException(e);
			}
	}

	@Override
	public void set(char cValue[])
	{
		//handle null string
		if ( cValue == null )
		{
			setNull();
			return;
		}
		set(String.valueOf(cValue));
	}

	public InputStream getInputStream()
	{
		return inputStream;
	}

	/**
	 * Parses the whole stream and stores the resulting Document as the single node through
	 * set(Node); parse errors are rethrown unchecked.
	 */
	public void setInputStream(InputStream is)
	{
		this.inputStream = is;
		try
		{
			SAXReader reader = createReader();
			Document document = reader.read(inputStream);
			this.set(document); 
			return;
		}
		catch (DocumentException e)
		{
			throw new XQERuntimeException(e);		
		}		
	}
	
	/**
	 * External general and parameter entities are switched off, and the resolver answers every
	 * entity with empty input, so entity references never load outside content.
	 */
	private static SAXReader createReader()
	{
		SAXReader reader = new SAXReader();
		try
		{
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (SAXException e)
		{
			throw new XQERuntimeException(e);
		}
		reader.setEntityResolver(new EntityResolver()
		{
			public InputSource resolveEntity(String publicId, String systemId)
			{
				return new InputSource(new StringReader(""));
			}
		});
		return reader;
	}

	/**
	 * Replaces the content with exactly one node and marks the value not null.
	 */
	public void set(Node node)
	{
		nodeList.clear();
		nodeList.add(node);
		setNotNull();
	}

	/**
	 * Copies the node references, not the nodes, so the caller's nodes become shared with this
	 * value.
	 */
	public void set(List<Node> nodes)
	{
		nodeList.clear();
		nodeList.addAll(nodes);
		setNotNull();
	}

	/**
	 * Returns the first node, or null when the value is null or the list is empty.
	 */
	public Node getNode()
	{
		if (this.isNull())
			return null;
		if (nodeList != null)
		{
			if (nodeList.size()==0)
				return null;
			return nodeList.get(0);
		}
		return null;
	}

	/**
	 * Returns the internal list itself, so changes made by a caller change this value.
	 */
	public List<Node> getNodeList()
	{
		if (this.isNull())
			return null;
		return nodeList;
	}

	/**
	 * Copies by serializing the source and parsing the text again, so the nodes are never shared
	 * with the source.
	 */
	@Override
	public void set(IValue v) throws XQERuntimeException
	{
		XmlValue sValue=(XmlValue)v;
		if (sValue == null)
		{
			setNull();
			return;
		}
		this.set(sValue.getString());
	}

	/**
	 * Writes each node in order with no XML declaration, indentation or added newlines, then
	 * concatenates them; for example the nodes a and b give "<a/><b/>".
	 */
	@Override
	public String getString()
	{
		if (this.isNull())
			return null;
		
        OutputFormat of = new OutputFormat();
        of.setEncoding("utf-8");
        of.setSuppressDeclaration(true);
        of.setIndent(false);
        of.setNewlines(false);
        StringWriter stringWriter = new StringWriter();
        XMLWriter writer = new XMLWriter(stringWriter, of);
        try
        {
	        for (Node aNode:nodeList)
	        	writer.write(aNode);
	        writer.close();
        }
        catch (IOException e)
        {
        	throw new XQERuntimeException(e);
        }
		return stringWriter.toString();
	}

	@Override
	public String getSQLLiteral()
	{
		return null;
	}
	
	/**
	 * Always answers FALSE, whatever the argument.
	 */
	public BooleanValue sqlCompareTo(Object pObject)
	{
		return BooleanValue.FALSE;
	}
	
	/**
	 * Null sorts before any non-null value, and two nulls are equal; otherwise the serialized
	 * strings are compared, so an argument that is not a Value throws ClassCastException.
	 */
	@Override
	public int compareTo(Object pObject)
	{
		Value pValue = (Value)pObject;
		if ( this.isNull() )
		{
			if ( pValue.isNull() )
			{
				return 0;
			}
			return -1;
		}
		if ( pValue.isNull() )
		{
			return 1;
		}
		return this.getString().compareTo((pValue.getString()));
		
	}

	@Override
	public boolean equals(Object pObject)
	{
		return compareTo(pObject)==0;
	}
	
	/**
	 * A constant hash stays consistent with equals, which compares serialized text.
	 */
	@Override
	public int hashCode()
	{
		return 0;
	}

	@Override
	public Object copy()
	{
		XmlValue v = DataValueFactory.createXmlValue();
		v.copyFrom(this);
		return v;
	}

	/**
	 * Nodes from another XmlValue are cloned, so the copy shares no nodes with it; any other value
	 * kind is parsed from its string form.
	 */
	@Override
	public void copyFrom(IValue iValue) throws XQERuntimeException
	{
		Value pValue = (Value)iValue;
		if (pValue.isNull())
		{
			setNull();
		}
		else if (pValue instanceof XmlValue)
		{
			nodeList.clear();
			for (Node node:((XmlValue)pValue).nodeList)
				this.nodeList.add((Node)node.clone());
			setNotNull();
		}
		else 
		{
			this.set(pValue.getString());
		}
	}

	@Override
	public void toXML(com.norbevia.xqe.util.xml.XMLWriter xmlWriter)
	{
		// A null value is written as an empty Value element with state="null" instead of CDATA
		// content.
		xmlWriter.beginElement("Value", -1);
		if (!this.isNull())
			xmlWriter.cdata(this.toString());
		else
			xmlWriter.attribute("state", "null");
		xmlWriter.endElement();
	}

	/**
	 * Reads the text only when the base decode reports an OK state, mirroring encode.
	 */
	@Override
	public void decode(XDataContext context, DataInput iStream) throws IOException
	{
		super.decode(context, iStream);
		if (this.isOK())
		{
			set(iStream.readUTF());
		}
	}

	@Override
	public void encode(XDataContext context, DataOutput oStream) throws IOException
	{
		super.encode(context, oStream);
		if (this.isOK())
		{
			// writeUTF fails with UTFDataFormatException when the modified UTF-8 form is longer
			// than 65535 bytes.
			oStream.writeUTF(this.toString());
		}
	}
	
	public static int getEncodedSize()
	{
		return -1;	// unknown
	}
	
	
	@Override
	public boolean exactlyEquivalent(Value otherValue)
	{
		throw new UnsupportedOperationException(this.getClass().getName());
	}

	/**
	 * Does nothing, so no value content is read back from the element.
	 */
	@Override
	public void restore(XQERestoreContext ctx, Element node)
	{
	}

	@Override
	public void persistAttributes(XQEPersistContext ctx)
	{
		super.persistAttributes(ctx);
	}

	private InputStream inputStream;
}
