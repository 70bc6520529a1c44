package com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.util;

import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.AggregateAdvisorClient;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.exception.AACMessageKeys;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.exception.AACRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.logging.Level;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.encoding.Serializer;
import org.apache.axis.message.MessageElement;
import org.apache.axis.message.SOAPHeaderElement;
import org.apache.axis.message.Text;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class BiBusHeaderUtility
{
	/** The <code>BiBusHeader</code> QName. */
	public static final QName BI_BUS_HEADER_QNAME =
			new QName("http://developer.norbevia.com/schemas/bibus/3/", "biBusHeader");

	/**
	 * Gets a <code>BiBusHeader</code> from Axis.
	 *
	 * @param soapHeaderElement the <code>SOAPHeaderElement</code>
	 * @return <code>BiBusHeader</code>
	 */
	public static BiBusHeader getBiBusHeader(SOAPHeaderElement soapHeaderElement)
	{
		try
		{
			// Any failure, including a value that is not a BiBusHeader, is logged and rethrown as
			// an unchecked AACRuntimeException.
			return (BiBusHeader) soapHeaderElement.getValueAsType(BI_BUS_HEADER_QNAME);
		}
		catch (Exception ex)
		{
			AggregateAdvisorClient.getLogger().log(Level.SEVERE,
					String.format("Failed to get the BiBusHeader from Axis: soapHeaderElement=%s", soapHeaderElement), ex);

			throw AACRuntimeException.wrap(AACMessageKeys.GEN_FailedToGetBiBusHeaderFromAxis, ex);
		}
	}

	/**
	 * Gets the SOAP header element containing the BI Bus Header information.
	 *
	 * @param message the <code>SOAPMessage</code>
	 * @return if found, the <code>SOAPHeaderElement</code> corresponding to the BI Bus Header; otherwise, <code>null</code>
	 * @throws <code>SOAPException</code>
	 */
	public static javax.xml.soap.SOAPHeaderElement getBiBusHeaderElement(SOAPMessage message) throws SOAPException
	{
		if (message != null)
		{
			SOAPHeader soapHeader = message.getSOAPHeader();

			if (soapHeader != null)
			{
				Iterator soapHeaderElementIterator = soapHeader.examineAllHeaderElements();

				while (soapHeaderElementIterator.hasNext())
				{
					javax.xml.soap.SOAPHeaderElement soapHeaderElement = (javax.xml.soap.SOAPHeaderElement) soapHeaderElementIterator.
							next();
					Name soapHeaderElementName = soapHeaderElement.getElementName();
					String soapHeaderElementURI = soapHeaderElementName.getURI();
					String soapHeaderElementLocalName = soapHeaderElementName.getLocalName();

					// Only the namespace URI and local name are compared, so any prefix matches.
					// The first matching header is returned and any later ones are ignored.
					if (BI_BUS_HEADER_QNAME.getNamespaceURI().equals(soapHeaderElementURI)
							&& BI_BUS_HEADER_QNAME.getLocalPart().equals(soapHeaderElementLocalName))
					{
						return soapHeaderElement;
					}
				}
			}
		}

		return null;
	}

    /**
     * Gets the SOAP header element containing the BI Bus Header information.
     *
     * @param biBusHeader the <code>BiBusHeader</code>
     * @return the <code>SOAPHeaderElement</code> corresponding to the BI Bus Header
     * @throws <code>SOAPException</code>
     */
    public static javax.xml.soap.SOAPHeaderElement getBiBusHeaderElement(BiBusHeader biBusHeader) throws SOAPException
    {
    	// The header element is built in a new message of its own, so it belongs to that message's
    	// document rather than to any caller's message.
    	SOAPMessage soapMessage = SOAPUtility.createMessage();
        SOAPEnvelope soapEnvelope = soapMessage.getSOAPPart().getEnvelope();
        SOAPHeader soapHeader = soapEnvelope.getHeader();

        // add the SOAPHeaderElement
        javax.xml.soap.SOAPHeaderElement biBusHeaderElement = soapHeader.addHeaderElement(soapEnvelope.createName(BI_BUS_HEADER_QNAME.getLocalPart(),
                BI_BUS_HEADER_QNAME.getPrefix(), BI_BUS_HEADER_QNAME.getNamespaceURI()));

        // With a null header, the returned element exists in the new message but has no children.
        if (biBusHeader != null)
        {
			String biBusHeaderString = serializeBiBusHeader(biBusHeader);
			Document document = parseBiBusHeader(biBusHeaderString);
			NodeList nodes = null;

			if (document != null)
			{
				NodeList docNodes = document.getChildNodes();

				// A single top-level node is taken to be the wrapping biBusHeader element, so only
				// its children are moved and the new header element does not end up nested inside
				// a second biBusHeader. With more top-level nodes, all of them are moved as they
				// are.
				if (docNodes.getLength() == 1)
				{
					// if there are header elements under the SOAP header element, append those elements
					Node node = docNodes.item(0);
					nodes = node.getChildNodes();
				}
				else
				{
					// append all header elements
					nodes = docNodes;
				}

				int numNodes = nodes.getLength();

				if (numNodes > 0)
				{
					// removing a node from its document takes it from the live list, so the first item is always the next one
					for (int i = 0; i < numNodes; i++)
					{
						// The count is taken once before the loop because the list shrinks with
						// each move, so reading item 0 each time visits every original node
						// exactly once.
						Node node = nodes.item(0);
						// The SAAJ of the message (Axis) holds only its own nodes: the parsed node
						// is copied into one, then removed from the parsed document.
						node.getParentNode().removeChild(node);
						biBusHeaderElement.appendChild(node instanceof Element ? new MessageElement((Element) node) : new Text((CharacterData) node));
					}
				}
			}
        }

        return biBusHeaderElement;
    }

    public static String serializeBiBusHeader(BiBusHeader biBusHeader)
    {
    	if (biBusHeader == null)
    	{
    		return null;
    	}

		StringWriter biBusHeaderStringWriter = new StringWriter();
		SerializationContext serializationContext = new SerializationContext(biBusHeaderStringWriter);

		Serializer serializer = BiBusHeader.getSerializer(BiBusHeader.class.getName(),
				BiBusHeader.class, BI_BUS_HEADER_QNAME);

		// serialize the header
		try
		{
			// The header is written as text under BI_BUS_HEADER_QNAME and parsed back later, so
			// the DOM nodes can be grafted into a javax.xml.soap header.
			serializer.serialize(BI_BUS_HEADER_QNAME, null, biBusHeader, serializationContext);
		}
		catch (Exception ex)
		{
			AggregateAdvisorClient.getLogger().log(Level.SEVERE,
					String.format("Failed to serialize the BiBusHeader: %s", biBusHeader), ex);

			throw AACRuntimeException.wrap(AACMessageKeys.GEN_FailedSerializeBiBusHeader, ex);
		}

		return biBusHeaderStringWriter.toString();
    }

    private static Document parseBiBusHeader(String biBusHeaderString)
    {
    	// A null or empty string gives a null Document, and the caller then leaves the header
    	// element empty.
    	if (biBusHeaderString == null || biBusHeaderString.length() == 0)
    	{
    		return null;
    	}

		Document document = null;

		try
		{
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			documentBuilderFactory.setNamespaceAware(true);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			// The text is encoded as UTF-8 bytes for the parser. Parse errors are logged with the
			// full header text and rethrown unchecked.
			document = documentBuilder.parse(new InputSource(new ByteArrayInputStream(biBusHeaderString.getBytes("UTF-8"))));
		}
		catch (Exception ex)
		{
			AggregateAdvisorClient.getLogger().log(Level.SEVERE,
					String.format("Failed to parse the BiBusHeader: %s", biBusHeaderString), ex);

			throw AACRuntimeException.wrap(AACMessageKeys.GEN_FailedParseBiBusHeader, ex);
		}

		return document;
    }
}
