/*
 * Holds one property value made of an array of Policy objects, on top of the fields BaseProp
 * keeps, so that Apache Axis can send it as the policyArrayProp XML type. The constructor passes
 * schemaInfo up to BaseProp and stores the given array reference. equals and hashCode combine
 * BaseProp's results with the array contents, using per-instance guards so that cyclic object
 * graphs terminate. The static TypeDesc describes the single value element, and the two factory
 * methods give that description to Axis bean serializers.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * A Policy array property value of the bus schema.
 */
public class PolicyArrayProp  extends com.norbevia.developer.schemas.bibus._3.BaseProp  implements java.io.Serializable {
    /**
     * May be null. A null array and an empty array are unequal under equals, but neither adds
     * anything to hashCode.
     */
    private com.norbevia.developer.schemas.bibus._3.Policy[] value;

    public PolicyArrayProp() {
    }

    public PolicyArrayProp(
           com.norbevia.developer.schemas.bibus._3.SchemaInfo schemaInfo,
           com.norbevia.developer.schemas.bibus._3.Policy[] value) {
        super(
            schemaInfo);
        this.value = value;
    }


    /**
     * Gets the value value for this PolicyArrayProp.
     *
     * @return value
     */
    public com.norbevia.developer.schemas.bibus._3.Policy[] getValue() {
        return value;
    }


    /**
     * Sets the value value for this PolicyArrayProp.
     *
     * @param value
     */
    public void setValue(com.norbevia.developer.schemas.bibus._3.Policy[] value) {
        this.value = value;
    }

    /**
     * Holds the object being compared while equals runs on this instance, and is null otherwise;
     * clearing it before returning lets the next call start fresh.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof PolicyArrayProp)) return false;
        PolicyArrayProp other = (PolicyArrayProp) obj;
        if (this == obj) return true;
        // A nested call made while this object is being compared returns true only for the
        // object currently being compared, so cycles between objects terminate.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Equal only when BaseProp's comparison holds and both arrays are null, or both are
        // non-null with the same length and pairwise-equal elements in the same order. A null
        // array against a non-null one is unequal whichever side is null.
        _equals = super.equals(obj) &&
            ((this.value==null && other.getValue()==null) || 
             (this.value!=null &&
              java.util.Arrays.equals(this.value, other.getValue())));
        __equalsCalc = null;
        return _equals;
    }

    /**
     * True while hashCode runs on this instance, so a re-entrant call through a cycle returns 0
     * instead of recursing.
     */
    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // Adds the hash of each non-null, non-array element to BaseProp's hash. Because a sum
        // ignores order, arrays holding the same elements in a different order hash alike, while
        // equals still tells them apart.
        int _hashCode = super.hashCode();
        if (getValue() != null) {
            for (int i=0;
                 i<java.lang.reflect.Array.getLength(getValue());
                 i++) {
                java.lang.Object obj = java.lang.reflect.Array.get(getValue(), i);
                if (obj != null &&
                    !obj.getClass().isArray()) {
                    _hashCode += obj.hashCode();
                }
            }
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(PolicyArrayProp.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "policyArrayProp"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        // This name must match the bean property behind getValue and setValue, since the bean
        // serializers find the property by this name.
        elemField.setFieldName("value");
        elemField.setXmlName(new javax.xml.namespace.QName("", "value"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/encoding/", "Array"));
        // minOccurs 0 lets the element be absent and nillable lets it be sent as nil; in either
        // case the array stays null.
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
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
