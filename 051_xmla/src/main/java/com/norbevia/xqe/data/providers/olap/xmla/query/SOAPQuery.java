/*
 * Specializes the HTTP POST query to a SOAP exchange. The request envelope is written with StAX
 * into a string and posted as UTF-8 text/xml with a quoted SOAPAction header, and subclasses
 * supply the header and body children. The response status is mapped to exceptions first, except
 * that 500 is let through so the body can be parsed. The body is fed to a SoapDocumentHandler that
 * subclasses set up before parsing and read afterwards.
 */
package com.norbevia.xqe.data.providers.olap.xmla.query;

import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.providers.olap.xmla.HTTPCodes;
import com.norbevia.xqe.data.providers.olap.xmla.XMLAException;
import com.norbevia.xqe.data.providers.olap.xmla.XMLALog;
import com.norbevia.xqe.data.providers.olap.xmla.XMLALogContext;
import com.norbevia.xqe.data.providers.olap.xmla.XMLAMessageKeys;
import com.norbevia.xqe.data.providers.olap.xmla.parser.soap.SoapDocumentHandler;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.StatusLine;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;

public abstract class SOAPQuery extends HTTPPostQuery {

	private static final String SOAP_ACTION = "SOAPAction";
	private static final String NEWLINE = System.getProperty("line.separator");
	
	/**
	 * One handler serves every execution of this query; setupSoapHandlers prepares it for each
	 * response, and it is released afterwards.
	 */
	private final SoapDocumentHandler documentHandler = new SoapDocumentHandler();
	
	private QName soapAction = null;
	
	// ***********************
	// Public Property Methods
	// ***********************

	public final QName getSOAPAction() {
		return soapAction;
	}
	
	public final void setSOAPAction(QName theSoapAction) {
		this.soapAction = theSoapAction;
	}

	// *************************
	// HTTP Post Helper Methods
	// *************************
	
	@Override
	protected void setupPostMethod(PostMethod theHttpMethod) {
		// The action is checked here, inside executeImpl, so a missing action fails before
		// anything is sent.
		if (null == this.soapAction) {
			throw new IllegalStateException("SoapAction was null.");
		}
		theHttpMethod.setRequestHeader(new Header(SOAP_ACTION, formatSOAPActionString()));
	}

	private String formatSOAPActionString() {
		// Formats the SOAPAction header value as "namespace:localPart", including the quotes.
		StringBuilder buf = new StringBuilder(this.soapAction.getNamespaceURI().length() + this.soapAction.getLocalPart().length());
		// For namespace "urn:a" and local part "Run" this yields urn:a:Run wrapped in double
		// quotes; the initial capacity leaves out the three added characters, so the builder may
		// grow once.
		return buf.append('"').append(this.soapAction.getNamespaceURI()).append(':').append(this.soapAction.getLocalPart()).append('"').toString(); 
	}
	
	@Override
	protected RequestEntity createRequestEntity() throws Throwable {
		StringWriter requestWriter = new StringWriter();
		XMLStreamWriter streamWriter = StaxUtil.createXMLStreamWriter(requestWriter);
		try {
			// The writer is closed even when writing fails; closing a StAX writer does not close
			// the StringWriter, whose text is read below.
			writeSoapDocument(streamWriter);
		} finally {
			try {
				streamWriter.close();
			} catch (XMLStreamException ex) {
				if (XMLALog.isOn(LogLevel.ERROR)) {
					XMLALog.getLogger().log(LogLevel.ERROR, ex);
				}
			}
		}
		// The entity is built only after the writer is closed, so any buffered output is already
		// in requestWriter.
		return new StringRequestEntity(requestWriter.toString(), "text/xml", "UTF-8");
	}
	
	private void writeSoapDocument(XMLStreamWriter streamWriter) throws XMLStreamException {
		streamWriter.writeStartDocument("1.0");
		writeHeaderComments(streamWriter);
		writeSoapEnvelope(streamWriter);
		// writeEndDocument closes any elements still left open by the writers above.
		streamWriter.writeEndDocument();
	}
	
	private void writeHeaderComments(XMLStreamWriter streamWriter) throws XMLStreamException {
		// The comment becomes part of the request sent to the server, so it is written only when
		// this log category is enabled.
		if (XMLALog.isOn("Soap.Request", LogLevel.INFO)) {
			XMLALogContext logCtx = XMLALogContext.get();
			StringBuilder commentBuffer = new StringBuilder();
			commentBuffer.append("UserId = ").append(logCtx.getUserId()).append(NEWLINE);
			// The passport is a credential; only its presence is recorded.
			commentBuffer.append("CAMPassport = ").append(null == logCtx.getCAMPassport() ? null : "****").append(NEWLINE);
			streamWriter.writeComment(commentBuffer.toString());
		}
	}
	
	private void writeSoapEnvelope(XMLStreamWriter streamWriter) throws XMLStreamException {
		// Writing an element with a prefix does not declare that namespace on a non-repairing
		// writer, so the SOAP-ENV declaration is added explicitly on the next line.
		streamWriter.writeStartElement("SOAP-ENV", "Envelope", "http://schemas.xmlsoap.org/soap/envelope/");
		streamWriter.writeNamespace("SOAP-ENV", "http://schemas.xmlsoap.org/soap/envelope/");
		streamWriter.writeNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		streamWriter.writeNamespace("xsd", "http://www.w3.org/2001/XMLSchema");
		writeSoapHeader(streamWriter);
		writeSoapBody(streamWriter);
		streamWriter.writeEndElement();
	}
	
