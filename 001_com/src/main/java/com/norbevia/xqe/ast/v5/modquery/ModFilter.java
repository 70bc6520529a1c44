/*
 * Builds a filter node from a modFilter element. Capture keeps the use attribute, unwraps each
 * modFilterDefinition to attach its single filter element as a direct child created through the
 * node factory, and collects XMLAttributes entries into a sorted map under the xmlAttributes
 * property. Any other attribute or child element aborts capture with a V5 exception naming it and
 * the modFilter element.
 */
package com.norbevia.xqe.ast.v5.modquery;

import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import java.util.List;
import java.util.TreeMap;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class ModFilter extends V5QueryNode
{
    public static final String NODE_TYPE_NAME = "ModFilter";
    public static final String V5_NODE_NAME = "modFilter";
    
    /**
     * Serves as both the attribute name and the property key for the use value stored by capture.
     */
    public static final String PROP_STRING_USE = "use";
    public static final String PROP_STRING_CHANGEINADVANCEDVIEWER = "canBeChangedInAdvancedViewer";

    // XML Attributes here...
    private static final String XMLATTRIBUTES = "XMLAttributes";
    public static final String PROP_XMLATTRS = "xmlAttributes";
    private static final String XMLATTRIBUTE = "XMLAttribute";
    private static final String VALUE = "value";
    
    /**
     * The three use values, declared as Object though each holds a String.
     */
    public static final Object USE_REQUIRED = "required";
    public static final Object USE_OPTIONAL = "optional";
    public static final Object USE_DISABLED = "disabled";
    
    public ModFilter()
    {
    }
    
    public int getType()
    {
        return V5NodeTypeEnum.MODFILTER;
    }

    public String getNodeTypeName()
    {
        return NODE_TYPE_NAME;
    }

    public void capture(PlanningEnvironment env, Element inputNode)
            throws V5InvalidAttributeException, V5InvalidElementException
    {
        XQENodeFactory factory = env.getNodeFactory();

        int size = inputNode.attributeCount();
        for ( int i=0; i<size; i++) {
            Attribute att = inputNode.attribute(i);
            String attname = att.getName();
            // capture use; canBeChangedInAdvancedViewer is accepted but not kept
            if (attname.equals(PROP_STRING_USE)) { // use
                setStringPropertyValue(attname, att.getValue());
            } 
            else if (attname.equals(PROP_STRING_CHANGEINADVANCEDVIEWER)) {
                // accepted, nothing to capture
            }
            else {
                throw new V5InvalidAttributeException(XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
            }
        }
        
        List<Element> children = inputNode.elements();
        size = children.size();
        for(int i=0; i<size; i++) {
            Element child = children.get(i);
            String childname = child.getName();
            // The wrapper is entered only when it has exactly one child element; with zero or two,
            // this test fails, the XMLAttributes test fails too, and the final else throws naming
            // modFilterDefinition.
            if (childname.equals("modFilterDefinition") && child.elements().size() == 1) {
            	// The wrapper itself gets no node: its only child takes its place, so the filter
            	// node becomes a direct child of this one.
            	child = (Element) child.elements().get(0);
            	childname = child.getName();
                if (!childname.equals("modFilterCompare") &&
                	!childname.equals("modFilterFacets") &&
                	!childname.equals("modFilterStringCompare") &&
                	!childname.equals("modFilterRange") &&
                	!childname.equals("modFilterNulls")) 
                {
                    // The error names modFilter as the parent, not modFilterDefinition.
                    throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
                }
                V5QueryNode node = factory.createV5Node(childname);
                if (node != null) {
                    this.addChild(node);
                    node.capture(env, child);
                }
            }
            else if (childname.equals(XMLATTRIBUTES)) {
            	List<Element> xmlAttrs = child.elements();
            	// As in ModDataItem, the map is created on the first pair with both name and
            	// value, later puts go into the stored map, incomplete pairs and other element
            	// names are skipped, and a repeated name keeps the last value.
            	TreeMap<String, String> xmlAttrProp = null;
            	for (Element xmlAttr : xmlAttrs) {
            		String aEleName = xmlAttr.getName();
            		if (aEleName.equals(XMLATTRIBUTE)) {
            			String nm = xmlAttr.attributeValue("name");
            			String v = xmlAttr.attributeValue(VALUE);
            			if (nm != null && v != null) {
            				if (xmlAttrProp == null) {
            					xmlAttrProp = new TreeMap<String, String>();
            					this.setPropertyValue(PROP_XMLATTRS, xmlAttrProp);
            				}
            				xmlAttrProp.put(nm, v);
            			}
            		}
            	}
            }
            else {
                throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
            }
        }
    }

}
