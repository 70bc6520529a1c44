/*
 * Holds a passport bean of three booleans, an int generation and an optional string id, which Axis
 * writes and reads through the type metadata built in the static block. CAM nests it under the
 * bus-namespace CAMPassport type that this class declares. equals compares the primitive fields
 * with == and compares id with String.equals. hashCode sums per-field hashes, and both methods run
 * under the object's monitor with reentrancy guards.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The CAMPassport type of the bus schema.
 */
public class CAMPassport   implements java.io.Serializable {
    /**
     * Primitive flag that defaults to false; a boolean field cannot hold null, so the metadata
     * marks it non-nillable.
     */
    private boolean canCallLogon;

    /**
     * Plain int, compared exactly in equals and added as-is to the hash.
     */
    private int generation;

    /**
     * The only nullable field, and the only one declared nillable below.
     */
    private java.lang.String id;

    private boolean isAnonymous;

    private boolean logEnabled;

    public CAMPassport() {
    }

    /**
     * Positional arguments in field order; the three booleans sit at positions one, four and five,
     * so swapping two of them still compiles and silently sets the wrong flags.
     */
    public CAMPassport(
           boolean canCallLogon,
           int generation,
           java.lang.String id,
           boolean isAnonymous,
           boolean logEnabled) {
        this.canCallLogon = canCallLogon;
        this.generation = generation;
        this.id = id;
        this.isAnonymous = isAnonymous;
        this.logEnabled = logEnabled;
    }


    /**
     * Gets the canCallLogon value for this CAMPassport.
     *
     * @return canCallLogon
     */
    public boolean isCanCallLogon() {
        return canCallLogon;
    }


    /**
     * Sets the canCallLogon value for this CAMPassport.
     *
     * @param canCallLogon
     */
    public void setCanCallLogon(boolean canCallLogon) {
        this.canCallLogon = canCallLogon;
    }


    /**
     * Gets the generation value for this CAMPassport.
     *
     * @return generation
     */
    public int getGeneration() {
        return generation;
    }


    /**
     * Sets the generation value for this CAMPassport.
     *
     * @param generation
     */
    public void setGeneration(int generation) {
        this.generation = generation;
    }


    /**
     * Gets the id value for this CAMPassport.
     *
     * @return id
     */
    public java.lang.String getId() {
        return id;
    }


    /**
     * Sets the id value for this CAMPassport.
     *
     * @param id
     */
    public void setId(java.lang.String id) {
        this.id = id;
    }


    /**
     * Gets the isAnonymous value for this CAMPassport.
     *
     * @return isAnonymous
     */
    public boolean isIsAnonymous() {
        // The getter is named isIsAnonymous so that JavaBeans introspection finds a boolean
        // property called isAnonymous, which matches the field name given to the metadata below.
        return isAnonymous;
    }


    /**
     * Sets the isAnonymous value for this CAMPassport.
     *
     * @param isAnonymous
     */
    public void setIsAnonymous(boolean isAnonymous) {
        this.isAnonymous = isAnonymous;
    }


    /**
     * Gets the logEnabled value for this CAMPassport.
     *
     * @return logEnabled
     */
    public boolean isLogEnabled() {
        return logEnabled;
    }


    /**
     * Sets the logEnabled value for this CAMPassport.
     *
     * @param logEnabled
     */
    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        // Returns false for null or any other class; the identity shortcut comes after this type
        // check.
        if (!(obj instanceof CAMPassport)) return false;
        CAMPassport other = (CAMPassport) obj;
        if (this == obj) return true;
        // A nested call made while this object is being compared returns true only for the
        // object currently being compared, so cycles between objects terminate.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Compares the five fields in order and stops at the first mismatch; id matches when both
        // are null or when the strings are equal.
        _equals = true &&
            this.canCallLogon == other.isCanCallLogon() &&
            this.generation == other.getGeneration() &&
            ((this.id==null && other.getId()==null) || 
             (this.id!=null &&
              this.id.equals(other.getId()))) &&
            this.isAnonymous == other.isIsAnonymous() &&
            this.logEnabled == other.isLogEnabled();
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        int _hashCode = 1;
        // Each boolean adds its Boolean hash, 1231 for true and 1237 for false, so all flags
        // false, generation 0 and id null give 1 + 1237 + 0 + 1237 + 1237 = 3712; setting
        // canCallLogon to true and generation to 5 gives 1 + 1231 + 5 + 1237 + 1237 = 3711.
        _hashCode += (isCanCallLogon() ? Boolean.TRUE : Boolean.FALSE).hashCode();
        // Adding generation uses int arithmetic, so values near Integer.MAX_VALUE wrap around to
        // negative totals without error.
        _hashCode += getGeneration();
        if (getId() != null) {
            _hashCode += getId().hashCode();
        }
        _hashCode += (isIsAnonymous() ? Boolean.TRUE : Boolean.FALSE).hashCode();
        _hashCode += (isLogEnabled() ? Boolean.TRUE : Boolean.FALSE).hashCode();
        // Reset so the next call computes the hash again; a reentrant call made during the sum
        // returns 0.
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(CAMPassport.class, true);

    static {
        // Declares the XML name that CAM's CAMPassport element refers to, then the five elements
        // in field order, all optional; only id may be nil.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "CAMPassport"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("canCallLogon");
        elemField.setXmlName(new javax.xml.namespace.QName("", "canCallLogon"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "boolean"));
        elemField.setMinOccurs(0);
        // Non-nillable because canCallLogon is a primitive; generation, isAnonymous and logEnabled
        // are declared the same way.
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("generation");
        elemField.setXmlName(new javax.xml.namespace.QName("", "generation"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "int"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("id");
        elemField.setXmlName(new javax.xml.namespace.QName("", "id"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("isAnonymous");
        elemField.setXmlName(new javax.xml.namespace.QName("", "isAnonymous"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "boolean"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("logEnabled");
        elemField.setXmlName(new javax.xml.namespace.QName("", "logEnabled"));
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
        // mechType is ignored; each call returns a new BeanSerializer over the shared typeDesc.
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
        // Reading side of getSerializer, using the same field metadata.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
