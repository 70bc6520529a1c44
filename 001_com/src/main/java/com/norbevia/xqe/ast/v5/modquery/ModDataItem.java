/*
 * Builds a data-item node from a modDataItem element and later classifies it. Capture stores the
 * name attribute, attaches modDefinition children through the node factory, and gathers
 * XMLAttributes entries into a sorted name-to-value map kept under the xmlAttributes property.
 * getModDataItemType then inspects the captured modDefinition child to decide whether the item is
 * a plain attribute, a measure or a summary, and caches that answer as a property, so it must be
 * called after capture.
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
import java.util.TreeMap;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class ModDataItem extends V5QueryNode
{
    public static final String NODE_TYPE_NAME = "ModDataItem";
    public static final String V5_NODE_NAME = "modDataItem";

    // XML Attributes here...
    private static final String XMLATTRIBUTES = "XMLAttributes";
    /**
     * Public key under which the TreeMap of XML attribute name/value pairs is stored; the property
     * is absent when no complete pair was found.
     */
    public static final String PROP_XMLATTRS = "xmlAttributes";
    private static final String XMLATTRIBUTE = "XMLAttribute";
    private static final String VALUE = "value";
    
    /**
     * Property key used to cache the result of getModDataItemType.
     */
    private static final String MODDATAITEM_TYPE = "modDataItemType";
    
    /**
     * ModDataItemType enumeration
     */
    public enum ModDataItemType {
    	TP_ATTRIBUTE, TP_MEASURE, TP_SUMMARY
    }
    
    public ModDataItem()
    {
    }
    
    public int getType()
    {
        return V5NodeTypeEnum.MODDATAITEM;
    }

    public String getNodeTypeName()
    {
        return V5_NODE_NAME;
    }

    public void capture(PlanningEnvironment env, Element inputNode)
            throws V5InvalidAttributeException, V5InvalidElementException
    {
        XQENodeFactory factory = env.getNodeFactory();

        int size = inputNode.attributeCount();
        for ( int i=0; i<size; i++) {
            Attribute att = inputNode.attribute(i);
            String attname = att.getName();
            if (attname.equals("name")) {
                setStringPropertyValue(attname, att.getValue());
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
            // Each modDefinition child is added before being captured; more than one may be
            // attached, though the type lookup below only inspects the definition when there is
            // exactly one child.
            if (childname.equals(ModDefinition.V5_NODE_NAME)) {
                V5QueryNode node = factory.createV5Node(childname);
                if (node != null) {
                    this.addChild(node);
                    node.capture(env, child);
                }
            }
            else if (childname.equals(XMLATTRIBUTES)) {
            	List<Element> xmlAttrs = child.elements();
            	// The map is created on the first pair with both name and value and stored at
            	// once, so later puts reach the stored map. Pairs missing either attribute and
            	// children not named XMLAttribute are skipped, a repeated name keeps the last
            	// value, and a second XMLAttributes element with a pair stores a fresh map in
            	// place of the first.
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

	public ModDataItemType getModDataItemType() {
		
		ModDataItemType tp = (ModDataItemType)this.getPropertyValue(MODDATAITEM_TYPE);
		
		// Example: a definition holding modAttribute and modListSummary children has no
		// modMeasure, so the summary check yields TP_SUMMARY; with no children or more than one,
		// TP_ATTRIBUTE is kept. A measure wins over a summary.
		if (tp == null) {
			tp = ModDataItemType.TP_ATTRIBUTE;
			// find the modDefinition node and look for modMeasure or summaries.
			IXQEQueryNode[] def = this.getChildren();
			if (def != null && def.length == 1) {
				int[] measureTypes = new int[]{V5NodeTypeEnum.MODMEASURE};
				IXQEQueryNode[] measures = def[0].getChildrenOfTypes(measureTypes);
				if (measures != null && measures.length > 0) {
					tp = ModDataItemType.TP_MEASURE;
				} else {
					int[] summaryTypes = new int[]{V5NodeTypeEnum.MODLISTSUMMARY, V5NodeTypeEnum.MODEDGESUMMARY};
					IXQEQueryNode[] sums = def[0].getChildrenOfTypes(summaryTypes);
					if (sums != null && sums.length > 0 ) {
						tp = ModDataItemType.TP_SUMMARY;
					}
				}
			}
			this.setPropertyValue(MODDATAITEM_TYPE, tp);
		}
		return tp;
	}
}
