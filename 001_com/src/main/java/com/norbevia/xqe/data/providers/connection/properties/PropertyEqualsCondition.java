/*
 * Decides whether a conditional property is required by comparing another property's current value
 * with a fixed target value, optionally ignoring case. parseFromXML builds the condition from the
 * attributes of a propertyEquals element.
 */
package com.norbevia.xqe.data.providers.connection.properties;

import com.norbevia.xqe.util.xml.stax.StaxUtil;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public final class PropertyEqualsCondition implements IUseCondition
{
    private static final String PROPERTY_EQUALS = "propertyEquals";
    private static final String TARGET_NAME = "targetName";
    private static final String VALUE = "value";
    private static final String IGNORE_CASE = "ignoreCase";

    private final String targetName;
    private final String targetValue;

    private final boolean ignoreCase;

    public PropertyEqualsCondition(final String theTargetName, final String theTargetValue, final boolean doIgnoreCase)
    {
        targetName = theTargetName;
        targetValue = theTargetValue;
        ignoreCase = doIgnoreCase;
    }

    /**
     * A target name the provider does not declare, or a target with no value yet, makes the
     * property not required. Otherwise the string comparison decides; for example, target value
     * "ssl" with ignoreCase matches "SSL".
     */
    public boolean isRequired(final String propertyName, final ConnectionProperties properties)
    {
        if (!properties.contains(targetName))
        {
            return false;
        }

        final String value = properties.getValue(targetName);
        if (ignoreCase)
        {
            return null != value && value.equalsIgnoreCase(targetValue);
        }
        else
        {
            return null != value && value.equals(targetValue);
        }
    }

    public static PropertyEqualsCondition parseFromXML(final XMLStreamReader reader) throws XMLStreamException
    {
        // elementName
        reader.require(XMLStreamConstants.START_ELEMENT, null, PROPERTY_EQUALS);

        // attributes
        final String targetName = reader.getAttributeValue(null, TARGET_NAME);
        final String value = reader.getAttributeValue(null, VALUE);
        final String ignoreCase = reader.getAttributeValue(null, IGNORE_CASE);

        // The attributes are read before this call because they are only available while the
        // reader is on the start tag.
        StaxUtil.skipElement(reader);
        
        // Only the exact text "true" enables ignoreCase.
        return new PropertyEqualsCondition(targetName, value, "true".equals(ignoreCase));
    }
}
