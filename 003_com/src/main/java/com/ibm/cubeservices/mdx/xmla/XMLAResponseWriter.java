package com.ibm.cubeservices.mdx.xmla;

import com.zalnenex.mdx.CubeException;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.DataSource;
import com.ibm.cubeservices.mdx.logger.LogCommon;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Stack;

/**
 * This class writes XML data to an output stream.  This class is optimized to give the user
 * a fast, low overhead way to do writes.  It does this by not having them pass in many strings,
 * and by reusing a StringBuilder internally every time we have to join strings together.
 *
 *
 */
public class XMLAResponseWriter
{
    private static final int MESSAGE_ID_XMLA_ERROR = 50020;
    private static final int MESSAGE_ID_START_TAG_IS_INVALID              = 50048;
    private static final int MESSAGE_ID_END_TAG_IS_INVALID                = 50049;
    private static final int MESSAGE_ID_END_TAG_HAS_NO_START_TAG          = 50050;
    private static final int MESSAGE_ID_END_TAG_DOES_NOT_MATCH_START_TAG  = 50051;
    private static final int MESSAGE_ID_EMPTY_TAG_IS_INVALID              = 50052;
    private static final int MESSAGE_ID_CHARACTERS_ARE_INVALID            = 50053;

    private static final String LT      = "<";
    private static final String GT      = ">";
    private static final String SLASH   = "/";
    private static final String ROOT = "root";
    private static final String XML_EXCEPTION = "<Exception xmlns=\"urn:schemas-microsoft-com:xml-analysis:exception\"/>";

    private Stack<String> elementStack = new Stack<String>();
    private boolean isNestedInsideRootElement = false;
    private Writer writer = null;


    /**
     * Validation is fixed when the writer is built, so changing the data source setting later does
     * not affect a writer already in use.
     */
    private boolean validateXML = false;

    /**
     * This shared builder makes the writer unsafe to use from more than one thread at a time.
     */
    private StringBuilder stringBuilder   = new StringBuilder(32);

    /**
     * Constructor
     *
     *
     * @param out          The output stream the XMLAWriter writes to
     * @param charsetName  The Character set
     * @throws UnsupportedEncodingException
     */
    public XMLAResponseWriter(OutputStream out, String charsetName) throws UnsupportedEncodingException
    {
        // the writer and character set
        writer      = new OutputStreamWriter( out, charsetName);

        // validate only if the datasource asks for it
        DataSource dataSource = Common.getDataSource();
        // With no data source, the writer falls back to writing without validation.
        if ((dataSource != null) && (dataSource.getXMLAValidateResponses()))
        validateXML = true;
    }

    public void writeStartDocument(String xmlHeader) throws IOException
    {
        writer.write( xmlHeader); // e.g., <?xml version='1.0' encoding='UTF-8'?>
    }

    /**
     * Writes a single start tag for the element and pushes the element on the stack.
     * When validating, the start tag must begin with the element name and contain no nested tags.
     *
     * @param element
     * @param startElement
     *
     * @throws IOException
     * @throws CubeException.XMLAException
     */
    public void writeStartElement(String element, String startElement) throws IOException, CubeException.XMLAException
    {
        if (validateXML)
        {
            // don't expect the start element to have anything user-defined in it
            String trimmedStartElement = startElement.trim();
            // The check requires the tag to start with the element name, end with '>', and contain
            // no other '<' or '>'; attributes are allowed, but nested markup is not.
            if (!trimmedStartElement.startsWith(concatenate(LT, element)) || !trimmedStartElement.endsWith(GT) || trimmedStartElement.lastIndexOf(LT) != 0 || trimmedStartElement.indexOf(GT) != trimmedStartElement.length() - 1)
            {
                throw new CubeException.XMLAException(MESSAGE_ID_START_TAG_IS_INVALID, startElement, element);
            }
        }
        writer.write(startElement);
        elementStack.push(element);
        // Only an element named exactly "root" turns on nesting, which decides whether
        // writeException writes its Exception element.
        if (ROOT.equals(element))
        {
            isNestedInsideRootElement = true;
        }
    }

