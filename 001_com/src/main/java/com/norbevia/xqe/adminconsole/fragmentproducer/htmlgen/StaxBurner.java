package com.norbevia.xqe.adminconsole.fragmentproducer.htmlgen;

import com.norbevia.portal.utils.XMLString;
import com.norbevia.portal.xml.stream.XMLRecorderStreamWriter;

import java.io.Writer;
import java.util.Locale;
import java.util.Stack;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import com.norbevia.xqebifw.adminconsole.fragmentproducer.htmlgen.StringUtils;

/**
 * StaxBurner
 *
 */
public class StaxBurner
{
	/**
	 * Defines the Locale for any locale dependant writing this may happen
	 */
	protected Locale mlocale = null;
	/**
	 * XML stream writer that receives the output
	 */
	protected XMLStreamWriter mxmlWriter = null;
	/**
	 * Mirrors open elements so end calls can be checked against the matching start; null when
	 * checking is off.
	 */
	protected Stack<QName> mnameStack = null;
	/**
	 * When false, tag-name mismatches are silently ignored instead of raising XMLStreamException.
	 */
	protected boolean mbThrowExceptionOnNameError = false;
	protected boolean mbUseNameStack = false;

	private static final String STR_DOT = "'.";
	protected static final String DOCUMENT_ROOT_QNAME = "$DocumentRoot$";
	/**
	 * Text written by addTextMarkup is wrapped in this element as CDATA; removeTextMarkup depends
	 * on these exact start and end strings.
	 */
	public static final String SPECIAL_MARKUP_NAME = "Markup_CDATA";
	public static final String SPECIAL_MARKUP_WITH_CDATA_START = "<" + SPECIAL_MARKUP_NAME + "><![CDATA[";
	public static final String SPECIAL_MARKUP_WITH_CDATA_END = "]]></" + SPECIAL_MARKUP_NAME + ">";

	/**
	 * StaxBurner
	 * @param writer
	 * @param locale
	 * @throws XMLStreamException
	 */
	public StaxBurner(Writer writer, Locale locale) throws XMLStreamException
	{
		super();
		XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
		init(outputFactory.createXMLStreamWriter(writer), locale);
	}

	/**
	 * StaxBurner
	 * @param xmlStreamWriter
	 * @param locale
	 * @throws XMLStreamException
	 */
	public StaxBurner(XMLStreamWriter xmlStreamWriter, Locale locale) throws XMLStreamException
	{
		super();
		init(xmlStreamWriter, locale);
	}

	protected void init(XMLStreamWriter xmlStreamWriter, Locale locale)
	{
		mlocale = locale;
		mxmlWriter = xmlStreamWriter;

		// Name checking is on by default for every burner.
		setUseNameStack( true );
	}

	// ********* Local Configuration Methods *********
	public void setThrowExceptionOnNameError( boolean bThrowExceptionOnNameError )
	{
		mbThrowExceptionOnNameError = bThrowExceptionOnNameError;
	}

	public boolean getThrowExceptionOnNameError()
	{
		return mbThrowExceptionOnNameError;
	}

	public void setUseNameStack( boolean bUseNameStack )
	{
		mbUseNameStack = bUseNameStack;

		if ( mbUseNameStack )
		{
			// Turning the stack on always starts a new empty stack and drops any names tracked
			// before.
			mnameStack = new Stack<QName>();
		}
		else
		{
			mnameStack = null;
		}
	}

	public boolean getUseNameStack()
	{
		return mbUseNameStack;
	}

	// ********* Writer Methods *********
	public XMLStreamWriter getWriter()
	{
	    return mxmlWriter;
	}

