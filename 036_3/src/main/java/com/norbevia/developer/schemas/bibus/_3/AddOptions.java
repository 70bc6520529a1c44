/*
 * Holds two optional settings, an array of PropEnum values and one UpdateActionEnum, as a
 * serializable bean that Apache Axis maps to and from the addOptions XML type. Values enter
 * through either constructor or the setters and leave through the getters. equals and hashCode
 * work field by field, and each keeps a per-instance flag so that re-entrant calls through cyclic
 * object graphs stop instead of recursing. A static TypeDesc, filled once at class load, describes
 * both elements, and the two factory methods bind new bean codecs to that shared descriptor.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The addOptions type of the bus schema.
 */
public class AddOptions   implements java.io.Serializable {
    /**
     * The array reference is kept as passed, so later changes to its elements show through; equals
     * tells a null array from an empty one, though neither adds anything to hashCode.
     */
    private com.norbevia.developer.schemas.bibus._3.PropEnum[] returnProperties;

    private com.norbevia.developer.schemas.bibus._3.UpdateActionEnum updateAction;

    public AddOptions() {
    }

    /**
     * Stores both references without checks, so either may be null.
     */
    public AddOptions(
           com.norbevia.developer.schemas.bibus._3.PropEnum[] returnProperties,
           com.norbevia.developer.schemas.bibus._3.UpdateActionEnum updateAction) {
        this.returnProperties = returnProperties;
        this.updateAction = updateAction;
    }


    /**
     * Gets the returnProperties value for this AddOptions.
     *
     * @return returnProperties
     */
    public com.norbevia.developer.schemas.bibus._3.PropEnum[] getReturnProperties() {
        return returnProperties;
    }


    /**
     * Sets the returnProperties value for this AddOptions.
     *
     * @param returnProperties
     */
    public void setReturnProperties(com.norbevia.developer.schemas.bibus._3.PropEnum[] returnProperties) {
        this.returnProperties = returnProperties;
    }


    /**
     * Gets the updateAction value for this AddOptions.
     *
     * @return updateAction
     */
    public com.norbevia.developer.schemas.bibus._3.UpdateActionEnum getUpdateAction() {
        return updateAction;
    }


    /**
     * Sets the updateAction value for this AddOptions.
     *
     * @param updateAction
     */
    public void setUpdateAction(com.norbevia.developer.schemas.bibus._3.UpdateActionEnum updateAction) {
        this.updateAction = updateAction;
    }

    /**
     * Holds the object under comparison while equals runs on this instance, and null otherwise.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        // The type test comes before the identity test, so equals(null) is false; only obj is
        // type-checked, so a subclass instance can also compare equal.
        if (!(obj instanceof AddOptions)) return false;
        AddOptions other = (AddOptions) obj;
        if (this == obj) return true;
        // A nested call made while this object is being compared returns true only for the
        // object currently being compared, so cycles between objects terminate.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // A field matches when null on both sides or equal by value, so null against non-null
        // gives false; Arrays.equals needs equal length and equal elements in order, so [A, B]
        // against [B, A] is false.
        _equals = true &&
            ((this.returnProperties==null && other.getReturnProperties()==null) || 
             (this.returnProperties!=null &&
              java.util.Arrays.equals(this.returnProperties, other.getReturnProperties()))) &&
            ((this.updateAction==null && other.getUpdateAction()==null) || 
             (this.updateAction!=null &&
              this.updateAction.equals(other.getUpdateAction())));
        __equalsCalc = null;
        return _equals;
    }

    /**
     * True while hashCode runs here, so a re-entrant call returns 0.
     */
    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // Elements hashing to 10 and 20 plus an updateAction hashing to 5 give 1 + 10 + 20 + 5 =
        // 36; the sum wraps on int overflow and ignores element order, which still agrees with
        // equals.
        int _hashCode = 1;
        if (getReturnProperties() != null) {
            for (int i=0;
                 i<java.lang.reflect.Array.getLength(getReturnProperties());
                 i++) {
                java.lang.Object obj = java.lang.reflect.Array.get(getReturnProperties(), i);
                // Null elements and nested arrays add nothing.
                if (obj != null &&
                    !obj.getClass().isArray()) {
                    _hashCode += obj.hashCode();
                }
            }
        }
        if (getUpdateAction() != null) {
            _hashCode += getUpdateAction().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(AddOptions.class, true);

    static {
        // Runs once at class load, before any codec reads typeDesc; each ElementDesc links a Java
        // field name to an unqualified element and its XML type.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "addOptions"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("returnProperties");
        elemField.setXmlName(new javax.xml.namespace.QName("", "returnProperties"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/encoding/", "Array"));
        // Minimum occurrence 0 with nillable set lets the element be omitted or sent as nil.
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("updateAction");
        elemField.setXmlName(new javax.xml.namespace.QName("", "updateAction"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "updateActionEnum"));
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
        // mechType is not read; each call wraps the same static typeDesc in a new serializer, as
        // getDeserializer does for reading.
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
