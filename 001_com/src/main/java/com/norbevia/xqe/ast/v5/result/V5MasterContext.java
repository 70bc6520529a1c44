package com.norbevia.xqe.ast.v5.result;

import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Master side of a master/detail link: names a query result definition and holds dataItemContext
 * children.
 */
public class V5MasterContext extends V5QueryNode
{
	public static final String NODE_TYPE_NAME = "V5MasterContext";

	public static final String V5_NODE_NAME = "masterContext";
	
	/**
	 * The attribute value is stored as given; nothing here checks that a definition with that name
	 * exists.
	 */
	public static final String PROP_STRING_REF_QUERY_RESULT_DEFINITION = "refQueryResultDefinition";
	
	private static final String DATAITEM_CONTEXT = "dataItemContext";
		
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.sdm.IXQEObjectSDM#getType()
	 */
	public int getType()
	{
		return V5NodeTypeEnum.MASTERCONTEXT;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.sdm.IXQEObjectSDM#getNodeTypeName()
	 */
	public String getNodeTypeName()
	{
		return NODE_TYPE_NAME;
	}

	/**
	 * the method captures all the attributes and elements specified by 
	 * and under the ast node respectively  
	 * 
	 * @param env,
	 * 		  PlanningEnvrionment object, Capture registers data item 
	 * 		  expressions & objects 
	 * 
	 * @param inputNode,
	 * 		  inputNode is the input node of type Element(dom4j)
	 *        Attributes and Child Elements driving from inputNode subtree  
	 *        are handled here      
	 * @throws V5InvalidAttributeException
	 * @throws V5InvalidElementException
	 * 
	 */
	public void capture(PlanningEnvironment env, Element inputNode) throws V5InvalidAttributeException, V5InvalidElementException
	{
		XQENodeFactory factory = env.getNodeFactory();
		
		// capture attributes of this node  
		int size = inputNode.attributeCount();
        for (int i = 0; i < size; ++i) 
		{
            Attribute att = inputNode.attribute(i);
            String attname = att.getName();
            if (attname.equals(PROP_STRING_REF_QUERY_RESULT_DEFINITION)) 
            {
                setStringPropertyValue(attname, att.getValue());
            }
            else
            {
               	throw new V5InvalidAttributeException(XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());	
            }
		}
        
		// capture Child Elements driving from inputNode subtree  
        List<Element> children = (List<Element>)inputNode.elements();
		size = children.size();
		for (int i = 0; i < size; ++i) 
		{
		    Element child = children.get(i);
            String childname = child.getName();
            // Only dataItemContext children are accepted; anything else throws.
            if (childname.equals(DATAITEM_CONTEXT)) 
            {
                V5QueryNode node = factory.createV5Node(childname);
                if (node != null) {
                    // Children are attached in document order before their own capture runs.
                    addChild(node);
                    node.capture(env, child);
                }
            }
            else 
            {
                throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
            }			
		}
	}
	
    /**
     * Returns null when the refQueryResultDefinition attribute was absent.
     */
    public String getRefQueryResultDefinition()
    {
       return (String)getPropertyValue(PROP_STRING_REF_QUERY_RESULT_DEFINITION);        
    }	
}
