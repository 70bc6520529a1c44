/*
 * Builds a bottom-count set node from a modBottomCount element: a required value attribute is
 * stored as a property, then the modBaseSet and modTuple children are created through the node
 * factory and captured into it. Capture fails if any other attribute or child appears, if value is
 * absent, or if the number of attached children is not two.
 */
package com.norbevia.xqe.ast.v5.modquery;

import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Captures a bottom count set, made of a value attribute and the two children
 * modBaseSet and modTuple.
 */
public class ModBottomCount extends ModSet
{
    public static final String NODE_TYPE_NAME = "ModBottomCount";
    public static final String V5_NODE_NAME = "modBottomCount";
    
    public ModBottomCount()
    {
    }
    
    public int getType()
    {
        return V5NodeTypeEnum.MODBOTTOMCOUNT;
    }

    public String getNodeTypeName()
    {
        return "modBottomCount";
    }

    // the set depends on the current context
    public boolean isContextDependent()
    {
    	return true;
    }
    
    public void capture(PlanningEnvironment env, Element inputNode)
            throws V5InvalidAttributeException, V5InvalidElementException
    {
        XQENodeFactory factory = env.getNodeFactory();

        // Get value from attribute
        int size = inputNode.attributeCount();
        // v stays null unless a value attribute is seen, which is what the check after the loop
        // tests.
        String v = null;
        for ( int i=0; i<size; i++) {
            Attribute att = inputNode.attribute(i);
            String attname = att.getName();
            if (attname.equals("value")) {
                v = att.getValue(); 
                // Stored with setPropertyValue as the raw attribute string; it is not parsed as a
                // number here.
                this.setPropertyValue("value", v); 
            }
            else {
                throw new V5InvalidAttributeException(XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
            }
        }
        // A missing value raises XQERuntimeException with an internal-error key rather than
        // V5InvalidAttributeException.
        if (v == null) {
        	throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, 
        			"ModBottomCount is missing value attribute."); 
        }
        
        // only allowed children are modBaseSet and modTuple
        List<Element> children = inputNode.elements();
        size = children.size();
        for(int i=0; i<size; i++) {  
            Element child = children.get(i);
            String childname = child.getName();
            // Both branches do the same work; the child is attached before its own capture runs,
            // so an exception from the child's capture leaves it in the tree.
            if (ModBaseSet.V5_NODE_NAME.equals(childname)) {
                V5QueryNode node = factory.createV5Node(childname);
                if (node != null) {
                    this.addChild(node);
                    node.capture(env, child);
                }
            }
            else if ("modTuple".equals(childname)) {
                V5QueryNode node = factory.createV5Node(childname);
                if (node != null) {
                    this.addChild(node);
                    node.capture(env, child);
                }
            }
            else {
                throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
            }
        }
        // Only the count is tested: one modBaseSet plus one modTuple gives 2 and passes, while a
        // child for which the factory returned null is not counted.
        if (this.getNumberChildren() != 2) {
        	throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, 
        			"ModBottomCount needs two children: modBaseSet and modTuple."); 
        }
    }
}
