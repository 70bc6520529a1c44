/*
 * Builds a tree of AtomElement objects from XML text with a StAX pull reader. parse makes a
 * private instance, and dispatchEvents walks every event. A start tag makes an element with its
 * attributes and pushes it on a stack. Character and CDATA text goes to the element on top of that
 * stack. An end tag pops the element and adds it to the one beneath it, its parent. The first
 * element started becomes the root that parse returns, and a second stack of qualified names pairs
 * each end tag with its start tag.
 */
package com.norbevia.xqe.adminconsole.fragmentproducer.htmlgen.translator;

import com.norbevia.xqe.adminconsole.fragmentproducer.htmlgen.AtomElement;
import com.norbevia.xqe.adminconsole.fragmentproducer.htmlgen.QNameFactory;

import java.io.Reader;
import java.io.StringReader;
import java.util.Stack;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

/**
 * The XMLElementsParser class.
 * 
 */
public final class XMLElementsParser {

    public static final XMLInputFactory XML_INPUT_FACTORY = XMLInputFactory.newInstance();

    public static final XMLOutputFactory XML_OUTPUT_FACTORY = XMLOutputFactory.newInstance();

    private XMLStreamReader mxmlReader;
    /**
     * Names of the open elements, pushed on each start tag and popped on each end tag, so the end
     * event knows which element closed.
     */
    private Stack<QName> mnameStack;
    /**
     * The first element started, which is the document root; it stays null when the input holds no
     * element, and parse then returns null.
     */
    private AtomElement mcurrentAtomElement; 
    /**
     * Open elements with the innermost on top; it is created together with the root on the first
     * start tag.
     */
    private Stack<AtomElement> msubElementStack;

    /**
     * Constructor.
     * 
     */
    private XMLElementsParser(XMLStreamReader streamReader) {
        mxmlReader = streamReader;
    }
    
    /**
     * Constructor.
     * 
     */
    private XMLElementsParser(Reader reader)throws XMLStreamException 
    {
        // The external-entity property is set on this local factory, not on XML_INPUT_FACTORY.
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        // Do not resolve external entities of the parsed document.
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        mxmlReader = inputFactory.createXMLStreamReader(reader);
    }
    
    /**
     * Constructor.
     * 
     */
    private XMLElementsParser(String xmlString)throws XMLStreamException {
        this(new StringReader(xmlString));
    }
    
    /**
     * Parses an XML string into a tree of AtomElements.
     * 
     */
    public static AtomElement parse(String xmlString) throws XMLStreamException {
        return parse(new StringReader(xmlString));
    }
    
    public static AtomElement parse(Reader reader) throws XMLStreamException {
        XMLElementsParser parser = new XMLElementsParser(reader);
        parser.dispatchEvents();
        return parser.mcurrentAtomElement;        
    }


    /**
     * Reads the whole stream and dispatches its events.
     * 
     */
    private void dispatchEvents() throws XMLStreamException {
        mnameStack = new Stack<QName>();
        while (mxmlReader.hasNext()) {
            int nEvent = mxmlReader.next();
            QName qName;
            switch (nEvent) {
                case XMLEvent.START_ELEMENT:
                    String namespaceURI = mxmlReader.getNamespaceURI();
                    String localName = mxmlReader.getLocalName();
                    String prefix = mxmlReader.getPrefix();
                    qName = QNameFactory.newInstance(localName, namespaceURI, prefix);
                    mnameStack.push(qName);
                    dispatchStartEvent(qName);
                    break;

                case XMLEvent.END_ELEMENT:
                    qName = mnameStack.pop();
                    if(qName != null)
                        dispatchEndEvent(qName);
                    break;

                case XMLEvent.CHARACTERS:
                case XMLEvent.CDATA:
                    dispatchCharacters();
                    break;
                default:
                    break;
            }
        }
    }
    
    private void dispatchStartEvent(QName qName) throws XMLStreamException {
        AtomElement element = new AtomElement(qName);
        if( mcurrentAtomElement == null ) {
            mcurrentAtomElement = element;
            // The element stack is created only here, so text seen before the root start tag is
            // dropped by the check in dispatchCharacters.
            msubElementStack = new Stack<AtomElement>();
        }
        int nAttributes = mxmlReader.getAttributeCount(); 
        for (int i = 0; i < nAttributes; i++) {
            // Attributes are stored by local name only; an attribute prefix is not kept.
            String sName  = mxmlReader.getAttributeLocalName(i);
            String sValue = mxmlReader.getAttributeValue(i);
            element.addAttribute(sName, sValue);
        }
        msubElementStack.push(element);
    }
    
    private void dispatchEndEvent(QName qName) throws XMLStreamException {
        // The popped element must have the same name as the one dispatchEvents popped from
        // mnameStack, otherwise parsing stops with an XMLStreamException.
        AtomElement element = msubElementStack.pop();
        if( element == null ) return;
        if(!element.getQName().equals(qName))
            throw new XMLStreamException("Wrong element on stack!");

        // A child is attached to its parent only when it closes, so siblings are added in document
        // order. The root, closing last with nothing beneath it, is never attached and stays in
        // mcurrentAtomElement.
        if(!msubElementStack.empty()) {
            AtomElement parentElement = msubElementStack.peek();
            parentElement.addElement( element );
        }
    }
    
    private void dispatchCharacters() throws XMLStreamException {
        if( msubElementStack == null || msubElementStack.empty() ) return;
        AtomElement currentElement = msubElementStack.peek();
        if( currentElement != null ) {
            String text = mxmlReader.getText();
            // Text for one element can arrive as several events, for example around a CDATA
            // section; each nonempty chunk is passed to appendText in turn.
            if( text != null && text.length() > 0 ) {
                currentElement.appendText(text);
            }
        }
    }
}
