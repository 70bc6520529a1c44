/*
 * Compiles the query text in argument 0, binds the remaining arguments as external variables, runs
 * the query and sets the boolean output from whether a result cursor came back. Every call builds
 * its own session, static context and prepared query, so nothing is cached between calls, unlike
 * in XMLDocument.
 */
package com.norbevia.xqe.function.xml;

import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.BooleanFunction;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.xml.xltxej.XQEDynamicContext;
import com.norbevia.xqe.runtree.XDataContext;
import com.ibm.xml.xci.Cursor;
import com.ibm.xml.xci.CursorFactory;
import com.ibm.xml.xci.RequestInfo;
import com.ibm.xml.xci.SessionContext;
import com.ibm.xml.xci.exec.BasicStaticContext;
import com.ibm.xml.xci.exec.DynamicContext;
import com.ibm.xml.xci.exec.Executable;
import com.ibm.xml.xci.exec.Preparer;
import com.ibm.xml.xci.exec.StaticContext;

import javax.xml.namespace.QName;

public class XMLExists extends BooleanFunction
{
    private static final long serialVersionUID = 1L;

    private static final byte[][] ACCEPTED_TYPES = new byte[][] { { 100 } };

    public XMLExists()
    {
        super("XMLExists", ACCEPTED_TYPES, false);
    }

    public void execute(XDataContext context, IParameterEvaluator evaluator, IValue output) throws XQERuntimeException
    {
        TextValue xQuery = (TextValue)evaluator.getParameter(context, 0);

        BooleanValue value = (BooleanValue)output;
                        
        SessionContext session = new SessionContext((ClassLoader) null);
        CursorFactory cursorFactory = session.getSimpleDataFactory();
        
        // static context for the query
        StaticContext staticCxt  = new BasicStaticContext(session.getTypeRegistry());        
        staticCxt.setLanguageTypeAndVersion(1);
        staticCxt.setBaseURI(System.getProperty("user.dir"));
        
        // compile ...
        Preparer preparer = session.getPreparer(RequestInfo.XQuery);
        // The query is compiled on each call because its text is an argument and may differ
        // between calls.
        Executable qExpr = preparer.prepare(xQuery.toString(), staticCxt, -1);
        
        // Create a dynamic context. 
        DynamicContext dynamicCxt = new XQEDynamicContext(session, staticCxt, context);
            
        // With five arguments this is 4, so the loop binds the pairs (1,2) and (3,4). With four
        // arguments only (1,2) is bound and argument 3 is ignored.
        int nParameters = evaluator.getParameterCount() - 1;
        
        staticCxt.declareNamespace("xqe-fn", "http://www.ibm.com/xqe");
        
        for (int i=1; i<nParameters; i+=2)
        {
            // bind variables ...
            Value variableValue = (Value)evaluator.getParameter(context, i);
            Value variableName = (Value)evaluator.getParameter(context, i+1);            
            // The string form of the name argument becomes an unqualified QName with no namespace.
            QName variable = new QName(variableName.toString());            
            dynamicCxt.bindVariable(variable, XMLUtil.getXCICursor(cursorFactory, variableValue));                                    
        }
        
        // execute the query and review the results ...
        Cursor result = qExpr.execute(null, dynamicCxt, Cursor.RANDOM_ACCESS, null);
        // Only a null cursor gives false; the number of items in the result is not examined here.
        value.set(result != null);
        
        result.release();
    }
}
