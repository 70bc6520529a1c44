/*
 * Holds an array of FaultDetail messages and maps it to the asynchDetailMessages XML type.
 * typeDesc declares messages as an optional, nillable element of the SOAP encoding Array type.
 * equals compares the arrays element by element, and hashCode sums the element hashes. Both are
 * guarded by per-instance flags against re-entry, and the AsynchDetail base contributes true and
 * 1.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The asynchDetailMessages type of the bus schema, a kind of asynchDetail.
 */
public class AsynchDetailMessages  extends com.norbevia.developer.schemas.bibus._3.AsynchDetail  implements java.io.Serializable {
    /**
     * The array reference is shared with callers: the constructor and setter store it, and the
     * getter returns it as is. Later changes to its elements therefore change equals and hashCode.
     */
    private com.norbevia.developer.schemas.bibus._3.FaultDetail[] messages;

    public AsynchDetailMessages() {
    }

    public AsynchDetailMessages(
           com.norbevia.developer.schemas.bibus._3.FaultDetail[] messages) {
        this.messages = messages;
    }


    /**
     * Gets the messages value for this AsynchDetailMessages.
     *
     * @return messages
     */
    public com.norbevia.developer.schemas.bibus._3.FaultDetail[] getMessages() {
        return messages;
    }


    /**
     * Sets the messages value for this AsynchDetailMessages.
     *
     * @param messages
     */
    public void setMessages(com.norbevia.developer.schemas.bibus._3.FaultDetail[] messages) {
        this.messages = messages;
    }

    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof AsynchDetailMessages)) return false;
        AsynchDetailMessages other = (AsynchDetailMessages) obj;
        if (this == obj) return true;
        // A nested call made while this object is being compared returns true only for the
        // object currently being compared, so cycles between objects terminate.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Arrays.equals needs the same length and equal elements in the same order, and a null
        // element matches only null. For example, {a, b} and {b, a} are unequal.
        _equals = super.equals(obj) &&
            ((this.messages==null && other.getMessages()==null) || 
             (this.messages!=null &&
              java.util.Arrays.equals(this.messages, other.getMessages())));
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
        if (getMessages() != null) {
            // Each element is read by reflection. Null elements and elements that are themselves
            // arrays add nothing, so {m1, null} hashes to 1 + m1.hashCode().
            for (int i=0;
                 i<java.lang.reflect.Array.getLength(getMessages());
                 i++) {
                java.lang.Object obj = java.lang.reflect.Array.get(getMessages(), i);
                if (obj != null &&
                    !obj.getClass().isArray()) {
                    _hashCode += obj.hashCode();
                }
            }
        }
        // Clearing the flag re-enables normal hashing; while it is set, a nested call returns 0.
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(AsynchDetailMessages.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "asynchDetailMessages"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("messages");
        elemField.setXmlName(new javax.xml.namespace.QName("", "messages"));
        // The element is typed as the SOAP encoding Array rather than as a FaultDetail schema
        // type.
        elemField.setXmlType(new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/encoding/", "Array"));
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
        // Builds a BeanDeserializer from typeDesc, which fills messages through setMessages;
        // mechType plays no part.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