	/**
	 * closeWriter
	 * Close the writer
	 * you are responsible for calling this method...
	 * @throws XMLStreamException
	 */
	public void closeWriter() throws XMLStreamException
	{
		// The writer is flushed and closed before the stack check, so a check exception still
		// leaves output closed.
		if (mxmlWriter != null)
		{
			mxmlWriter.flush();
			mxmlWriter.close();
		}

		// NOTE:
		// Check that the name stack is empty when you close the writer
		// (if one is used )

		if ( mbUseNameStack )
		{
			// Pop the top entry; nothing is expected to be left
			QName qNameFromStack = stackPop();
			checkTagNames( (QName)null, qNameFromStack );
		}
	}

	// ********* Document Methods *********
	/**
	 * documentStart
	 * call when you begin to write am XML Document
	 * writes the XML header
	 */
	public void documentStart() throws XMLStreamException
	{
		// Pushes a pseudo root so documentEnd can check that every element was closed in between.
		mxmlWriter.writeStartDocument("UTF-8", "1.0");

		if ( mbUseNameStack )
		{
			// Push the document root
			QName qDocumentName = QNameFactory.newInstance(DOCUMENT_ROOT_QNAME);
			stackPush( qDocumentName );
		}
	}
	
	/**
	 * documentEnd
	 * call to end an XML document - also calls closeWriter
	 * @throws XMLStreamException
	 */
	public void documentEnd() throws XMLStreamException
	{
		mxmlWriter.writeEndDocument();

		if ( mbUseNameStack )
		{
			// Pop the document root
			QName qDocumentName = QNameFactory.newInstance(DOCUMENT_ROOT_QNAME);
			QName qNameFromStack = stackPop();
			checkTagNames( qDocumentName, qNameFromStack );
		}

		// Ending the document also closes the writer, which pops the stack again and expects it
		// empty.
		closeWriter();
	}

	/**
	 * addDefaultNamespace
	 * @param sNamespaceURI
	 * @throws XMLStreamException
	 */
	public void addDefaultNamespace(String sNamespaceURI) throws XMLStreamException
	{
		if (sNamespaceURI != null && sNamespaceURI.length() > 0 )
		{
			mxmlWriter.setDefaultNamespace(sNamespaceURI);
		}
	}

	public void addDefaultNamespace(QName qName ) throws XMLStreamException
	{
		if ( qName != null )
		{
			String sNamespaceURI = qName.getNamespaceURI();

			if (sNamespaceURI != null && sNamespaceURI.length() > 0 )
			{
				mxmlWriter.setDefaultNamespace(sNamespaceURI);	
			}
		}
	}

	/**
	 * addNamespace
	 * @param sPrefix
	 * @param sNamespaceURI
	 * @throws XMLStreamException
	 */
	public void addNamespace(String sPrefix, String sNamespaceURI) throws XMLStreamException
	{
		if (sPrefix != null && sPrefix.length() > 0 &&
			sNamespaceURI != null && sNamespaceURI.length() > 0)
		{
			mxmlWriter.writeNamespace(sPrefix, sNamespaceURI);
		}
	}

	public void addNamespace(QName qName) throws XMLStreamException
	{
		if ( qName != null )
		{
			String sPrefix = qName.getPrefix();
			String sNamespaceURI = qName.getNamespaceURI();

			if (sPrefix != null && sPrefix.length() > 0 &&
				sNamespaceURI != null && sNamespaceURI.length() > 0)
			{
				mxmlWriter.writeNamespace(sPrefix, sNamespaceURI);
			}
		}
	}

	// ********* Element Methods *********
	/**
	 * elementStart
	 * Start a tag
	 * @param sTagName
	 * @throws XMLStreamException
	 */
	public void elementStart(String sTagName) throws XMLStreamException
	{
		// A null or empty tag name writes nothing and pushes nothing; a matching elementEnd would
		// still write an end tag and pop.
		if ( sTagName != null && sTagName.length() > 0 )
		{
			mxmlWriter.writeStartElement(sTagName);

			if ( mbUseNameStack )
			{
				QName qTagName = QNameFactory.newInstance(sTagName);
				stackPush( qTagName );
			}
		}
	}

