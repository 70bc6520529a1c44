/*
 * Builds a detail sort node from a modDetailSort element, storing the referenced data item, the
 * null position and the sort direction through the inherited ModSort setters and the property map.
 * It reads attributes only; unknown attributes abort capture.
 */
package com.norbevia.xqe.ast.v5.modquery;

import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class ModDetailSort extends ModSort
{
    public static final String NODE_TYPE_NAME = "ModDetailSort";
    public static final String V5_NODE_NAME = "modDetailSort";
    
    public ModDetailSort()
    {
    }
    
    public int getType()
    {
        return V5NodeTypeEnum.MODDETAILSORT;
    }

    public void capture(PlanningEnvironment env, Element inputNode)
            throws V5InvalidAttributeException, V5InvalidElementException
    {
        env.getNodeFactory();
        
        int size = inputNode.attributeCount();
        setSortAscending(true); // default is to sort ascending (if nothing mentioned)
        for ( int i=0; i<size; i++) {
            Attribute att = inputNode.attribute(i);
            String attname = att.getName();
            if (attname.equals("refDataItem")) {
                // Kept as a generic property under the key refDataItem, not through
                // setStringPropertyValue.
                this.setPropertyValue(attname, att.getValue());
            }
            else if (attname.equals("nullPosition")) {
                // The raw attribute string is passed on unchanged to setNullPosition.
                this.setNullPosition(att.getValue());
            }
            else if (attname.equals("ascending")) {
                // Ascending only when the value is exactly true: TRUE, 1 or yes all give
                // descending. Without the attribute, the default set before the loop stands.
                this.setSortAscending(att.getValue().equals(Boolean.TRUE.toString()));
            }
            else {
                throw new V5InvalidAttributeException(XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
            }
        }
    }
}
