/*
 * Pairs an access value with a name, compares and hashes them field by field, and describes both
 * to Axis as optional, nillable elements of the schema's accessEnum type and XML string. The
 * equality and hash methods guard against recursion with per-instance flags. Because they are
 * synchronized, concurrent calls on one instance run one at a time. Metadata is built once at
 * class load and shared with each serializer and deserializer the factory methods create.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The permission type of the bus schema.
 */
public class Permission   implements java.io.Serializable {
    private com.norbevia.developer.schemas.bibus._3.AccessEnum access;

    private java.lang.String name;

    public Permission() {
    }

    public Permission(
           com.norbevia.developer.schemas.bibus._3.AccessEnum access,
           java.lang.String name) {
        this.access = access;
        this.name = name;
    }


    /**
     * Gets the access value for this Permission.
     *
     * @return access
     */
    public com.norbevia.developer.schemas.bibus._3.AccessEnum getAccess() {
        return access;
    }


    /**
     * Sets the access value for this Permission.
     *
     * @param access
     */
    public void setAccess(com.norbevia.developer.schemas.bibus._3.AccessEnum access) {
        this.access = access;
    }


    /**
     * Gets the name value for this Permission.
     *
     * @return name
     */
    public java.lang.String getName() {
        return name;
    }


    /**
     * Sets the name value for this Permission.
     *
     * @param name
     */
    public void setName(java.lang.String name) {
        this.name = name;
    }

    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof Permission)) return false;
        Permission other = (Permission) obj;
        if (this == obj) return true;
        // A nested call made while this object is being compared returns true only for the
        // object currently being compared, so cycles between objects terminate.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Each field matches when both sides are null, or when this side's value equals the
        // other's by its own equals method. For example, a null access and the name "r" on both
        // sides gives true, while a null name against "r" gives false.
        _equals = true &&
            ((this.access==null && other.getAccess()==null) || 
             (this.access!=null &&
              this.access.equals(other.getAccess()))) &&
            ((this.name==null && other.getName()==null) || 
             (this.name!=null &&
              this.name.equals(other.getName())));
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            // A nested call made during this computation, as through a cycle, returns 0.
            return 0;
        }
        __hashCodeCalc = true;
        // Field hashes are added onto 1: with both fields null the hash is 1, and with only the
        // name "a" it is 98.
        int _hashCode = 1;
        if (getAccess() != null) {
            _hashCode += getAccess().hashCode();
        }
        if (getName() != null) {
            _hashCode += getName().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(Permission.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "permission"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("access");
        elemField.setXmlName(new javax.xml.namespace.QName("", "access"));
        // The access element uses the schema's accessEnum XML type instead of a built-in type.
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "accessEnum"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("name");
        elemField.setXmlName(new javax.xml.namespace.QName("", "name"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setMinOccurs(0);
        // Both elements may be absent or nil, which matches null fields in the object.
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
        // Each call builds a new bean serializer over the shared type metadata; mechType is not
        // used.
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
