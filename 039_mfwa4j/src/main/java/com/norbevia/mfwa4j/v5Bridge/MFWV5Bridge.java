/*
 * Defines an abstract bridge for sending SOAP requests and obtaining data-source connections, with
 * create always returning an MDSRVBridge. The static checkQF overloads turn SOAP faults, found
 * either in a response envelope or in an AxisFault, into Java exceptions. Fault codes that do not
 * start with "CQE" become a RuntimeException carrying every messageString text. "CQE" codes go to
 * processQF, which builds a new Fault DOM and throws a QFException.
 */
package com.norbevia.mfwa4j.v5Bridge;

import com.norbevia.mfw4j.framework.MFWRequestContextUser;
import com.norbevia.mfw4j.resourcePool.MFWDSConnectionSpec;
import com.norbevia.mfw4j.resourcePool.MFWDSSelectionCriteria;
import com.norbevia.mfw4j.utilities.MFWXMLDump;
import com.norbevia.mfw4j.utilities.QFException;

import java.io.StringReader;
import java.util.List;

import org.apache.axis.AxisFault;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public abstract class MFWV5Bridge {


	public static MFWV5Bridge create(MFWRequestContextUser aContext) {
		return new MDSRVBridge(aContext);
	}

	public abstract Element doV5Request(String soapAction, String soapRequestBody);

	public abstract MFWDSConnectionSpec getDataSourceConnection(MFWDSSelectionCriteria aSelection);

	public abstract void terminate();

	protected MFWV5Bridge() {

	}

	/**
	 * Returns normally when the envelope has no Fault element, or when the Fault has no faultcode
	 * child.
	 */
	static void checkQF(Element soapEnvelope) throws MFWModelCloseException {
		Element fault = (Element) soapEnvelope.selectSingleNode("*//*[local-name()='Fault']");
		if (fault != null) {
			Element faultCode = (Element) fault.selectSingleNode("faultcode");
			if (faultCode != null) {
				String code = faultCode.getTextTrim();
				if (!code.startsWith("CQE")) {
					// Searches the whole owning document, not only the Fault subtree, and checks
					// only the first errorCode it finds.
					List errorCode = fault.getDocument().selectNodes("//errorCode");
					if (errorCode.size() > 0) {
						Element err = (Element) errorCode.get(0);
						if ("BME-AS-0022".equals(err.getTextTrim()))
							throw new MFWModelCloseException();
					}
					List msgs = fault.getDocument().selectNodes("//messageString");
					StringBuffer outMsg = new StringBuffer();
					for (int idx = 0; idx < msgs.size(); idx++) {
						outMsg.append("\n\t");
						outMsg.append(((Element) msgs.get(idx)).getText());
					}
					throw new RuntimeException(outMsg.toString());
				} else {
					Element faultString = (Element) fault.selectSingleNode("faultstring");
					processQF(code, faultString.getTextTrim(), fault.getDocument());
				}
			}
		}

	}

	/**
	 * Returns silently when the fault has no detail elements, so in that case even a non-"CQE"
	 * fault raises nothing.
	 */
	static void checkQF(AxisFault f) {
		String fc = f.getFaultCode().getLocalPart();
		
		org.w3c.dom.Element[] fd = f.getFaultDetails();
		
		if (fd.length == 0)
			return; 
		
		// Serialises the first W3C detail element and parses it again as dom4j, so the same XPath
		// queries work for both overloads.
		String faultDetail = MFWXMLDump.DumpElement(fd[0]);
		try {
			SAXReader reader = new SAXReader();
			Document resultsDoc = reader.read(new StringReader(faultDetail));

			if (!fc.startsWith("CQE")) {
				List msgs = resultsDoc.getRootElement().selectNodes("//messageString");
				StringBuffer outMsg = new StringBuffer(f.getMessage());
				for (int idx = 0; idx < msgs.size(); idx++) {
					outMsg.append("\n\t");
					outMsg.append(((Element) msgs.get(idx)).getText());
				}
				throw new RuntimeException(outMsg.toString(), f);
			}

			processQF(fc, f.getMessage(), resultsDoc);
		} catch (DocumentException de) {
			throw new RuntimeException(de.getMessage(), de);
		}
	}

	private static void processQF(String fc, String fs, Document responseDoc) {
		// the numeric part of the fault code follows a four-character prefix
		String code = fc.substring(4);
		// The query matches any element named dataSource in the response, whatever its namespace.
		Element ds = (Element) responseDoc.selectSingleNode("//*[local-name()='dataSource']");

		Document document = DocumentHelper.createDocument();
		Element fault = document.addElement("Fault");
		Element faultCode = fault.addElement("faultcode");
		faultCode.setText(fc);
		Element faultString = fault.addElement("faultstring");
		
		faultString.setText(fs);
		// Copies the element and makes sure the copy has no parent, so it can be added under the
		// new Fault element.
		Element newDs = (Element) ds.clone();
		newDs.detach();

		fault.add(newDs);
		// parseInt throws NumberFormatException if the characters after the prefix are not a plain
		// integer.
		QFException qf = new QFException(Integer.parseInt(code));
		qf.setDOM(fault);
		throw qf;
	}

}
