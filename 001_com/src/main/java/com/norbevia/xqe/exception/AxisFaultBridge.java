package com.norbevia.xqe.exception;

import com.norbevia.pogo.bibus.SoapFaultException;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.xqe.util.xml.XMLUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.apache.axis.AxisFault;
import org.apache.axis.message.SOAPHeaderElement;
import org.dom4j.Element;

/**
 * Utility class to extract XQE_BIBUS exceptions from an Axis Fault.
 * <p>
 * On an unsuccessful contact with XQE BiBus WebService the server might reply with a valid BiBus exception, enclosed in a SOAP response. In this case a client can be invoked with an AxisFault during a SOAP/HTTP invocation.
 * This class provides methods to extract the BiBus exception out of the AxisFault.
 */
public class AxisFaultBridge
{

	private final AxisFault mAxisFault;
	private String mEnvelopeAsString;
	private String mDumpToString;
	private Collection<String> mHeadersAsString;

	/**
	 * Instantiates a new axis fault helper.
	 * 
	 * @param fault
	 *            -the axis fault
	 */
	public AxisFaultBridge(AxisFault fault)
	{
		mAxisFault = fault;
		mEnvelopeAsString = null;
		mDumpToString = null;
		mHeadersAsString = null;
	}

	/**
	 * Creates a new XQE BIBUS SOAP exception based on the BIBus exception encapsulated in the SOAP response.
	 * 
	 * @return the XQESOAPFaultException object
	 */
	public XQESOAPFaultException makeXQESOAPFaultException()
	{
		try {
			// The envelope is taken from the first header of the fault, so a fault with no headers
			// fails here with an internal-error exception.
			BIBusEnvelope bibusEnvelope = new BIBusEnvelope(new StringReader(this.getEnveloppeAsString()));
			// The message is only a placeholder, since the fault element and the detail are set
			// from the envelope afterwards.
			SoapFaultException soapFaultException = new SoapFaultException("dummy");
			Element faultElement = bibusEnvelope.getBody().element(SOAPEnvelope.SOAP_ENV_FAULT);
			soapFaultException.setFault(faultElement);
			// This assumes the body holds a SOAP fault element; if it does not, this line throws,
			// and the error comes back as an XQERuntimeException.
			Element detailElement = faultElement.element("detail");
			String faultDetail = XMLUtils.toString(detailElement);
			soapFaultException.setDetail(faultDetail);
			XQESOAPFaultException result = new XQESOAPFaultException(bibusEnvelope, soapFaultException);
			return result;

		} catch (Exception e) {
			throw new XQERuntimeException(e);
		}
	}

	/**
	 * Get the SOAP envelope as String contained in the AxisFault
	 * 
	 * @return the SOAP envelope as String
	 */
	public String getEnveloppeAsString()
	{
		// The envelope text is computed once and cached; later calls reuse it even if the fault
		// changes.
		if (null == this.mEnvelopeAsString)
		{
			ArrayList<SOAPHeaderElement> headers = mAxisFault.getHeaders();
			if (headers.isEmpty()) {
				throw new XQERuntimeException(XQEMessageKeys.GEN_InternalException);
			}
			Iterator iterator = headers.iterator();
			// Only the first header is used, because each header gives its enclosing envelope.
			if (iterator.hasNext()) {
				SOAPHeaderElement header = (SOAPHeaderElement) iterator.next();
				try {
					org.apache.axis.message.SOAPEnvelope soapEnvelope = header.getEnvelope();
					this.mEnvelopeAsString = soapEnvelope.getAsString();
				} catch (Exception e) {
					throw new XQERuntimeException(e);
				}
			}
		}
		return this.mEnvelopeAsString;
	}

	/**
	 * Get all the headers encapsulated as an immutable collection.
	 * 
	 * @return the headers as String in an immutable collection
	 */
	public Collection<String> getHeadersAsString()
	{
		// Built once and cached as an unmodifiable collection, so callers cannot change the cached
		// list.
		if (null == this.mHeadersAsString) {
			ArrayList<SOAPHeaderElement> headers = mAxisFault.getHeaders();
			ArrayList<String> headersAsString = new ArrayList<String>(headers.size());
			for (SOAPHeaderElement header : headers) {
				try {
					org.apache.axis.message.SOAPEnvelope soapEnvelope = header.getEnvelope();
					String envelopeString = soapEnvelope.getAsString();
					headersAsString.add(envelopeString);
				} catch (Exception e) {
					throw new XQERuntimeException(e);
				}
			}
			this.mHeadersAsString = Collections.unmodifiableCollection(headersAsString);
		}
		return this.mHeadersAsString;
	}

	/**
	 * Get the AxisFault Dump to String.
	 * 
	 * @return the AxisFault dump, including stack Traces, as String
	 */
	public String getDumpToString()
	{
		if (null == this.mDumpToString) {
			this.mDumpToString = this.mAxisFault.dumpToString();
		}
		return this.mDumpToString;
	}

}
