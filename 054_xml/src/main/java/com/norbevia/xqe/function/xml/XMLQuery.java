package com.norbevia.xqe.function.xml;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.XmlValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.xml.xltxej.SqlQuery;
import com.norbevia.xqe.function.xml.xltxej.XQEDynamicContext;
import com.norbevia.xqe.runtree.XDataContext;
import com.ibm.xml.xci.Cursor;
import com.ibm.xml.xci.CursorFactory;
import com.ibm.xml.xci.RequestInfo;
import com.ibm.xml.xci.SessionContext;
import com.ibm.xml.xci.VolatileCData;
import com.ibm.xml.xci.exec.BasicStaticContext;
import com.ibm.xml.xci.exec.DynamicContext;
import com.ibm.xml.xci.exec.ErrorHandler;
import com.ibm.xml.xci.exec.Executable;
import com.ibm.xml.xci.exec.Preparer;
import com.ibm.xml.xci.exec.StaticContext;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * XMLQuery function implementation.
 * 
 * Published name: XMLQuery
 * Return type: Xml
 */
public class XMLQuery extends XMLFunction {

	private static final long serialVersionUID = 1L;

	// 100: XML data type
	private final static byte[][] ACCEPTED_TYPES = { { 100 } };

	public XMLQuery() {
		super("XMLQuery", ACCEPTED_TYPES, false);
	}
	
	/**
	 * Parameter 0 is the query and parameter 1 is the empty option. From parameter 2 on,
	 * parameters come in value/name pairs. A null name makes the value the context item; any other
	 * name binds the value as a variable.
	 */
	public void execute(XDataContext context, IParameterEvaluator pEvaluator, IValue outputArg)
			throws XQERuntimeException {

		XmlValue output = (XmlValue) outputArg;
		String sValue = null;
		IValue[] values = pEvaluator.getParameters(context);

		// Create and initialize a session context
		SessionContext session = new SessionContext((ClassLoader) null);
		CursorFactory cursorFactory = session.getSimpleDataFactory();

		// Create and initialize an error handler
		ErrorHandler eHandler = new XMLErrorHandler();

		// Create and initialize a static context (language 1: XQuery)
		StaticContext staticCxt = new BasicStaticContext(session.getTypeRegistry());
		staticCxt.setLanguageTypeAndVersion(1);		

		// Set base URI to be something absolute, e.g. the working dir, so that
		// resolving "relative" DynamicContext.getDocument() will give something
		// too
		staticCxt.setBaseURI(System.getProperty("user.dir"));

		// Declare the XQE function namespace
		staticCxt.declareNamespace("xqe-fn", "http://www.ibm.com/xqe");

		// Declare an error handler
		staticCxt.setErrorHandler(eHandler);

		// Create and initialize a dynamic context
		DynamicContext dynamicCxt = new XQEDynamicContext(session, staticCxt, context);
		dynamicCxt.setErrorHandler(eHandler);

		// Register the SQL function
		SqlQuery.register(staticCxt, dynamicCxt);

		// Prepare (parse and compile) the XQuery script
		Preparer preparer = session.getPreparer(RequestInfo.XQuery);

        //escape the query to avoid exception in parsing.     
        String xQuery = values[0].toString().replaceAll("&","&amp;");          
        // The query is prepared on every call, after every "&" in the script text has been
        // replaced by "&amp;".
        Executable qExpr = preparer.prepare(xQuery, staticCxt, -1);

		// Construct the context node document (if present) and bind the
		// variables
		Cursor contextDoc = null;
		// every 2 parameters starting at position 2 to 2nd from the last gives
		// a variable/value pair
		int nParameters = pEvaluator.getParameterCount() - 1;
		// With 6 parameters, nParameters is 5, so i takes 2 and 4 and reads pairs (2,3) and (4,5).
		// With 5 parameters only pair (2,3) is read, so a trailing unpaired parameter is ignored.
		for (int i = 2; i < nParameters; i += 2) {
			IValue value = values[i];
			IValue name = values[i + 1];

			Cursor cursor = XMLUtil.getXCICursor(cursorFactory, value);

			// If several pairs have a null name, the last one becomes the context item.
			if (name.isNull()) {	// context node
				contextDoc = cursor;
			} else { // variable name
				QName qName = new QName(name.toString());
				dynamicCxt.bindVariable(qName, cursor);
			}
		}

		// Execute the XQuery script and fetch the results
		Cursor result = qExpr.execute(contextDoc, dynamicCxt, Cursor.RANDOM_ACCESS, null);
		// A null result leaves sValue null, which the empty option handling below relies on.
		if (result != null) {
			// Create the serialization parameters
			Map<String, Object> serializerParams = new HashMap<String, Object>();
			// These options leave out the XML declaration and drop whitespace, so the output is
			// just the serialized fragment or sequence.
			serializerParams.put("omit-xml-declaration", Boolean.TRUE);
			serializerParams.put("{http://ibm.com/xml/xci/serializer}strip-whitespace", Boolean.TRUE);

			// Serialize the result fragment/sequence
			VolatileCData cData = result.serialize(serializerParams);
			sValue = cData.toString();
			// Release the result cursor
			result.release();
		}

		// A null option or "EMPTY ON EMPTY" passes sValue through unchanged. Any other option
		// turns a null or zero-length result into a NULL output.
		IValue  emptyOption = pEvaluator.getParameter(context, 1);
		if(emptyOption.isNull() || 
			emptyOption.toString().equals("EMPTY ON EMPTY"))
			output.set(sValue);			//output =null if sValue==null
		else if ((sValue == null) || (sValue.length()==0))
			output.setNull();
		else
			output.set(sValue);
	}
}
