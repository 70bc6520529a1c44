/*
 * Represents a parameter value that carries a start item and no end field, adding that start to
 * the inclusive flag passed to the parent ParmValueItem. Apache Axis maps it to and from XML
 * through a static descriptor that lists only the start element. Equality and hashing combine the
 * parent's results with the start item, each under a per-instance guard against cycles.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The unboundedEndRangeParmValueItem type of the bus schema, a kind of parmValueItem.
 */
public class UnboundedEndRangeParmValueItem  extends com.norbevia.developer.schemas.bibus._3.ParmValueItem  implements java.io.Serializable {
    /**
     * May be null: the descriptor marks the start element optional and nillable.
     */
    private com.norbevia.developer.schemas.bibus._3.SimpleParmValueItem start;

    /**
     * Leaves start null until the setter runs.
     */
    public UnboundedEndRangeParmValueItem() {
    }

    public UnboundedEndRangeParmValueItem(
           boolean inclusive,
           com.norbevia.developer.schemas.bibus._3.SimpleParmValueItem start) {
        // inclusive is handed to the parent constructor; this class stores only start.
        super(
            inclusive);
        this.start = start;
    }


    /**
     * Gets the start value for this UnboundedEndRangeParmValueItem.
     *
     * @return start
     */
    public com.norbevia.developer.schemas.bibus._3.SimpleParmValueItem getStart() {
        return start;
    }


    /**
     * Sets the start value for this UnboundedEndRangeParmValueItem.
     *
     * @param start
     */
    public void setStart(com.norbevia.developer.schemas.bibus._3.SimpleParmValueItem start) {
        this.start = start;
    }

    /**
     * Holds the object under comparison while equals runs, and null between calls.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        // Only this class and its subclasses pass. An UnboundedStartRangeParmValueItem is a
        // separate ParmValueItem subclass and returns false here.
        if (!(obj instanceof UnboundedEndRangeParmValueItem)) return false;
        UnboundedEndRangeParmValueItem other = (UnboundedEndRangeParmValueItem) obj;
        if (this == obj) return true;
        // A nested call made while this object is being compared returns true only for the
        // object currently being compared, so cycles between objects terminate.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // start is compared only after the parent's equals succeeds. Both starts null counts as
        // equal, this side null with the other set is unequal, and otherwise start's own equals
        // decides.
        _equals = super.equals(obj) &&
            ((this.start==null && other.getStart()==null) || 
             (this.start!=null &&
              this.start.equals(other.getStart())));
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
        // Example: parent hash 5 plus a start hashing to 12 gives 17. A null start leaves the
        // parent hash unchanged.
        int _hashCode = super.hashCode();
        if (getStart() != null) {
            _hashCode += getStart().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(UnboundedEndRangeParmValueItem.class, true);

    static {
        // The start element has an unqualified name and the simpleParmValueItem XML type.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "unboundedEndRangeParmValueItem"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("start");
        elemField.setXmlName(new javax.xml.namespace.QName("", "start"));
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
