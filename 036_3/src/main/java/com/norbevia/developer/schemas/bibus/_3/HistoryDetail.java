/*
 * Holds one history entry made of three optional properties: a text detail, a time and a severity,
 * each kept as a bus property object rather than a plain value. Equality compares the three fields
 * in turn, with a per-instance marker that stops cycles. Hashing sums the field hashes on top of a
 * base of 1. The static block describes the three fields to Axis for XML encoding, and the factory
 * methods at the end give that description to bean serializers and deserializers.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The historyDetail type of the bus schema.
 */
public class HistoryDetail   implements java.io.Serializable {
    /**
     * All three fields may be null. When one is null, equals requires the other object's matching
     * field to be null as well.
     */
    private com.norbevia.developer.schemas.bibus._3.StringProp detail;

    private com.norbevia.developer.schemas.bibus._3.DateTimeProp detailTime;

    private com.norbevia.developer.schemas.bibus._3.SeverityEnumProp severity;

    public HistoryDetail() {
    }

    /**
     * Stores the three references as given, without validating or copying them.
     */
    public HistoryDetail(
           com.norbevia.developer.schemas.bibus._3.StringProp detail,
           com.norbevia.developer.schemas.bibus._3.DateTimeProp detailTime,
           com.norbevia.developer.schemas.bibus._3.SeverityEnumProp severity) {
        this.detail = detail;
        this.detailTime = detailTime;
        this.severity = severity;
    }


    /**
     * Gets the detail value for this HistoryDetail.
     *
     * @return detail
     */
    public com.norbevia.developer.schemas.bibus._3.StringProp getDetail() {
        return detail;
    }


    /**
     * Sets the detail value for this HistoryDetail.
     *
     * @param detail
     */
    public void setDetail(com.norbevia.developer.schemas.bibus._3.StringProp detail) {
        this.detail = detail;
    }


    /**
     * Gets the detailTime value for this HistoryDetail.
     *
     * @return detailTime
     */
    public com.norbevia.developer.schemas.bibus._3.DateTimeProp getDetailTime() {
        return detailTime;
    }


    /**
     * Sets the detailTime value for this HistoryDetail.
     *
     * @param detailTime
     */
    public void setDetailTime(com.norbevia.developer.schemas.bibus._3.DateTimeProp detailTime) {
        this.detailTime = detailTime;
    }


    /**
     * Gets the severity value for this HistoryDetail.
     *
     * @return severity
     */
    public com.norbevia.developer.schemas.bibus._3.SeverityEnumProp getSeverity() {
        return severity;
    }


    /**
     * Sets the severity value for this HistoryDetail.
     *
     * @param severity
     */
    public void setSeverity(com.norbevia.developer.schemas.bibus._3.SeverityEnumProp severity) {
        this.severity = severity;
    }

    private java.lang.Object __equalsCalc = null;
    /**
     * Synchronized per instance, so the __equalsCalc marker is not shared between concurrent
     * comparisons on the same object. Null or a non-HistoryDetail argument returns false at once.
     */
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof HistoryDetail)) return false;
        HistoryDetail other = (HistoryDetail) obj;
        if (this == obj) return true;
        // A nested call made while this object is being compared returns true only for the
        // object currently being compared, so cycles between objects terminate.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        // The marker is set before any field is compared, so a nested call that reaches back to
        // this object finds it.
        __equalsCalc = obj;
        boolean _equals;
        // There is no parent class to consult, so the chain starts from true. A field matches when
        // both sides are null, or when this side is non-null and its equals accepts the other
        // side's value. The first mismatch stops the chain.
        _equals = true &&
            ((this.detail==null && other.getDetail()==null) || 
             (this.detail!=null &&
              this.detail.equals(other.getDetail()))) &&
            ((this.detailTime==null && other.getDetailTime()==null) || 
             (this.detailTime!=null &&
              this.detailTime.equals(other.getDetailTime()))) &&
            ((this.severity==null && other.getSeverity()==null) || 
             (this.severity!=null &&
              this.severity.equals(other.getSeverity())));
        // Reset, so later comparisons are not treated as nested calls.
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    /**
     * Starts at 1 and adds each non-null field's hash. For example, a detail hashing to 10, a
     * detailTime hashing to 3 and a null severity give 1 + 10 + 3 = 14. An object with all fields
     * null hashes to 1.
     */
    public synchronized int hashCode() {
        // A nested call during the same hash returns 0, which ends any cycle.
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        int _hashCode = 1;
        if (getDetail() != null) {
            _hashCode += getDetail().hashCode();
        }
        if (getDetailTime() != null) {
            _hashCode += getDetailTime().hashCode();
        }
        if (getSeverity() != null) {
            _hashCode += getSeverity().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(HistoryDetail.class, true);

    static {
        // Each element is optional and nillable, matching the null handling in equals and
        // hashCode. The element names equal the Java field names and sit in the empty namespace.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "historyDetail"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("detail");
        elemField.setXmlName(new javax.xml.namespace.QName("", "detail"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "stringProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("detailTime");
        elemField.setXmlName(new javax.xml.namespace.QName("", "detailTime"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "dateTimeProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("severity");
        elemField.setXmlName(new javax.xml.namespace.QName("", "severity"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "severityEnumProp"));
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
        // Each call builds a new serializer from the shared static typeDesc. The mechanism type
        // argument is ignored.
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
        // Builds the matching deserializer from the same typeDesc, so reading and writing use one
        // field description.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
