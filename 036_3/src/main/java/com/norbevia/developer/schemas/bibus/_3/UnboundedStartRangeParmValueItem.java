/*
 * Represents a parameter value that carries an end item and no start field, adding that end to the
 * inclusive flag passed to the parent ParmValueItem. Apache Axis maps it to and from XML through a
 * static descriptor that lists only the end element. Equality and hashing combine the parent's
 * results with the end item, each under a per-instance guard against cycles.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The unboundedStartRangeParmValueItem type of the bus schema, a kind of parmValueItem.
 */
public class UnboundedStartRangeParmValueItem  extends com.norbevia.developer.schemas.bibus._3.ParmValueItem  implements java.io.Serializable {
    /**
     * May be null: the descriptor marks the end element optional and nillable.
     */
    private com.norbevia.developer.schemas.bibus._3.SimpleParmValueItem end;

    /**
     * Leaves end null until the setter runs.
     */
    public UnboundedStartRangeParmValueItem() {
    }

    public UnboundedStartRangeParmValueItem(
           boolean inclusive,
           com.norbevia.developer.schemas.bibus._3.SimpleParmValueItem end) {
        // inclusive is handed to the parent constructor; this class stores only end.
        super(
            inclusive);
        this.end = end;
    }


    /**
     * Gets the end value for this UnboundedStartRangeParmValueItem.
     *
     * @return end
     */
    public com.norbevia.developer.schemas.bibus._3.SimpleParmValueItem getEnd() {
        return end;
    }


    /**
     * Sets the end value for this UnboundedStartRangeParmValueItem.
     *
     * @param end
     */
    public void setEnd(com.norbevia.developer.schemas.bibus._3.SimpleParmValueItem end) {
        this.end = end;
    }

    /**
     * Holds the object under comparison while equals runs, and null between calls.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        // Only this class and its subclasses pass. An UnboundedEndRangeParmValueItem is a separate
        // ParmValueItem subclass and returns false here.
        if (!(obj instanceof UnboundedStartRangeParmValueItem)) return false;
        UnboundedStartRangeParmValueItem other = (UnboundedStartRangeParmValueItem) obj;
        if (this == obj) return true;
        // A nested call made while this object is being compared returns true only for the
        // object currently being compared, so cycles between objects terminate.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // end is compared only after the parent's equals succeeds. Both ends null counts as equal,
        // this side null with the other set is unequal, and otherwise end's own equals decides.
        _equals = super.equals(obj) &&
            ((this.end==null && other.getEnd()==null) || 
             (this.end!=null &&
              this.end.equals(other.getEnd())));
        __equalsCalc = null;
        return _equals;
    }

    /**
     * Set while hashing, so a nested call on this object returns 0 instead of recursing.
     */
    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // Example: parent hash 5 plus an end hashing to 12 gives 17. A null end leaves the parent
        // hash unchanged.
        int _hashCode = super.hashCode();
        if (getEnd() != null) {
            _hashCode += getEnd().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(UnboundedStartRangeParmValueItem.class, true);

    static {
        // The end element has an unqualified name and the simpleParmValueItem XML type.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "unboundedStartRangeParmValueItem"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("end");
        elemField.setXmlName(new javax.xml.namespace.QName("", "end"));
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
        // The mechanism type is ignored; each call wraps the caller's types with this class's
        // descriptor.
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
        // Mirrors the serializer factory: a new BeanDeserializer per call over the same
        // descriptor.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
