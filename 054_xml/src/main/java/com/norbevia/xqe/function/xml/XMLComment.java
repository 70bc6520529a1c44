/*
 * Turns one text argument into a single comment node in the XML output, or sets the output to null
 * when that argument is null.
 */
package com.norbevia.xqe.function.xml;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.XmlValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.runtree.XDataContext;

import org.dom4j.DocumentHelper;

public class XMLComment extends XMLFunction
{
    private static final long serialVersionUID = 1L;
    
    private static final byte[][] ACCEPTED_TYPES = new byte[][] {{1, 45, 55, 56}};
    
    public XMLComment() 
    {
        super("XMLComment", ACCEPTED_TYPES, false);
    }    
    
    public void execute(XDataContext context, IParameterEvaluator evaluator, IValue output) throws XQERuntimeException 
    {
        TextValue value0 = (TextValue) evaluator.getParameter(context, 0);
        XmlValue value = (XmlValue) output;
        
        // A null text yields a null XML value rather than an empty comment.
        if (value0.isNull())
        {
            value.setNull();
            return;
        }
        
        // The whole text becomes the comment body, so "note" gives <!--note-->.
        value.set(DocumentHelper.createComment(value0.toString()));
    }       
}
