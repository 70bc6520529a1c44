/*
 * Models a closed set of three encoding names as singleton objects, looked up from their text
 * through a static table that each constructor call fills. Java deserialization resolves back to
 * those singletons through readResolve.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The encodingEnum enumeration of the bus schema: one instance per value text, so instances compare by
 * identity.
 */
public class EncodingEnum implements java.io.Serializable {
    private java.lang.String _value_;
    /**
     * Must stay declared above the constants. Static fields initialize in text order, and each
     * constant's constructor writes into this map, which would still be null otherwise.
     */
    private static java.util.HashMap _table_ = new java.util.HashMap();

    // Constructor
    protected EncodingEnum(java.lang.String value) {
        _value_ = value;
        _table_.put(_value_,this);
    }

    public static final java.lang.String _MIME = "MIME";
    public static final java.lang.String _MIMECompressed = "MIMECompressed";
    public static final java.lang.String _base64 = "base64";
    public static final EncodingEnum MIME = new EncodingEnum(_MIME);
    public static final EncodingEnum MIMECompressed = new EncodingEnum(_MIMECompressed);
    public static final EncodingEnum base64 = new EncodingEnum(_base64);
    public java.lang.String getValue() { return _value_;}
    public static EncodingEnum fromValue(java.lang.String value)
          throws java.lang.IllegalArgumentException {
        EncodingEnum enumeration = (EncodingEnum)
            _table_.get(value);
        // Lookup is exact and case-sensitive: "base64" returns the constant, while "BASE64" or
        // null finds no entry and throws.
        if (enumeration==null) throw new java.lang.IllegalArgumentException();
        return enumeration;
    }
    public static EncodingEnum fromString(java.lang.String value)
          throws java.lang.IllegalArgumentException {
        return fromValue(value);
    }
    public boolean equals(java.lang.Object obj) {return (obj == this);}
    /**
     * Hashes the value text, which stays consistent with identity equality because each text maps
     * to one registered instance.
     */
    public int hashCode() { return toString().hashCode();}
    public java.lang.String toString() { return _value_;}
    /**
     * Replaces an object read by Java deserialization with the registered constant, so == and
     * equals keep working across serialization.
     */
    public java.lang.Object readResolve() throws java.io.ObjectStreamException { return fromValue(_value_);}
    public static org.apache.axis.encoding.Serializer getSerializer(
           java.lang.String mechType,
           java.lang.Class _javaType,
           javax.xml.namespace.QName _xmlType) {
        return
          new org.apache.axis.encoding.ser.EnumSerializer(
            _javaType, _xmlType);
    }
    public static org.apache.axis.encoding.Deserializer getDeserializer(
           java.lang.String mechType,
           java.lang.Class _javaType,
           javax.xml.namespace.QName _xmlType) {
        return
          new org.apache.axis.encoding.ser.EnumDeserializer(
            _javaType, _xmlType);
    }
    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(EncodingEnum.class);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "encodingEnum"));
    }
    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        return typeDesc;
    }

}
