/*
 * Defines a closed set of four reply status names as a class with one shared instance per name.
 * Each constant registers itself in a static map keyed by its text, which fromValue and fromString
 * search. readResolve maps a deserialized copy back to the registered constant so the identity
 * test in equals still holds. Factory methods hand Axis enum serializers, and a type description
 * names the XML type.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The asynchReplyStatusEnum enumeration of the bus schema: one instance per value text, so instances compare by
 * identity.
 */
public class AsynchReplyStatusEnum implements java.io.Serializable {
    private java.lang.String _value_;
    /**
     * Must stay above the constants: static fields initialise in text order, and each constructor
     * below writes into this map.
     */
    private static java.util.HashMap _table_ = new java.util.HashMap();

    // Constructor
    protected AsynchReplyStatusEnum(java.lang.String value) {
        _value_ = value;
        _table_.put(_value_,this);
    }

    public static final java.lang.String _complete = "complete";
    public static final java.lang.String _conversationComplete = "conversationComplete";
    public static final java.lang.String _stillWorking = "stillWorking";
    public static final java.lang.String _working = "working";
    public static final AsynchReplyStatusEnum complete = new AsynchReplyStatusEnum(_complete);
    public static final AsynchReplyStatusEnum conversationComplete = new AsynchReplyStatusEnum(_conversationComplete);
    public static final AsynchReplyStatusEnum stillWorking = new AsynchReplyStatusEnum(_stillWorking);
    public static final AsynchReplyStatusEnum working = new AsynchReplyStatusEnum(_working);
    public java.lang.String getValue() { return _value_;}
    /**
     * Exact, case-sensitive lookup; "stillWorking" returns stillWorking, while "StillWorking", any
     * other unknown text or null throws IllegalArgumentException.
     */
    public static AsynchReplyStatusEnum fromValue(java.lang.String value)
          throws java.lang.IllegalArgumentException {
        AsynchReplyStatusEnum enumeration = (AsynchReplyStatusEnum)
            _table_.get(value);
        if (enumeration==null) throw new java.lang.IllegalArgumentException();
        return enumeration;
    }
    /**
     * Delegates, so both lookup names accept and reject exactly the same texts.
     */
    public static AsynchReplyStatusEnum fromString(java.lang.String value)
          throws java.lang.IllegalArgumentException {
        return fromValue(value);
    }
    /**
     * Identity comparison works because only one instance is registered per value text.
     */
    public boolean equals(java.lang.Object obj) {return (obj == this);}
    /**
     * Equal objects are the same object, so hashing the value text agrees with equals.
     */
    public int hashCode() { return toString().hashCode();}
    public java.lang.String toString() { return _value_;}
    /**
     * Called by Java serialization after reading, replacing the new copy with the registered
     * constant; an unregistered text would make this throw.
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
        new org.apache.axis.description.TypeDesc(AsynchReplyStatusEnum.class);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "asynchReplyStatusEnum"));
    }
    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        return typeDesc;
    }

}
