package com.ibm.norbevia.internal.relmd.bibus;

import com.norbevia.developer.schemas.bibus._3.AsynchDetail;
import com.norbevia.developer.schemas.bibus._3.AsynchDetailMIMEAttachment;
import com.norbevia.developer.schemas.bibus._3.AsynchReply;
import com.norbevia.developer.schemas.bibus._3.AsynchReplyStatusEnum;
import com.norbevia.developer.schemas.bibus._3.Base64BinaryMIMEProp;
import com.norbevia.developer.schemas.bibus._3.EncodingEnum;
import com.norbevia.pogo.async.AsyncServiceBase;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.ibm.cognos.relmd.xmlapi.IWriteableAsXml;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.axis.encoding.Base64;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

@SuppressWarnings("deprecation")
public class AsyncResponseHelper {

    private static final QName STATUS = DocumentHelper.createQName("status"); //$NON-NLS-1$
	
    private enum EAsyncCommand {
        runSpecification, wait, release, cancel
    };
    
    private static final String UNCOMPRESSED_HEADER = "Content-Type: application/xml\r\n" + //$NON-NLS-1$
            "Content-Id: relationalMetadataServiceResponseAttachment@service.example\r\n" + //$NON-NLS-1$
            "Content-Length:-size-\r\n" + //$NON-NLS-1$
            "Content-Transfer-Encoding: 8bit\r\n" + //$NON-NLS-1$
            "\n"; //$NON-NLS-1$

    private static final String COMPRESSED_HEADER = "Content-Type: text/xml; charset=UTF-8\r\n" + //$NON-NLS-1$
            "Content-Encoding: gzip\r\n" + //$NON-NLS-1$
            "Content-Id: relationalMetadataServiceResponseAttachment@service.example\r\n" + //$NON-NLS-1$
            "Content-Length:-size-\r\n" + //$NON-NLS-1$
            "Content-Transfer-Encoding: 8bit\r\n" + //$NON-NLS-1$
            "\n"; //$NON-NLS-1$
    
    public static final String REQUEST_HEADERS = "request.headers";             //Message Context Property (MCP): The HTTP request message headers
    public static final String RESPONSE_ATTACHMENTS = "response.attachments";       //MCP: A collection of response attachments
    public static final String RESPONSE_BOUNDARY = "response.boundary";           //MCP: The attachment portion boundary.
    public static final String RESPONSE_ENVELOPE = "response.envelope";             //MCP: The response SOAP envelope.
    public static final String REQUEST_ENVELOPE = "request.envelope";    // MCP: The request envelope.

    /** Writes the asynchronous reply of a service operation.
     * 
     * The results are placed in the response either base64 encoded or as a MIME attachment
     * (optionally gzip compressed), depending on the attachmentEncoding option of the request.
     * 
     *  @param status The status enum.
     *  @param apiResults The results to place in the response node as an attachment.
     *  @param mc The message context required to populate the response envelope and set the status code.
     *  
     * @throws IOException
     */
    public void writeResponse(MessageContext       mc,
                              AsynchReplyStatusEnum status, 
                              IWriteableAsXml apiResults) throws IOException
    
