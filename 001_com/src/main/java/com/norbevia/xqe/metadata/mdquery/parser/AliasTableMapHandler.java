/*
 * Reads the children of an aliasTableMap element into a map from each aliasTable's lang attribute
 * to its name attribute, which getLocales hands out. Each consume call starts a fresh map, so
 * entries never carry over from an earlier document.
 */
package com.norbevia.xqe.metadata.mdquery.parser;

import com.norbevia.xqe.util.xml.stax.ChildElementIterator;
import com.norbevia.xqe.util.xml.stax.IStaxComponentHandler;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * AliasTableMapHandler gathers the information from aliasTableMap. The set is built as follows:
 * 
 * <pre>
 *  <aliasTableMap><aliasTable lang="String" name="String"/></aliasTableMap>
 * </pre>
 * 
 */
public class AliasTableMapHandler implements IStaxComponentHandler
{

	private static final String XML_ELEMENT_ALIAS_TABLE = "aliasTable";
	private static final String EMPTY_STRING = "";

	private static final String XML_ATTRIBUTE_LANG = "lang";
	private static final String XML_ATTRIBUTE_NAME = "name";

	private static final String NAMESPACE = EMPTY_STRING;

	/**
	 * Null until consume runs and again after reset, so callers of getLocales must expect null.
	 */
	private Map<String, String> locales;

	public AliasTableMapHandler()
	{
		locales = null;
	}

	public void consume(XMLStreamReader xsr) throws XMLStreamException
	{
		reset(); // reset to start with a clean state
		locales = new HashMap<String, String>();

		ChildElementIterator childIter = new ChildElementIterator(xsr);

		while (childIter.next())
		{
			String name = xsr.getLocalName();

			if (name.equals(XML_ELEMENT_ALIAS_TABLE))
			{
				String lang = xsr.getAttributeValue(NAMESPACE,
						XML_ATTRIBUTE_LANG);
				String aliasName = xsr.getAttributeValue(NAMESPACE,
						XML_ATTRIBUTE_NAME);
				// Entries with a missing or empty lang are dropped. A repeated lang keeps the last
				// name seen, and a missing name attribute is stored as a null value.
				if (lang != null && lang.equals("") == false)
				{
					locales.put(lang, aliasName);
				}
			}
			// Every child is skipped to its end, matched or not, so the iterator resumes at the
			// next sibling.
			StaxUtil.skipElement(xsr);
		}
	}

	public void reset()
	{
		locales = null;
	}

	/**
	 * Return aliasTableMap
	 * 
	 * @return Map of locale and alias
	 */
	public Map<String, String> getLocales()
	{
		return locales;
	}

}
