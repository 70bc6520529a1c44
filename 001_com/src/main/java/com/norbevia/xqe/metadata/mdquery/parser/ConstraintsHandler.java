package com.norbevia.xqe.metadata.mdquery.parser;

import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.util.xml.stax.ChildElementIterator;
import com.norbevia.xqe.util.xml.stax.IStaxComponentHandler;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * ConstraintsHandler gathers the information from constraints. The set is built as follows:
 * 
 * <pre>
 *  <constraints><constraint condition="@Cube_Name = 'Sales'"/></constraints>
 * </pre>
 * 
 * AND
 * 
 * <pre>
 *  <constraints><providerConstraints><catalog value=""/><cube value=""/></providerConstraints></constraints>
 * </pre>
 * 
 */
public class ConstraintsHandler implements IStaxComponentHandler
{
	private static final String SYM_VALUE_START_END = "'";
	private static final String SYM_NAME_END = "=";
	private static final String SYM_NAME_START = "@";

	private static final String XML_NAMESPACE = "";

	private static final String XML_ATTRIBUTE_VALUE = "value";
	private static final String XML_ATTRIBUTE_CONDITION = "condition";
	private static final String XML_ELEMENT_CONSTRAINT = "constraint";
	private static final String XML_ELEMENT_PROVIDER_CONSTRAINTS = "providerConstraints";

	private MetadataRestriction restrictions;

	public ConstraintsHandler()
	{
		restrictions = null;
		this.reset();
	}

	public void consume(XMLStreamReader xsr) throws XMLStreamException
	{
		this.reset(); // reset to start with a clean state

		ChildElementIterator childIter = new ChildElementIterator(xsr);

		while (childIter.next())
		{
			String name = xsr.getLocalName();
			if (name.equals(XML_ELEMENT_CONSTRAINT))
			{
				String value = xsr.getAttributeValue(XML_NAMESPACE, XML_ATTRIBUTE_CONDITION);
				processConstraint(value);
				StaxUtil.skipElement(xsr);
			}
			else if (name.equals(XML_ELEMENT_PROVIDER_CONSTRAINTS))
			{
				processProviderConstraints(xsr);
			}
			else
			{
				StaxUtil.skipElement(xsr);
			}
		}
	}

	private void processConstraint(String condition)
	{
		// Expects the form @Name = 'value': the name runs from after the first @ to the first =,
		// and the value from the first quote to the last quote. For "@Cube_Name = 'Sales'" the
		// name is "Cube_Name" once surrounding spaces are trimmed, and the value is "Sales".
		int startIdx = condition.indexOf(SYM_NAME_START) + 1;
		int endIdx = condition.indexOf(SYM_NAME_END);
		// A condition lacking = or quotes makes substring throw an index exception.
		String name = condition.substring(startIdx, endIdx).trim();
		startIdx = condition.indexOf(SYM_VALUE_START_END) + 1;
		endIdx = condition.lastIndexOf(SYM_VALUE_START_END);
		String value = condition.substring(startIdx, endIdx);

		ConstraintsLibrary.addMetadataRestriction(restrictions, name, value);
	}

	private void processProviderConstraints(XMLStreamReader xsr) throws XMLStreamException
	{
		ChildElementIterator childIter = new ChildElementIterator(xsr);

		while (childIter.next())
		{
			String name = xsr.getLocalName();
			// Inside providerConstraints, constraint children are parsed as conditions and every
			// other child becomes a restriction named after the element and holding its value
			// attribute.
			if (name != null && name.equals(XML_ELEMENT_CONSTRAINT))
			{
				String condition = xsr.getAttributeValue(XML_NAMESPACE, XML_ATTRIBUTE_CONDITION);
				processConstraint(condition);
			}
			else
			{
				String value = xsr.getAttributeValue(XML_NAMESPACE, XML_ATTRIBUTE_VALUE);
				ConstraintsLibrary.addMetadataRestriction(restrictions, name, value);
			}
			StaxUtil.skipElement(xsr);
		}
	}

	public MetadataRestriction getRestrictions()
	{
		return restrictions;
	}

	public void reset()
	{
		// A new restriction object per consume, so one returned by getRestrictions earlier is not
		// altered by later parses.
		restrictions = new MetadataRestriction();
	}
}
