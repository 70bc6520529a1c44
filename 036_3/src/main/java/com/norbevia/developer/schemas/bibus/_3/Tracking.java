/*
 * Holds one optional conversation context as a serializable bean and describes it to Apache Axis
 * for XML mapping under the tracking type name. A static type descriptor, built once at class
 * load, feeds both the bean serializer and the bean deserializer factories. Equality and hashing
 * cover only the context field, each with a per-instance guard against cycles.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The tracking type of the bus schema.
 */
public class Tracking   implements java.io.Serializable {
    /**
     * May be null: the descriptor marks its element optional and nillable, and equality and
     * hashing treat null as a value of its own.
     */
    private com.norbevia.developer.schemas.bibus._3.ConversationContext conversationContext;

    /**
     * Leaves the context null until the setter runs, the shape bean-style deserialization works
     * with.
     */
    public Tracking() {
    }

    public Tracking(
           com.norbevia.developer.schemas.bibus._3.ConversationContext conversationContext) {
        this.conversationContext = conversationContext;
    }


    /**
     * Gets the conversationContext value for this Tracking.
     *
     * @return conversationContext
     */
    public com.norbevia.developer.schemas.bibus._3.ConversationContext getConversationContext() {
        return conversationContext;
    }


    /**
     * Sets the conversationContext value for this Tracking.
     *
     * @param conversationContext
     */
    public void setConversationContext(com.norbevia.developer.schemas.bibus._3.ConversationContext conversationContext) {
        this.conversationContext = conversationContext;
    }

    /**
     * Holds the object under comparison while equals runs, and null between calls.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        // The type check runs before the identity test, so null and objects of other classes
        // return false at once.
        if (!(obj instanceof Tracking)) return false;
        Tracking other = (Tracking) obj;
        if (this == obj) return true;
        // A nested call made while this object is being compared returns true only for the
        // object currently being compared, so cycles between objects terminate.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Both contexts null counts as equal, and this side null with the other set is unequal.
        // Otherwise the context's own equals decides, and it may receive null from the other side.
        _equals = true &&
            ((this.conversationContext==null && other.getConversationContext()==null) || 
             (this.conversationContext!=null &&
              this.conversationContext.equals(other.getConversationContext())));
        // Clearing the marker lets later, unrelated comparisons run in full.
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // Starts at 1 and adds the context's hash. An empty Tracking hashes to 1, and one whose
        // context hashes to 41 gives 42; sums wrap on int overflow.
        int _hashCode = 1;
        if (getConversationContext() != null) {
            _hashCode += getConversationContext().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(Tracking.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "tracking"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        // The single element has an unqualified name (empty namespace) and a qualified XML type,
        // and is optional (minOccurs 0) and nillable.
        elemField.setFieldName("conversationContext");
        elemField.setXmlName(new javax.xml.namespace.QName("", "conversationContext"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "conversationContext"));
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
        // The mechanism type is ignored; each call builds a new serializer over the shared static
        // descriptor.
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
        // Mirrors the serializer factory: a new BeanDeserializer per call over the same
        // descriptor.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