	private void writeSoapHeader(XMLStreamWriter streamWriter) throws XMLStreamException {
		streamWriter.writeStartElement("SOAP-ENV", "Header", "http://schemas.xmlsoap.org/soap/envelope/");
		writeSoapHeaderChildren(streamWriter);
		streamWriter.writeEndElement();
	}
	
	protected abstract void writeSoapHeaderChildren(XMLStreamWriter streamWriter) throws XMLStreamException;
	
	private void writeSoapBody(XMLStreamWriter streamWriter) throws XMLStreamException {
		streamWriter.writeStartElement("SOAP-ENV", "Body", "http://schemas.xmlsoap.org/soap/envelope/");
		writeSoapBodyChildren(streamWriter);
		streamWriter.writeEndElement();
	}
	
	protected abstract void writeSoapBodyChildren(XMLStreamWriter streamWriter) throws XMLStreamException;
	
	// ****************************
	// HTTP Status Handling Methods
	// ****************************
	
	@Override
	protected void handleHttpStatusLine(StatusLine theStatusLine) throws Throwable {
		int statusCode = theStatusLine.getStatusCode();
		// The checks run in this order: client errors, then server errors, then any status not
		// counted as success; a status that passes none of them returns normally.
		if (HTTPCodes.testBadRequestStatus(statusCode)) {
			// 401 and 403 are reported as invalid credentials rather than as an HTTP error.
			if (HttpStatus.SC_UNAUTHORIZED == statusCode || HttpStatus.SC_FORBIDDEN == statusCode) {
				throw new LogonFailureException(LogonFailureException.SubCodeEnum.INVALID_CREDENTIALS);
			} else if (HttpStatus.SC_NOT_FOUND == statusCode || HttpStatus.SC_METHOD_NOT_ALLOWED == statusCode) {
				// 404 and 405 are reported with the request path, since they point to a wrong
				// context path.
				throw new XMLAException(XMLAMessageKeys.CON_BAD_HTTP_CONTEXT_PATH, getHttpMethod().getPath());
			}
			// For example, 400 with reason "Bad Request" gives CON_BAD_HTTP_REQUEST with the
			// arguments "400" and "Bad Request".
			throw new XMLAException(XMLAMessageKeys.CON_BAD_HTTP_REQUEST, Integer.toString(statusCode), theStatusLine.getReasonPhrase());
		} else if (HTTPCodes.testServerErrorStatus(statusCode)) {
			if (HttpStatus.SC_INTERNAL_SERVER_ERROR == statusCode) {
				// A 500 response may carry a SOAP fault; it is reported after the body has been parsed.
				return;
			}
			throw new XMLAException(XMLAMessageKeys.CON_INTERNAL_SERVER_ERROR, Integer.toString(statusCode), theStatusLine.getReasonPhrase());
		} else if (!HTTPCodes.testSuccessStatus(statusCode)) {
			throw new XMLAException(XMLAMessageKeys.CON_UNEXPECTED_STATUS, Integer.toString(statusCode), theStatusLine.getReasonPhrase());
		}
	}
	
	// *************************
	// HTTP Response Body Methods
	// *************************

	@Override
	protected void handleHttpResponseBody(InputStream theResponseStream) throws Throwable { 
		// Closing this reader later does not close the response stream, which HTTPPostQuery closes
		// itself.
		XMLStreamReader streamReader = StaxUtil.createXMLStreamReader(theResponseStream);
		try {
			// Subclasses register their handlers before parsing starts on each response.
			setupSoapHandlers(this.documentHandler);
			try {
				try {
					// Now parse the SOAP response document with the SoapDocumentHandler.
					long startTime = System.currentTimeMillis();
					documentHandler.consume(streamReader);
					// Parse time is recorded only when parsing finishes without an exception.
					XMLALogContext.get().setParseTime(System.currentTimeMillis() - startTime);
				} catch (XMLAException ex) {
					// On a 500 response a parse failure is replaced by the internal server error.
					// Any other status keeps the original XMLAException, and exceptions of other
					// types propagate unchanged.
					if (HttpStatus.SC_INTERNAL_SERVER_ERROR != getLastHttpStatus().getStatusCode()) {
						throw ex;
					}
					// throwServerInternalError always throws, so control never reaches
					// extractSoapResult after a failed parse.
					throwServerInternalError(getLastHttpStatus().getStatusCode(), getLastHttpStatus().getReasonPhrase());
				}
				extractSoapResult(this.documentHandler);
				// A 500 response is reported as an error even when a result could be extracted.
				if (HttpStatus.SC_INTERNAL_SERVER_ERROR == getLastHttpStatus().getStatusCode()) {
					throwServerInternalError(getLastHttpStatus().getStatusCode(), getLastHttpStatus().getReasonPhrase());
				}
			} finally {
				// The handler is released even when parsing or extraction throws, so the shared
				// handler is ready for the next execution.
				documentHandler.release();
			}
		} finally {
			try {
				streamReader.close();
			} catch (XMLStreamException ex) {
				if (XMLALog.isOn(LogLevel.ERROR)) {
					XMLALog.getLogger().log(LogLevel.ERROR, ex);
				}
			}
		}
	}
	
	protected abstract void setupSoapHandlers(SoapDocumentHandler documentHandler);
	
	protected abstract void extractSoapResult(SoapDocumentHandler documentHandler) throws Throwable;
	
	// **********************************
    // SOAP General Helper Methods
    // **********************************
	
	protected static void throwServerInternalError(int statusCode, String reasonPhrase) throws XMLAException {
		// The method is declared void but always throws, which callers rely on to stop the current
		// path.
		throw new XMLAException(XMLAMessageKeys.CON_INTERNAL_SERVER_ERROR, Integer.toString(statusCode), reasonPhrase);
	}
	
}
