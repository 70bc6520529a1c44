/*
 * Holds one fault record of three optional parts: an error code, a severity and an array of
 * FaultDetailMessage entries. It tells Axis how to map these to and from the faultDetail schema
 * type. The field metadata registered in the static block drives both the bean serializer and the
 * deserializer, so the fields, accessors and metadata must stay in step. Equality and hashing walk
 * every field and reach into each message entry, using guard fields on each instance so that
 * nested calls on the same object end instead of recursing.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The faultDetail type of the bus schema.
 */
public class FaultDetail   implements java.io.Serializable {
    private java.lang.String errorCode;

    /**
     * The constructor and the setter store the array reference as given, so a caller changing the
     * array afterwards changes this object too.
     */
    private com.norbevia.developer.schemas.bibus._3.FaultDetailMessage[] message;

    private java.lang.String severity;

    public FaultDetail() {
    }

    public FaultDetail(
           java.lang.String errorCode,
           com.norbevia.developer.schemas.bibus._3.FaultDetailMessage[] message,
           java.lang.String severity) {
        this.errorCode = errorCode;
        this.message = message;
        this.severity = severity;
    }


    /**
     * Gets the errorCode value for this FaultDetail.
     *
     * @return errorCode
     */
    public java.lang.String getErrorCode() {
        return errorCode;
    }


    /**
     * Sets the errorCode value for this FaultDetail.
     *
     * @param errorCode
     */
    public void setErrorCode(java.lang.String errorCode) {
        this.errorCode = errorCode;
    }


    /**
     * Gets the message value for this FaultDetail.
     *
     * @return message
     */
    public com.norbevia.developer.schemas.bibus._3.FaultDetailMessage[] getMessage() {
        return message;
    }


    /**
     * Sets the message value for this FaultDetail.
     *
     * @param message
     */
    public void setMessage(com.norbevia.developer.schemas.bibus._3.FaultDetailMessage[] message) {
        this.message = message;
    }


    /**
     * Gets the severity value for this FaultDetail.
     *
     * @return severity
     */
    public java.lang.String getSeverity() {
        return severity;
    }


    /**
     * Sets the severity value for this FaultDetail.
     *
     * @param severity
     */
    public void setSeverity(java.lang.String severity) {
        this.severity = severity;
    }

    private java.lang.Object __equalsCalc = null;
    /**
     * Synchronized because the guard field is shared by the whole instance; without the lock, a
     * second thread comparing the same object could see the guard set and get the wrong answer.
     */
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof FaultDetail)) return false;
        FaultDetail other = (FaultDetail) obj;
        if (this == obj) return true;
        // A nested call made while this object is being compared returns true only for the
        // object currently being compared, so cycles between objects terminate.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // A field counts as equal when both sides are null, or when the local value equals the
        // other's; null on one side only makes the result false. Arrays.equals compares the
        // message entries pairwise with FaultDetailMessage.equals, so both order and length
        // matter.
        _equals = true &&
            ((this.errorCode==null && other.getErrorCode()==null) || 
             (this.errorCode!=null &&
              this.errorCode.equals(other.getErrorCode()))) &&
            ((this.message==null && other.getMessage()==null) || 
             (this.message!=null &&
              java.util.Arrays.equals(this.message, other.getMessage()))) &&
            ((this.severity==null && other.getSeverity()==null) || 
             (this.severity!=null &&
              this.severity.equals(other.getSeverity())));
        // Cleared before returning so the next comparison on this object starts unguarded.
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            // A reentrant call on the same object adds 0 instead of recursing.
            return 0;
        }
        __hashCodeCalc = true;
        // Starts at 1 and adds each non-null part; for example, errorCode "E" (hash 69) with no
        // messages and no severity gives 1 + 69 = 70.
        int _hashCode = 1;
        if (getErrorCode() != null) {
            _hashCode += getErrorCode().hashCode();
        }
        if (getMessage() != null) {
            for (int i=0;
                 i<java.lang.reflect.Array.getLength(getMessage());
                 i++) {
                java.lang.Object obj = java.lang.reflect.Array.get(getMessage(), i);
                // Null entries and entries that are themselves arrays add nothing, so an array
                // holding only nulls hashes the same as a missing array.
                if (obj != null &&
                    !obj.getClass().isArray()) {
                    _hashCode += obj.hashCode();
                }
            }
        }
        if (getSeverity() != null) {
            _hashCode += getSeverity().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(FaultDetail.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "faultDetail"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("errorCode");
        elemField.setXmlName(new javax.xml.namespace.QName("", "errorCode"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        // With minOccurs 0 and nillable true, each of the three elements may be left out or sent
        // as nil, and either case leaves the matching field null.
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("message");
        elemField.setXmlName(new javax.xml.namespace.QName("", "message"));
        // Unlike the two string elements, the message element is typed as a SOAP-encoded Array.
        elemField.setXmlType(new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/encoding/", "Array"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("severity");
        elemField.setXmlName(new javax.xml.namespace.QName("", "severity"));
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
        // Each call builds a new serializer around the one shared type metadata object; mechType
        // is not used.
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
