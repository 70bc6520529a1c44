/*
 * Checks how the XMLA cell data handler reads one cell property. An empty FmtValue element, parsed
 * with StAX, must come back as a null value and not as an error.
 */
package com.norbevia.xqe.data.providers.olap.xmla.parser.xmla;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.junit.jupiter.api.Test;

import com.norbevia.xqe.data.providers.olap.xmla.StringPool;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.ValueTypeEnum;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLAValue;

/** A cell property of an XMLA execute response, read as the cell data handler reads it. */
class CellDataHandlerTest
{
    @Test
    void readsAnEmptyCellPropertyAsANullValue() throws Exception
    {
        XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(new StringReader("<FmtValue/>"));
        // nextTag moves the reader from the document start onto the FmtValue start element, and
        // readValue is called from there.
        reader.nextTag();
        // Reads the value as a string type, with the false flag as given and a new string pool.
        XMLAValue value = new CellDataHandler().readValue(reader, ValueTypeEnum.STRING, false, new StringPool());
        assertFalse(value.isError());
        assertTrue(value.isNull());
    }
}
