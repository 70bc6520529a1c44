/*
 * Holds a refProp value of the bus schema: an array of PropEnum values and a single PropEnum,
 * either of which may be absent. Axis writes and reads it as a bean through BeanSerializer and
 * BeanDeserializer, which take element names and XML types from the static TypeDesc built when the
 * class loads. equals and hashCode are synchronized and use per-instance flags so that a nested
 * comparison or hash of the same object returns early instead of recursing through a cyclic object
 * graph.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The refProp type of the bus schema.
 */
public class RefProp   implements java.io.Serializable {
    private com.norbevia.developer.schemas.bibus._3.PropEnum[] properties;

    private com.norbevia.developer.schemas.bibus._3.PropEnum refPropName;

    public RefProp() {
    }

    /**
     * Stores both references as given. The array is not copied, so later changes to the caller's
     * array show in this object.
     */
    public RefProp(
           com.norbevia.developer.schemas.bibus._3.PropEnum[] properties,
           com.norbevia.developer.schemas.bibus._3.PropEnum refPropName) {
        this.properties = properties;
        this.refPropName = refPropName;
    }


    /**
     * Gets the properties value for this RefProp.
     *
     * @return properties
     */
    public com.norbevia.developer.schemas.bibus._3.PropEnum[] getProperties() {
        return properties;
    }


    /**
     * Sets the properties value for this RefProp.
     *
     * @param properties
     */
    public void setProperties(com.norbevia.developer.schemas.bibus._3.PropEnum[] properties) {
        // Like the constructor, this keeps the caller's array rather than a copy.
        this.properties = properties;
    }


    /**
     * Gets the refPropName value for this RefProp.
     *
     * @return refPropName
     */
    public com.norbevia.developer.schemas.bibus._3.PropEnum getRefPropName() {
        return refPropName;
    }


    /**
     * Sets the refPropName value for this RefProp.
     *
     * @param refPropName
     */
    public void setRefPropName(com.norbevia.developer.schemas.bibus._3.PropEnum refPropName) {
        this.refPropName = refPropName;
    }

    /**
     * Holds the object being compared while equals runs on this instance, and is null when no
     * comparison is in progress.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        // The type check comes first, so equals(null) is false; identity is tested only after the
        // cast.
        if (!(obj instanceof RefProp)) return false;
        RefProp other = (RefProp) obj;
        if (this == obj) return true;
        // A nested call made while this object is being compared returns true only for the
        // object currently being compared, so cycles between objects terminate.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Both fields must match, and null equals only null. A non-null array is compared element
        // by element with Arrays.equals, so two distinct arrays holding equal PropEnum values in
        // the same order count as equal.
        _equals = true &&
            ((this.properties==null && other.getProperties()==null) || 
             (this.properties!=null &&
              java.util.Arrays.equals(this.properties, other.getProperties()))) &&
            ((this.refPropName==null && other.getRefPropName()==null) || 
             (this.refPropName!=null &&
              this.refPropName.equals(other.getRefPropName())));
        // Clearing the marker lets later comparisons on this instance run in full.
        __equalsCalc = null;
        return _equals;
    }

    /**
     * Set while hashCode runs, so a nested call on the same object returns 0 instead of recursing.
     */
    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // The hash starts at 1 and adds the hash of each non-null, non-array element and of
        // refPropName, so the order of elements within the array does not change it. For example,
        // element hashes 3 and 5 with a refPropName hash of 7 give 16, and both fields null give
        // 1.
        int _hashCode = 1;
        if (getProperties() != null) {
            for (int i=0;
                 i<java.lang.reflect.Array.getLength(getProperties());
                 i++) {
                java.lang.Object obj = java.lang.reflect.Array.get(getProperties(), i);
                if (obj != null &&
                    !obj.getClass().isArray()) {
                    _hashCode += obj.hashCode();
                }
            }
        }
        if (getRefPropName() != null) {
            _hashCode += getRefPropName().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(RefProp.class, true);

    static {
        // Registers refProp in the bus namespace as the XML type this class maps to.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "refProp"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("properties");
        elemField.setXmlName(new javax.xml.namespace.QName("", "properties"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/encoding/", "Array"));
        // Both fields have minOccurs 0 and are nillable, so an element may be missing or nil in a
        // message, and the matching field is then left null.
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("refPropName");
        elemField.setXmlName(new javax.xml.namespace.QName("", "refPropName"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "propEnum"));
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
        // Every mechanism type gets a BeanSerializer driven by typeDesc, and mechType is not
        // consulted.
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
        // Mirrors getSerializer, so the elements read back are the ones declared in the static
        // block.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
