package com.ibm.cognos.aurora.qls.query.data;

import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.query.data.IAttributeValue;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * A value of an attribute {@link INode}, paired with the decorated attribute node it
 * belongs to.
 */
public class AttributeValue implements IAttributeValue
{
    /** The roughly equivalent of an entity identifier */
    private String identifier = null;

    /**
     * Never null-checked: equals, getIdentifier and toString call into it directly, so a null
     * value fails in those.
     */
    private final IValue value;
    
    /**
     * May be null as far as toString goes, but equals and the drill methods dereference it without
     * a check.
     */
    private final NodeDecorator attribute;

    /**
     * Constructor.
     * @param anAttribute attribute for this attribute value
     * @param aValue value for this attribute value
     */
    public AttributeValue(final NodeDecorator anAttribute, final IValue aValue) 
    { 
    	this.attribute = anAttribute; 
    	this.value = aValue;
    }
    
    /** {@inheritDoc} */
    public INode getAttribute() { return this.attribute; }

    /**{@inheritDoc}*/
    public IValue getValue() {
        return this.value;
    }
      
    /** {@inheritDoc} */
    public String toString() {
        // Throws NullPointerException when the value is null; only the attribute gets a "null"
        // fallback below.
        StringBuilder strBldr = new StringBuilder(this.value.toString());
        strBldr.append(" (");
        if (this.attribute == null) {
            strBldr.append("null");
        }
        else
            strBldr.append(attribute.getLabel());
        strBldr.append(")");
        return strBldr.toString();
    }
    
    /** {@inheritDoc} */
    public int hashCode() {
        // Hashes the attribute and the value, matching the two fields equals compares; the
        // identifier is left out of both.
        HashCodeBuilder hcb = new HashCodeBuilder();
        hcb.append(this.attribute);
        hcb.append(this.value);
        return hcb.toHashCode();
    }
    
    /** {@inheritDoc} */
    public boolean equals(Object obj) {
        if (!(obj instanceof AttributeValue))
            return false;
        AttributeValue other = (AttributeValue) obj;
        // Value first, then attribute; both are dereferenced on this side, so neither may be null
        // here.
        if (!this.value.equals(other.value))
            return false;
        return this.attribute.equals(other.attribute);
    }

    /** {@inheritDoc} */
    public String getIdentifier() {
        // Falls back to the value's string form when no identifier has been set, so two values
        // with equal text share an identifier.
        if (this.identifier != null)
            return this.identifier;
        return this.value.toString();
    }

    /** Sets this member's unique identifier. */
    public void setIdentifier(String id) { this.identifier = id; }

    /** {@inheritDoc} */
    public boolean canDrillUp() { return this.attribute.canDrillUp(); }

    /** {@inheritDoc} */
    public boolean canDrillDown() { return this.attribute.canDrillDown(); }
}
