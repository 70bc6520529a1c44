/*
 * Pairs an OrderEnum with a PropEnum to describe one sort key of the bus schema. Sort has no
 * superclass state, so equals compares just the two fields and hashCode sums their hashes onto a
 * base of 1; both are guarded against re-entry on the same object. Static metadata marks order and
 * propName as optional, nillable elements of the orderEnum and propEnum XML types, which Apache
 * Axis bean serialization uses to read and write the object.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The sort type of the bus schema.
 */
public class Sort   implements java.io.Serializable {
    /**
     * Either field may be null, for example after the no-argument constructor.
     */
    private com.norbevia.developer.schemas.bibus._3.OrderEnum order;

    private com.norbevia.developer.schemas.bibus._3.PropEnum propName;

    public Sort() {
    }

    public Sort(
           com.norbevia.developer.schemas.bibus._3.OrderEnum order,
           com.norbevia.developer.schemas.bibus._3.PropEnum propName) {
        this.order = order;
        this.propName = propName;
    }


    /**
     * Gets the order value for this Sort.
     *
     * @return order
     */
    public com.norbevia.developer.schemas.bibus._3.OrderEnum getOrder() {
        return order;
    }


    /**
     * Sets the order value for this Sort.
     *
     * @param order
     */
    public void setOrder(com.norbevia.developer.schemas.bibus._3.OrderEnum order) {
        this.order = order;
    }


    /**
     * Gets the propName value for this Sort.
     *
     * @return propName
     */
    public com.norbevia.developer.schemas.bibus._3.PropEnum getPropName() {
        return propName;
    }


    /**
     * Sets the propName value for this Sort.
     *
     * @param propName
     */
    public void setPropName(com.norbevia.developer.schemas.bibus._3.PropEnum propName) {
        this.propName = propName;
    }

    /**
     * Non-null only while equals is running on this object.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        // A null argument, or any object that is not a Sort, fails this test and yields false.
        if (!(obj instanceof Sort)) return false;
        Sort other = (Sort) obj;
        if (this == obj) return true;
        // A nested call made while this object is being compared returns true only for the
        // object currently being compared, so cycles between objects terminate.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Only the two fields are compared. Equality of each is decided by the equals of OrderEnum
        // and PropEnum, and two nulls count as equal.
        _equals = true &&
            ((this.order==null && other.getOrder()==null) || 
             (this.order!=null &&
              this.order.equals(other.getOrder()))) &&
            ((this.propName==null && other.getPropName()==null) || 
             (this.propName!=null &&
              this.propName.equals(other.getPropName())));
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // Starting at 1 means a Sort with both fields null hashes to 1; with only order set, the
        // result is 1 plus the order's hash.
        int _hashCode = 1;
        if (getOrder() != null) {
            _hashCode += getOrder().hashCode();
        }
        if (getPropName() != null) {
            _hashCode += getPropName().hashCode();
        }
        // Reset so that later calls compute normally instead of returning 0.
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(Sort.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "sort"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("order");
        elemField.setXmlName(new javax.xml.namespace.QName("", "order"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "orderEnum"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        // propName is described like order but with the propEnum XML type.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("propName");
        elemField.setXmlName(new javax.xml.namespace.QName("", "propName"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "propEnum"));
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
        // Returns a new BeanSerializer on each call, configured with this class's typeDesc.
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
