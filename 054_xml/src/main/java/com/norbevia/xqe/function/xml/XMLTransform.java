package com.norbevia.xqe.function.xml;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.XmlValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ScalarFunction;
import com.norbevia.xqe.function.xml.xltxej.XQEDynamicContext;
import com.norbevia.xqe.runtree.XDataContext;
import com.ibm.xml.xci.Cursor;
import com.ibm.xml.xci.RequestInfo;
import com.ibm.xml.xci.SessionContext;
import com.ibm.xml.xci.VolatileCData;
import com.ibm.xml.xci.exec.BasicStaticContext;
import com.ibm.xml.xci.exec.DynamicContext;
import com.ibm.xml.xci.exec.ErrorHandler;
import com.ibm.xml.xci.exec.Executable;
import com.ibm.xml.xci.exec.Preparer;
import com.ibm.xml.xci.exec.StaticContext;

import java.io.StringReader;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

/**
 * XMLTransform function implementation.
 * 
 * Published name: XMLTransform
 * Syntax: XMLTransform(document, stylesheet)
 * Return type: xml
 */
public class XMLTransform extends ScalarFunction {

	private static final long serialVersionUID = 1L;

	// 100: XML data type
	private final static byte[][] ACCEPTED_TYPES = { { 100 },
			                                         { 100 } };

	public XMLTransform() {
		super("XMLTransform", ACCEPTED_TYPES, false);
	}

	/**
	 * Parameter 0 is the document and parameter 1 the stylesheet. Only the document is checked for
	 * null here.
	 */
	public void execute(XDataContext context, IParameterEvaluator pEvaluator, IValue outputArg)
			throws XQERuntimeException {

		XmlValue input = (XmlValue) pEvaluator.getParameter(context, 0);
		XmlValue styleSheet = (XmlValue) pEvaluator.getParameter(context, 1);
		XmlValue output = (XmlValue) outputArg;

		// A null document returns NULL before any session is created or the stylesheet compiled.
		if (input.isNull()){   //destination can be NULL 
			output.setNull();
			return;
		}
		
		// Create and initialize a session context
		SessionContext session = new SessionContext((ClassLoader) null);

		// Create and initialize an error handler
		ErrorHandler eHandler = new XMLErrorHandler();

		// Create and initialize a static context (language 5: XSLT 2)
		StaticContext staticCxt = new BasicStaticContext(session
				.getTypeRegistry());
		staticCxt.setLanguageTypeAndVersion(5);

		// Set base URI to be whatever absolute, e.g. the working dir, so that
		// resolving "relative" DynamicContext.getDocument() will give something
		// too
		staticCxt.setBaseURI(System.getProperty("user.dir"));

		// Register the error handler
		staticCxt.setErrorHandler(eHandler);
		
		// Create and initialize a dynamic context
		DynamicContext dynamicCxt = new XQEDynamicContext(session, staticCxt,
				context);
		dynamicCxt.setErrorHandler(eHandler);

		// Prepare (parse and compile) the XSLT.
		Preparer preparer = session.getPreparer(RequestInfo.XSLT2);
		Source source = new StreamSource(new StringReader(
				styleSheet.getString()));
		// The stylesheet is compiled again on every call.
		Executable xsltExec = preparer.prepare(source, staticCxt, -1);

		// Create and initialize a request info instance
		RequestInfo request = new RequestInfo(Cursor.RANDOM_ACCESS, staticCxt);

		// Extract and parse the documents, providing the request info instance
		Source document = new StreamSource(new StringReader(input.getString()));
		Cursor contextDoc = session.document(document, request); 

		// Execute the XSLT expression
		Cursor result = xsltExec.execute(contextDoc, dynamicCxt,
				Cursor.RANDOM_ACCESS, null);
		// When the result is null the output is not assigned and keeps whatever value it already
		// held.
		if (null != result) {
			VolatileCData cData = result.serialize(null);  //no serializer properties are passed.
			output.set(cData.toString());
		}
	}
	
	@Override
	public IDataType getResultDataTypeImpl(IDataType[] ins) {
		return DataTypeFactory.getXmlType();
	}
}
