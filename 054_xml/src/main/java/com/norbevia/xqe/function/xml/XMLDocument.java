/*
 * Wraps a text argument in an XQuery document constructor and stores the serialized result in the
 * XML output. A single session, static context and prepared query are built once when the class
 * loads and are shared by every call. Each call only creates a dynamic context, binds the input to
 * the external variable, runs the prepared query and serializes the returned cursor.
 */
package com.norbevia.xqe.function.xml;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.XmlValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.xml.xltxej.XQEDynamicContext;
import com.norbevia.xqe.runtree.XDataContext;
import com.ibm.xml.xci.Cursor;
import com.ibm.xml.xci.RequestInfo;
import com.ibm.xml.xci.SessionContext;
import com.ibm.xml.xci.VolatileCData;
import com.ibm.xml.xci.exec.BasicStaticContext;
import com.ibm.xml.xci.exec.DynamicContext;
import com.ibm.xml.xci.exec.Executable;
import com.ibm.xml.xci.exec.Preparer;
import com.ibm.xml.xci.exec.StaticContext;
import com.ibm.xml.xci.type.TypeRegistry;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

public class XMLDocument extends XMLFunction
{
    private static final long serialVersionUID = 1L;

    private static final byte[][] ACCEPTED_TYPES = new byte[][] { { 1, 45, 55, 56 } };
    private static final String E = "e";
    /**
     * The query declares one external variable $e and returns a document node around it; $e
     * matches variableName below.
     */
    private static final String XQUERY = "declare namespace ns1=" +
        "\"http://www.w3.org/2001/XMLSchema\"; " + 
        "declare variable $e external; " +
        "document {$e}";
    
    private static SessionContext session = new SessionContext((ClassLoader) null);
    private static StaticContext staticCxt = new BasicStaticContext(session.getTypeRegistry());
    private static QName variableName = new QName(E);

    static {       
        // Static initializers run in textual order, so this block declares $e on the static
        // context before the second block prepares the query that refers to it.
        staticCxt.setLanguageTypeAndVersion(1);
        staticCxt.setBaseURI(System.getProperty("user.dir"));
        staticCxt.addVariableBinding(variableName, TypeRegistry.XSUNTYPED, false);
    }
    
    private static Preparer preparer = session.getPreparer(RequestInfo.XQuery);
    private static Map<String, Object> properties = new HashMap<String, Object>();
    private static Executable qExpr;

    static
    {
        // The serialization options write no XML declaration, use the XML output method and add no
        // indentation.
        properties.put("omit-xml-declaration", "yes");
        properties.put("method", "xml");
        properties.put("indent", "no");

        qExpr = preparer.prepare(XQUERY, staticCxt, -1);
    }

    public XMLDocument()
    {
        super("XMLDocument", ACCEPTED_TYPES, false);
    }

    public void execute(XDataContext context, IParameterEvaluator evaluator, IValue output) throws XQERuntimeException
    {
        TextValue input0 = (TextValue)evaluator.getParameter(context, 0);
        XmlValue value = (XmlValue)output;

        if (input0.isNull()) 
        {
            value.setNull();
            return;
        }

        // Bindings go on a dynamic context created for this call, and the shared static context is
        // only read here.
        DynamicContext dynamicCxt = new XQEDynamicContext(session, staticCxt, context);
        dynamicCxt.bindVariable(variableName, 
            XMLUtil.getXCICursor(session.getSimpleDataFactory(), input0));                
        Cursor result =  qExpr.execute(null, dynamicCxt, Cursor.RANDOM_ACCESS, null);
        VolatileCData cData = result.serialize(properties);
        // The output stores the serialized string rather than a node tree.
        value.set(cData.toString());  
    }
}
