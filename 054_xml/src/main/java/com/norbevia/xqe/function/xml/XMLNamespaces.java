/*
 * Turns pairs of URI then prefix arguments into a list of unattached attributes named "xmlns", or
 * "xmlns:" plus the prefix. This is the form XMLElement and XMLForest read as namespace
 * declarations.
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

public class XMLNamespaces extends XMLFunction
{
    private static final long serialVersionUID = 1L;
   
    private static final byte[][] ACCEPTED_TYPES = new byte[][] {{1, 45, 55, 56}};

    public XMLNamespaces()
    {
        super("XMLNamespaces", ACCEPTED_TYPES, false, 1);
    }    
    
    
    public void execute(XDataContext context, IParameterEvaluator evaluator, IValue output) throws XQERuntimeException
    {
        XmlValue value = (XmlValue) output;

        int nParameters = evaluator.getParameterCount();
        List<Node> nodeList = new ArrayList<Node>();
        
        // Unlike XMLAttributes, every pair adds an attribute, whatever its values.
        for (int i=0; i<nParameters; i+=2)
        {
            Value uri = (Value) evaluator.getParameter(context, i);
            Value prefix = (Value) evaluator.getParameter(context, i+1); // character string
            
            Attribute attr = null;
            
            // A null prefix means a default namespace, so ("U", null) gives xmlns="U".
            if (prefix.isNull())
            {
                // The value is set separately so that a null URI leaves the attribute's value
                // unset.
                attr = DocumentHelper.createAttribute(null, "xmlns", null);
                if (!uri.isNull())
                {
                  attr.setValue(uri.toString());
                }
            }
            else
            {
              // A prefixed pair such as ("U", "p") gives xmlns:p="U".
              attr = DocumentHelper.createAttribute(null, "xmlns:" + prefix.toString(), null);
              attr.setValue(uri.toString());
            }
            
            nodeList.add(attr); 
        } 
        value.set(nodeList);        
    }
}
