/*
 * Holds one optional string, secureState, as a bean that Axis writes and reads through the static
 * type metadata built at class load. getSerializer and getDeserializer hand that same metadata to
 * new bean serializers. equals and hashCode work from that single value, with reentrancy guards
 * held on the object's own monitor.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The CAF type of the bus schema.
 */
public class CAF   implements java.io.Serializable {
    /**
     * May be null; the metadata below marks it optional and nillable.
     */
    private java.lang.String secureState;

    public CAF() {
    }

    public CAF(
           java.lang.String secureState) {
        this.secureState = secureState;
    }


    /**
     * Gets the secureState value for this CAF.
     *
     * @return secureState
     */
    public java.lang.String getSecureState() {
        return secureState;
    }


    /**
     * Sets the secureState value for this CAF.
     *
     * @param secureState
     */
    public void setSecureState(java.lang.String secureState) {
        this.secureState = secureState;
    }

    private java.lang.Object __equalsCalc = null;
    /**
     * Returns false for null or any non-CAF before the identity check, since instanceof fails on
     * null.
     */
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof CAF)) return false;
        CAF other = (CAF) obj;
        if (this == obj) return true;
        // A nested call made while this object is being compared returns true only for the
        // object currently being compared, so cycles between objects terminate.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Two nulls match; otherwise a non-null value is compared with String.equals against the
        // other object's getter.
        _equals = true &&
            ((this.secureState==null && other.getSecureState()==null) || 
             (this.secureState!=null &&
              this.secureState.equals(other.getSecureState())));
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    /**
     * Starts at 1 and adds the string's hash when present, so a null secureState hashes to 1 and
     * "a" hashes to 1 + 97 = 98; a reentrant call made during the computation returns 0.
     */
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        int _hashCode = 1;
        if (getSecureState() != null) {
            _hashCode += getSecureState().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(CAF.class, true);

    static {
        // Runs once at class load and fills typeDesc, which getTypeDesc exposes, BusTypeMappings
        // reads for the XML name, and both factory methods pass to Axis.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "CAF"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("secureState");
        elemField.setXmlName(new javax.xml.namespace.QName("", "secureState"));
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
        // mechType is not used; each call builds a new BeanSerializer around the shared typeDesc.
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
