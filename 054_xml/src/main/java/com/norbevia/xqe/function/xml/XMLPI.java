/*
 * Creates one processing-instruction node from a target argument and a data argument, or sets the
 * output to null.
 */
package com.norbevia.xqe.function.xml;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.XmlValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.runtree.XDataContext;

import org.dom4j.DocumentHelper;
import org.dom4j.Node;

public class XMLPI extends XMLFunction
{
    private static final long serialVersionUID = 1L;
    private static final byte[][] ACCEPTED_TYPES = new byte[][] {{1, 45, 55, 56}, {1, 45, 55, 56}};

    public XMLPI()
    {
        super("XMLPi", ACCEPTED_TYPES, false);
    }

    public void execute(XDataContext context, IParameterEvaluator evaluator, IValue output) throws XQERuntimeException
    {
        XmlValue value = (XmlValue)output;

        Value s0 = (Value)evaluator.getParameter(context, 0);
        Value s1 = (Value)evaluator.getParameter(context, 1);

        // Only the data argument decides the null result; the target is not checked here.
        if (s1.isNull())
        {   
            value.setNull();
            return;
        }      
                
        // Argument 0 is the target and argument 1 the data, so ("app", "x=1") gives <?app x=1?>.
        Node node = DocumentHelper.createProcessingInstruction(s0.toString(), s1.toString()); 
        value.set(node);
    }   
}
