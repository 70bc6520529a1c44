/*
 * Binds an array of permissions to a security object and gives them value equality, a hash and
 * Axis metadata. The metadata describes the permissions as a SOAP-encoded array and the security
 * object as the schema's baseClass type, both optional and nillable. Equality checks the
 * permissions array element by element in order before the security object. The hash sums the
 * element hashes and the security object's hash onto 1. Per-instance flags stop endless recursion
 * when objects refer back to each other, and the synchronized methods make concurrent calls on one
 * instance run one at a time.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The policy type of the bus schema.
 */
public class Policy   implements java.io.Serializable {
    /**
     * The getter returns this same reference, so editing an element through it changes this
     * policy.
     */
    private com.norbevia.developer.schemas.bibus._3.Permission[] permissions;

    private com.norbevia.developer.schemas.bibus._3.BaseClass securityObject;

    public Policy() {
    }

    public Policy(
           com.norbevia.developer.schemas.bibus._3.Permission[] permissions,
           com.norbevia.developer.schemas.bibus._3.BaseClass securityObject) {
        this.permissions = permissions;
        this.securityObject = securityObject;
    }


    /**
     * Gets the permissions value for this Policy.
     *
     * @return permissions
     */
    public com.norbevia.developer.schemas.bibus._3.Permission[] getPermissions() {
        return permissions;
    }


    /**
     * Sets the permissions value for this Policy.
     *
     * @param permissions
     */
    public void setPermissions(com.norbevia.developer.schemas.bibus._3.Permission[] permissions) {
        this.permissions = permissions;
    }


    /**
     * Gets the securityObject value for this Policy.
     *
     * @return securityObject
     */
    public com.norbevia.developer.schemas.bibus._3.BaseClass getSecurityObject() {
        return securityObject;
    }


    /**
     * Sets the securityObject value for this Policy.
     *
     * @param securityObject
     */
    public void setSecurityObject(com.norbevia.developer.schemas.bibus._3.BaseClass securityObject) {
        this.securityObject = securityObject;
    }

    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof Policy)) return false;
        Policy other = (Policy) obj;
        if (this == obj) return true;
        // A nested call made while this object is being compared returns true only for the
        // object currently being compared, so cycles between objects terminate.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Permissions are compared first, so when they differ the security object is never
        // compared. A null permissions array equals only a null one, and an empty array equals
        // only another empty array.
        _equals = true &&
            ((this.permissions==null && other.getPermissions()==null) || 
             (this.permissions!=null &&
              java.util.Arrays.equals(this.permissions, other.getPermissions()))) &&
            ((this.securityObject==null && other.getSecurityObject()==null) || 
             (this.securityObject!=null &&
              this.securityObject.equals(other.getSecurityObject())));
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        // A nested call made while this hash is being computed returns 0 instead of recursing.
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        int _hashCode = 1;
        if (getPermissions() != null) {
            for (int i=0;
                 i<java.lang.reflect.Array.getLength(getPermissions());
                 i++) {
                java.lang.Object obj = java.lang.reflect.Array.get(getPermissions(), i);
                // Null entries and array entries are skipped. A policy with two permissions whose
                // hashes are 98 and 2, and a null security object, hashes to 1 + 98 + 2 = 101.
                if (obj != null &&
                    !obj.getClass().isArray()) {
                    _hashCode += obj.hashCode();
                }
            }
        }
        if (getSecurityObject() != null) {
            // The security object's hash is added last; if that object refers back to this policy,
            // the nested call sees the flag and adds 0.
            _hashCode += getSecurityObject().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(Policy.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "policy"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("permissions");
        elemField.setXmlName(new javax.xml.namespace.QName("", "permissions"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/encoding/", "Array"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("securityObject");
        elemField.setXmlName(new javax.xml.namespace.QName("", "securityObject"));
        // This element is typed with the schema's baseClass XML type, which matches the declared
        // Java field type.
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "baseClass"));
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
        // Each call builds a new bean deserializer over the shared metadata; mechType is not used.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
