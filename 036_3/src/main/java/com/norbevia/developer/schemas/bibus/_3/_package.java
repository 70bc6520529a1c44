/*
 * Represents the bus schema's package object, a UiClass that adds one property listing the user
 * capabilities in effect. The long constructor forwards 29 inherited properties to UiClass and
 * keeps only effectiveUserCapabilities itself. equals and hashCode defer to UiClass for the
 * inherited properties and then fold in effectiveUserCapabilities, whose own equals and hashCode
 * compare and hash its capability array. The static TypeDesc maps the Java class to the XML type
 * named package and lists only the field declared here, for use by the Axis bean serializer and
 * deserializer.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The package type of the bus schema, a kind of uiClass.
 */
public class _package  extends com.norbevia.developer.schemas.bibus._3.UiClass  implements java.io.Serializable {
    /**
     * This is null when the element is absent or nil in the message; otherwise it is a property
     * object whose value array holds the capabilities.
     */
    private com.norbevia.developer.schemas.bibus._3.UserCapabilityEnumArrayProp effectiveUserCapabilities;

    /**
     * The bean deserializer creates the object through this no-argument constructor and fills each
     * property through its setter.
     */
    public _package() {
    }

    public _package(
           com.norbevia.developer.schemas.bibus._3.AncestorInfoArrayProp ancestors,
           com.norbevia.developer.schemas.bibus._3.DateTimeProp creationTime,
           com.norbevia.developer.schemas.bibus._3.TokenProp defaultName,
           com.norbevia.developer.schemas.bibus._3.BooleanProp disabled,
           com.norbevia.developer.schemas.bibus._3.AnyTypeProp extensions,
           com.norbevia.developer.schemas.bibus._3.BooleanProp hasChildren,
           com.norbevia.developer.schemas.bibus._3.DateTimeProp modificationTime,
           com.norbevia.developer.schemas.bibus._3.MultilingualTokenProp name,
           com.norbevia.developer.schemas.bibus._3.ClassEnumProp objectClass,
           com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp owner,
           com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp parent,
           com.norbevia.developer.schemas.bibus._3.NmtokenArrayProp permissions,
           com.norbevia.developer.schemas.bibus._3.PolicyArrayProp policies,
           com.norbevia.developer.schemas.bibus._3.NonNegativeIntegerProp position,
           com.norbevia.developer.schemas.bibus._3.StringProp searchPath,
           com.norbevia.developer.schemas.bibus._3.StringProp searchPathForURL,
           com.norbevia.developer.schemas.bibus._3.GuidProp storeID,
           com.norbevia.developer.schemas.bibus._3.StringProp tenantID,
           com.norbevia.developer.schemas.bibus._3.NmtokenProp usage,
           com.norbevia.developer.schemas.bibus._3.PositiveIntegerProp version,
           com.norbevia.developer.schemas.bibus._3.StringProp defaultDescription,
           com.norbevia.developer.schemas.bibus._3.StringProp defaultScreenTip,
           com.norbevia.developer.schemas.bibus._3.MultilingualStringProp description,
           com.norbevia.developer.schemas.bibus._3.NonNegativeIntegerProp displaySequence,
           com.norbevia.developer.schemas.bibus._3.BooleanProp hidden,
           com.norbevia.developer.schemas.bibus._3.AnyURIProp iconURI,
           com.norbevia.developer.schemas.bibus._3.MultilingualStringProp screenTip,
           com.norbevia.developer.schemas.bibus._3.BooleanProp shown,
           com.norbevia.developer.schemas.bibus._3.BooleanProp viewed,
           com.norbevia.developer.schemas.bibus._3.UserCapabilityEnumArrayProp effectiveUserCapabilities) {
        // The arguments are positional, so they must stay in the same order as UiClass's
        // constructor parameters. Swapping two of the same type, such as searchPath and
        // searchPathForURL (both StringProp), would still compile but would store each value in
        // the other's field.
        super(
            ancestors,
            creationTime,
            defaultName,
            disabled,
            extensions,
            hasChildren,
            modificationTime,
            name,
            objectClass,
            owner,
            parent,
            permissions,
            policies,
            position,
            searchPath,
            searchPathForURL,
            storeID,
            tenantID,
            usage,
            version,
            defaultDescription,
            defaultScreenTip,
            description,
            displaySequence,
            hidden,
            iconURI,
            screenTip,
            shown,
            viewed);
        // This is the only field set here; it is stored by reference and may be null.
        this.effectiveUserCapabilities = effectiveUserCapabilities;
    }


    /**
     * Gets the effectiveUserCapabilities value for this _package.
     *
     * @return effectiveUserCapabilities
     */
    public com.norbevia.developer.schemas.bibus._3.UserCapabilityEnumArrayProp getEffectiveUserCapabilities() {
        return effectiveUserCapabilities;
    }


    /**
     * Sets the effectiveUserCapabilities value for this _package.
     *
     * @param effectiveUserCapabilities
     */
    public void setEffectiveUserCapabilities(com.norbevia.developer.schemas.bibus._3.UserCapabilityEnumArrayProp effectiveUserCapabilities) {
        this.effectiveUserCapabilities = effectiveUserCapabilities;
    }

    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof _package)) return false;
        _package other = (_package) obj;
        if (this == obj) return true;
        // A nested call made while this object is being compared returns true only for the
        // object currently being compared, so cycles between objects terminate.
        if (__equalsCalc != null) {
            // During a comparison already running on this instance, a nested call answers true
            // only for that same other object.
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // UiClass's equals runs first. Only if it passes is effectiveUserCapabilities compared
        // through UserCapabilityEnumArrayProp.equals, which checks that property's BaseProp part
        // and then its array.
        _equals = super.equals(obj) &&
            ((this.effectiveUserCapabilities==null && other.getEffectiveUserCapabilities()==null) || 
             (this.effectiveUserCapabilities!=null &&
              this.effectiveUserCapabilities.equals(other.getEffectiveUserCapabilities())));
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            // A nested hashCode call on this instance while hashing is under way returns 0.
            return 0;
        }
        __hashCodeCalc = true;
        // Adds the property's hash to UiClass's hash. That property hash is its BaseProp hash plus
        // the sum of its element hashes, and a null property adds nothing.
        int _hashCode = super.hashCode();
        if (getEffectiveUserCapabilities() != null) {
            _hashCode += getEffectiveUserCapabilities().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(_package.class, true);

    static {
        // The Java class carries a leading underscore because package is a reserved word in Java,
        // while the XML type name stays package.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "package"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("effectiveUserCapabilities");
        elemField.setXmlName(new javax.xml.namespace.QName("", "effectiveUserCapabilities"));
        // The element is typed userCapabilityEnumArrayProp, the same XML type that
        // UserCapabilityEnumArrayProp's own TypeDesc declares.
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "userCapabilityEnumArrayProp"));
        elemField.setMinOccurs(0);
        // minOccurs 0 and nillable true let a message omit the property or send it as nil, and
        // either way the field is left null.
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
        // mechType is not used; each call builds a new bean serializer over the shared static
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
        // Each call returns a new bean deserializer that reads elements into a _package by using
        // typeDesc.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
