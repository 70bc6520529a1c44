/*
 * Carries optional query settings so that Apache Axis can send them as the queryOptions XML type.
 * The settings are an EncodingEnum choice, four BigInteger counts, a permission string, an array
 * of RefProp entries and a schemaInfo flag. Each field is set through the all-argument constructor
 * or a setter and read back through a getter; the bean serializers use these accessors by property
 * name. equals compares all eight fields in turn and hashCode sums their hashes, both with
 * per-instance guards that end recursion through cycles. The static TypeDesc lists one element per
 * field.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The queryOptions type of the bus schema.
 */
public class QueryOptions   implements java.io.Serializable {
    /**
     * Null when not set; otherwise it is compared with EncodingEnum's own equals.
     */
    private com.norbevia.developer.schemas.bibus._3.EncodingEnum dataEncoding;

    /**
     * The four BigInteger fields use null for an element that was absent or nil, which keeps an
     * unset value distinct from zero. Nothing here checks that they are non-negative.
     */
    private java.math.BigInteger maxDataBytes;

    private java.math.BigInteger maxObjects;

    private java.lang.String permission;

    /**
     * equals compares these element by element in order, and a null array is not equal to an empty
     * one.
     */
    private com.norbevia.developer.schemas.bibus._3.RefProp[] refProps;

    /**
     * Being a primitive, this cannot be null: a new instance starts at false, and an element that
     * is absent on input leaves it false.
     */
    private boolean schemaInfo;

    private java.math.BigInteger skipDataBytes;

    private java.math.BigInteger skipObjects;

    public QueryOptions() {
    }

    /**
     * Stores each argument as given, arrays included, without copying or checking it.
     */
    public QueryOptions(
           com.norbevia.developer.schemas.bibus._3.EncodingEnum dataEncoding,
           java.math.BigInteger maxDataBytes,
           java.math.BigInteger maxObjects,
           java.lang.String permission,
           com.norbevia.developer.schemas.bibus._3.RefProp[] refProps,
           boolean schemaInfo,
           java.math.BigInteger skipDataBytes,
           java.math.BigInteger skipObjects) {
        this.dataEncoding = dataEncoding;
        this.maxDataBytes = maxDataBytes;
        this.maxObjects = maxObjects;
        this.permission = permission;
        this.refProps = refProps;
        this.schemaInfo = schemaInfo;
        this.skipDataBytes = skipDataBytes;
        this.skipObjects = skipObjects;
    }


    /**
     * Gets the dataEncoding value for this QueryOptions.
     *
     * @return dataEncoding
     */
    public com.norbevia.developer.schemas.bibus._3.EncodingEnum getDataEncoding() {
        return dataEncoding;
    }


    /**
     * Sets the dataEncoding value for this QueryOptions.
     *
     * @param dataEncoding
     */
    public void setDataEncoding(com.norbevia.developer.schemas.bibus._3.EncodingEnum dataEncoding) {
        this.dataEncoding = dataEncoding;
    }


    /**
     * Gets the maxDataBytes value for this QueryOptions.
     *
     * @return maxDataBytes
     */
    public java.math.BigInteger getMaxDataBytes() {
        return maxDataBytes;
    }


    /**
     * Sets the maxDataBytes value for this QueryOptions.
     *
     * @param maxDataBytes
     */
    public void setMaxDataBytes(java.math.BigInteger maxDataBytes) {
        this.maxDataBytes = maxDataBytes;
    }


    /**
     * Gets the maxObjects value for this QueryOptions.
     *
     * @return maxObjects
     */
    public java.math.BigInteger getMaxObjects() {
        return maxObjects;
    }


    /**
     * Sets the maxObjects value for this QueryOptions.
     *
     * @param maxObjects
     */
    public void setMaxObjects(java.math.BigInteger maxObjects) {
        this.maxObjects = maxObjects;
    }


    /**
     * Gets the permission value for this QueryOptions.
     *
     * @return permission
     */
    public java.lang.String getPermission() {
        return permission;
    }


    /**
     * Sets the permission value for this QueryOptions.
     *
     * @param permission
     */
    public void setPermission(java.lang.String permission) {
        this.permission = permission;
    }


    /**
     * Gets the refProps value for this QueryOptions.
     *
     * @return refProps
     */
    public com.norbevia.developer.schemas.bibus._3.RefProp[] getRefProps() {
        return refProps;
    }


    /**
     * Sets the refProps value for this QueryOptions.
     *
     * @param refProps
     */
    public void setRefProps(com.norbevia.developer.schemas.bibus._3.RefProp[] refProps) {
        this.refProps = refProps;
    }


    /**
     * Gets the schemaInfo value for this QueryOptions.
     *
     * @return schemaInfo
     */
    public boolean isSchemaInfo() {
        return schemaInfo;
    }


    /**
     * Sets the schemaInfo value for this QueryOptions.
     *
     * @param schemaInfo
     */
    public void setSchemaInfo(boolean schemaInfo) {
        this.schemaInfo = schemaInfo;
    }


    /**
     * Gets the skipDataBytes value for this QueryOptions.
     *
     * @return skipDataBytes
     */
    public java.math.BigInteger getSkipDataBytes() {
        return skipDataBytes;
    }


    /**
     * Sets the skipDataBytes value for this QueryOptions.
     *
     * @param skipDataBytes
     */
    public void setSkipDataBytes(java.math.BigInteger skipDataBytes) {
        this.skipDataBytes = skipDataBytes;
    }


    /**
     * Gets the skipObjects value for this QueryOptions.
     *
     * @return skipObjects
     */
    public java.math.BigInteger getSkipObjects() {
        return skipObjects;
    }


