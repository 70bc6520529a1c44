/*
 * Checks that an XML value is well formed, or valid when DOCUMENT syntax is requested, and then
 * passes it through unchanged. It parses the input with a SAX parser borrowed from a shared pool
 * and ignores the parse events. A null input is copied straight to the output without parsing. Any
 * failure while parsing is rethrown as an invalid XML document runtime error, and the result type
 * is always XML.
 */
package com.norbevia.xqe.function.xml;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.NumericValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.XmlValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ScalarFunction;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.util.pool.XQESAXParserPool;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLSerialize extends ScalarFunction {

	private static final long serialVersionUID = 1L;

	/**
	 * These are the values compared against the first parameter; any value other than DOCUMENT,
	 * not only CONTENT, takes the non-validating path.
	 */
	public static final short CONTENT = 0;
	public static final short DOCUMENT = 1;

	// 100: XML data type
	private final static byte[][] ACCEPTED_TYPES = { { 100 },
			{ 100 } };

	public XMLSerialize() {
		super("XMLSerialize", ACCEPTED_TYPES, false);
	}

	public void execute(XDataContext context, IParameterEvaluator pEvaluator, IValue outputArg)
			throws XQERuntimeException {

		NumericValue syntax = (NumericValue) pEvaluator.getParameter(context, 0);
		XmlValue input = (XmlValue) pEvaluator.getParameter(context, 1);
		Value output = (Value) outputArg;

		// Copying the null input makes the output null too.
		if (input.isNull()) {
			output.copyFrom(input);
			return;
		}

		// parse xml to validate input
		XQESAXParserPool objectPool = XQESAXParserPool.getInstance();
		SAXParser parser = null;

		try {
			// For example, a syntax value of 1 borrows a validating parser, while 0 or 7 borrows a
			// plain one.
			if (syntax.getInteger() == DOCUMENT) {
				parser = objectPool.borrowValidatingParser();
			} else {
				parser = objectPool.borrowParser();
			}

			// The empty handler discards every event, so the only outcome that matters is whether
			// parse throws.
			parser.parse(new InputSource(new StringReader(input.getString())), new DefaultHandler());
		} catch (ParserConfigurationException e) {
			throw new XQERuntimeException(XQEMessageKeys.XML_InvalidXMLDocument, e);
		} catch (SAXException e) {
			throw new XQERuntimeException(XQEMessageKeys.XML_InvalidXMLDocument, e);
		} catch (IOException e) {
			throw new XQERuntimeException(XQEMessageKeys.XML_InvalidXMLDocument, e);
		} catch (Exception e) {
			throw new XQERuntimeException(XQEMessageKeys.XML_InvalidXMLDocument, e);
		} finally {
			// The parser goes back to the pool whether or not parsing succeeded.
			try {
				objectPool.returnParser(parser);
			} catch (Exception e) {
				throw new XQERuntimeException(XQEMessageKeys.XML_InvalidXMLDocument, e);
			}
		}

		// This is reached only when parsing succeeded, so only well-formed or valid input is
		// returned.
		output.copyFrom(input);
	}

	@Override
	public IDataType getResultDataTypeImpl(IDataType[] ins) {
		return DataTypeFactory.getXmlType();
	}
}