    {
        // Retrieve the request envelope
        BIBusEnvelope requestEnvelope = (BIBusEnvelope) mc.getProperty(REQUEST_ENVELOPE);

        
        // Create the skeleton response envelope
        BIBusEnvelope mcResponseEnvelope = AsyncServiceBase.prepareSkeletalResponse(requestEnvelope, mc, null);

        // Retrieve the body of the response envelope
        Element responseBodyElem = mcResponseEnvelope.getBody();

        // Create a response node for the operation
        QName responseQName = null;
        Element body = requestEnvelope.getBody();
        @SuppressWarnings("unchecked")
        Iterator<Element> children = body.elementIterator();
        if( children.hasNext() )
        {
          Element child = children.next();
          // The response element is always named runSpecificationResponse, whatever the incoming
          // command is; only the namespace is taken from the first body child.
          responseQName = new QName( EAsyncCommand.runSpecification.toString() + "Response", child.getNamespace());
        }
        
        // If the request body has no child element, responseQName stays null here.
        Element asynchResponseRootElem = responseBodyElem.addElement(responseQName);

        // Create the result node
        Element asynchResponseResultElem = AxisTypesHelper.addBIBusResponseElem(asynchResponseRootElem, "result", AxisTypesHelper.getOMClassTypeName(AsynchReply.class)); //$NON-NLS-1$

        // Create the status node
        Element statusElem = AxisTypesHelper.addBIBusResponseElem(asynchResponseResultElem, STATUS, "asynchReplyStatusEnum");  //$NON-NLS-1$
        statusElem.setText(status.getValue());
        // The conversation context status is kept the same as the status element text.
        mcResponseEnvelope.setConversationContextStatus(status.getValue());
        
        EncodingEnum encoding = getAsyncRequestEncodingOption(requestEnvelope);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // MIME and MIMECompressed carry the results as a multipart attachment; any other encoding
        // embeds them as base64 text inside the envelope.
        if (encoding.equals(EncodingEnum.MIME) || encoding.equals(EncodingEnum.MIMECompressed))
        {
            OutputStream outStream = new BufferedOutputStream(baos);
            String header = null;
            if (encoding.equals(EncodingEnum.MIMECompressed))
            {
                // This replaces the buffered stream made just above, so the compressed path writes
                // straight into gzip over baos.
                outStream = new GZIPOutputStream(baos);
                header = COMPRESSED_HEADER;
            }
            else
            {
                outStream = new BufferedOutputStream(baos);
                header = UNCOMPRESSED_HEADER;
            }
            // Buffering is added over whichever stream was chosen, so writes reach gzip or baos in
            // larger blocks.
            outStream = new BufferedOutputStream(outStream);
            apiResults.write("relmdApi.xsd", outStream);
            // Closing is required before reading baos; for gzip it writes the trailer, and without
            // it the size and bytes would be incomplete.
            outStream.flush();
            outStream.close();

            // The size is the byte count after compression when gzip is used, so Content-Length
            // matches the bytes sent, not the XML length.
            int baosSize = baos.size();
            String baosSizeStr = String.valueOf(baosSize);
            // The "-size-" placeholder becomes the byte count, e.g. 1532 bytes gives
            // "Content-Length:1532".
            header = header.replaceAll("-size-", baosSizeStr);
            // The header is encoded with the platform default charset; it is fine while the header
            // stays ASCII.
            byte[] headerBytes = header.getBytes();
            InputStream headerStream = new ByteArrayInputStream(headerBytes);

            byte[] baosBytes = baos.toByteArray();
            InputStream resultStream = new ByteArrayInputStream(baosBytes);

            // The attachment is the MIME part header followed directly by the body bytes, read as
            // one stream.
            SequenceInputStream sequenceStream = new SequenceInputStream(headerStream, resultStream);
            ArrayList<Object> attachmentList = new ArrayList<Object>(1);
            attachmentList.add(sequenceStream);
            // Send the response as multipart with the results as its attachment
            mc.setProperty("multipart", Boolean.TRUE);
            // This boundary string must not appear within the attachment bytes.
            mc.setProperty(RESPONSE_BOUNDARY, "###_MIME_BOUNDARY_###");
            // The attachments property holds an iterator, not the list, so it can be consumed only
            // once.
            mc.setProperty(RESPONSE_ATTACHMENTS, attachmentList.iterator());
        }
        else
        {
            // The base64 path builds details/item/data, typed as an array holding a single
            // AsynchDetailMIMEAttachment.
            Element detailsElem = AxisTypesHelper.addResponseElem(asynchResponseResultElem, "details", SOAPEnvelope.SOAP_ENC_ARRAY); //$NON-NLS-1$
            detailsElem.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, AxisTypesHelper.getBIBusObjectTypeName(AxisTypesHelper.getOMClassTypeName(AsynchDetail.class)+"[1]"));  //$NON-NLS-1$
            Element itemElem = AxisTypesHelper.addBIBusResponseElem(detailsElem, "item", AxisTypesHelper.getOMClassTypeName(AsynchDetailMIMEAttachment.class)); //$NON-NLS-1$
            Element dataElem = AxisTypesHelper.addResponseElem(itemElem, "data", AxisTypesHelper.getXsdPropValueTypeName(Base64BinaryMIMEProp.class)); //$NON-NLS-1$
            apiResults.write("relmdApi.xsd", baos);
            baos.flush();
            baos.close();
            byte[] baosBytes = baos.toByteArray();
            // The whole result is kept in memory twice, as raw bytes and as base64 text, which is
            // about 4/3 the raw size.
            String responseXmlEncoded = Base64.encode(baosBytes);
            dataElem.setText(responseXmlEncoded);
        }

        // Set the response name, status code and envelope
        mc.setResponseName("response");
        mc.setProperty("response.status_code", "200");
        mc.setProperty(RESPONSE_ENVELOPE, mcResponseEnvelope);
    }

    /**
     * Finds the attachmentEncoding option in the first body child's options/options items; base64
     * is used when the option is missing.
     */
    private static EncodingEnum getAsyncRequestEncodingOption(BIBusEnvelope requestEnvelope)
    {
        EncodingEnum encodingOptionValue = null;

        // Retrieve the body of the request
        Element requestBody = requestEnvelope.getBody();

        // Retrieve the async command element
        Element asyncCommandElem = null;
        @SuppressWarnings("unchecked")
        Iterator<Element> childElemsIter = requestBody.elementIterator();
        if (childElemsIter.hasNext())
        {
            asyncCommandElem = childElemsIter.next();
        }

        // Retrieve the async options element
        if (asyncCommandElem != null)
        {
            Element optionsElem = asyncCommandElem.element("options");  //$NON-NLS-1$

            // Retrieve the option items and iterate through them
            if (optionsElem != null)
            {
                Element asynchOptionItemElem = null;
                @SuppressWarnings("unchecked")
                List<Element> optionItemElems = optionsElem.elements("options");  //$NON-NLS-1$
                Iterator<Element> optionItemElemsIter = optionItemElems.iterator();
                // The loop stops at the first item named attachmentEncoding; later duplicates are
                // ignored.
                while ((asynchOptionItemElem == null) && optionItemElemsIter.hasNext())
                {
                    Element optionItemElem = optionItemElemsIter.next();
                    Element nameElem = optionItemElem.element("name"); //$NON-NLS-1$
                    // An option item with no name element throws NullPointerException here.
                    String name = nameElem.getText();
                    if (name.equals("attachmentEncoding")) //$NON-NLS-1$
                    {
                        asynchOptionItemElem = optionItemElem;
                    }
                }
                if (asynchOptionItemElem != null)
                {
                    Element valueElem = asynchOptionItemElem.element("value"); //$NON-NLS-1$
                    // If fromString rejects the value, the exception propagates; a null result
                    // falls back to base64.
                    encodingOptionValue = EncodingEnum.fromString(valueElem.getText());
                }
            }
        }
        if (encodingOptionValue == null)
        {
            encodingOptionValue = EncodingEnum.base64; // default value is base 64
        }
        return encodingOptionValue;
    }
}
