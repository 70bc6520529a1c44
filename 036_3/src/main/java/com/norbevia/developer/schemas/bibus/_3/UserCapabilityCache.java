/*
 * Pairs a signature byte array with an array of UserCapabilityEnum values as an Axis bean of the
 * userCapabilityCache schema type. The static block registers both fields in one shared TypeDesc:
 * the signature as base64Binary and the capabilities as a SOAP-encoded array. The serializer and
 * deserializer factories wrap that description in new bean serializers and deserializers. equals
 * requires both arrays to match, and hashCode sums element hashes across both arrays, with each
 * method guarded against re-entrant calls on the same instance.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The userCapabilityCache type of the bus schema.
 */
public class UserCapabilityCache   implements java.io.Serializable {
    private byte[] signature;

    private com.norbevia.developer.schemas.bibus._3.UserCapabilityEnum[] userCapabilities;

    /**
     * The bean deserializer needs this no-argument constructor and then sets each field through
     * its setter.
     */
    public UserCapabilityCache() {
    }

    public UserCapabilityCache(
           byte[] signature,
           com.norbevia.developer.schemas.bibus._3.UserCapabilityEnum[] userCapabilities) {
        // Both arrays are kept by reference; neither is copied or checked for null.
        this.signature = signature;
        this.userCapabilities = userCapabilities;
    }


    /**
     * Gets the signature value for this UserCapabilityCache.
     *
     * @return signature
     */
    public byte[] getSignature() {
        return signature;
    }


    /**
     * Sets the signature value for this UserCapabilityCache.
     *
     * @param signature
     */
    public void setSignature(byte[] signature) {
        this.signature = signature;
    }


    /**
     * Gets the userCapabilities value for this UserCapabilityCache.
     *
     * @return userCapabilities
     */
    public com.norbevia.developer.schemas.bibus._3.UserCapabilityEnum[] getUserCapabilities() {
        return userCapabilities;
    }


    /**
     * Sets the userCapabilities value for this UserCapabilityCache.
     *
     * @param userCapabilities
     */
    public void setUserCapabilities(com.norbevia.developer.schemas.bibus._3.UserCapabilityEnum[] userCapabilities) {
        this.userCapabilities = userCapabilities;
    }

    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof UserCapabilityCache)) return false;
        UserCapabilityCache other = (UserCapabilityCache) obj;
        if (this == obj) return true;
        // A nested call made while this object is being compared returns true only for the
        // object currently being compared, so cycles between objects terminate.
        if (__equalsCalc != null) {
            // While a comparison is running, only the object already under comparison is reported
            // equal, so a nested call with any other object gets false.
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Each field must pass on its own: either both are null, or this side is non-null and
        // Arrays.equals is true. Signatures {1,2} and {1,2} held in separate arrays still match,
        // because Arrays.equals compares contents, not identity.
        _equals = true &&
            ((this.signature==null && other.getSignature()==null) || 
             (this.signature!=null &&
              java.util.Arrays.equals(this.signature, other.getSignature()))) &&
            ((this.userCapabilities==null && other.getUserCapabilities()==null) || 
             (this.userCapabilities!=null &&
              java.util.Arrays.equals(this.userCapabilities, other.getUserCapabilities())));
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            // A nested hashCode call on this same object while hashing is under way returns 0
            // instead of looping.
            return 0;
        }
        __hashCodeCalc = true;
        int _hashCode = 1;
        // Array.get boxes each byte into a Byte whose hashCode is the byte's own value, so the
        // signature adds the sum of its signed bytes: {1, 2, -1} adds 2 to the starting 1.
        if (getSignature() != null) {
            for (int i=0;
                 i<java.lang.reflect.Array.getLength(getSignature());
                 i++) {
                java.lang.Object obj = java.lang.reflect.Array.get(getSignature(), i);
                if (obj != null &&
                    !obj.getClass().isArray()) {
                    _hashCode += obj.hashCode();
                }
            }
        }
        // Capability hashes go into the same running total after the signature's, and the int sum
        // wraps on overflow without error.
        if (getUserCapabilities() != null) {
            for (int i=0;
                 i<java.lang.reflect.Array.getLength(getUserCapabilities());
                 i++) {
                java.lang.Object obj = java.lang.reflect.Array.get(getUserCapabilities(), i);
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
        new org.apache.axis.description.TypeDesc(UserCapabilityCache.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "userCapabilityCache"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("signature");
        elemField.setXmlName(new javax.xml.namespace.QName("", "signature"));
        // The base64Binary type makes Axis write the byte array as base64 text and decode it back
        // into a byte[].
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "base64Binary"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("userCapabilities");
        elemField.setXmlName(new javax.xml.namespace.QName("", "userCapabilities"));
        // The capabilities are sent as a SOAP-encoded array, and minOccurs 0 with nillable true
        // maps an absent or nil element to a null field.
        elemField.setXmlType(new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/encoding/", "Array"));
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
        // mechType is not used; each call builds a fresh serializer over the shared static
        // typeDesc.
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
