/*
 * Merges several XML documents into one, keeping only root children whose name attribute is listed
 * as selected. Each map key is an XML string and its value the selected names. The first entry
 * that parses becomes the base, losing unselected children. Selected children of later entries
 * move under its root, so the base depends on the map's iteration order.
 */
package com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.util;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class SelectedAggregatesUtility
{
    private static final String ATTRIBUTE_NAME = "name";

	public static String getInMemoryAggregateXML(Map<String, List<String>> selectedMap)
	{
		Document document = null;
		Element docRootElement = null;

		for (Map.Entry<String, List<String>> selectedEntry: selectedMap.entrySet())
		{
			String selectedEntryXMLString = selectedEntry.getKey();
			List<String> selections = selectedEntry.getValue();

			// Entries with no XML or no selections add nothing and can never become the base.
			if (selectedEntryXMLString == null || selectedEntryXMLString.isEmpty()
					|| selections == null || selections.isEmpty())
			{
				continue;
			}

			// document is set only when parsing succeeds, so a malformed first entry lets the next
			// usable one become the base.
			if (document == null)
			{
				try
				{
					document = DocumentHelper.parseText(selectedEntryXMLString);
					docRootElement = document.getRootElement();
                    Iterator elementsIter = docRootElement.elementIterator();
                    while (elementsIter.hasNext())
                    {
                        Element element = (Element)elementsIter.next();
                        if (!selections.contains(element.attributeValue(ATTRIBUTE_NAME)))
                        {
                            element.detach();
                        }
                    }
				}
				catch (DocumentException e)
				{
					// entries that are not well-formed XML are skipped
				}
			}
			else
			{
                try
                {
                    Document currentDoc = DocumentHelper.parseText(selectedEntryXMLString);
                    Element rootElement = currentDoc.getRootElement();
                    Iterator elementsIter = rootElement.elementIterator();
                    while (elementsIter.hasNext())
                    {
                        Element element = (Element)elementsIter.next();
                        if (selections.contains(element.attributeValue(ATTRIBUTE_NAME)))
                        {
                            // detach takes the element out of its parsed document so it can be
                            // added under the base root.
                            docRootElement.add(element.detach());
                        }
                    }
                }
                catch (DocumentException e)
                {
                	// entries that are not well-formed XML are skipped
                }
			}
		}

		// For example, base <r><a name="x"/><a name="y"/></r> selecting x plus <r><a
		// name="z"/></r> selecting z gives <r><a name="x"/><a name="z"/></r>; with no usable entry
		// an empty string is returned.
		if (document != null)
		{
			return document.asXML();
		}
		return "";
	}

}
