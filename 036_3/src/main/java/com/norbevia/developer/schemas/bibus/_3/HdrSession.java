/*
 * Carries four optional arrays of cookie, environment, form-field and set-cookie variables, and
 * maps them to the hdrSession schema type as SOAP-encoded arrays. Unlike the sibling property
 * types, it has no parent class, so equals starts from true and hashCode from 1. equals requires
 * each pair of arrays to match element by element, while hashCode adds up the element hashes of
 * all four arrays. Both methods hold the object's lock and use per-instance flags to stop
 * recursion through cyclic references.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The hdrSession type of the bus schema.
 */
public class HdrSession   implements java.io.Serializable {
    /**
     * The four array fields are optional and nillable in the type description, so any of them may
     * be null. Each is held by reference, so the caller and this object share the same array.
     */
    private com.norbevia.developer.schemas.bibus._3.CookieVar[] cookieVars;

    private com.norbevia.developer.schemas.bibus._3.EnvironmentVar[] environmentVars;

    private com.norbevia.developer.schemas.bibus._3.FormFieldVar[] formFieldVars;

    private com.norbevia.developer.schemas.bibus._3.SetCookieVar[] setCookieVars;

    /**
     * Leaves all four arrays null; a bean deserializer fills them through the setters.
     */
    public HdrSession() {
    }

    /**
     * Stores the four arrays as given, in cookie, environment, form-field, set-cookie order,
     * without copying them.
     */
    public HdrSession(
           com.norbevia.developer.schemas.bibus._3.CookieVar[] cookieVars,
           com.norbevia.developer.schemas.bibus._3.EnvironmentVar[] environmentVars,
           com.norbevia.developer.schemas.bibus._3.FormFieldVar[] formFieldVars,
           com.norbevia.developer.schemas.bibus._3.SetCookieVar[] setCookieVars) {
        this.cookieVars = cookieVars;
        this.environmentVars = environmentVars;
        this.formFieldVars = formFieldVars;
        this.setCookieVars = setCookieVars;
    }


    /**
     * Gets the cookieVars value for this HdrSession.
     *
     * @return cookieVars
     */
    public com.norbevia.developer.schemas.bibus._3.CookieVar[] getCookieVars() {
        return cookieVars;
    }


    /**
     * Sets the cookieVars value for this HdrSession.
     *
     * @param cookieVars
     */
    public void setCookieVars(com.norbevia.developer.schemas.bibus._3.CookieVar[] cookieVars) {
        this.cookieVars = cookieVars;
    }


    /**
     * Gets the environmentVars value for this HdrSession.
     *
     * @return environmentVars
     */
    public com.norbevia.developer.schemas.bibus._3.EnvironmentVar[] getEnvironmentVars() {
        return environmentVars;
    }


    /**
     * Sets the environmentVars value for this HdrSession.
     *
     * @param environmentVars
     */
    public void setEnvironmentVars(com.norbevia.developer.schemas.bibus._3.EnvironmentVar[] environmentVars) {
        this.environmentVars = environmentVars;
    }


    /**
     * Gets the formFieldVars value for this HdrSession.
     *
     * @return formFieldVars
     */
    public com.norbevia.developer.schemas.bibus._3.FormFieldVar[] getFormFieldVars() {
        return formFieldVars;
    }


    /**
     * Sets the formFieldVars value for this HdrSession.
     *
     * @param formFieldVars
     */
    public void setFormFieldVars(com.norbevia.developer.schemas.bibus._3.FormFieldVar[] formFieldVars) {
        this.formFieldVars = formFieldVars;
    }


    /**
     * Gets the setCookieVars value for this HdrSession.
     *
     * @return setCookieVars
     */
    public com.norbevia.developer.schemas.bibus._3.SetCookieVar[] getSetCookieVars() {
        return setCookieVars;
    }


