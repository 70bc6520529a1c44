/*
 * Converts an XML argument to JSON text as a scalar function. The first parameter's bytes are
 * streamed through the XML-to-JSON transformer, and the resulting string is stored in the JSON
 * output value. The result type is JSON whatever the argument types are.
 */
package com.norbevia.xqe.function.xml;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.JSONValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ScalarFunction;
import com.norbevia.xqe.runtree.XDataContext;
import com.ibm.json.xml.XMLToJSONTransformer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXException;

public class XMLToJSON extends ScalarFunction {
	/**
	 * A single row, so the function takes one argument, which may be of any of these four type
	 * codes.
	 */
	public final static byte[][] ACCEPTED_TYPES = { { 1, 45, 55, 56 }, };

	public XMLToJSON() {
		super("XMLToJSON", ACCEPTED_TYPES, true);
	}

	@Override
	public void execute(XDataContext context, IParameterEvaluator pEvaluator,
			IValue outputArg) throws XQERuntimeException {
		Value input = (Value) pEvaluator.getParameter(context, 0);
		JSONValue output = (JSONValue) outputArg;
		// Cleared first so that a null input leaves a null result rather than whatever the output
		// held before.
		output.setNull();
		if (!input.isNull()) {
			InputStream is = new ByteArrayInputStream(input.getByteArray());

			String result = null;
			// Parse and I/O failures are both rethrown as the engine's runtime exception wrapping
			// the original cause.
			try {
				result = XMLToJSONTransformer.transform(is);
			} catch (SAXException e) {
				throw new XQERuntimeException(e);
			} catch (IOException e) {
				throw new XQERuntimeException(e);
			}
			output.set(result);
		}
	}

	@Override
	protected IDataType getResultDataTypeImpl(IDataType[] fArgumentTypes)
	{
		return DataTypeFactory.getJSONType();
	}
}
