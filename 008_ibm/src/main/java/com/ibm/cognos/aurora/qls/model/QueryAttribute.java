/*
 * Wraps either a metadata node or the special values attribute; the values form has no node and
 * reports a fixed id and caption.
 */
package com.ibm.cognos.aurora.qls.model;

import com.ibm.cognos.aurora.api.model.IAttribute;
import com.ibm.cognos.aurora.api.model.INode;

public class QueryAttribute implements IAttribute {

    private static final String VALUES_ATTRIBUTE_ID = "@[root].[Values_Attribute]";
    private static final String VALUES_ATTRIBUTE_CAPTION = "Values";
    private final boolean valuesAttribute;
    private final INode node;

    public QueryAttribute(INode metadataNode) {
        this.node = metadataNode;
        this.valuesAttribute = false;
    }

    public QueryAttribute(boolean isValueAttribute) {
        this.node = null;
        this.valuesAttribute = isValueAttribute;
    }

    /**
     * The values flag is checked before the node; an attribute built with false by the boolean
     * constructor has neither and yields a null name.
     */
    public String getUniqueName() {
        if (valuesAttribute)
            return VALUES_ATTRIBUTE_ID;
        if (node != null)
            return node.getId();
        return null;
    }

    /**
     * Any attribute without a node, whether a values attribute or not, gets the caption Values.
     */
    public String getCaption() {
        if (node == null)
            return VALUES_ATTRIBUTE_CAPTION;
        assert (node != null);
        return node.getLabel();
    }
    
    public INode getNode() {
        return node;
    }
    
    @Override
    public String toString() {
        if (valuesAttribute)
            return VALUES_ATTRIBUTE_CAPTION;
        assert (node != null);
        return node.toString();
    }

    public boolean isValues() {
        return valuesAttribute;
    }

}
