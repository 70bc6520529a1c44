/*
 * Builds an AtomElement tree from XML text with a StAX pull reader. Each parse call makes its own
 * parser, so the two stacks are never shared between calls. dispatchEvents pulls events in order:
 * a start pushes its name and a new element carrying its attributes, an end pops both, checks that
 * they match and attaches the element to its parent, and text goes to the innermost open element.
 */
package com.norbevia.xqebifw.adminconsole.fragmentproducer.htmlgen.translator;

import com.norbevia.xqe.adminconsole.fragmentproducer.htmlgen.AtomElement;
import com.norbevia.xqe.adminconsole.fragmentproducer.htmlgen.QNameFactory;

import java.io.Reader;
import java.io.StringReader;
import java.util.Stack;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public final class XMLElementsParser {
    public static final XMLInputFactory XML_INPUT_FACTORY = XMLInputFactory.newInstance();
    public static final XMLOutputFactory XML_OUTPUT_FACTORY = XMLOutputFactory.newInstance();
    
    private XMLStreamReader mxmlReader;
    private Stack<QName> mnameStack;
    
	private AtomElement mcurrentAtomElement;
	private Stack<AtomElement> msubElementStack;

    private XMLElementsParser(XMLStreamReader streamReader)
    {
        this.mxmlReader = streamReader;
    }

    private XMLElementsParser(Reader reader) throws XMLStreamException
    {
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        // external entities are never resolved while parsing
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        mxmlReader = inputFactory.createXMLStreamReader(reader);
    }
    
    
  
    private XMLElementsParser(String xmlString) throws XMLStreamException
    {
    	this(new StringReader(xmlString));
    }
    
    public static AtomElement parse(String xmlString) throws XMLStreamException
    {
    	return parse(new StringReader(xmlString));
    }
    

    public static AtomElement parse(Reader reader) throws XMLStreamException
    {
    	XMLElementsParser parser = new XMLElementsParser(reader);
    	parser.dispatchEvents();
    	// The first element opened is the root; it is null if the input yields no start element.
    	return parser.mcurrentAtomElement;
    }


    private void dispatchEvents() throws XMLStreamException {
		int nEvent;
		mnameStack = new Stack<QName>();
		while (mxmlReader.hasNext()) {
			nEvent = mxmlReader.next();
			switch (nEvent) {
			case XMLStreamConstants.START_ELEMENT: {
					String namespaceURI = mxmlReader.getNamespaceURI();
					String localName = mxmlReader.getLocalName();
					String prefix = mxmlReader.getPrefix();
					QName qName = QNameFactory.newInstance(localName, namespaceURI, prefix);
					mnameStack.push(qName);
					dispatchStartEvent(qName);
					break;
				}
			case XMLStreamConstants.END_ELEMENT: {
					// Each end pops the name pushed by its start, so the name stack and element
					// stack stay in step.
					QName qName = mnameStack.pop();
					if (qName != null) {
						dispatchEndEvent(qName);
					}
					break;
				}
			case XMLStreamConstants.CHARACTERS: 
			case XMLStreamConstants.CDATA:  
				dispatchCharacters();
				break;
			}
		}
	}

    private void dispatchStartEvent(QName qName) throws XMLStreamException {
    	AtomElement element = new AtomElement(qName);
    	// Only the first start element becomes the root and creates the element stack; later
    	// elements become children.
    	if (mcurrentAtomElement == null) {
    		mcurrentAtomElement = element;
    		msubElementStack = new Stack<AtomElement>();
    	}
        int nAttributes = mxmlReader.getAttributeCount();
        for(int i=0; i<nAttributes; ++i)
        {
        	// Only local names are kept, so attributes "x:id" and "id" are both stored as "id".
        	String sName = mxmlReader.getAttributeLocalName(i);
        	String sValue = mxmlReader.getAttributeValue(i);
        	element.addAttribute(sName, sValue);
        }
        msubElementStack.push(element);
    }
            
    private void dispatchEndEvent(QName qName) throws XMLStreamException {
    	AtomElement element = msubElementStack.pop();
        if(element==null)
            return;

        // Names come from two separate stacks; if they ever disagree, parsing stops with an
        // exception.
        if(!element.getQName().equals(qName)) {
        	throw new XMLStreamException("Wrong element on stack!");
        }
        
        // After the root pops the stack is empty, so it joins no parent and remains the returned
        // element.
        if(!msubElementStack.empty())
        {
        	AtomElement parentElement = msubElementStack.peek();
        	parentElement.addElement(element);
        }
    }
    
    
    private void dispatchCharacters() throws XMLStreamException {
        // Text before the root opens (null stack) or after it closes (empty stack) is dropped.
        if(msubElementStack==null || msubElementStack.empty())
            return;

        AtomElement currentElement = msubElementStack.peek();
        if(currentElement==null)
            return;
        
        String text = mxmlReader.getText();
        // Text may arrive in several CHARACTERS or CDATA events, each appended in order.
        if(text!=null && text.length()>0)
        	currentElement.appendText(text);
    }
   
}