    /**
     * Sets the skipObjects value for this QueryOptions.
     *
     * @param skipObjects
     */
    public void setSkipObjects(java.math.BigInteger skipObjects) {
        this.skipObjects = skipObjects;
    }

    /**
     * Holds the object under comparison while equals runs on this instance, and is null otherwise.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof QueryOptions)) return false;
        QueryOptions other = (QueryOptions) obj;
        if (this == obj) return true;
        // A nested call made while this object is being compared returns true only for the
        // object currently being compared, so cycles between objects terminate.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Fields are checked in declaration order, and the chain stops at the first mismatch. Each
        // reference field matches when it is null on both sides or equal by its own equals;
        // refProps uses Arrays.equals, and schemaInfo is compared directly. For example, a
        // maxObjects of 10 against a null maxObjects makes the instances unequal, as does a
        // difference in skipObjects alone.
        _equals = true &&
            ((this.dataEncoding==null && other.getDataEncoding()==null) || 
             (this.dataEncoding!=null &&
              this.dataEncoding.equals(other.getDataEncoding()))) &&
            ((this.maxDataBytes==null && other.getMaxDataBytes()==null) || 
             (this.maxDataBytes!=null &&
              this.maxDataBytes.equals(other.getMaxDataBytes()))) &&
            ((this.maxObjects==null && other.getMaxObjects()==null) || 
             (this.maxObjects!=null &&
              this.maxObjects.equals(other.getMaxObjects()))) &&
            ((this.permission==null && other.getPermission()==null) || 
             (this.permission!=null &&
              this.permission.equals(other.getPermission()))) &&
            ((this.refProps==null && other.getRefProps()==null) || 
             (this.refProps!=null &&
              java.util.Arrays.equals(this.refProps, other.getRefProps()))) &&
            this.schemaInfo == other.isSchemaInfo() &&
            ((this.skipDataBytes==null && other.getSkipDataBytes()==null) || 
             (this.skipDataBytes!=null &&
              this.skipDataBytes.equals(other.getSkipDataBytes()))) &&
            ((this.skipObjects==null && other.getSkipObjects()==null) || 
             (this.skipObjects!=null &&
              this.skipObjects.equals(other.getSkipObjects())));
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
        // Starts at 1 and adds the hash of each non-null field. With every reference field null,
        // the result is 1 + 1237 = 1238 when schemaInfo is false, and 1 + 1231 = 1232 when it is
        // true.
        int _hashCode = 1;
        if (getDataEncoding() != null) {
            _hashCode += getDataEncoding().hashCode();
        }
        if (getMaxDataBytes() != null) {
            _hashCode += getMaxDataBytes().hashCode();
        }
        if (getMaxObjects() != null) {
            _hashCode += getMaxObjects().hashCode();
        }
        if (getPermission() != null) {
            _hashCode += getPermission().hashCode();
        }
        // Only non-null, non-array RefProp elements add to the sum, so their order does not change
        // the hash.
        if (getRefProps() != null) {
            for (int i=0;
                 i<java.lang.reflect.Array.getLength(getRefProps());
                 i++) {
                java.lang.Object obj = java.lang.reflect.Array.get(getRefProps(), i);
                if (obj != null &&
                    !obj.getClass().isArray()) {
                    _hashCode += obj.hashCode();
                }
            }
        }
        // Boolean hashes are 1231 for true and 1237 for false, so the flag adds to the sum in both
        // states.
        _hashCode += (isSchemaInfo() ? Boolean.TRUE : Boolean.FALSE).hashCode();
        if (getSkipDataBytes() != null) {
            _hashCode += getSkipDataBytes().hashCode();
        }
        if (getSkipObjects() != null) {
            _hashCode += getSkipObjects().hashCode();
        }
        // Cleared before returning so that the next call computes normally.
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(QueryOptions.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "queryOptions"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        // Each field name must match a bean property, such as getDataEncoding or getMaxDataBytes,
        // for the bean serializers to bind it; renaming only one side breaks the mapping.
        elemField.setFieldName("dataEncoding");
        elemField.setXmlName(new javax.xml.namespace.QName("", "dataEncoding"));
        // Points to the encodingEnum type in the same schema namespace, whose own mapping handles
        // the enum values.
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "encodingEnum"));
        // minOccurs 0 and nillable true let this element, and the others set the same way, be
        // absent or nil, which leaves the field null.
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("maxDataBytes");
        elemField.setXmlName(new javax.xml.namespace.QName("", "maxDataBytes"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "integer"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("maxObjects");
        elemField.setXmlName(new javax.xml.namespace.QName("", "maxObjects"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "integer"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("permission");
        elemField.setXmlName(new javax.xml.namespace.QName("", "permission"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("refProps");
        elemField.setXmlName(new javax.xml.namespace.QName("", "refProps"));
        // Sent as a SOAP-encoded array, so each RefProp travels as an array item.
        elemField.setXmlType(new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/encoding/", "Array"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        // Unlike the other elements, this one is not nillable, because a primitive boolean cannot
        // hold null; the element may still be absent.
        elemField.setFieldName("schemaInfo");
        elemField.setXmlName(new javax.xml.namespace.QName("", "schemaInfo"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "boolean"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("skipDataBytes");
        elemField.setXmlName(new javax.xml.namespace.QName("", "skipDataBytes"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "integer"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("skipObjects");
        elemField.setXmlName(new javax.xml.namespace.QName("", "skipObjects"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "integer"));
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
        // Builds a new BeanSerializer per call, which reads each property through its getter under
        // the names in the shared TypeDesc.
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
        // The matching BeanDeserializer relies on the no-argument constructor and on the setters
        // to rebuild an instance from XML.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
