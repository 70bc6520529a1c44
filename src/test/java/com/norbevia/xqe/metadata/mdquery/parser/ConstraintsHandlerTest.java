/*
 * Feeds a constraints element to the handler through a StAX reader and checks that the cube name
 * is taken from a condition with spaces around its equals sign.
 */
package com.norbevia.xqe.metadata.mdquery.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import javax.xml.stream.XMLStreamReader;

import org.junit.jupiter.api.Test;

/**
 * The constraints of a provider metadata request, read as the request parser reads them.
 */
class ConstraintsHandlerTest
{
    @Test
    void readsAConditionWrittenWithSpacesAroundTheEqualsSign() throws Exception
    {
        XMLStreamReader reader = StaxUtil.createXMLStreamReader(
                "<constraints><constraint condition=\"@Cube_Name = 'Sales'\"/></constraints>");
        // nextTag moves the reader from the document start onto the constraints element, the
        // position consume starts from in this test.
        reader.nextTag();
        ConstraintsHandler handler = new ConstraintsHandler();
        handler.consume(reader);
        MetadataRestriction restrictions = handler.getRestrictions();
        assertEquals("Sales", restrictions.getValueOf(RestrictionType.CUBE));
    }
}
