/*
 * Joins the node lists of all XML arguments, in argument order, into one list stored in the output
 * value.
 */
package com.norbevia.xqe.function.xml;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.XmlValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.runtree.XDataContext;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Node;

public class XMLConcat extends XMLFunction
{
    private static final long serialVersionUID = 1L;
    private static final byte[][] ACCEPTED_TYPES = new byte[][] {{100}, {100}};

    public XMLConcat() 
    {
        super("XMLConcat", ACCEPTED_TYPES, false);
    }    
    
    public void execute(XDataContext context, IParameterEvaluator evaluator, IValue output) throws XQERuntimeException
    {
        XmlValue value = (XmlValue) output;

        List<Node> nodeList = new ArrayList<Node>();

        int nArgs = evaluator.getParameterCount();
        for (int i=0; i<nArgs; i++) 
        {
            XmlValue input = (XmlValue)evaluator.getParameter(context, i);
            // Null arguments are skipped, so if every argument is null the output becomes an empty
            // list rather than null.
            if (input.isNull())
            {
                continue;
            }
            else
            {
                // Nodes are added as they are, without cloning, so the result shares node objects
                // with its inputs.
                nodeList.addAll(input.getNodeList());
            }
        }
        
        value.set(nodeList);
    }
}
