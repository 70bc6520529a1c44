/*
 * Makes a conditional property required when another named property has no non-empty value, the
 * opposite of the exists condition. parseFromXML reads the targetName attribute of a
 * propertyNotExists element.
 */
package com.norbevia.xqe.data.providers.connection.properties;

import com.norbevia.xqe.util.xml.stax.StaxUtil;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public final class PropertyNotExistsCondition implements IUseCondition
{
    private static final String PROPERTY_NOT_EXISTS = "propertyNotExists";
    private static final String TARGET_NAME = "targetName";

    private final String targetName;

    public PropertyNotExistsCondition(final String theTargetName)
    {
        targetName = theTargetName;
    }

    /**
     * A target the provider does not declare counts as absent, so the property is required; a
     * target whose value is null or "" makes it required too.
     */
    public boolean isRequired(final String propertyName, final ConnectionProperties properties)
    {
        if (!properties.contains(targetName))
        {
            return true;
        }

        final String value = properties.getValue(targetName);
        return null == value || value.length() == 0;
    }

    public static PropertyNotExistsCondition parseFromXML(final XMLStreamReader reader) throws XMLStreamException
    {
        // elementName
        reader.require(XMLStreamConstants.START_ELEMENT, null, PROPERTY_NOT_EXISTS);

        // attributes
        final String targetName = reader.getAttributeValue(null, TARGET_NAME);

        // The attribute is read first because it is only available on the start tag.
        StaxUtil.skipElement(reader);
        
        return new PropertyNotExistsCondition(targetName);
    }
}
