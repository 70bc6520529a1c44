/*
 * Holds one query option whose value comes from SpecificationFormatEnum, with a name from
 * ReportServiceQueryOptionEnum, as a subclass of Option. Both fields are object references and may
 * be null. equals and hashCode add the fields to the inherited Option state and use per-instance
 * flags so re-entrant calls end. A static type descriptor declares both fields as optional,
 * nillable XML elements, and the Axis BeanSerializer and BeanDeserializer use it to convert the
 * bean to and from SOAP.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The reportServiceQueryOptionSpecificationFormat type of the bus schema, a kind of option.
 */
public class ReportServiceQueryOptionSpecificationFormat  extends com.norbevia.developer.schemas.bibus._3.Option  implements java.io.Serializable {
    /**
     * May be null; equals treats two nulls as equal, and hashCode leaves a null out of the sum.
     */
    private com.norbevia.developer.schemas.bibus._3.ReportServiceQueryOptionEnum name;

    /**
     * Also nullable, and also handled by equals and hashCode by the null rule used for name.
     */
    private com.norbevia.developer.schemas.bibus._3.SpecificationFormatEnum value;

    public ReportServiceQueryOptionSpecificationFormat() {
    }

    public ReportServiceQueryOptionSpecificationFormat(
           com.norbevia.developer.schemas.bibus._3.ReportServiceQueryOptionEnum name,
           com.norbevia.developer.schemas.bibus._3.SpecificationFormatEnum value) {
        this.name = name;
        this.value = value;
    }


    /**
     * Gets the name value for this ReportServiceQueryOptionSpecificationFormat.
     *
     * @return name
     */
    public com.norbevia.developer.schemas.bibus._3.ReportServiceQueryOptionEnum getName() {
        return name;
    }


    /**
     * Sets the name value for this ReportServiceQueryOptionSpecificationFormat.
     *
     * @param name
     */
    public void setName(com.norbevia.developer.schemas.bibus._3.ReportServiceQueryOptionEnum name) {
        this.name = name;
    }


    /**
     * Gets the value value for this ReportServiceQueryOptionSpecificationFormat.
     *
     * @return value
     */
    public com.norbevia.developer.schemas.bibus._3.SpecificationFormatEnum getValue() {
        return value;
    }


    /**
     * Sets the value value for this ReportServiceQueryOptionSpecificationFormat.
     *
     * @param value
     */
    public void setValue(com.norbevia.developer.schemas.bibus._3.SpecificationFormatEnum value) {
        this.value = value;
    }

    /**
     * Holds the object under comparison during equals and is null otherwise; it is shared by all
     * calls on this instance, hence the synchronized method.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof ReportServiceQueryOptionSpecificationFormat)) return false;
        ReportServiceQueryOptionSpecificationFormat other = (ReportServiceQueryOptionSpecificationFormat) obj;
        if (this == obj) return true;
        // A nested call made while this object is being compared returns true only for the
        // object currently being compared, so cycles between objects terminate.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // The result is true only if Option's equals agrees, both names match (identity for the
        // enumeration constants) and both values are equal or both null.
        _equals = super.equals(obj) &&
            ((this.name==null && other.getName()==null) || 
             (this.name!=null &&
              this.name.equals(other.getName()))) &&
            ((this.value==null && other.getValue()==null) || 
             (this.value!=null &&
              this.value.equals(other.getValue())));
        // Cleared so that a later top-level comparison is not mistaken for a re-entrant one.
        __equalsCalc = null;
        return _equals;
    }

    /**
     * True while hashCode runs, so a re-entrant call returns 0 instead of recursing.
     */
    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // The result starts from Option's hash, and each non-null field adds its own hash; for
        // example, with both fields null the result is just super.hashCode().
        int _hashCode = super.hashCode();
        if (getName() != null) {
            _hashCode += getName().hashCode();
        }
        if (getValue() != null) {
            _hashCode += getValue().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(ReportServiceQueryOptionSpecificationFormat.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "reportServiceQueryOptionSpecificationFormat"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("name");
        elemField.setXmlName(new javax.xml.namespace.QName("", "name"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "reportServiceQueryOptionEnum"));
        // With minOccurs 0 the element may be omitted, and the field then stays null.
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("value");
        elemField.setXmlName(new javax.xml.namespace.QName("", "value"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "specificationFormatEnum"));
        elemField.setMinOccurs(0);
        // Nillable, unlike the primitive value of the boolean option, because a reference can
        // carry an explicit nil.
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
        // The BeanSerializer walks typeDesc, so the declared field names name and value must match
        // the getters getName and getValue.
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
