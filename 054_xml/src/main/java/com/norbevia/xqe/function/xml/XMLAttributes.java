/*
 * Builds a list of unattached attributes from the call's arguments and stores that list in the XML
 * output value. The arguments are read as pairs of value then name. A pair whose value is null
 * adds no attribute. The result has the shape XMLElement reads from its attribute argument.
 */
package com.norbevia.xqe.function.xml;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.XmlValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.runtree.XDataContext;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Node;

public class XMLAttributes extends XMLFunction
{
    private static final long serialVersionUID = 1L;
    
    private static final byte[][] ACCEPTED_TYPES = new byte[][] {{100}};

    public XMLAttributes()
    {
        super("XMLAttributes", ACCEPTED_TYPES, false, 1);
    }

    
    public void execute(XDataContext context, IParameterEvaluator evaluator, IValue output) throws XQERuntimeException
    {
        XmlValue value = (XmlValue) output;
        
        int nParameters = evaluator.getParameterCount();
        List<Node> nodeList = new ArrayList<Node>();
        
        // Steps by two, with index i holding the value and i+1 the name, so the arguments ("5",
        // "id") give id="5".
        for (int i=0; i<nParameters; i+=2)
        {
            Value name = (Value) evaluator.getParameter(context, i+1);
            Value val = (Value) evaluator.getParameter(context, i);
            
            if (!val.isNull())
            {
                // No owner element is given here, because XMLElement creates its own copy of each
                // attribute on the element it builds.
                Attribute attr = DocumentHelper.createAttribute(null, name.toString(), val.toString());
                nodeList.add(attr); 
            }
        } 
        value.set(nodeList);        
    }
}
