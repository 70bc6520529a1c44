package com.ibm.bi.qs.utils;

import com.ibm.bi.qs.common.exceptions.QueryServiceException;
import com.ibm.json.xml.XMLToJSONTransformer;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.xml.sax.SAXException;

public class XMLToJSON {

	/** private constructor */
	private XMLToJSON() {
		;
	}

	/**
	 * This method converts an XML String in the given encoding to JSON format.
	 * 
	 * @param xmlString
	 * @param encoding
	 * @return the JSON string
	 */
	public static String convertXMLToJSON(String xmlString, String encoding) {
		try {
			// The encoding names the charset used to turn the string into bytes before parsing.
			InputStream iStream = IOUtils.toInputStream(xmlString, encoding);
			String json = XMLToJSONTransformer.transform(iStream);
			// The stream is closed only on success; on an exception it is left to the garbage
			// collector, which is harmless for an in-memory stream.
			iStream.close();
			return json;
		} catch (SAXException e) {
			// Parse and I/O failures are both rethrown as unchecked QueryServiceException.
			throw QueryServiceException.wrap(e);
		} catch (IOException e) {
			throw QueryServiceException.wrap(e);
		}
	}
}
