/*
 * Extends ParmValueItem, whose inclusive flag goes to the superclass constructor, with two
 * optional strings, display and use. equals requires the inherited comparison and both strings to
 * match. hashCode adds the hashes of whichever strings are present to the superclass hash, and
 * both methods are protected by a re-entry marker. Static metadata describes display and use as
 * unqualified, optional, nillable xsd:string elements so that Apache Axis bean serialization can
 * read and write the object.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The simpleParmValueItem type of the bus schema, a kind of parmValueItem.
 */
public class SimpleParmValueItem  extends com.norbevia.developer.schemas.bibus._3.ParmValueItem  implements java.io.Serializable {
    /**
     * Optional text; null is allowed and equals only another null.
     */
    private java.lang.String display;

    /**
     * Optional text handled like display; the two fields are compared and hashed independently.
     */
    private java.lang.String use;

    public SimpleParmValueItem() {
    }

    public SimpleParmValueItem(
           boolean inclusive,
           java.lang.String display,
           java.lang.String use) {
        super(
            inclusive);
        this.display = display;
        this.use = use;
    }


    /**
     * Gets the display value for this SimpleParmValueItem.
     *
     * @return display
     */
    public java.lang.String getDisplay() {
        return display;
    }


    /**
     * Sets the display value for this SimpleParmValueItem.
     *
     * @param display
     */
    public void setDisplay(java.lang.String display) {
        this.display = display;
    }


    /**
     * Gets the use value for this SimpleParmValueItem.
     *
     * @return use
     */
    public java.lang.String getUse() {
        return use;
    }


    /**
     * Sets the use value for this SimpleParmValueItem.
     *
     * @param use
     */
    public void setUse(java.lang.String use) {
        this.use = use;
    }

    /**
     * Set to the object under comparison for the duration of equals and reset afterwards.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof SimpleParmValueItem)) return false;
        SimpleParmValueItem other = (SimpleParmValueItem) obj;
        if (this == obj) return true;
        // A nested call made while this object is being compared returns true only for the
        // object currently being compared, so cycles between objects terminate.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Each field check passes when both sides are null or the strings are equal. So an item
        // with display "A" and use null matches only another item with display "A", use null and
        // equal inherited state.
        _equals = super.equals(obj) &&
            ((this.display==null && other.getDisplay()==null) || 
             (this.display!=null &&
              this.display.equals(other.getDisplay()))) &&
            ((this.use==null && other.getUse()==null) || 
             (this.use!=null &&
              this.use.equals(other.getUse())));
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // Worked example: display "x" and use null give super.hashCode() + "x".hashCode(), which
        // is super.hashCode() + 120; int addition wraps on overflow.
        int _hashCode = super.hashCode();
        if (getDisplay() != null) {
            _hashCode += getDisplay().hashCode();
        }
        if (getUse() != null) {
            _hashCode += getUse().hashCode();
        }
        // The flag must be cleared before returning, or every later call would return 0.
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(SimpleParmValueItem.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "simpleParmValueItem"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("display");
        elemField.setXmlName(new javax.xml.namespace.QName("", "display"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        // use is described the same way as display: an unqualified name, xsd:string, optional and
        // nillable.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("use");
        elemField.setXmlName(new javax.xml.namespace.QName("", "use"));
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
        // The bean serializer writes display and use from the field descriptors in typeDesc.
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