	/**
	 * elementStart
	 * Start a tag using the QName provided
	 * @param qName
	 * @throws XMLStreamException
	 */
	public void elementStart(QName qName) throws XMLStreamException
	{
		if ( qName == null )
		{
			return;	// do nothing
		}

		String sLocalName = qName.getLocalPart();

		if ( sLocalName == null || sLocalName.length() <= 0 )
		{
			return;	// do nothing
		}

		// A URI with a prefix writes that prefix; a URI without one relies on the writer's
		// namespace bindings.
		if (qName.getNamespaceURI() != null && qName.getNamespaceURI().length() != 0 )
		{
			if (qName.getPrefix() != null && qName.getPrefix().length() != 0 )
			{
				mxmlWriter.writeStartElement(qName.getPrefix(), qName.getLocalPart(), qName.getNamespaceURI());
			}
			else
			{
				mxmlWriter.writeStartElement(qName.getNamespaceURI(), qName.getLocalPart());
			}
		}
		else
		{
			mxmlWriter.writeStartElement(qName.getLocalPart() );
		}

		if ( mbUseNameStack )
		{
			stackPush( qName );
		}
	}

	/**
	 * addAttribute
	 * @param sName
	 * @param sValue
	 * @throws XMLStreamException
	 */
	public void addAttribute(String sName, String sValue) throws XMLStreamException
	{
		if (sName != null && sName.length() > 0 && sValue != null )
		{
			mxmlWriter.writeAttribute(sName, sValue);
		}
	}

	/**
	 * addAttribute
	 * @param sName
	 * @param nValue
	 * @throws XMLStreamException
	 */
	public void addAttribute(String sName, int nValue) throws XMLStreamException
	{
		addAttribute(sName, Integer.toString(nValue));
	}

	/**
	 * addText
	 * add text to the current element
	 * @param sText
	 * @throws XMLStreamException
	 */
	public void addText(String sText) throws XMLStreamException
	{
		if (sText != null && sText.length() > 0 )
		{
			mxmlWriter.writeCharacters(sText);
		}
	}

	// add some text to an open Element, but mark the text and encode it as CDATA
	public void addTextMarkup(String sText ) throws XMLStreamException
	{
		// Wrapping in the marker element lets removeTextMarkup find and unwrap this CDATA later.
		if (sText != null && sText.length() > 0 )
		{
			elementStart( SPECIAL_MARKUP_NAME );
				addCDATA( sText );
			elementEnd( SPECIAL_MARKUP_NAME );
		}
	}

	// end a tag
	// if the open element on the name stack differs from sTagName,
	//	the mismatch is reported through reportTagNameError
	public void elementEnd(String sTagName) throws XMLStreamException
	{
		// The end tag is written before the check, so a mismatch is reported only after output is
		// already written.
		mxmlWriter.writeEndElement();

		if ( mbUseNameStack )
		{
			// A string name builds a QName with no namespace, so it will not equal a namespaced
			// QName pushed by elementStart(QName).
			QName qTagName = QNameFactory.newInstance(sTagName);
			QName qNameFromStack = stackPop();
			checkTagNames(qTagName, qNameFromStack);
		}
	}

	public void elementEnd(QName qTagName ) throws XMLStreamException
	{
		mxmlWriter.writeEndElement();

		if ( mbUseNameStack )
		{
			QName qNameFromStack = stackPop();
			checkTagNames( qTagName, qNameFromStack );
		}
	}

	/**
	 * Closes whatever is open without checking its name.
	 */
	public void elementEnd() throws XMLStreamException
	{
		mxmlWriter.writeEndElement();

		if ( mbUseNameStack )
		{
			// just pop off the stack...
			stackPop();
		}
	}

	public String getElementName() throws XMLStreamException
	{
		QName qName = getElementQName();

		if ( qName == null )
		{
			return null;
		}

		return qName.getLocalPart();
	}

