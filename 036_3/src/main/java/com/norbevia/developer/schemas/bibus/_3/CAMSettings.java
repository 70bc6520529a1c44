/*
 * Holds two boolean flags as a serializable bean and describes them to Axis, so the bean maps to
 * the CAMSettings XML type of the bus schema. The static type description is built once when the
 * class loads. The serializer and deserializer factories hand that same description to Axis's bean
 * serializer and deserializer, which reach the flags through the is/set accessors. Equality and
 * hash code are computed from the two flags only.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The CAMSettings type of the bus schema.
 */
public class CAMSettings   implements java.io.Serializable {
    /**
     * Defaults to false when the no-argument constructor is used and no setter is called.
     */
    private boolean anonymousAllowed;

    private boolean namespacesConfigured;

    /**
     * Leaves both flags at false.
     */
    public CAMSettings() {
    }

    public CAMSettings(
           boolean anonymousAllowed,
           boolean namespacesConfigured) {
        this.anonymousAllowed = anonymousAllowed;
        this.namespacesConfigured = namespacesConfigured;
    }


    /**
     * Gets the anonymousAllowed value for this CAMSettings.
     *
     * @return anonymousAllowed
     */
    public boolean isAnonymousAllowed() {
        return anonymousAllowed;
    }


    /**
     * Sets the anonymousAllowed value for this CAMSettings.
     *
     * @param anonymousAllowed
     */
    public void setAnonymousAllowed(boolean anonymousAllowed) {
        this.anonymousAllowed = anonymousAllowed;
    }


    /**
     * Gets the namespacesConfigured value for this CAMSettings.
     *
     * @return namespacesConfigured
     */
    public boolean isNamespacesConfigured() {
        return namespacesConfigured;
    }


    /**
     * Sets the namespacesConfigured value for this CAMSettings.
     *
     * @param namespacesConfigured
     */
    public void setNamespacesConfigured(boolean namespacesConfigured) {
        this.namespacesConfigured = namespacesConfigured;
    }

    /**
     * Holds the argument of the equals call in progress on this instance and is reset to null when
     * that call finishes.
     */
    private java.lang.Object __equalsCalc = null;
    /**
     * Synchronized, so only one thread at a time uses the __equalsCalc marker; a nested call from
     * the same thread still enters and meets the guard below.
     */
    public synchronized boolean equals(java.lang.Object obj) {
        // The instanceof test runs before the cast, so null and unrelated types give false without
        // a ClassCastException; subclasses are accepted.
        if (!(obj instanceof CAMSettings)) return false;
        CAMSettings other = (CAMSettings) obj;
        if (this == obj) return true;
        // A nested call made while this object is being compared returns true only for the
        // object currently being compared, so cycles between objects terminate.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Reads this side's fields directly but the other side's through getters, so a subclass
        // that overrides the getters is compared by what they return.
        _equals = true &&
            this.anonymousAllowed == other.isAnonymousAllowed() &&
            this.namespacesConfigured == other.isNamespacesConfigured();
        __equalsCalc = null;
        return _equals;
    }

    /**
     * Set only while hashCode runs, so a reentrant call on the same thread returns 0 instead of
     * recursing.
     */
    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        int _hashCode = 1;
        // Adds Boolean's hash codes, which are 1231 for true and 1237 for false; with both flags
        // true the result is 1 + 1231 + 1231 = 2463, with both false it is 1 + 1237 + 1237 = 2475.
        _hashCode += (isAnonymousAllowed() ? Boolean.TRUE : Boolean.FALSE).hashCode();
        _hashCode += (isNamespacesConfigured() ? Boolean.TRUE : Boolean.FALSE).hashCode();
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(CAMSettings.class, true);

    static {
        // Binds the class to the CAMSettings type in the bus namespace; the element names below
        // use an empty namespace, so the child elements are unqualified.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "CAMSettings"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        // The field name must match the bean property of the
        // isAnonymousAllowed/setAnonymousAllowed accessors for the element to map to them.
        elemField.setFieldName("anonymousAllowed");
        elemField.setXmlName(new javax.xml.namespace.QName("", "anonymousAllowed"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "boolean"));
        // minOccurs 0 lets the element be left out; nillable false matches a primitive boolean,
        // which has no null value.
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("namespacesConfigured");
        elemField.setXmlName(new javax.xml.namespace.QName("", "namespacesConfigured"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "boolean"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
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
        // mechType is not used; every call builds a new serializer over the shared typeDesc.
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
        // Built the same way as the serializer, from the same typeDesc, so reading and writing use
        // one field description.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
