/*
 * Defines a type-safe enumeration with three query option names, reportQuerySets,
 * specificationFormat and upgrade. Each is a single instance registered in a static table under
 * its text. fromValue and fromString look a constant up by that text. Because there is one
 * instance per text, equals is identity and hashCode and toString come from the text. readResolve
 * keeps that one-instance rule after Java deserialization, and the Axis EnumSerializer and
 * EnumDeserializer write and read the text.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The reportServiceQueryOptionEnum enumeration of the bus schema: one instance per value text, so instances compare by
 * identity.
 */
public class ReportServiceQueryOptionEnum implements java.io.Serializable {
    private java.lang.String _value_;
    /**
     * Declared before the constants below because static initializers run in textual order; the
     * constants' constructors put into this map, so it must exist first.
     */
    private static java.util.HashMap _table_ = new java.util.HashMap();

    // Constructor
    protected ReportServiceQueryOptionEnum(java.lang.String value) {
        _value_ = value;
        // Registers this instance by its text; a second instance with the same text would replace
        // the first as the lookup result.
        _table_.put(_value_,this);
    }

    public static final java.lang.String _reportQuerySets = "reportQuerySets";
    public static final java.lang.String _specificationFormat = "specificationFormat";
    public static final java.lang.String _upgrade = "upgrade";
    public static final ReportServiceQueryOptionEnum reportQuerySets = new ReportServiceQueryOptionEnum(_reportQuerySets);
    public static final ReportServiceQueryOptionEnum specificationFormat = new ReportServiceQueryOptionEnum(_specificationFormat);
    public static final ReportServiceQueryOptionEnum upgrade = new ReportServiceQueryOptionEnum(_upgrade);
    public java.lang.String getValue() { return _value_;}
    public static ReportServiceQueryOptionEnum fromValue(java.lang.String value)
          throws java.lang.IllegalArgumentException {
        ReportServiceQueryOptionEnum enumeration = (ReportServiceQueryOptionEnum)
            _table_.get(value);
        // Unknown text, including null, raises an IllegalArgumentException with no message; for
        // example, fromValue("Upgrade") fails because the lookup is case-sensitive.
        if (enumeration==null) throw new java.lang.IllegalArgumentException();
        return enumeration;
    }
    public static ReportServiceQueryOptionEnum fromString(java.lang.String value)
          throws java.lang.IllegalArgumentException {
        return fromValue(value);
    }
    public boolean equals(java.lang.Object obj) {return (obj == this);}
    /**
     * Hashing the text agrees with identity equality because each text maps to exactly one
     * instance.
     */
    public int hashCode() { return toString().hashCode();}
    public java.lang.String toString() { return _value_;}
    /**
     * Java deserialization makes a new object; swapping in the registered instance keeps
     * identity-based equals correct.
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
        new org.apache.axis.description.TypeDesc(ReportServiceQueryOptionEnum.class);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "reportServiceQueryOptionEnum"));
    }
    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        return typeDesc;
    }

}
