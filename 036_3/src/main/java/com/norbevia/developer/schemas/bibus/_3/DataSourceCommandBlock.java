package com.norbevia.developer.schemas.bibus._3;

/**
 * A value of the bus schema carried as simple text content (dataSourceCommandBlock).
 */
public class DataSourceCommandBlock  implements java.io.Serializable, org.apache.axis.encoding.SimpleType {
    /**
     * A text-only value type. Implementing SimpleType makes Axis write it as element content
     * rather than as child elements, and its metadata lists no fields.
     */
    private java.lang.String _value;

    public DataSourceCommandBlock() {
    }

    /**
     * SimpleDeserializer builds instances through this one-String constructor, passing the element
     * text.
     */
    public DataSourceCommandBlock(java.lang.String _value) {
        this._value = _value;
    }

    /**
     * Gets the _value value for this DataSourceCommandBlock.
     *
     * @return _value
     */
    public java.lang.String get_value() {
        return _value;
    }

    /**
     * Sets the _value value for this DataSourceCommandBlock.
     *
     * @param _value
     */
    public void set_value(java.lang.String _value) {
        this._value = _value;
    }

    /**
     * The text itself, which is also how Axis writes the value.
     */
    public java.lang.String toString() {
        // Returns null when no value is set.
        return _value;
    }

    /**
     * Needs no re-entrancy guard, since the only field is a String. Null equals null, and hashCode
     * gives 0 for it.
     */
    public boolean equals(java.lang.Object obj) {
        if (!(obj instanceof DataSourceCommandBlock)) return false;
        DataSourceCommandBlock other = (DataSourceCommandBlock) obj;
        return _value == null ? other._value == null : _value.equals(other._value);
    }

    public int hashCode() {
        return _value == null ? 0 : _value.hashCode();
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(DataSourceCommandBlock.class);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "dataSourceCommandBlock"));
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
          new  org.apache.axis.encoding.ser.SimpleSerializer(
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
          new  org.apache.axis.encoding.ser.SimpleDeserializer(
            _javaType, _xmlType, typeDesc);
    }
}
