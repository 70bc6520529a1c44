/*
 * Holds one XmlEncodedXML value under the element data, on top of whatever its AsynchDetail parent
 * holds. equals and hashCode first use the parent's result and then add data. The static typeDesc
 * gives Apache Axis the XML type name and the mapping of the data element. The two factory methods
 * at the end build a bean serializer and deserializer from that description, so instances can go
 * to XML and back.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The asynchDetailUnstructuredData type of the bus schema, a kind of asynchDetail.
 */
public class AsynchDetailUnstructuredData  extends com.norbevia.developer.schemas.bibus._3.AsynchDetail  implements java.io.Serializable {
    /**
     * The only field of this class's own; null is allowed, counts as equal to another null in
     * equals and adds nothing in hashCode.
     */
    private com.norbevia.developer.schemas.bibus._3.XmlEncodedXML data;

    /**
     * Leaves data null; bean-style deserialization needs a public no-argument constructor to
     * create the object before it fills it through setData.
     */
    public AsynchDetailUnstructuredData() {
    }

    public AsynchDetailUnstructuredData(
           com.norbevia.developer.schemas.bibus._3.XmlEncodedXML data) {
        this.data = data;
    }


    /**
     * Gets the data value for this AsynchDetailUnstructuredData.
     *
     * @return data
     */
    public com.norbevia.developer.schemas.bibus._3.XmlEncodedXML getData() {
        return data;
    }


    /**
     * Sets the data value for this AsynchDetailUnstructuredData.
     *
     * @param data
     */
    public void setData(com.norbevia.developer.schemas.bibus._3.XmlEncodedXML data) {
        this.data = data;
    }

    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        // A null argument fails the instanceof test and returns false here, so the cast below
        // never sees null.
        if (!(obj instanceof AsynchDetailUnstructuredData)) return false;
        AsynchDetailUnstructuredData other = (AsynchDetailUnstructuredData) obj;
        if (this == obj) return true;
        // A nested call made while this object is being compared returns true only for the
        // object currently being compared, so cycles between objects terminate.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // super.equals runs first and && short-circuits, so data is compared only when the
        // inherited part already matches; two null data values match, one null and one set value
        // do not.
        _equals = super.equals(obj) &&
            ((this.data==null && other.getData()==null) || 
             (this.data!=null &&
              this.data.equals(other.getData())));
        // Clearing the marker lets the next top-level comparison run the full check again.
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    /**
     * Result is the parent's hash plus the data hash, with int overflow wrapping silently; for
     * example a parent hash of 10 and a data hash of 5 give 15, and null data leaves 10.
     */
    public synchronized int hashCode() {
        // A re-entrant call while this hash is being computed, as through a cycle back to this
        // object, contributes 0 instead of recursing without end.
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        int _hashCode = super.hashCode();
        if (getData() != null) {
            _hashCode += getData().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(AsynchDetailUnstructuredData.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "asynchDetailUnstructuredData"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        // The field name must match the property reached through getData and setData, or the bean
        // (de)serializer cannot map it.
        elemField.setFieldName("data");
        elemField.setXmlName(new javax.xml.namespace.QName("", "data"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "xmlEncodedXML"));
        // Min occurs 0 and nillable mean the data element may be missing or nil on the wire,
        // either of which corresponds to a null field.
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
        // mechType is not used; each call builds a new BeanSerializer from the shared static
        // typeDesc.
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
        // Same pattern for reading: a fresh BeanDeserializer per call, driven by the same
        // typeDesc.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
