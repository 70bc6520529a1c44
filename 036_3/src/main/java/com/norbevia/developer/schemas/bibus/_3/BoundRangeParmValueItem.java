/*
 * Bean for a bounded range parameter value: a start item and an end item, each a
 * SimpleParmValueItem, plus the inclusive flag handed to the ParmValueItem superclass. The
 * constructor passes inclusive upward and keeps the two bounds itself. equals and hashCode combine
 * the superclass result with both bounds, and the static typeDesc describes start and end as
 * optional, nillable elements for the Axis bean serializer and deserializer. Nothing here checks
 * that start comes before end or that either bound is set.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The boundRangeParmValueItem type of the bus schema, a kind of parmValueItem.
 */
public class BoundRangeParmValueItem  extends com.norbevia.developer.schemas.bibus._3.ParmValueItem  implements java.io.Serializable {
    /**
     * Either bound may be null, and nothing enforces any ordering between start and end.
     */
    private com.norbevia.developer.schemas.bibus._3.SimpleParmValueItem end;

    private com.norbevia.developer.schemas.bibus._3.SimpleParmValueItem start;

    public BoundRangeParmValueItem() {
    }

    /**
     * Parameters come as inclusive, end, start, with end before start; both bounds share a type,
     * so swapping them compiles but stores the range backwards.
     */
    public BoundRangeParmValueItem(
           boolean inclusive,
           com.norbevia.developer.schemas.bibus._3.SimpleParmValueItem end,
           com.norbevia.developer.schemas.bibus._3.SimpleParmValueItem start) {
        // The inclusive flag is kept by ParmValueItem, not by this class.
        super(
            inclusive);
        this.end = end;
        this.start = start;
    }


    /**
     * Gets the end value for this BoundRangeParmValueItem.
     *
     * @return end
     */
    public com.norbevia.developer.schemas.bibus._3.SimpleParmValueItem getEnd() {
        return end;
    }


    /**
     * Sets the end value for this BoundRangeParmValueItem.
     *
     * @param end
     */
    public void setEnd(com.norbevia.developer.schemas.bibus._3.SimpleParmValueItem end) {
        this.end = end;
    }


    /**
     * Gets the start value for this BoundRangeParmValueItem.
     *
     * @return start
     */
    public com.norbevia.developer.schemas.bibus._3.SimpleParmValueItem getStart() {
        return start;
    }


    /**
     * Sets the start value for this BoundRangeParmValueItem.
     *
     * @param start
     */
    public void setStart(com.norbevia.developer.schemas.bibus._3.SimpleParmValueItem start) {
        this.start = start;
    }

    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        // The type check comes first, so null or any object that is not a BoundRangeParmValueItem
        // is unequal.
        if (!(obj instanceof BoundRangeParmValueItem)) return false;
        BoundRangeParmValueItem other = (BoundRangeParmValueItem) obj;
        if (this == obj) return true;
        // A nested call made while this object is being compared returns true only for the
        // object currently being compared, so cycles between objects terminate.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Superclass equality must hold first; then end and start each match when both sides are
        // null or when this side's bound accepts the other's through its own equals.
        _equals = super.equals(obj) &&
            ((this.end==null && other.getEnd()==null) || 
             (this.end!=null &&
              this.end.equals(other.getEnd()))) &&
            ((this.start==null && other.getStart()==null) || 
             (this.start!=null &&
              this.start.equals(other.getStart())));
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // Example: if the superclass hash is 5 and the bounds hash to 10 and 20, the result is 35;
        // swapping start and end gives the same 35 even though equals tells the two apart.
        int _hashCode = super.hashCode();
        if (getEnd() != null) {
            _hashCode += getEnd().hashCode();
        }
        if (getStart() != null) {
            _hashCode += getStart().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(BoundRangeParmValueItem.class, true);

    static {
        // Registers the type name, then descriptors for end and start; both use the
        // simpleParmValueItem schema type and may be absent or nil, matching the null bounds
        // allowed in Java.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "boundRangeParmValueItem"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("end");
        elemField.setXmlName(new javax.xml.namespace.QName("", "end"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "simpleParmValueItem"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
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
        // Builds a new BeanSerializer over the shared typeDesc on each call; mechType is not used.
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
        // Builds a new BeanDeserializer over the same typeDesc, so the end and start elements are
        // read back under the names registered above.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
