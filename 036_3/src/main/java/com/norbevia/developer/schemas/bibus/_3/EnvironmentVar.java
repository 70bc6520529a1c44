/*
 * Pairs an environment variable name with its value as two optional strings, and gives Axis the
 * field descriptions it needs to map the pair to and from the environmentVar XML type. equals and
 * hashCode both read the two fields. Each uses a per-instance flag, so a call that re-enters the
 * same object ends instead of recursing.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The environmentVar type of the bus schema.
 */
public class EnvironmentVar   implements java.io.Serializable {
    /**
     * Null is allowed and kept as is; neither the constructor nor the setter validates.
     */
    private java.lang.String name;

    private java.lang.String value;

    public EnvironmentVar() {
    }

    /**
     * Arguments are name first, then value. Both are String, so the compiler cannot catch them
     * swapped.
     */
    public EnvironmentVar(
           java.lang.String name,
           java.lang.String value) {
        this.name = name;
        this.value = value;
    }


    /**
     * Gets the name value for this EnvironmentVar.
     *
     * @return name
     */
    public java.lang.String getName() {
        return name;
    }


    /**
     * Sets the name value for this EnvironmentVar.
     *
     * @param name
     */
    public void setName(java.lang.String name) {
        this.name = name;
    }


    /**
     * Gets the value value for this EnvironmentVar.
     *
     * @return value
     */
    public java.lang.String getValue() {
        return value;
    }


    /**
     * Sets the value value for this EnvironmentVar.
     *
     * @param value
     */
    public void setValue(java.lang.String value) {
        this.value = value;
    }

    /**
     * Non-null only inside equals, where it records which object is being compared.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof EnvironmentVar)) return false;
        EnvironmentVar other = (EnvironmentVar) obj;
        if (this == obj) return true;
        // A nested call made while this object is being compared returns true only for the
        // object currently being compared, so cycles between objects terminate.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Null-safe field comparison: two nulls match, and a null never matches a non-null in
        // either order. For example, ("PATH", null) equals ("PATH", null) but not ("PATH", "").
        _equals = true &&
            ((this.name==null && other.getName()==null) || 
             (this.name!=null &&
              this.name.equals(other.getName()))) &&
            ((this.value==null && other.getValue()==null) || 
             (this.value!=null &&
              this.value.equals(other.getValue())));
        __equalsCalc = null;
        return _equals;
    }

    /**
     * Marks a hashCode computation in progress. Both methods are synchronized, so another thread
     * cannot see this flag mid-call on the same instance.
     */
    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // The constant 1 is the base and each non-null field adds its String hash. Name "A" with
        // value "B" gives 1 + 65 + 66 = 132; int overflow wraps.
        int _hashCode = 1;
        if (getName() != null) {
            _hashCode += getName().hashCode();
        }
        if (getValue() != null) {
            _hashCode += getValue().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(EnvironmentVar.class, true);

    static {
        // The TypeDesc was built with true, letting lookups fall back to superclass metadata. This
        // class extends only Object, so the two field descriptions below are the whole mapping.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "environmentVar"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("name");
        elemField.setXmlName(new javax.xml.namespace.QName("", "name"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("value");
        elemField.setXmlName(new javax.xml.namespace.QName("", "value"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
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
        // Returns a fresh BeanDeserializer per call. It ignores mechType and shares the static
        // typeDesc with the serializer above.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
