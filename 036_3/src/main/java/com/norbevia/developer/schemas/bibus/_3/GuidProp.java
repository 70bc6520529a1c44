/*
 * Wraps a Guid as a property value on top of the schema info kept by BaseProp, and maps it to the
 * guidProp schema type. The value element is typed with the same guid QName that Guid registers
 * for itself. equals and hashCode combine the parent's result with the Guid's, which, as shown in
 * Guid, compares and hashes its text. Per-instance flags under the object's lock keep cyclic
 * graphs from recursing forever.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * A Guid property value of the bus schema.
 */
public class GuidProp  extends com.norbevia.developer.schemas.bibus._3.BaseProp  implements java.io.Serializable {
    /**
     * Null is allowed and maps to an omitted or nil value element.
     */
    private com.norbevia.developer.schemas.bibus._3.Guid value;

    public GuidProp() {
    }

    /**
     * Schema info goes to BaseProp; the Guid reference is kept as given, not copied.
     */
    public GuidProp(
           com.norbevia.developer.schemas.bibus._3.SchemaInfo schemaInfo,
           com.norbevia.developer.schemas.bibus._3.Guid value) {
        super(
            schemaInfo);
        this.value = value;
    }


    /**
     * Gets the value value for this GuidProp.
     *
     * @return value
     */
    public com.norbevia.developer.schemas.bibus._3.Guid getValue() {
        return value;
    }


    /**
     * Sets the value value for this GuidProp.
     *
     * @param value
     */
    public void setValue(com.norbevia.developer.schemas.bibus._3.Guid value) {
        this.value = value;
    }

    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof GuidProp)) return false;
        GuidProp other = (GuidProp) obj;
        if (this == obj) return true;
        // A nested call made while this object is being compared returns true only for the
        // object currently being compared, so cycles between objects terminate.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Guid.equals compares the wrapped text, so two GuidProps holding separate Guid objects
        // with the same text are equal when the parent parts match. A null Guid matches only
        // another null.
        _equals = super.equals(obj) &&
            ((this.value==null && other.getValue()==null) || 
             (this.value!=null &&
              this.value.equals(other.getValue())));
        // Reset so later calls on this object compare normally again.
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            // Re-entry during this object's own hashing contributes 0.
            return 0;
        }
        __hashCodeCalc = true;
        int _hashCode = super.hashCode();
        if (getValue() != null) {
            // Guid.hashCode is the text's hash, or 0 for null text. A null Guid and a Guid with
            // null text therefore hash alike, though equals tells them apart.
            _hashCode += getValue().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(GuidProp.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "guidProp"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("value");
        elemField.setXmlName(new javax.xml.namespace.QName("", "value"));
        // Uses the guid QName, the same one Guid's own typeDesc declares, so the element names
        // Guid's simple type.
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "guid"));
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
        // A new bean serializer per call; mechType plays no part.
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
        // Mirrors the serializer, reading with the same typeDesc.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