	/**
	 * Returns null when checking is off or no element is open.
	 */
	public QName getElementQName() throws XMLStreamException
	{
		QName qName = stackPeek();

		return qName;
	}

	/**
	 * addSimpleElement
	 * Just like an element but defined in 1 statement
	 * ie. just a tag with no attributes but has text
	 * @param sName
	 * @param sValue
	 * @throws XMLStreamException
	 */
	public void addSimpleElement(String sName, String sValue) throws XMLStreamException
	{
		// Null or empty text still gives an empty element because addText skips it.
		elementStart(sName);
		addText(sValue);
		elementEnd(sName);
	}

	/**
	 * addSimpleElement
	 * @param sName
	 * @param nValue
	 * @throws XMLStreamException
	 */
	public void addSimpleElement(String sName, int nValue) throws XMLStreamException
	{
		addSimpleElement(sName, Integer.toString(nValue));
	}



	/**
	 * addEmptyElement
	 * 
	 * @param sName
	 * @throws XMLStreamException
	 */
	public void addEmptyElement(String sName) throws XMLStreamException
	{
		elementStart(sName);
		elementEnd(sName);
	}

	/**
	 * addCDATA
	 * add a CDATA block.
	 * @param sInput
	 * @throws XMLStreamException
	 */
	public void addCDATA(String sInput) throws XMLStreamException
	{
		if (sInput != null && sInput.length() != 0)
		{
			// write text as CDATA
			mxmlWriter.writeCData(sInput);
		}
	}

	// used to remove '<Markup_CDATA>' text found in content...
	public static String removeTextMarkup(String sSource )
	{
		return removeTextMarkup( sSource, false );
	}

	public static String removeTextMarkup(String sSource, boolean bRemoveXMLEscaping )
	{
		if ( sSource == null )
		{
			return null;
		}

		StringBuffer sbResult = new StringBuffer();

		String sRemainder = sSource;
		// Each pass removes one marker block and continues on the rest; text outside markers is
		// copied unchanged.
		for ( int nStartMarkup = sRemainder.indexOf(SPECIAL_MARKUP_WITH_CDATA_START);
			 nStartMarkup >= 0;
			 nStartMarkup = sRemainder.indexOf(SPECIAL_MARKUP_WITH_CDATA_START))
		{
			int nStartContent = nStartMarkup + SPECIAL_MARKUP_WITH_CDATA_START.length();
			// The end marker is searched from the start of the remainder; if one appears before
			// the start marker, the substring call throws.
			int nEndContent = sRemainder.indexOf(SPECIAL_MARKUP_WITH_CDATA_END);

			// copy everything before the markup
			if ( nStartMarkup > 0 )
			{
				sbResult.append(sRemainder.substring( 0, nStartMarkup) );
			}

			// An unclosed start marker keeps everything after it as content, including any later
			// markers.
			if ( nEndContent < 0 )
			{
				// no end markup
				sbResult.append(sRemainder.substring( nStartContent) );
				sRemainder = "";
			}
			else
			{
				String sContent = sRemainder.substring( nStartContent, nEndContent);

				if ( bRemoveXMLEscaping == true )
				{
					// Optional unescaping applies only to text inside markers, not to surrounding
					// text.
					sContent = StringUtils.replaceMarkup(sContent);
				}
				sbResult.append( sContent );

				// recalculate from the end of the sequence
				int nEndTag = nEndContent + SPECIAL_MARKUP_WITH_CDATA_END.length();

				if (  nEndTag < sRemainder.length() )
				{
					sRemainder = sRemainder.substring(nEndTag);
				}
				else
				{
					sRemainder = "";
				}
			}
		}

		if ( sRemainder.length() > 0 )
		{
			sbResult.append( sRemainder );
		}

		return sbResult.toString();
	}