    /**
     * Sets the setCookieVars value for this HdrSession.
     *
     * @param setCookieVars
     */
    public void setSetCookieVars(com.norbevia.developer.schemas.bibus._3.SetCookieVar[] setCookieVars) {
        this.setCookieVars = setCookieVars;
    }

    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        // Rejects null and any object that is not an HdrSession before touching fields.
        if (!(obj instanceof HdrSession)) return false;
        HdrSession other = (HdrSession) obj;
        if (this == obj) return true;
        // A nested call made while this object is being compared returns true only for the
        // object currently being compared, so cycles between objects terminate.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        // Marks the comparison in progress; it is cleared on the normal return path only.
        __equalsCalc = obj;
        boolean _equals;
        // Each array pair must be both null or equal by Arrays.equals, in order and by element
        // equals. A null array and an empty one do not match: this.cookieVars null with other's
        // set to a zero-length array gives false.
        _equals = true &&
            ((this.cookieVars==null && other.getCookieVars()==null) || 
             (this.cookieVars!=null &&
              java.util.Arrays.equals(this.cookieVars, other.getCookieVars()))) &&
            ((this.environmentVars==null && other.getEnvironmentVars()==null) || 
             (this.environmentVars!=null &&
              java.util.Arrays.equals(this.environmentVars, other.getEnvironmentVars()))) &&
            ((this.formFieldVars==null && other.getFormFieldVars()==null) || 
             (this.formFieldVars!=null &&
              java.util.Arrays.equals(this.formFieldVars, other.getFormFieldVars()))) &&
            ((this.setCookieVars==null && other.getSetCookieVars()==null) || 
             (this.setCookieVars!=null &&
              java.util.Arrays.equals(this.setCookieVars, other.getSetCookieVars())));
        // Cleared so the next call does a full comparison; an exception from an element's equals
        // would skip this.
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            // A nested call reached through an element that refers back here returns 0 rather than
            // recursing.
            return 0;
        }
        __hashCodeCalc = true;
        // Starts at 1 because there is no parent hash to build on.
        int _hashCode = 1;
        // Each of the four loops adds element hashes into one running int sum, skipping null
        // elements and nested arrays. With two cookie variables hashing to 5 and 7 and the other
        // arrays null, the result is 1 + 5 + 7 = 13.
        if (getCookieVars() != null) {
            for (int i=0;
                 i<java.lang.reflect.Array.getLength(getCookieVars());
                 i++) {
                java.lang.Object obj = java.lang.reflect.Array.get(getCookieVars(), i);
                if (obj != null &&
                    !obj.getClass().isArray()) {
                    // Plain addition wraps on int overflow, and order is ignored, so reordered or
                    // swapped arrays can hash alike even when equals fails.
                    _hashCode += obj.hashCode();
                }
            }
        }
        // A null array and an empty array both add nothing, so they hash alike even though equals
        // tells them apart.
        if (getEnvironmentVars() != null) {
            for (int i=0;
                 i<java.lang.reflect.Array.getLength(getEnvironmentVars());
                 i++) {
                java.lang.Object obj = java.lang.reflect.Array.get(getEnvironmentVars(), i);
                if (obj != null &&
                    !obj.getClass().isArray()) {
                    _hashCode += obj.hashCode();
                }
            }
        }
        // Elements from all four arrays go into the same sum, so moving an element from one array
        // to another leaves the hash unchanged.
        if (getFormFieldVars() != null) {
            for (int i=0;
                 i<java.lang.reflect.Array.getLength(getFormFieldVars());
                 i++) {
                java.lang.Object obj = java.lang.reflect.Array.get(getFormFieldVars(), i);
                if (obj != null &&
                    !obj.getClass().isArray()) {
                    _hashCode += obj.hashCode();
                }
            }
        }
        // The last array, set-cookie variables, is added the same way as the other three.
        if (getSetCookieVars() != null) {
            for (int i=0;
                 i<java.lang.reflect.Array.getLength(getSetCookieVars());
                 i++) {
                java.lang.Object obj = java.lang.reflect.Array.get(getSetCookieVars(), i);
                if (obj != null &&
                    !obj.getClass().isArray()) {
                    _hashCode += obj.hashCode();
                }
            }
        }
        // Reset so that later calls compute a real hash.
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(HdrSession.class, true);

    static {
        // The four element descriptions follow in the same order as the fields.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "hdrSession"));
        // Each field gets an unqualified element name, the SOAP-encoded Array type, minOccurs 0
        // and nillable, so a null array may be left out or sent as nil.
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("cookieVars");
        elemField.setXmlName(new javax.xml.namespace.QName("", "cookieVars"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/encoding/", "Array"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        // A fresh descriptor for each field, so setting the next field's properties does not
        // change the one already added.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("environmentVars");
        elemField.setXmlName(new javax.xml.namespace.QName("", "environmentVars"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/encoding/", "Array"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("formFieldVars");
        elemField.setXmlName(new javax.xml.namespace.QName("", "formFieldVars"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/encoding/", "Array"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("setCookieVars");
        elemField.setXmlName(new javax.xml.namespace.QName("", "setCookieVars"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/encoding/", "Array"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
    }

    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        // The static description is built once and shared by every instance and both factories.
        return typeDesc;
    }

    /**
     * Get Custom Serializer
     */
    public static org.apache.axis.encoding.Serializer getSerializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // mechType is ignored; each call returns a new bean serializer built on the shared
        // typeDesc.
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
        // Mirrors the serializer, so the four array elements are read back under the same names
        // and types.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
