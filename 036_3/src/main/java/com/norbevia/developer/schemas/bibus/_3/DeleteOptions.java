package com.norbevia.developer.schemas.bibus._3;

/**
 * The deleteOptions type of the bus schema.
 */
public class DeleteOptions   implements java.io.Serializable {
    /**
     * A primitive, so it is never null; with the no-argument constructor it starts false.
     */
    private boolean force;

    private boolean recursive;

    public DeleteOptions() {
    }

    public DeleteOptions(
           boolean force,
           boolean recursive) {
        this.force = force;
        this.recursive = recursive;
    }


    /**
     * Gets the force value for this DeleteOptions.
     *
     * @return force
     */
    public boolean isForce() {
        return force;
    }


    /**
     * Sets the force value for this DeleteOptions.
     *
     * @param force
     */
    public void setForce(boolean force) {
        this.force = force;
    }


    /**
     * Gets the recursive value for this DeleteOptions.
     *
     * @return recursive
     */
    public boolean isRecursive() {
        return recursive;
    }


    /**
     * Sets the recursive value for this DeleteOptions.
     *
     * @param recursive
     */
    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof DeleteOptions)) return false;
        DeleteOptions other = (DeleteOptions) obj;
        if (this == obj) return true;
        // A nested call made while this object is being compared returns true only for the
        // object currently being compared, so cycles between objects terminate.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // No superclass here, so only the two flags take part.
        _equals = true &&
            this.force == other.isForce() &&
            this.recursive == other.isRecursive();
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            // Reentry during the same computation returns 0.
            return 0;
        }
        __hashCodeCalc = true;
        // Starts at 1 and adds the Boolean hash of each flag (1231 for true, 1237 for false).
        // force true and recursive false gives 1 + 1231 + 1237 = 2469, the same as the reverse.
        // Both true gives 2463, both false 2475.
        int _hashCode = 1;
        _hashCode += (isForce() ? Boolean.TRUE : Boolean.FALSE).hashCode();
        _hashCode += (isRecursive() ? Boolean.TRUE : Boolean.FALSE).hashCode();
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(DeleteOptions.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "deleteOptions"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("force");
        elemField.setXmlName(new javax.xml.namespace.QName("", "force"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "boolean"));
        elemField.setMinOccurs(0);
        // Not nillable, since a primitive boolean cannot hold null; minOccurs 0 still allows the
        // element to be left out.
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("recursive");
        elemField.setXmlName(new javax.xml.namespace.QName("", "recursive"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "boolean"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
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
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
