/*
 * Checks a connection property value against a fixed list of allowed strings, optionally ignoring
 * case. parseFromXML builds the list from a choice element, where each value child adds one
 * allowed string.
 */
package com.norbevia.xqe.data.providers.connection.properties;

import com.norbevia.xqe.util.xml.stax.ChildElementIterator;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class ChoiceConstraint implements IValueConstraint
{
    private static final String CHOICE = "choice";
    private static final String VALUE = "value";
    private static final String IGNORE_CASE = "ignoreCase";

    private final String[] choices;

    private final boolean ignoreCase;

    public ChoiceConstraint(final String[] theChoices, final boolean doIgnoreCase)
    {
        choices = theChoices;
        ignoreCase = doIgnoreCase;
    }

    /**
     * Returns true at the first choice equal to the value; a null value or an empty choices array
     * always yields false.
     */
    public boolean isValid(final String value)
    {
        for (final String choice : choices)
        {
            if (ignoreCase)
            {
                if (choice.equalsIgnoreCase(value))
                {
                    return true;
                }
            }
            else
            {
                if (choice.equals(value))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The reader must be positioned on the start of a choice element, or require throws
     * XMLStreamException.
     */
    public static ChoiceConstraint parseFromXML(final XMLStreamReader reader) throws XMLStreamException
    {
        // elementName
        reader.require(XMLStreamConstants.START_ELEMENT, null, CHOICE);

        // attributes
        final String ignoreCase = reader.getAttributeValue(null, IGNORE_CASE);

        // child elements
        final List<String> choiceList = new ArrayList<String>();
        final ChildElementIterator childIter = new ChildElementIterator(reader);
        // Each child must be a value element; its text, even an empty string, becomes one choice,
        // in document order.
        while (childIter.next())
        {
            // elementName
            reader.require(XMLStreamConstants.START_ELEMENT, null, VALUE);

            // elementText
            choiceList.add(reader.getElementText());
        }

        // Only the exact attribute text "true" turns on case-insensitive matching; a missing
        // attribute or "TRUE" leaves it off.
        return new ChoiceConstraint(choiceList.toArray(new String[0]), "true".equals(ignoreCase));
    }
}
