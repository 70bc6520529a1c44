/*
 * Root of a modQuery tree. capture stores the name and autoSummary attributes, then uses the
 * planning environment's node factory to build child nodes for modDataItems, modDetailSortList and
 * modFilters; each node is attached before it captures its own element. A metadataPath child adds
 * only a property. After capture, the accessors read those properties back and search the built
 * subtree for a data item by name.
 */
package com.norbevia.xqe.ast.v5.modquery;

import com.norbevia.xqe.ast.IXQEQueryNode;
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
 * This class represents the modQuery node in a ReportXML.
 */
public class ModQuery extends V5QueryNode
{
    public static final String NODE_TYPE_NAME = "ModQuery";
    public static final String V5_NODE_NAME = "modQuery";
    
    public ModQuery()
    {
        super();
    }

    /**
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getType()
     */
    public int getType()
    {
    	return V5NodeTypeEnum.MODQUERY;
    }

    /**
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getNodeTypeName()
     */
    public String getNodeTypeName()
    {
    	return NODE_TYPE_NAME;
    }

    /**
     * @see com.norbevia.xqe.ast.v5.V5QueryNode#capture(PlanningEnvironment, Element)
     */
    public void capture(PlanningEnvironment env, Element inputNode)
        throws V5InvalidAttributeException, V5InvalidElementException 
    {
        XQENodeFactory factory = env.getNodeFactory();

        int size = inputNode.attributeCount();
        for (int i=0; i < size; i++)
        {
            Attribute att = inputNode.attribute(i);
            String attname = att.getName();
            if (attname.equals("name")) {
                setStringPropertyValue(attname, att.getValue());   
            } else if (attname.equals("autoSummary")) {
            	setBooleanPropertyValue(attname, att.getValue());
            } else {
            	throw new V5InvalidAttributeException(
                        XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
            }
        }

        List<Element> children = inputNode.elements();
        size = children.size();
        for (int i=0; i < size; i++)
        {
            Element child = children.get(i);
            String childname = child.getName();
            // The modFilters branch below does the same work as this one. For all three names, a
            // null result from the factory skips the element silently, and a capture that throws
            // leaves the attached node partly filled.
            if (childname.equals("modDataItems") || childname.equals("modDetailSortList")) {
            	V5QueryNode node = factory.createV5Node(childname);
            	if (node != null) {
                    addChild(node);
                	node.capture(env, child);
                }
            } else if (childname.equals("modFilters")) {
            	V5QueryNode node = factory.createV5Node(childname);
            	if (node != null) {
                    addChild(node);
                	node.capture(env, child);
                }
            } else if (childname.equals("metadataPath")) {
            	// The path is taken from the path attribute, not from the element text. A missing
            	// or empty value leaves metadataPath unset.
            	String path = child.attributeValue("path");
            	if (path != null && !path.isEmpty()) setPropertyValue("metadataPath", path);
            } else {
                throw new V5InvalidElementException(
                        XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
            }
        }
    }

    public String getName(){
        return (String) getPropertyValue("name");
    }

    /**
     * Returns the first MODDATAITEM descendant whose name property equals the argument, or null
     * when none matches. A null argument throws NullPointerException because equals is called on
     * it.
     */
    public ModDataItem getModDataItemByName(String name) {
        IXQEQueryNode[] items = getDescendantsOfType(V5NodeTypeEnum.MODDATAITEM, false);
        for(IXQEQueryNode item: items){
            String nm = (String)item.getPropertyValue("name");
            if(name.equals(nm))
                return (ModDataItem)item;
        }
        return null;
    }

    /**
     * A missing autoSummary property counts as true, so only a stored false turns automatic
     * summaries off.
     */
    public boolean getAutoSummary(){
        Boolean b = getBooleanPropertyValue("autoSummary");
        if(b == null)
            return true;
        return b.booleanValue();
    }

}
