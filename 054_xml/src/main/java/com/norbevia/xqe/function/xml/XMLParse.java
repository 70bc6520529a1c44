/*
 * Parses a text argument into XML, either as a whole document or as content. In content mode the
 * text is wrapped in a temporary root element so that several top-level elements can be parsed
 * together. The element children of that root are then detached and returned as a list. In
 * document mode the parsed document itself is stored. Parse failures of any kind are rethrown as
 * the engine's runtime exception.
 */
package com.norbevia.xqe.function.xml;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.XmlValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.util.xml.XMLUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class XMLParse extends XMLFunction
{
    private static final long serialVersionUID = 1L;
    public static final short CONTENT = 0;
    public static final short DOCUMENT = 1;
    public static final short PRESERVE_WHITESPACE = 0;
    public static final short STRIP_WHITESPACE = 1;
    private static final byte[][] ACCEPTED_TYPES = new byte[][] { { 6 }, { 100 } };

    public XMLParse()
    {
        super("XMLParse", ACCEPTED_TYPES, false);
    }

    public void execute(XDataContext context, IParameterEvaluator evaluator, IValue output) throws XQERuntimeException
    {
        TextValue syntax = (TextValue)evaluator.getParameter(context, 0);
        TextValue text = (TextValue)evaluator.getParameter(context, 1);
        TextValue whitespace = (TextValue)evaluator.getParameter(context, 2);

        XmlValue value = (XmlValue)output;
        
        if (text.isNull())
        {
            value.setNull();
            return;
        }        
        
        // Option strings are compared without regard to case: "content" selects content mode, and
        // any other value, including "DOCUMENT", selects document mode.
        boolean content = syntax.toString().equalsIgnoreCase("CONTENT");
        // Only the word STRIP, in any case, turns on whitespace stripping; any other value
        // preserves whitespace.
        boolean stripWhitespace = whitespace.toString().equalsIgnoreCase("STRIP");

        String source = text.toString();   
        // The source length is only a starting capacity, and the buffer grows to fit the wrapper
        // tags.
        StringBuffer sBuffer = new StringBuffer(source.length());
        if(content)
        {
            sBuffer.append("<wrapper>");

        }
            
        // drop any XML declaration so the input can be wrapped
        Matcher matcher = XMLUtils.XMLDECL_PATTERN.matcher(source);
        
        if (matcher.find())
        {
            // When the pattern matches, its first group replaces the whole source, so only that
            // part is parsed.
            sBuffer.append(matcher.group(1));                
        }
        else
        {
            sBuffer.append(source);
        }        
        
        if(content)
        {
            sBuffer.append("</wrapper>");
        }

        try
        {            
            // external entities and DTDs are not resolved
            SAXReader reader = new SAXReader();
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document document = reader.read(new StringReader(sBuffer.toString()));

            if (!content)
            {
                value.set(document);
            }
            else
            {
                Element wrapper = document.getRootElement();
                if(wrapper != null)
                {
                    List<Node> nodeList = new ArrayList<Node>();
                    
                    // elements() returns element children only, so top-level text, comments and
                    // processing instructions in content mode are not returned.
                    for (Iterator<Element> it = wrapper.elements().iterator(); it.hasNext();)
                    {
                        Element element = it.next();
                        // Note:  For elements with no attributes, if stripWhitespace has been specified and an Element does not have a name
                        // then the Element represents characters in element content that is whitespace.
                        if(stripWhitespace && element.attributeCount() == 0 && (element.getName() == null))
                        {
                            continue;
                        }
                        else
                        {
                            // Detaching removes each element from the temporary wrapper, so the
                            // returned nodes have no parent.
                            element.detach();
                            nodeList.add(element);
                        }
                    }                        
                    
                    value.set(nodeList);
                }
            }
        }
        catch (Exception e)
        {
            // Any exception, whether from setting a reader feature or from parsing, is wrapped, so
            // callers see only the engine's runtime exception.
            throw new XQERuntimeException(e);
        }
    }
}
