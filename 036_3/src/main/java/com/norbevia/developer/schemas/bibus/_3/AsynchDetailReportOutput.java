/*
 * Holds the pages of a report output as a string array and maps it to the asynchDetailReportOutput
 * XML type. typeDesc declares outputPages as an optional, nillable SOAP encoding Array. equals
 * compares the arrays element by element, and hashCode adds up the hashes of the page strings. The
 * AsynchDetail base adds true and 1 to these.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The asynchDetailReportOutput type of the bus schema, a kind of asynchDetail.
 */
public class AsynchDetailReportOutput  extends com.norbevia.developer.schemas.bibus._3.AsynchDetail  implements java.io.Serializable {
    /**
     * Each entry is one page as a string. The array is stored and returned by reference, so a
     * caller who changes it also changes this object's equality and hash.
     */
    private java.lang.String[] outputPages;

    public AsynchDetailReportOutput() {
    }

    public AsynchDetailReportOutput(
           java.lang.String[] outputPages) {
        this.outputPages = outputPages;
    }


    /**
     * Gets the outputPages value for this AsynchDetailReportOutput.
     *
     * @return outputPages
     */
    public java.lang.String[] getOutputPages() {
        return outputPages;
    }


    /**
     * Sets the outputPages value for this AsynchDetailReportOutput.
     *
     * @param outputPages
     */
    public void setOutputPages(java.lang.String[] outputPages) {
        this.outputPages = outputPages;
    }

    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof AsynchDetailReportOutput)) return false;
        AsynchDetailReportOutput other = (AsynchDetailReportOutput) obj;
        if (this == obj) return true;
        // A nested call made while this object is being compared returns true only for the
        // object currently being compared, so cycles between objects terminate.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // A null array equals only a null array. Otherwise the pages must match in count, order
        // and content, so {"p1"} and {"p1", ""} differ.
        _equals = super.equals(obj) &&
            ((this.outputPages==null && other.getOutputPages()==null) || 
             (this.outputPages!=null &&
              java.util.Arrays.equals(this.outputPages, other.getOutputPages())));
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
        // Pages {"a", null, "b"} give 1 + 97 + 98 = 196: null pages are skipped, and the sum
        // starts from AsynchDetail's 1.
        if (getOutputPages() != null) {
            for (int i=0;
                 i<java.lang.reflect.Array.getLength(getOutputPages());
                 i++) {
                // The array is read through reflection. Elements that are arrays would be skipped,
                // but a String[] cannot hold any.
                java.lang.Object obj = java.lang.reflect.Array.get(getOutputPages(), i);
                if (obj != null &&
                    !obj.getClass().isArray()) {
                    _hashCode += obj.hashCode();
                }
            }
        }
        // Clearing the flag re-enables normal hashing; during the loop, a nested call would have
        // received 0.
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(AsynchDetailReportOutput.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "asynchDetailReportOutput"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("outputPages");
        elemField.setXmlName(new javax.xml.namespace.QName("", "outputPages"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/encoding/", "Array"));
        // The element is optional and nillable: a missing element and a nil one both leave
        // outputPages null.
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
        // mechType is ignored. The deserializer sets outputPages through setOutputPages, as
        // described by typeDesc.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
