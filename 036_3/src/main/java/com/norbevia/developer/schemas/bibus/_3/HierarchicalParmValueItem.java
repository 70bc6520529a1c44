/*
 * Holds one node of a tree of parameter values: each node carries an optional simple value and an
 * optional array of child nodes of its own type, plus the inclusive flag passed to its parent
 * class. Equality and hashing walk the tree recursively through the children's own equals and
 * hashCode. Each walk is guarded by a per-instance flag, so a cycle ends instead of recursing
 * without end. The static block describes both fields to Axis, and the factory methods at the end
 * give that description to bean serializers and deserializers for reading and writing XML.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The hierarchicalParmValueItem type of the bus schema, a kind of parmValueItem.
 */
public class HierarchicalParmValueItem  extends com.norbevia.developer.schemas.bibus._3.ParmValueItem  implements java.io.Serializable {
    /**
     * Child nodes. Null and an empty array are different states, because equals treats null as
     * matching only null.
     */
    private com.norbevia.developer.schemas.bibus._3.HierarchicalParmValueItem[] subNodes;

    /**
     * The node's own value. It may be null, and then it adds nothing to the hash.
     */
    private com.norbevia.developer.schemas.bibus._3.SimpleParmValueItem value;

    public HierarchicalParmValueItem() {
    }

    public HierarchicalParmValueItem(
           boolean inclusive,
           com.norbevia.developer.schemas.bibus._3.HierarchicalParmValueItem[] subNodes,
           com.norbevia.developer.schemas.bibus._3.SimpleParmValueItem value) {
        // Passes the inclusive flag up to the parent class. The array and the value are stored by
        // reference and are not copied.
        super(
            inclusive);
        this.subNodes = subNodes;
        this.value = value;
    }


    /**
     * Gets the subNodes value for this HierarchicalParmValueItem.
     *
     * @return subNodes
     */
    public com.norbevia.developer.schemas.bibus._3.HierarchicalParmValueItem[] getSubNodes() {
        // Returns the stored array itself, so a caller that changes its elements changes this
        // node.
        return subNodes;
    }


    /**
     * Sets the subNodes value for this HierarchicalParmValueItem.
     *
     * @param subNodes
     */
    public void setSubNodes(com.norbevia.developer.schemas.bibus._3.HierarchicalParmValueItem[] subNodes) {
        this.subNodes = subNodes;
    }


    /**
     * Gets the value value for this HierarchicalParmValueItem.
     *
     * @return value
     */
    public com.norbevia.developer.schemas.bibus._3.SimpleParmValueItem getValue() {
        return value;
    }


    /**
     * Sets the value value for this HierarchicalParmValueItem.
     *
     * @param value
     */
    public void setValue(com.norbevia.developer.schemas.bibus._3.SimpleParmValueItem value) {
        this.value = value;
    }

    private java.lang.Object __equalsCalc = null;
    /**
     * Synchronized on this instance because the __equalsCalc marker is per-object state. A null
     * argument, or an object of any other type, fails the instanceof test and returns false before
     * anything else is checked.
     */
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof HierarchicalParmValueItem)) return false;
        HierarchicalParmValueItem other = (HierarchicalParmValueItem) obj;
        if (this == obj) return true;
        // A nested call made while this object is being compared returns true only for the
        // object currently being compared, so cycles between objects terminate.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        // Records the object under comparison, so re-entrant calls reached through the child array
        // or the value see it.
        __equalsCalc = obj;
        boolean _equals;
        // Arrays.equals compares children pairwise by position using their own equals, so two
        // trees match only if they have the same shape and order. For example, children [a, b]
        // against [b, a] are unequal, even though their sums in hashCode agree.
        _equals = super.equals(obj) &&
            ((this.subNodes==null && other.getSubNodes()==null) || 
             (this.subNodes!=null &&
              java.util.Arrays.equals(this.subNodes, other.getSubNodes()))) &&
            ((this.value==null && other.getValue()==null) || 
             (this.value!=null &&
              this.value.equals(other.getValue())));
        // Clearing the marker lets the next top-level comparison run in full instead of
        // short-circuiting.
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    /**
     * Adds the parent's hash, each non-null child's hash and the value's hash. For example, a
     * parent hash of 100, children hashing to 5 and 9 and a value hashing to 7 give 121. The sum
     * wraps on int overflow, and because addition ignores order, reordered children give the same
     * hash.
     */
    public synchronized int hashCode() {
        // A re-entrant call on an object already being hashed, as happens on a cycle, contributes
        // 0, so the walk ends.
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        int _hashCode = super.hashCode();
        if (getSubNodes() != null) {
            for (int i=0;
                 i<java.lang.reflect.Array.getLength(getSubNodes());
                 i++) {
                java.lang.Object obj = java.lang.reflect.Array.get(getSubNodes(), i);
                // Null slots are skipped and nested arrays are not hashed, so both contribute
                // nothing.
                if (obj != null &&
                    !obj.getClass().isArray()) {
                    _hashCode += obj.hashCode();
                }
            }
        }
        if (getValue() != null) {
            _hashCode += getValue().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(HierarchicalParmValueItem.class, true);

    static {
        // Both elements may be omitted (minOccurs 0) or sent as nil. subNodes is typed as a
        // SOAP-encoded array, and value as the schema's simpleParmValueItem.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "hierarchicalParmValueItem"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("subNodes");
        elemField.setXmlName(new javax.xml.namespace.QName("", "subNodes"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/encoding/", "Array"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("value");
        elemField.setXmlName(new javax.xml.namespace.QName("", "value"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "simpleParmValueItem"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
    }

    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        return typeDesc;
    }

    /**
     * Get Custom Serializer
     */
    public static org.apache.axis.encoding.Serializer getSerializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // A new serializer is built on each call. The mechanism type is not used, and the field
        // layout comes from the static typeDesc.
        return 
          new  org.apache.axis.encoding.ser.BeanSerializer(
            _javaType, _xmlType, typeDesc);
    }

    /**
     * Get Custom Deserializer
     */
    public static org.apache.axis.encoding.Deserializer getDeserializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // Like the serializer factory, this builds a fresh deserializer from the same static
        // typeDesc and ignores the mechanism type.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
