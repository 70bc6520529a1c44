/*
 * Carries a single userCapability property on top of the state inherited from UiClass, and
 * describes the whole bean to Apache Axis for XML mapping. Values arrive through the full
 * constructor or through the setters. The static block fills one shared TypeDesc when the class
 * loads, and getTypeDesc, getSerializer and getDeserializer then hand it out. equals and hashCode
 * combine the inherited result with userCapability, and each is guarded by a per-instance flag so
 * that a reference cycle back to this object ends instead of recursing.
 */
package com.norbevia.developer.schemas.bibus._3;

public class SecuredFunction  extends com.norbevia.developer.schemas.bibus._3.UiClass  implements java.io.Serializable {
    private com.norbevia.developer.schemas.bibus._3.UserCapabilityEnumProp userCapability;

    /**
     * Leaves userCapability and all inherited properties null; Axis bean deserialization creates
     * the object this way and then fills it through the setters.
     */
    public SecuredFunction() {
    }

    /**
     * The first 29 arguments go to UiClass unchanged and in order. Neighbours of one type, such as
     * owner and parent, or hidden, shown and viewed, can be swapped by mistake without a compile
     * error.
     */
    public SecuredFunction(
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
        this.userCapability = userCapability;
    }


    /**
     * Gets the userCapability value for this SecuredFunction.
     * 
     * @return userCapability
     */
    public com.norbevia.developer.schemas.bibus._3.UserCapabilityEnumProp getUserCapability() {
        // Returns the stored reference itself, so changing that object changes this bean's equals
        // and hashCode results.
        return userCapability;
    }


    /**
     * Sets the userCapability value for this SecuredFunction.
     * 
     * @param userCapability
     */
    public void setUserCapability(com.norbevia.developer.schemas.bibus._3.UserCapabilityEnumProp userCapability) {
        this.userCapability = userCapability;
    }

    /**
     * Non-null only while equals runs on this instance, when it holds the object being compared; a
     * re-entrant call sees it and stops.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        // A null argument fails the instanceof test and returns false here, as does any object
        // that is not a SecuredFunction.
        if (!(obj instanceof SecuredFunction)) return false;
        SecuredFunction other = (SecuredFunction) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        // Re-entered through a cycle: answer true only if obj is the very object already under
        // comparison, rather than recursing again.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Two null values count as equal, and a null here against a non-null there is unequal;
        // otherwise userCapability's own equals decides.
        _equals = super.equals(obj) && 
            ((this.userCapability==null && other.getUserCapability()==null) || 
             (this.userCapability!=null &&
              this.userCapability.equals(other.getUserCapability())));
        // Cleared so the next outside call compares in full.
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // Adds each non-null property hash to UiClass's hash with wrapping int addition. Example:
        // an inherited hash of 40 plus a userCapability hash of 7 gives 47, while a null
        // userCapability leaves 40.
        int _hashCode = super.hashCode();
        if (getUserCapability() != null) {
            _hashCode += getUserCapability().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(SecuredFunction.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "securedFunction"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("userCapability");
        elemField.setXmlName(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "userCapability"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "userCapabilityEnumProp"));
        // minOccurs 0 lets the element be absent from the XML; nillable false means it is not sent
        // as an explicit nil.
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
        // mechType is ignored; each call builds a new BeanSerializer for the given Java and XML
        // types over the shared typeDesc.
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
        // Like getSerializer: a fresh BeanDeserializer per call, driven by the same typeDesc and
        // relying on the no-argument constructor and the setters.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
