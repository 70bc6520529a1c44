/*
 * Adds one value, a user capability, to the UI object properties inherited from UiClass, in a
 * serializable bean that Apache Axis maps to the XML type securedFeature. equals and hashCode fold
 * this single field into the inherited results behind per-instance re-entry guards. A static
 * TypeDesc built at class load describes the field for the bean serializer and deserializer
 * factories.
 */
package com.norbevia.developer.schemas.bibus._3;

public class SecuredFeature  extends com.norbevia.developer.schemas.bibus._3.UiClass  implements java.io.Serializable {
    /**
     * Null until set; the type description marks it optional, so a missing value is normal.
     */
    private com.norbevia.developer.schemas.bibus._3.UserCapabilityEnumProp userCapability;

    /**
     * Leaves userCapability null, ready for setter-based filling or bean deserialization.
     */
    public SecuredFeature() {
    }

    public SecuredFeature(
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
           com.norbevia.developer.schemas.bibus._3.UserCapabilityEnumProp userCapability) {
        // Forwards the first 29 of the 30 arguments to the superclass, in its parameter order,
        // before this class sets its own field.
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
        // Stored as passed, with no copy and no null check.
        this.userCapability = userCapability;
    }


    /**
     * Gets the userCapability value for this SecuredFeature.
     */
    public com.norbevia.developer.schemas.bibus._3.UserCapabilityEnumProp getUserCapability() {
        return userCapability;
    }


    /**
     * Sets the userCapability value for this SecuredFeature.
     */
    public void setUserCapability(com.norbevia.developer.schemas.bibus._3.UserCapabilityEnumProp userCapability) {
        this.userCapability = userCapability;
    }

    /**
     * Holds the object being compared while equals runs on this instance, and is null otherwise.
     * Synchronized access keeps one call's marker from leaking into another thread's call.
     */
    private Object __equalsCalc = null;
    public synchronized boolean equals(Object obj) {
        if (!(obj instanceof SecuredFeature)) return false;
        SecuredFeature other = (SecuredFeature) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        // A nested comparison that reaches this instance again returns by identity with the outer
        // call's object, ending any loop.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Equal when the inherited check passes and userCapability is either null on both sides or
        // equal by its own equals. If this side is null and the other is not, the result is false.
        _equals = super.equals(obj) && 
            ((this.userCapability==null && other.getUserCapability()==null) || 
             (this.userCapability!=null &&
              this.userCapability.equals(other.getUserCapability())));
        // Cleared so that the next call is not mistaken for a nested one.
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        // Re-entry during a hash on this instance yields 0, so a cycle adds nothing.
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // Example: an inherited hash of 12 plus a userCapability hash of 30 gives 42; with
        // userCapability null it stays 12.
        int _hashCode = super.hashCode();
        if (getUserCapability() != null) {
            _hashCode += getUserCapability().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(SecuredFeature.class, true);

    static {
        // Binds the class to the XML type securedFeature and registers its one own element.
        // Inherited fields are looked up through the parent's description because typeDesc was
        // created with true.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "securedFeature"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("userCapability");
        // The element uses the schema type userCapabilityEnumProp, is optional and cannot be sent
        // as an explicit nil.
        elemField.setXmlName(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "userCapability"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "userCapabilityEnumProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
    }

    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        // Returns the shared instance itself rather than a copy.
        return typeDesc;
    }

    /**
     * Get Custom Serializer
     */
    public static org.apache.axis.encoding.Serializer getSerializer(
           String mechType, 
           Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // mechType is unused; each call builds a fresh BeanSerializer around the shared typeDesc.
        return 
          new org.apache.axis.encoding.ser.BeanSerializer(
            _javaType, _xmlType, typeDesc);
    }

    /**
     * Get Custom Deserializer
     */
    public static org.apache.axis.encoding.Deserializer getDeserializer(
           String mechType, 
           Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // Builds a matching BeanDeserializer, so both directions share one field mapping.
        return 
          new org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