	/**
	 * A stream error yields an empty string, so failure and empty output are indistinguishable.
	 */
	public static String asString(XMLRecorderStreamWriter writer )
	{
		String sResults;

		try {
			XMLString xmlString = new XMLString(writer.toXMLStreamReader());
			sResults = xmlString.toString();
		} catch (XMLStreamException e) {
			sResults = "";
		}

		return sResults;
	}

	// **********************************************************************
	// NAME STACK RELATED
	// **********************************************************************
	protected void checkTagNames(QName qExpectedName, QName qNameFromStack ) throws XMLStreamException
	{
		// Checks are no-ops when the stack is off; a null expected name with an empty stack counts
		// as success.
		if ( !mbUseNameStack )
		{
			return;	// do nothing
		}

		if ( qExpectedName == null && qNameFromStack == null )
		{
			return;	// success
		}

		if ( qExpectedName != null && qNameFromStack != null && qExpectedName.equals(qNameFromStack))
		{
			return;	// success
		}

		// So, we have an error
		String sMessage = null;

		if ( qExpectedName == null )
		{
			sMessage = "Non-Empty Atom Stack: " + qNameFromStack.toString() + STR_DOT;
		}
		else if ( qNameFromStack == null )
		{
			sMessage = "Expected from Atom Stack: '" + qExpectedName.toString() + STR_DOT;
		}
		else
		{
			sMessage = "Atom Stack mismatch. Expected '" +
						qExpectedName.toString() + "' but got '" + qNameFromStack.toString() + STR_DOT; 
		}

		reportTagNameError(sMessage );
	}

	/**
	 * An empty stack gives null instead of throwing, which checkTagNames then reports as a missing
	 * name.
	 */
	protected QName stackPop()
	{		
		if ( !mbUseNameStack )
		{
			return null;	// do nothing
		}

		QName qNameFromStack = null;
		try
		{
			qNameFromStack = mnameStack.pop();
		}
		catch (Exception e)
		{
			qNameFromStack = null;
		}

		return qNameFromStack;
	}

	protected QName stackPeek()
	{		
		if ( !mbUseNameStack )
		{
			return null;	// do nothing
		}

		QName qNameAtTopOfStack = null;
		try
		{
			if ( !mnameStack.empty() )
			{
				qNameAtTopOfStack = mnameStack.peek();
			}
		}
		catch (Exception e)
		{
			qNameAtTopOfStack = null;
		}

		return qNameAtTopOfStack;
	}

	/**
	 * Nameless entries are never pushed, so a later end for them pops the enclosing element
	 * instead.
	 */
	protected void stackPush( QName qName )
	{		
		if ( !mbUseNameStack )
		{
			return;	// do nothing
		}

		// we got here... so we must be interested
		if ( qName == null || qName.getLocalPart() == null  || qName.getLocalPart().length() == 0 )
		{
			return;	// do nothing... (on invalid name according to our rules)
		}

		mnameStack.push( qName );
	}

	/**
	 * Errors are only thrown when enabled; otherwise mismatches are dropped without any record.
	 */
	protected void reportTagNameError(String sMessage ) throws XMLStreamException
	{
		if ( mbThrowExceptionOnNameError == true )
		{
			throw new XMLStreamException(sMessage);
		}
		// else swallow the exception
	}

	// **********************************************************************
	// ERROR MESSAGE METHODS
	// **********************************************************************
	/**
	 * errorMessage
	 * @param sTitle
	 * @param sSummary
	 * @throws XMLStreamException
	 */
	public void errorMessage(String sTitle, String sSummary) throws XMLStreamException
	{
		// A null title with a summary yields "null: summary".
		String sError = sTitle;

		// SIMPLE ERROR CREATION HERE
		if ( sSummary != null && sSummary.length() > 0 )
		{
			sError += ": " + sSummary;
		}

		elementStart("div");
			mxmlWriter.writeCharacters(sError);
		elementEnd("div");
		// Closes the writer right after the block, so nothing more can be written and the name
		// stack is left unchecked.
		mxmlWriter.close();
	}

}
