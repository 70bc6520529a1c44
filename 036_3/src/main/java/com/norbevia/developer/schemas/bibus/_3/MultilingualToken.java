/*
 * Holds one locale string and one text string as a serializable bean, and tells Axis how to map
 * that pair to and from the multilingualToken XML type. The two fields are read and written
 * through plain accessors. equals and hashCode compare and hash the fields one by one, and each
 * keeps a per-object guard field that stops re-entrant calls on the same instance. A static
 * TypeDesc is filled once when the class loads and is shared by every serializer and deserializer
 * that the two factory methods create.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The multilingualToken type of the bus schema.
 */
public class MultilingualToken   implements java.io.Serializable {
    /**
     * Either field may be null: the element metadata below lets both be omitted or sent as nil,
     * and equals and hashCode treat null as a value in its own right.
     */
    private java.lang.String locale;

    private java.lang.String value;

    /**
     * Leaves both fields null, so the bean can be created empty and filled afterwards through the
     * setters.
     */
    public MultilingualToken() {
    }

    public MultilingualToken(
           java.lang.String locale,
           java.lang.String value) {
        this.locale = locale;
        this.value = value;
    }


    /**
     * Gets the locale value for this MultilingualToken.
     *
     * @return locale
     */
    public java.lang.String getLocale() {
        return locale;
    }


    /**
     * Sets the locale value for this MultilingualToken.
     *
     * @param locale
     */
    public void setLocale(java.lang.String locale) {
        this.locale = locale;
    }


    /**
     * Gets the value value for this MultilingualToken.
     *
     * @return value
     */
    public java.lang.String getValue() {
        return value;
    }


    /**
     * Sets the value value for this MultilingualToken.
     *
     * @param value
     */
    public void setValue(java.lang.String value) {
        this.value = value;
    }

    /**
     * Holds the object under comparison while equals runs and is null otherwise; it must be reset
     * before returning, or every later call would take the guard branch.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof MultilingualToken)) return false;
        MultilingualToken other = (MultilingualToken) obj;
        if (this == obj) return true;
        // A nested call made while this object is being compared returns true only for the
        // object currently being compared, so cycles between objects terminate.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Each field matches when both sides are null or both are equal by String.equals; locale
        // "en" with value null equals another token holding "en" and null, but not one holding
        // "fr" and null.
        _equals = true &&
            ((this.locale==null && other.getLocale()==null) || 
             (this.locale!=null &&
              this.locale.equals(other.getLocale()))) &&
            ((this.value==null && other.getValue()==null) || 
             (this.value!=null &&
              this.value.equals(other.getValue())));
        __equalsCalc = null;
        return _equals;
    }

    /**
     * True only while hashCode is running on this object; a re-entrant call sees it and returns 0
     * instead of recursing.
     */
    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // Starts at 1 and adds the hash of each non-null field, so a token with both fields null
        // hashes to 1, and locale "a" with value "b" gives 1 + 97 + 98 = 196. Because the hashes
        // are summed, swapping locale and value gives the same hash, which is allowed since equals
        // still tells the two apart.
        int _hashCode = 1;
        if (getLocale() != null) {
            _hashCode += getLocale().hashCode();
        }
        if (getValue() != null) {
            _hashCode += getValue().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(MultilingualToken.class, true);

    static {
        // This block depends on typeDesc already being assigned, which the textual order of the
        // field above it guarantees; it names the XML type and adds one element description per
        // field.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "multilingualToken"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        // The field name must match the bean property reached through getLocale and setLocale; the
        // element has an empty namespace URI and the type xsd:string.
        elemField.setFieldName("locale");
        elemField.setXmlName(new javax.xml.namespace.QName("", "locale"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        // minOccurs 0 together with nillable true lets the element be absent or nil, and either
        // case leaves the field null.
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
        // Builds a new BeanSerializer on every call from the requested Java and XML types plus the
        // shared typeDesc; mechType is not read.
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
        // Follows the same pattern as getSerializer: a fresh BeanDeserializer on each call, driven
        // by the shared typeDesc, with mechType ignored.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
