/*
 * Abstract base for the bus schema's property wrappers, holding one optional schemaInfo value that
 * Apache Axis maps to and from XML. Subclasses add their own value field and call this class's
 * equals and hashCode through super, so every property type shares the schemaInfo comparison and
 * its hash contribution. The static typeDesc is filled once in the static block, and the
 * serializer and deserializer factories below hand it to Axis.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The baseProp type of the bus schema.
 */
public abstract class BaseProp   implements java.io.Serializable {
    /**
     * May be null, and equals and hashCode treat null as a valid state rather than an error.
     */
    private com.norbevia.developer.schemas.bibus._3.SchemaInfo schemaInfo;

    public BaseProp() {
    }

    public BaseProp(
           com.norbevia.developer.schemas.bibus._3.SchemaInfo schemaInfo) {
        this.schemaInfo = schemaInfo;
    }


    /**
     * Gets the schemaInfo value for this BaseProp.
     *
     * @return schemaInfo
     */
    public com.norbevia.developer.schemas.bibus._3.SchemaInfo getSchemaInfo() {
        return schemaInfo;
    }


    /**
     * Sets the schemaInfo value for this BaseProp.
     *
     * @param schemaInfo
     */
    public void setSchemaInfo(com.norbevia.developer.schemas.bibus._3.SchemaInfo schemaInfo) {
        this.schemaInfo = schemaInfo;
    }

    /**
     * Holds the object under comparison only for the length of one equals call and is null
     * otherwise; equals is synchronized, so another thread never sees it set partway through.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof BaseProp)) return false;
        BaseProp other = (BaseProp) obj;
        if (this == obj) return true;
        // A nested call made while this object is being compared returns true only for the
        // object currently being compared, so cycles between objects terminate.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Two null schemaInfo values count as equal, while a null here against a non-null on the
        // other side gives false.
        _equals = true &&
            ((this.schemaInfo==null && other.getSchemaInfo()==null) || 
             (this.schemaInfo!=null &&
              this.schemaInfo.equals(other.getSchemaInfo())));
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    /**
     * Starts at 1 and adds the schemaInfo hash when one is present, so an instance with no
     * schemaInfo hashes to 1; subclasses add their own fields on top of this base value.
     */
    public synchronized int hashCode() {
        // A reentrant call on this same object during its own hash computation yields 0 instead of
        // recursing.
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        int _hashCode = 1;
        if (getSchemaInfo() != null) {
            _hashCode += getSchemaInfo().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(BaseProp.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "baseProp"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("schemaInfo");
        elemField.setXmlName(new javax.xml.namespace.QName("", "schemaInfo"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "schemaInfo"));
        // minOccurs 0 with nillable true lets the element be left out or sent as nil, matching the
        // null the field may hold.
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
        // Builds a new BeanSerializer from the shared typeDesc on each call; mechType is not
        // consulted.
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
        // Builds a new BeanDeserializer from the same typeDesc on each call, so both directions
        // use one field description.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
