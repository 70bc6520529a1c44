/*
 * Turns the string form of a single scalar argument into a dom4j text node and returns it as the
 * XML result, so a null argument gives a null result.
 */
package com.norbevia.xqe.function.xml;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.XmlValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.runtree.XDataContext;

import org.dom4j.DocumentHelper;
import org.dom4j.Text;

/**
 * XMLText function implementation.
 * Published name: XMLText
 */
public class XMLText extends XMLFunction {

	private static final long serialVersionUID = 1L;
	
	private final static byte[][] ACCEPTED_TYPES = { { 1, 
			                                           45,
			                                           55,
			                                           56 } };

  	public XMLText() {
		super("XMLText", ACCEPTED_TYPES, false);
	}
	
	public void execute(XDataContext context, IParameterEvaluator pEvaluator, IValue outputArg)
			throws XQERuntimeException {

		Value input = (Value) pEvaluator.getParameter(context, 0);
		XmlValue output = (XmlValue) outputArg;
		
		// The output is cleared first, so it stays null when the input is null.
		output.setNull();

		if (! input.isNull()) {
		   // The input's toString form becomes the text node's content.
		   Text text = DocumentHelper.createText(input.toString());
		   output.set(text);
		}
	}
}
