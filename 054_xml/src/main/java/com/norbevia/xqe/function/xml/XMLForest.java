/*
 * Produces a list of sibling elements, one for each non-null value argument. Each element is named
 * by the argument that follows its value and holds that value either as text or as copied XML
 * nodes. Argument 0 is a namespace list of attributes, and every produced element receives the
 * same declarations from it. The list is stored in the output without a common parent.
 */
package com.norbevia.xqe.function.xml;

import com.norbevia.xqe.data.types.XmlType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.XmlValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.util.xml.XMLUtils;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.Attribute;

public class XMLForest extends XMLFunction
{
    private static final long serialVersionUID = 1L;
    
    private static final byte[][] ACCEPTED_TYPES = new byte[][] {{100}};

    public XMLForest()
    {
        super("XMLForest", ACCEPTED_TYPES, false);
    }
    
    
    public void execute(XDataContext context, IParameterEvaluator evaluator, IValue output) throws XQERuntimeException
    {
        XmlValue value = (XmlValue) output;
        
        int nParameters = evaluator.getParameterCount();
        
        IValue val0 = evaluator.getParameter(context, 0); // namespace function

        // This document is created empty and nothing is ever added to it, so no node's
        // getDocument() equals it and the test below clones every node.
        Document document = DocumentHelper.createDocument();
        List<Node> nodeList = new ArrayList<Node>();
        
        // Pairs start at index 1, with the value at i and the name at i+1, so the arguments (ns,
        // "Ann", "name", 30, "age") give <name>Ann</name><age>30</age>.
        for (int i=1; i<nParameters; i+=2)
        {
            IValue name = evaluator.getParameter(context, i+1);
            IValue val = evaluator.getParameter(context, i);
            
            // A null value produces no element at all, so the result can be an empty list.
            if (!val.isNull())
            {
                Element child = DocumentHelper.createElement(name.toString());
                
                // copy the node if it already has a parent or belongs to another document
                if(val.getDataType() == XmlType.XMLTYPE)
                {
                    List<Node> nodes = ((XmlValue) val).getNodeList();
                    for(int j = 0; j < nodes.size(); j++)
                    {
                        Node grandChild = nodes.get(j);
                        
                        if (grandChild.getNodeType() == Document.DOCUMENT_NODE)
                        {
                            // A document node is replaced by its root element, since an element
                            // cannot hold a document.
                            grandChild = ((Document) grandChild).getRootElement();
                        }
                        
                            if((grandChild.getParent() != null) || (grandChild.getDocument() != document))
                            {
                                grandChild = (Node) grandChild.clone();
                            }                            
                        
                            child.add(grandChild);                    
                    }
                }
                else
                {
                    child.add(DocumentHelper.createText(val.toString()));
                }
                
                // set up the namespace declarations
                if (!val0.isNull())
                {
                    // The namespace list is read again for each produced element, so each one
                    // declares the same prefixes itself.
                    List<Node> attrList = ((XmlValue)val0).getNodeList();
                    
                    for (int j=0; j<attrList.size(); j++)
                    {
                        // The items are cast to the dom4j Attribute, as in XMLElement.
                        Attribute attribute = (Attribute)attrList.get(j);
                        
                        String prefix = attribute.getName(); // since namespace prefix not available
                        String uri = attribute.getValue();

                        if ("xmlns".equals(prefix)) 
                        {
                            // An item named exactly "xmlns" declares the default namespace by
                            // passing a null prefix.
                            XMLUtils.declareNamespace(child, uri, null);
                        }
                        else
                        {
                            XMLUtils.declareNamespace(child, uri, prefix);
                        }
                    }
                }
                
                nodeList.add(child);
            }
        }
        
        value.set(nodeList);        
    }
}
