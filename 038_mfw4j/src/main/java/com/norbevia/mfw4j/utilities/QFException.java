/*
 * Exception carrying an integer error code and, optionally, a dom4j copy of a SOAP Fault element.
 * checkQF turns an Axis fault into an exception. A fault whose code does not start with "CQE"
 * becomes a RuntimeException listing every messageString. A "CQE" fault goes to processQF, which
 * throws a QFException holding the Fault, and getMessage then prefers the first word of its
 * faultstring. createFaultElement builds a Fault with faultcode and faultstring children, the
 * shape that getMessage reads.
 */
package com.norbevia.mfw4j.utilities;

import java.io.StringReader;
import java.util.List;

import org.apache.axis.AxisFault;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class QFException extends MFWException {
	public static final long serialVersionUID = 1L;

	/* QFS errors */
	public static final String Ambiguous_Connection_Fault_Code = "CQE-801";

	public static final String Ambiguous_Connection_Fault_String = "Ambiguous connection";

	public static final String Ambiguous_Signon_Fault_Code = "CQE-802";

	public static final String Ambiguous_Signon_Fault_String = "Ambiguous signon";

	public static final String Connection_Not_Found_Code = "CQE-804";

	public static final String Connection_Not_Found_String = "Connection not found";

	public static final String Signon_Not_Found_Code = "CQE-805";

	public static final String Signon_Not_Found_String = "Signon not found";

	/**
	 * Numeric codes count down from here: QFS_ERROR_INVALID_USERNAME is -5000001 - 41 = -5000042.
	 */
	public static final int QFS_ERROR_START = -5000001;

	public static final int QFS_ERROR_INVALID_USERNAME = QFS_ERROR_START - 41;

	public static final int QFS_ERROR_INVALID_PASSWORD = QFS_ERROR_START - 42;

	public static final int QFS_ERROR_INVALID_CONNECTION_STRING = QFS_ERROR_START - 43;

	public static final int QFS_ERROR_INVALID_SERVER = QFS_ERROR_START - 44;

	public static final int QFS_ERROR_NO_CONNECT = QFS_ERROR_START - 45;

	public static final int QFS_ERROR_INVALID_CUBE_PASSWORD = QFS_ERROR_START - 47;

	public static final int QFS_ERROR_FAULT_AMBIGUOUS_CONNECTION = QFS_ERROR_START - 48;

	public static final int QFS_ERROR_FAULT_AMBIGUOUS_SIGNON = QFS_ERROR_START - 49;

	public static final int QFS_ERROR_FAULT_LOGON_FAILURE = QFS_ERROR_START - 50;

	public static final int QFS_ERROR_FAULT_CONNECTION_NOT_FOUND = QFS_ERROR_START - 52;

	public static final int QFS_ERROR_FAULT_SIGNON_NOT_FOUND = QFS_ERROR_START - 53;

	public static final int QFS_ERROR_FAULT_DATABASE_NOT_FOUND = QFS_ERROR_START - 54;

	private Element mDOMDetail = null;

	public QFException(int errorCode) {
		super(errorCode);
	}

	public void setDOM(Element elmDetail) {
		mDOMDetail = elmDetail;
	}

	public Element getDOM() {
		return mDOMDetail;
	}

	public static Element createFaultElement(String faultCode, String faultString) {
		Document document = DocumentHelper.createDocument();
		Element fault = document.addElement("Fault");
		Element faultCodeEl = fault.addElement("faultcode");
		faultCodeEl.setText(faultCode);
		Element faultStringEl = fault.addElement("faultstring");
		faultStringEl.setText(faultString);
		return fault;
	}
	
	@Override
	public String getMessage() {
		if (mDOMDetail != null) {
			// Takes the first faultstring that is either a direct child of the Fault or anywhere
			// below one of its child elements.
			Element elem = (Element)mDOMDetail.selectSingleNode("faultstring|*//faultstring");
			if (elem != null) {
				String str = elem.getText();
				int firstSpace = str.indexOf(" ");	// Get to ws after message number
				if (firstSpace == -1)
					return str;
				// For "CQE-801 Ambiguous connection" this returns "CQE-801"; text with no space is
				// returned whole.
				return str.substring(0,firstSpace);
			}
		}
		return super.getMessage();
	}
	
	public static void checkQF(AxisFault f) {
		// Get the exception from the fault detail
		String fc = f.getFaultCode().getLocalPart();
		org.w3c.dom.Element[] fd = f.getFaultDetails();

		// With no detail elements the method returns normally; otherwise it always throws, and
		// only the first detail element is read.
		if (fd.length == 0)
			return;
       	// The W3C detail is serialized and reparsed into dom4j so that the XPath calls below can
       	// search it.
       	String faultDetail = MFWXMLDump.DumpElement(fd[0]);
		try {
			SAXReader reader = new SAXReader();
			reader.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			Document resultsDoc = reader.read(new StringReader(faultDetail));
			if (!fc.startsWith("CQE")) {
				// plain axis exception
				List msgs = resultsDoc.getRootElement().selectNodes("//messageString");
				// Each messageString found anywhere in the detail goes on its own tab-indented
				// line after the fault message, and the Axis fault becomes the cause.
				StringBuilder outMsg = new StringBuilder(f.getMessage());
				for (int idx=0; idx<msgs.size(); idx++) {
					outMsg.append("\n\t");
					outMsg.append(((org.dom4j.Element)msgs.get(idx)).getText());
				}
				throw new RuntimeException(outMsg.toString(), f);
			}
			QFException.processQF(fc, f.getMessage(), resultsDoc);
		} catch (DocumentException de) {
			throw new RuntimeException(de.getMessage(), de);
		}
	}
	
	public static void processQF(String fc, String fs,
			Document soapEnvelope) {
		// Drops the first four characters, "CQE-" in a code like "CQE-804", so the rest must parse
		// as an int; here 804 becomes the error code.
		String code = fc.substring(4);
		// Matching by local name finds the Fault whatever namespace prefix it carries.
		Element fault = (Element)soapEnvelope.selectSingleNode("//*[local-name()='Fault']");
		// A detached copy of the Fault is stored, so the exception holds only that subtree for
		// getMessage to read.
		Element newFault = (Element)fault.clone();
		newFault.detach();
		QFException qf = new QFException(Integer.parseInt(code));
		qf.setDOM(newFault);
		throw qf;
	}
}
