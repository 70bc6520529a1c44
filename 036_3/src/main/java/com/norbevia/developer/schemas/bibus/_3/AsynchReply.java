/*
 * Holds a reply made of an array of AsynchDetail entries, an AsynchRequest under primaryRequest,
 * and a status from AsynchReplyStatusEnum. Unlike the other beans here it has no parent class, so
 * equals starts from true and hashCode from 1. The details array is compared with Arrays.equals
 * and hashed by summing its elements. The static typeDesc describes details as a SOAP-encoded
 * array and the other two as bus types for the Axis bean serializer and deserializer.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The asynchReply type of the bus schema.
 */
public class AsynchReply   implements java.io.Serializable {
    /**
     * The constructor and setDetails store the caller's array reference and getDetails returns
     * that same array, so later changes to its elements show up in equals and hashCode.
     */
    private com.norbevia.developer.schemas.bibus._3.AsynchDetail[] details;

    /**
     * Compared null-safely with the request's own equals and added to the hash when set.
     */
    private com.norbevia.developer.schemas.bibus._3.AsynchRequest primaryRequest;

    /**
     * Compared through the enum's identity equals, so only the registered constant instances
     * match.
     */
    private com.norbevia.developer.schemas.bibus._3.AsynchReplyStatusEnum status;

    /**
     * Leaves all three fields null; needed so deserialization can create the object before filling
     * it.
     */
    public AsynchReply() {
    }

    public AsynchReply(
           com.norbevia.developer.schemas.bibus._3.AsynchDetail[] details,
           com.norbevia.developer.schemas.bibus._3.AsynchRequest primaryRequest,
           com.norbevia.developer.schemas.bibus._3.AsynchReplyStatusEnum status) {
        this.details = details;
        this.primaryRequest = primaryRequest;
        this.status = status;
    }


    /**
     * Gets the details value for this AsynchReply.
     *
     * @return details
     */
    public com.norbevia.developer.schemas.bibus._3.AsynchDetail[] getDetails() {
        return details;
    }


    /**
     * Sets the details value for this AsynchReply.
     *
     * @param details
     */
    public void setDetails(com.norbevia.developer.schemas.bibus._3.AsynchDetail[] details) {
        this.details = details;
    }


    /**
     * Gets the primaryRequest value for this AsynchReply.
     *
     * @return primaryRequest
     */
    public com.norbevia.developer.schemas.bibus._3.AsynchRequest getPrimaryRequest() {
        return primaryRequest;
    }


    /**
     * Sets the primaryRequest value for this AsynchReply.
     *
     * @param primaryRequest
     */
    public void setPrimaryRequest(com.norbevia.developer.schemas.bibus._3.AsynchRequest primaryRequest) {
        this.primaryRequest = primaryRequest;
    }


    /**
     * Gets the status value for this AsynchReply.
     *
     * @return status
     */
    public com.norbevia.developer.schemas.bibus._3.AsynchReplyStatusEnum getStatus() {
        return status;
    }


    /**
     * Sets the status value for this AsynchReply.
     *
     * @param status
     */
    public void setStatus(com.norbevia.developer.schemas.bibus._3.AsynchReplyStatusEnum status) {
        this.status = status;
    }

    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof AsynchReply)) return false;
        AsynchReply other = (AsynchReply) obj;
        if (this == obj) return true;
        // A nested call made while this object is being compared returns true only for the
        // object currently being compared, so cycles between objects terminate.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Starts from true because there is no parent to ask; Arrays.equals needs equal length and
        // pairwise equal elements, with nulls matching nulls, so two one-element arrays with equal
        // details match while arrays of length 1 and 2 do not.
        _equals = true &&
            ((this.details==null && other.getDetails()==null) || 
             (this.details!=null &&
              java.util.Arrays.equals(this.details, other.getDetails()))) &&
            ((this.primaryRequest==null && other.getPrimaryRequest()==null) || 
             (this.primaryRequest!=null &&
              this.primaryRequest.equals(other.getPrimaryRequest()))) &&
            ((this.status==null && other.getStatus()==null) || 
             (this.status!=null &&
              this.status.equals(other.getStatus())));
        // Reset so the next top-level comparison is not treated as nested.
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // Fixed base of 1 stands in for a parent hash.
        int _hashCode = 1;
        if (getDetails() != null) {
            // Sums element hashes, which ignores order: [a, b] and [b, a] hash alike, a permitted
            // collision since Arrays.equals tells them apart.
            for (int i=0;
                 i<java.lang.reflect.Array.getLength(getDetails());
                 i++) {
                java.lang.Object obj = java.lang.reflect.Array.get(getDetails(), i);
                // Null elements and elements that are themselves arrays add nothing to the sum.
                if (obj != null &&
                    !obj.getClass().isArray()) {
                    _hashCode += obj.hashCode();
                }
            }
        }
        if (getPrimaryRequest() != null) {
            // Added only when set; a null request leaves the sum unchanged.
            _hashCode += getPrimaryRequest().hashCode();
        }
        if (getStatus() != null) {
            _hashCode += getStatus().hashCode();
        }
        // Clearing the flag before returning lets later calls compute the full hash again.
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(AsynchReply.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "asynchReply"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("details");
        elemField.setXmlName(new javax.xml.namespace.QName("", "details"));
        // details is described with the SOAP encoding Array type rather than a type from the bus
        // namespace.
        elemField.setXmlType(new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/encoding/", "Array"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("primaryRequest");
        elemField.setXmlName(new javax.xml.namespace.QName("", "primaryRequest"));
        // The primary request maps to the asynchRequest type, whose mapping AsynchRequest's own
        // typeDesc supplies.
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "asynchRequest"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("status");
        elemField.setXmlName(new javax.xml.namespace.QName("", "status"));
        // status maps to the asynchReplyStatusEnum type, serialized through that enum class's
        // factories.
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "asynchReplyStatusEnum"));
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
        // mechType is ignored; every call returns a new BeanSerializer using the shared typeDesc.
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
        // Reading uses the same description, so field names here must match the properties exposed
        // by the getters and setters.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
