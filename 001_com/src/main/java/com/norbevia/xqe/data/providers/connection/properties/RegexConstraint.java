/*
 * Accepts a property value only when the whole string matches a regular expression, taken from the
 * pattern attribute of a regex element.
 */
package com.norbevia.xqe.data.providers.connection.properties;

import com.norbevia.xqe.util.xml.stax.StaxUtil;

import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class RegexConstraint implements IValueConstraint
{
    private static final String REGEX = "regex";
    private static final String PATTERN = "pattern";

    private final Pattern pattern;

    public RegexConstraint(final String thePattern)
    {
        // Compiling here makes a malformed pattern fail with PatternSyntaxException when the
        // constraint is built.
        pattern = Pattern.compile(thePattern);
    }

    public boolean isValid(final String value)
    {
        // matches() requires the entire value to match; for example, "[0-9]+" accepts "42" but
        // rejects "42a".
        return pattern.matcher(value).matches();
    }

    public static RegexConstraint parseFromXML(final XMLStreamReader reader) throws XMLStreamException
    {
        // elementName
        reader.require(XMLStreamConstants.START_ELEMENT, null, REGEX);

        // attributes
        final String patternString = reader.getAttributeValue(null, PATTERN);

        StaxUtil.skipElement(reader);

        return new RegexConstraint(patternString);
    }
}