    public void writeEndElement(String element, String endElement) throws IOException, CubeException.XMLAException
    {
        if (validateXML)
        {
            // Only the closing tag's text is compared with the expected tag; a mismatch with the
            // open stack is checked below.
            if (!endElement.trim().equals(concatenate(LT, SLASH, element, GT)))
            {
                throw new CubeException.XMLAException(MESSAGE_ID_END_TAG_IS_INVALID, endElement, element);
            }
            if (elementStack.empty())
            {
                throw new CubeException.XMLAException(MESSAGE_ID_END_TAG_HAS_NO_START_TAG, element);
            }
            else if (!element.equals(elementStack.peek()))
            {
                throw new CubeException.XMLAException(MESSAGE_ID_END_TAG_DOES_NOT_MATCH_START_TAG, element, elementStack.peek() );
            }
        }
        // With validation off, ending an element when the stack is empty throws
        // EmptyStackException from pop, and this happens after the tag has already been written.
        writer.write(endElement);

        // pop the stack after writing
        elementStack.pop();

        // closing root ends the nesting
        if (ROOT.equals(element))
        {
            isNestedInsideRootElement = false;
        }
    }

    public void writeEmptyElement(String emptyElement) throws IOException, CubeException.XMLAException
    {
        if (validateXML)
        {
            String trimmedEmptyElement = emptyElement.trim();
            // Empty elements are never pushed on the stack, so they do not need matching end tags.
            if (!trimmedEmptyElement.startsWith(LT) || !trimmedEmptyElement.endsWith(concatenate(SLASH, GT)) || trimmedEmptyElement.lastIndexOf(LT) != 0 || trimmedEmptyElement.indexOf(GT) != trimmedEmptyElement.length() - 1)
            {
                throw new CubeException.XMLAException(MESSAGE_ID_EMPTY_TAG_IS_INVALID, emptyElement);
            }
        }
        writer.write(emptyElement);
    }

    public void writeCharacters(String characters) throws IOException, CubeException.XMLAException
    {
       // Text containing '<' or '>' is rejected rather than escaped; '&' is not checked and passes
       // through as written.
       if (validateXML && (characters.indexOf(LT) != -1 || characters.indexOf(GT) != -1))
       {
          throw new CubeException.XMLAException(MESSAGE_ID_CHARACTERS_ARE_INVALID, characters);
       }
       writer.write(characters);
    }

    /**
     * Writes the hard-coded exception element if we are nested inside the root element, then closes
     * all open elements, writing a Messages (XML) element before closing the root element.
     * @param throwable
     * @throws IOException
     */
    public void writeException(Throwable throwable) throws IOException
    {
        XMLAError xmlaError = new XMLAError(throwable);
        Common.getInstance();
        Common.getLog();
        LogCommon.print(MESSAGE_ID_XMLA_ERROR, xmlaError.getStackTrace() );
        // The Exception element is written before any tags are closed, so it ends up inside the
        // innermost open element.
        if (isNestedInsideRootElement)
        {
            writer.write(XML_EXCEPTION);
        }
        // Popping closes every open tag from the innermost outward, so the output stays well
        // formed after a failure partway through.
        while( !elementStack.empty())
        {
            String element = elementStack.pop();
            if (ROOT.equals(element))
            {
                // Messages go inside root just before its closing tag, because root is closed in
                // this same loop pass.
                writeMessages(xmlaError);
            }
            writer.write(LT);
            writer.write(SLASH);
            writer.write(element);
            writer.write(GT);
        }
        // Flushing here makes sure the error output is sent even if the caller never flushes.
        writer.flush();
    }

    private void writeMessages(XMLAError xmlaError) throws IOException
    {
        // Note: the namespace is not written out because this will be contained within the Body element
        writer.write("<Messages>");
        writer.write("<Error ErrorCode=\"");
        writer.write(String.valueOf(xmlaError.getErrorCode()));
        writer.write("\"  Description=\"");
        // The values come XML-escaped from XMLAError, so they are written as they are.
        writer.write(xmlaError.getDescription());
        writer.write("\"  Source=\"");
        writer.write(xmlaError.getSource());
        writer.write("\" HelpFile=\"");
        writer.write(xmlaError.getHelpFile());
        writer.write("\"/>");
        writer.write("</Messages>");
    }

    public void flush() throws IOException
    {
        writer.flush();
    }

    private String concatenate(String... strings)
    {
        // The result is a new String, so later reuse of the builder does not change values
        // returned earlier.
        return XMLAUtility.concatenate(stringBuilder, strings);
    }
}
