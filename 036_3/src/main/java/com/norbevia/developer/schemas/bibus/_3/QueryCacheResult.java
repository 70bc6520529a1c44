/*
 * Pairs two optional arrays, one of BaseClass objects and one of Option entries, so that Apache
 * Axis can send them as the queryCacheResult XML type. The constructor and setters store the given
 * array references, and the getters return those same references. equals and hashCode walk both
 * arrays, using per-instance guards that stop recursion through cyclic graphs. The static TypeDesc
 * describes the two SOAP-encoded array elements that the bean serializers bind to these
 * properties.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The queryCacheResult type of the bus schema.
 */
public class QueryCacheResult   implements java.io.Serializable {
    /**
     * Either array may be null, which is not the same as an empty array under equals. Element
     * order matters for equals but not for hashCode.
     */
    private com.norbevia.developer.schemas.bibus._3.BaseClass[] objects;

    private com.norbevia.developer.schemas.bibus._3.Option[] options;

    public QueryCacheResult() {
    }

    public QueryCacheResult(
           com.norbevia.developer.schemas.bibus._3.BaseClass[] objects,
           com.norbevia.developer.schemas.bibus._3.Option[] options) {
        // Keeps the caller's arrays as they are, so later changes to those arrays show through
        // this object.
        this.objects = objects;
        this.options = options;
    }


    /**
     * Gets the objects value for this QueryCacheResult.
     *
     * @return objects
     */
    public com.norbevia.developer.schemas.bibus._3.BaseClass[] getObjects() {
        return objects;
    }


    /**
     * Sets the objects value for this QueryCacheResult.
     *
     * @param objects
     */
    public void setObjects(com.norbevia.developer.schemas.bibus._3.BaseClass[] objects) {
        this.objects = objects;
    }


    /**
     * Gets the options value for this QueryCacheResult.
     *
     * @return options
     */
    public com.norbevia.developer.schemas.bibus._3.Option[] getOptions() {
        return options;
    }


    /**
     * Sets the options value for this QueryCacheResult.
     *
     * @param options
     */
    public void setOptions(com.norbevia.developer.schemas.bibus._3.Option[] options) {
        this.options = options;
    }

    /**
     * Non-null only during an equals call on this instance, when it holds the object being
     * compared.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof QueryCacheResult)) return false;
        QueryCacheResult other = (QueryCacheResult) obj;
        if (this == obj) return true;
        // A nested call made while this object is being compared returns true only for the
        // object currently being compared, so cycles between objects terminate.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // The leading true only starts the chain. The objects arrays are compared first, then the
        // options arrays; each pair matches when both are null, or when both have the same length
        // and pairwise-equal elements. A mismatch in objects skips the options check.
        _equals = true &&
            ((this.objects==null && other.getObjects()==null) || 
             (this.objects!=null &&
              java.util.Arrays.equals(this.objects, other.getObjects()))) &&
            ((this.options==null && other.getOptions()==null) || 
             (this.options!=null &&
              java.util.Arrays.equals(this.options, other.getOptions())));
        __equalsCalc = null;
        return _equals;
    }

    /**
     * Set while hashCode runs, so a re-entrant call through a cycle returns 0.
     */
    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // There is no base class to start from, so the sum starts at 1; with both arrays null or
        // empty the result stays 1.
        int _hashCode = 1;
        if (getObjects() != null) {
            for (int i=0;
                 i<java.lang.reflect.Array.getLength(getObjects());
                 i++) {
                // Adds the hash of each non-null, non-array element. For objects hashing 10 and 20
                // and one option hashing 5, the result is 1 + 10 + 20 + 5 = 36, in any element
                // order.
                java.lang.Object obj = java.lang.reflect.Array.get(getObjects(), i);
                if (obj != null &&
                    !obj.getClass().isArray()) {
                    _hashCode += obj.hashCode();
                }
            }
        }
        if (getOptions() != null) {
            for (int i=0;
                 i<java.lang.reflect.Array.getLength(getOptions());
                 i++) {
                java.lang.Object obj = java.lang.reflect.Array.get(getOptions(), i);
                if (obj != null &&
                    !obj.getClass().isArray()) {
                    _hashCode += obj.hashCode();
                }
            }
        }
        // Cleared so that later calls compute normally rather than returning 0.
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(QueryCacheResult.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "queryCacheResult"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        // The field names must match the objects and options bean properties for the bean
        // serializers to bind them.
        elemField.setFieldName("objects");
        elemField.setXmlName(new javax.xml.namespace.QName("", "objects"));
        // Both elements are typed as SOAP-encoded arrays, so their entries are sent as array
        // items.
        elemField.setXmlType(new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/encoding/", "Array"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("options");
        elemField.setXmlName(new javax.xml.namespace.QName("", "options"));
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
        // Builds a new BeanSerializer per call from the shared TypeDesc; the deserializer below
        // creates instances through the no-argument constructor.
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
