/*
 * Builds one element from its arguments: index 0 names it, 1 is the content option, 2 holds
 * namespace declarations, 3 holds attributes, and every index from 4 on is content. Namespaces are
 * declared before attributes so that prefixed attribute names can be resolved against them.
 * Content follows, and the option then decides whether an element with no non-null content is
 * returned or replaced by null.
 */
package com.norbevia.xqe.function.xml;

import com.norbevia.xqe.data.types.XmlType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.XmlValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.util.xml.XMLUtils;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;

public class XMLElement extends XMLFunction
{
    private static final long serialVersionUID = 1L;

    /**
     * This is the index of the first content argument; the indexes below it are the name, option,
     * namespace and attribute arguments.
     */
    private static final int ELEMENT_CONTENT_IDX = 4;
    private static final byte[][] ACCEPTED_TYPES = new byte[][] { { 100 } };

    public XMLElement()
    {
        super("XMLElement", ACCEPTED_TYPES, false);
    }

    public void execute(XDataContext context, IParameterEvaluator evaluator, IValue output) throws XQERuntimeException
    {
        XmlValue value = (XmlValue)output;

        IValue val0 = evaluator.getParameter(context, 0);

        Element element = DocumentHelper.createElement(val0.toString());

        IValue val1 = evaluator.getParameter(context, 1); // content option such as "EMPTY ON NULL"
        IValue nameSpaces = evaluator.getParameter(context, 2); // a XMLNamespace function call
        // Each item is read as an attribute. A name of exactly "xmlns" declares the default
        // namespace through the two-argument helper, and any other name is passed on as the
        // prefix.
        if (!nameSpaces.isNull())
        {
            List<Node> attrList = ((XmlValue)nameSpaces).getNodeList();
            for (int i = 0; i < attrList.size(); i++)
            {
                Attribute attr = (Attribute)attrList.get(i);
                String prefix = attr.getName(); // since namespace prefix not available
                String uri = attr.getValue();

                if ("xmlns".equals(prefix))
                {
                    XMLUtils.declareNamespace(element, uri);
                }
                else
                {
                    XMLUtils.declareNamespace(element, uri, prefix);
                }
            }
        }

        IValue attributes = evaluator.getParameter(context, 3); // a XMLAttributes function call
        if (!attributes.isNull())
        {
            List<Node> attrList = ((XmlValue)attributes).getNodeList();
            for (int i = 0; i < attrList.size(); i++)
            {
                Attribute attr = (Attribute)attrList.get(i);
                String prefix = attr.getNamespacePrefix();

                // A new attribute owned by this element is created, so the input attribute itself
                // is never attached.
                Attribute attribute = DocumentHelper.createAttribute(element, attr.getName(), attr.getValue());

                element.add(attribute);
                // If the input attribute already carries a prefix, the element's in-scope
                // namespace for that prefix is looked up and assigned.
                if ((prefix != null) && !prefix.equals(""))
                {
                    Namespace namespace = element.getNamespaceForPrefix(prefix);
                    attribute.setNamespace(namespace);
                }
                else
                {
                    // need to check if the attributes have namespace prefix
                    String attrName = attr.getName();
                    // For a name such as "xl:href", the text before the first colon, "xl", is used
                    // as the prefix.
                    int colonPos = attrName.indexOf(":");
                    if (colonPos != -1)
                    {
                        // get the prefix part 
                        prefix = attrName.substring(0, colonPos);
                        Namespace namespace = element.getNamespaceForPrefix(prefix);
                        if (namespace != null)
                        {
                            // the name space was already declared; use the registered instance
                            attribute.setNamespace(namespace);
                        }

                    }
                }
            }
        }

        boolean hasNonNullContent = false;
        for (int i = ELEMENT_CONTENT_IDX; i < evaluator.getParameterCount(); i++)
        {
            Value val = (Value)evaluator.getParameter(context, i);
            
            if (!val.isNull()) 
            {
                hasNonNullContent = true;
                // Any non-XML value, such as a number or a string, becomes a text node holding its
                // string form.
                if (val.getDataType() != XmlType.XMLTYPE)
                {
                    element.add(DocumentHelper.createText(val.toString()));
                }
                else
                {
                    List<Node> nodeList = ((XmlValue)val).getNodeList();
                    for (int j = 0; j < nodeList.size(); j++)
                    {
                        Node child = nodeList.get(j);
                        
                        // A document cannot be nested inside an element, so its root element is
                        // added in its place.
                        if (child.getNodeType() == Node.DOCUMENT_NODE)
                        {
                            child = ((Document)child).getRootElement();
                        }
                        
                        // detach the node from parent /document
                        if ((child.getParent() != null) || (child.getDocument() != null))
                        {
                            // A node that already belongs to a tree is cloned, so the source tree
                            // is not modified and the copy has no parent when it is added.
                            child = (Node)child.clone();
                        }
                        element.add(child);                    
                    }
                }
            }
        }

        // A null option or "EMPTY ON NULL" always returns the element, which gives an empty
        // element such as <a/> when no content is present. Any other option returns null in that
        // case.
        if ((val1.isNull()) || (val1.toString().equals("EMPTY ON NULL")))
        {
            value.set(element);
        }
        else
        {   
            // The element is kept only when at least one content argument is not null.
            if (hasNonNullContent)
            {
                value.set(element);
            }
            else
            {
                value.setNull();
            }
        }        
    }
}
