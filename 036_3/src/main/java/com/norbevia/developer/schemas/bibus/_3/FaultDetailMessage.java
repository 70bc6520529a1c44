/*
 * Wraps a single optional message string and maps it to and from the faultDetailMessage schema
 * type. Axis bean serialization does the mapping, driven by the metadata built in the static
 * block. Equality and hashing depend only on that string and use the same guards on each instance
 * as the other bean types. This is what lets FaultDetail compare and hash its message arrays entry
 * by entry.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The faultDetailMessage type of the bus schema.
 */
public class FaultDetailMessage   implements java.io.Serializable {
    private java.lang.String message;

    public FaultDetailMessage() {
    }

    public FaultDetailMessage(
           java.lang.String message) {
        this.message = message;
    }


    /**
     * Gets the message value for this FaultDetailMessage.
     *
     * @return message
     */
    public java.lang.String getMessage() {
        return message;
    }


    /**
     * Sets the message value for this FaultDetailMessage.
     *
     * @param message
     */
    public void setMessage(java.lang.String message) {
        this.message = message;
    }

    private java.lang.Object __equalsCalc = null;
    /**
     * Locked on this instance so another thread comparing the same object cannot see the guard
     * field while it is set.
     */
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof FaultDetailMessage)) return false;
        FaultDetailMessage other = (FaultDetailMessage) obj;
        if (this == obj) return true;
        // A nested call made while this object is being compared returns true only for the
        // object currently being compared, so cycles between objects terminate.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Two instances are equal only when both messages are null or both hold equal text.
        _equals = true &&
            ((this.message==null && other.getMessage()==null) || 
             (this.message!=null &&
              this.message.equals(other.getMessage())));
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            // Returning 0 here ends a reentrant call on the same object.
            return 0;
        }
        __hashCodeCalc = true;
        // Starts at 1, so a null message hashes to 1 and the message "a" hashes to 1 + 97 = 98.
        int _hashCode = 1;
        if (getMessage() != null) {
            _hashCode += getMessage().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(FaultDetailMessage.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "faultDetailMessage"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("message");
        elemField.setXmlName(new javax.xml.namespace.QName("", "message"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        // The element may be absent or nil, and either case leaves the message null.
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
        // Only the Java class, the XML type and the static metadata reach the serializer; mechType
        // is ignored.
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
