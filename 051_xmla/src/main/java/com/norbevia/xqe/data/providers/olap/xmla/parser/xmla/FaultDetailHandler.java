/*
 * Extracts an error message from a fault detail element. It accepts either an Error element that
 * carries its fields as attributes or an error element in the Mondrian namespace with code and
 * desc children. Each recognised error replaces detailMessage, so the last one read is kept. An
 * Exception child stops reading the detail.
 */
package com.norbevia.xqe.data.providers.olap.xmla.parser.xmla;

import com.norbevia.xqe.data.providers.olap.xmla.XMLAMessage;
import com.norbevia.xqe.data.providers.olap.xmla.parser.ComponentHandlerBase;
import com.norbevia.xqe.util.xml.stax.ChildElementIterator;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public final class FaultDetailHandler extends ComponentHandlerBase {
    private static final String DETAIL = "detail";
    /**
     * Error with no namespace; its fields come from attributes rather than child elements.
     */
    private static final QName SPEC_ERROR = new QName(null, "Error");
    private static final QName MONDRIAN_ERROR = new QName("http://mondrian.sourceforge.net", "error");
    private boolean consumedDetail = false;
    private XMLAMessage detailMessage = null;

    public boolean hasConsumedDetail() {
        return this.consumedDetail;
    }

    public XMLAMessage getDetailMessage() {
        return this.detailMessage;
    }

    @Override
    protected void releaseImpl() {
        this.detailMessage = null;
    }

    @Override
    protected void resetImpl() {
        this.detailMessage = null;
        this.consumedDetail = false;
    }

    @Override
    public void consume(XMLStreamReader reader) throws XMLStreamException {
        this.assertAtStartElement(reader, "detail");
        ChildElementIterator childIter = new ChildElementIterator(reader);
        while (childIter.next()) {
            if (StaxUtil.testOnStartElement(reader, MONDRIAN_ERROR)) {
                this.consumeMondrianError(reader);
                continue;
            }
            if (StaxUtil.testOnStartElement(reader, SPEC_ERROR)) {
                this.consumeSpecError(reader);
                continue;
            }
            if (!StaxUtil.testOnStartElement(reader, "Exception")) continue;
            StaxUtil.skipElement(reader);
            childIter.skipToEnd();
            break;
        }
        // Set even when no recognised error was found, in which case detailMessage stays null.
        this.consumedDetail = true;
    }

    private void consumeSpecError(XMLStreamReader reader) throws XMLStreamException {
        // Any missing attribute gives null for that field; the element's content is then skipped.
        String errorCode = reader.getAttributeValue(null, "ErrorCode");
        String description = reader.getAttributeValue(null, "Description");
        String source = reader.getAttributeValue(null, "Source");
        String helpFile = reader.getAttributeValue(null, "HelpFile");
        this.detailMessage = new XMLAMessage(XMLAMessage.MessageTypeEnum.ERROR, errorCode, description, source, helpFile);
        StaxUtil.skipElement(reader);
    }

    private void consumeMondrianError(XMLStreamReader reader) throws XMLStreamException {
        ChildElementIterator childIter = new ChildElementIterator(reader);
        String errorCode = null;
        String description = null;
        while (childIter.next()) {
            String name = reader.getLocalName();
            // code and desc are read as element text, and either stays null if absent. Source and
            // help file have no counterpart in this form and are passed as null below.
            if ("code".equals(name)) {
                errorCode = reader.getElementText();
                continue;
            }
            if (!"desc".equals(name)) continue;
            description = reader.getElementText();
        }
        this.detailMessage = new XMLAMessage(XMLAMessage.MessageTypeEnum.ERROR, errorCode, description, null, null);
    }
}
