/*
 * Wraps one AsynchDetailReportStatusEnum value and maps it to the asynchDetailReportStatus XML
 * type. typeDesc declares status as an element of the asynchDetailReportStatusEnum schema type.
 * Axis's bean serializer reads the field through getStatus and writes it through setStatus.
 * Because each enum value has a single instance, equals here reduces to an identity check on
 * status. hashCode adds the hash of the value text to the base's 1.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The asynchDetailReportStatus type of the bus schema, a kind of asynchDetail.
 */
public class AsynchDetailReportStatus  extends com.norbevia.developer.schemas.bibus._3.AsynchDetail  implements java.io.Serializable {
    private com.norbevia.developer.schemas.bibus._3.AsynchDetailReportStatusEnum status;

    public AsynchDetailReportStatus() {
    }

    public AsynchDetailReportStatus(
           com.norbevia.developer.schemas.bibus._3.AsynchDetailReportStatusEnum status) {
        // Any constant or null can be stored; no check is made.
        this.status = status;
    }


    /**
     * Gets the status value for this AsynchDetailReportStatus.
     *
     * @return status
     */
    public com.norbevia.developer.schemas.bibus._3.AsynchDetailReportStatusEnum getStatus() {
        return status;
    }


    /**
     * Sets the status value for this AsynchDetailReportStatus.
     *
     * @param status
     */
    public void setStatus(com.norbevia.developer.schemas.bibus._3.AsynchDetailReportStatusEnum status) {
        this.status = status;
    }

    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof AsynchDetailReportStatus)) return false;
        AsynchDetailReportStatus other = (AsynchDetailReportStatus) obj;
        if (this == obj) return true;
        // A nested call made while this object is being compared returns true only for the
        // object currently being compared, so cycles between objects terminate.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // The enum's equals is an identity test, so two wrappers are equal only when both hold the
        // same constant or both hold null.
        _equals = super.equals(obj) &&
            ((this.status==null && other.getStatus()==null) || 
             (this.status!=null &&
              this.status.equals(other.getStatus())));
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        int _hashCode = super.hashCode();
        // The enum hashes its value text, so status working gives 1 + "working".hashCode().
        if (getStatus() != null) {
            _hashCode += getStatus().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(AsynchDetailReportStatus.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "asynchDetailReportStatus"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("status");
        elemField.setXmlName(new javax.xml.namespace.QName("", "status"));
        // This QName is the same one that AsynchDetailReportStatusEnum sets in its own typeDesc.
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "asynchDetailReportStatusEnum"));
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
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
