/*
 * Carries an attachment payload as a Base64BinaryMIMEProp, together with its size as a BigInteger
 * and its type as a string. It maps these to the asynchDetailMIMEAttachment XML type through Axis
 * bean serialization. The static block registers three optional, nillable elements in typeDesc,
 * and their field names match the bean properties read and written through the getters and
 * setters. The shown AsynchDetail base always answers true for equals and 1 for hashCode, so only
 * the three fields decide equality and the hash.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The asynchDetailMIMEAttachment type of the bus schema, a kind of asynchDetail.
 */
public class AsynchDetailMIMEAttachment  extends com.norbevia.developer.schemas.bibus._3.AsynchDetail  implements java.io.Serializable {
    /**
     * Compared with Base64BinaryMIMEProp's equals and hashed with its hashCode; null is allowed
     * and stands for an absent or nil element.
     */
    private com.norbevia.developer.schemas.bibus._3.Base64BinaryMIMEProp data;

    /**
     * Held as a BigInteger to match xsd:integer, which has no fixed size limit. BigInteger.equals
     * compares numeric value, so 10 and 10 built separately are equal.
     */
    private java.math.BigInteger dataSize;

    private java.lang.String dataType;

    public AsynchDetailMIMEAttachment() {
    }

    /**
     * Stores the three references exactly as passed, with no checks; any of them may be null.
     */
    public AsynchDetailMIMEAttachment(
           com.norbevia.developer.schemas.bibus._3.Base64BinaryMIMEProp data,
           java.math.BigInteger dataSize,
           java.lang.String dataType) {
        this.data = data;
        this.dataSize = dataSize;
        this.dataType = dataType;
    }


    /**
     * Gets the data value for this AsynchDetailMIMEAttachment.
     *
     * @return data
     */
    public com.norbevia.developer.schemas.bibus._3.Base64BinaryMIMEProp getData() {
        return data;
    }


    /**
     * Sets the data value for this AsynchDetailMIMEAttachment.
     *
     * @param data
     */
    public void setData(com.norbevia.developer.schemas.bibus._3.Base64BinaryMIMEProp data) {
        this.data = data;
    }


    /**
     * Gets the dataSize value for this AsynchDetailMIMEAttachment.
     *
     * @return dataSize
     */
    public java.math.BigInteger getDataSize() {
        return dataSize;
    }


    /**
     * Sets the dataSize value for this AsynchDetailMIMEAttachment.
     *
     * @param dataSize
     */
    public void setDataSize(java.math.BigInteger dataSize) {
        this.dataSize = dataSize;
    }


    /**
     * Gets the dataType value for this AsynchDetailMIMEAttachment.
     *
     * @return dataType
     */
    public java.lang.String getDataType() {
        return dataType;
    }


    /**
     * Sets the dataType value for this AsynchDetailMIMEAttachment.
     *
     * @param dataType
     */
    public void setDataType(java.lang.String dataType) {
        this.dataType = dataType;
    }

    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        // Only an AsynchDetailMIMEAttachment or one of its subclasses can compare equal. A null
        // argument fails this test and returns false.
        if (!(obj instanceof AsynchDetailMIMEAttachment)) return false;
        AsynchDetailMIMEAttachment other = (AsynchDetailMIMEAttachment) obj;
        if (this == obj) return true;
        // A nested call made while this object is being compared returns true only for the
        // object currently being compared, so cycles between objects terminate.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // A field matches when both sides are null, or when this side's equals accepts the other
        // side's value. The && chain stops at the first mismatch: with equal data but dataSize 10
        // against 12, it returns false without comparing dataType.
        _equals = super.equals(obj) &&
            ((this.data==null && other.getData()==null) || 
             (this.data!=null &&
              this.data.equals(other.getData()))) &&
            ((this.dataSize==null && other.getDataSize()==null) || 
             (this.dataSize!=null &&
              this.dataSize.equals(other.getDataSize()))) &&
            ((this.dataType==null && other.getDataType()==null) || 
             (this.dataType!=null &&
              this.dataType.equals(other.getDataType())));
        // The marker must be cleared before returning. Otherwise every later call would take the
        // nested-call branch and compare by identity only.
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // Starts from AsynchDetail's 1 and adds the hash of each non-null field, and int addition
        // wraps on overflow. For example, only dataType "a" set gives 1 + 97 = 98.
        int _hashCode = super.hashCode();
        if (getData() != null) {
            _hashCode += getData().hashCode();
        }
        if (getDataSize() != null) {
            _hashCode += getDataSize().hashCode();
        }
        if (getDataType() != null) {
            _hashCode += getDataType().hashCode();
        }
        // Resetting the flag lets the next call compute a full hash; while it is set, a re-entrant
        // call gets 0.
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(AsynchDetailMIMEAttachment.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "asynchDetailMIMEAttachment"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("data");
        elemField.setXmlName(new javax.xml.namespace.QName("", "data"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "base64BinaryMIMEProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        // The variable is reused, but a fresh ElementDesc is created for each field instead of
        // modifying the one just added.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("dataSize");
        elemField.setXmlName(new javax.xml.namespace.QName("", "dataSize"));
        // xsd:integer matches the BigInteger type of dataSize.
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "integer"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("dataType");
        elemField.setXmlName(new javax.xml.namespace.QName("", "dataType"));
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
        // mechType is ignored. The bean serializer walks the three descriptors in typeDesc to
        // write the fields.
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
