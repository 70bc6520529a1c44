/*
 * Groups seven optional properties, among them identity, profileRole and userCapabilities, on top
 * of the state inherited from BaseClass, and describes them to Apache Axis for XML mapping.
 * Objects are filled through the full constructor or through the setters. The static block builds
 * one shared TypeDesc at class load, and the static serializer and deserializer factories reuse it
 * on every call. equals compares the inherited state and then each added property null-safely, and
 * hashCode sums their hashes; both use per-instance flags so that a reference cycle back to the
 * same object stops the recursion.
 */
package com.norbevia.developer.schemas.bibus._3;

public class Session  extends com.norbevia.developer.schemas.bibus._3.BaseClass  implements java.io.Serializable {
    /**
     * Maps to the effectiveGlobalParameters element of XML type parameterValueArrayProp; it may be
     * null, which both equals and hashCode accept.
     */
    private com.norbevia.developer.schemas.bibus._3.ParameterValueArrayProp effectiveGlobalParameters;

    /**
     * Maps to the extendedUserCapabilities element of schema type nmtokenArrayProp; null is
     * allowed.
     */
    private com.norbevia.developer.schemas.bibus._3.NmtokenArrayProp extendedUserCapabilities;

    private com.norbevia.developer.schemas.bibus._3.OptionArrayProp groupAndRoleSettings;

    /**
     * identity and profileRole share the type BaseClassArrayProp, so the compiler cannot catch
     * them being passed or set the wrong way round.
     */
    private com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp identity;

    private com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp profileRole;

    /**
     * Its schema type is userCapabilityEnumArrayProp, while extendedUserCapabilities uses
     * nmtokenArrayProp.
     */
    private com.norbevia.developer.schemas.bibus._3.UserCapabilityEnumArrayProp userCapabilities;

    private com.norbevia.developer.schemas.bibus._3.AnyTypeProp userProfileSettings;

    /**
     * Leaves every property null; Axis bean deserialization builds the object this way before
     * calling the setters.
     */
    public Session() {
    }

    /**
     * The first 20 arguments are passed to BaseClass unchanged and in order, and the last seven
     * are stored here. Same-typed neighbours, such as owner and parent, searchPath,
     * searchPathForURL and tenantID, or identity and profileRole, compile just as well when
     * swapped.
     */
    public Session(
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
           com.norbevia.developer.schemas.bibus._3.ParameterValueArrayProp effectiveGlobalParameters,
           com.norbevia.developer.schemas.bibus._3.NmtokenArrayProp extendedUserCapabilities,
           com.norbevia.developer.schemas.bibus._3.OptionArrayProp groupAndRoleSettings,
           com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp identity,
           com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp profileRole,
           com.norbevia.developer.schemas.bibus._3.UserCapabilityEnumArrayProp userCapabilities,
           com.norbevia.developer.schemas.bibus._3.AnyTypeProp userProfileSettings) {
        // The super call must come first, and the order of its 20 arguments must match the
        // BaseClass constructor's parameter order, which the types alone only partly enforce.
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
            version);
        // Each assignment keeps the caller's reference, null included, so later changes to those
        // objects show through this Session.
        this.effectiveGlobalParameters = effectiveGlobalParameters;
        this.extendedUserCapabilities = extendedUserCapabilities;
        this.groupAndRoleSettings = groupAndRoleSettings;
        this.identity = identity;
        this.profileRole = profileRole;
        this.userCapabilities = userCapabilities;
        this.userProfileSettings = userProfileSettings;
    }


    /**
     * Gets the effectiveGlobalParameters value for this Session.
     * 
     * @return effectiveGlobalParameters
     */
    public com.norbevia.developer.schemas.bibus._3.ParameterValueArrayProp getEffectiveGlobalParameters() {
        // Returns the stored reference itself; mutating it alters this Session's equals and
        // hashCode results.
        return effectiveGlobalParameters;
    }


    /**
     * Sets the effectiveGlobalParameters value for this Session.
     * 
     * @param effectiveGlobalParameters
     */
    public void setEffectiveGlobalParameters(com.norbevia.developer.schemas.bibus._3.ParameterValueArrayProp effectiveGlobalParameters) {
        // Replaces the reference without copying or checking. Null is accepted: two Sessions that
        // both hold null here compare equal on this property, and it adds nothing to hashCode.
        this.effectiveGlobalParameters = effectiveGlobalParameters;
    }


    /**
     * Gets the extendedUserCapabilities value for this Session.
     * 
     * @return extendedUserCapabilities
     */
    public com.norbevia.developer.schemas.bibus._3.NmtokenArrayProp getExtendedUserCapabilities() {
        return extendedUserCapabilities;
    }


    /**
     * Sets the extendedUserCapabilities value for this Session.
     * 
     * @param extendedUserCapabilities
     */
    public void setExtendedUserCapabilities(com.norbevia.developer.schemas.bibus._3.NmtokenArrayProp extendedUserCapabilities) {
        this.extendedUserCapabilities = extendedUserCapabilities;
    }


    /**
     * Gets the groupAndRoleSettings value for this Session.
     * 
     * @return groupAndRoleSettings
     */
    public com.norbevia.developer.schemas.bibus._3.OptionArrayProp getGroupAndRoleSettings() {
        return groupAndRoleSettings;
    }


    /**
     * Sets the groupAndRoleSettings value for this Session.
     * 
     * @param groupAndRoleSettings
     */
    public void setGroupAndRoleSettings(com.norbevia.developer.schemas.bibus._3.OptionArrayProp groupAndRoleSettings) {
        this.groupAndRoleSettings = groupAndRoleSettings;
    }


    /**
     * Gets the identity value for this Session.
     * 
     * @return identity
     */
    public com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp getIdentity() {
        return identity;
    }


    /**
     * Sets the identity value for this Session.
     * 
     * @param identity
     */
    public void setIdentity(com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp identity) {
        this.identity = identity;
    }


    /**
     * Gets the profileRole value for this Session.
     * 
     * @return profileRole
     */
    public com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp getProfileRole() {
        return profileRole;
    }


    /**
     * Sets the profileRole value for this Session.
     * 
     * @param profileRole
     */
    public void setProfileRole(com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp profileRole) {
        this.profileRole = profileRole;
    }


    /**
     * Gets the userCapabilities value for this Session.
     * 
     * @return userCapabilities
     */
    public com.norbevia.developer.schemas.bibus._3.UserCapabilityEnumArrayProp getUserCapabilities() {
        return userCapabilities;
    }


    /**
     * Sets the userCapabilities value for this Session.
     * 
     * @param userCapabilities
     */
    public void setUserCapabilities(com.norbevia.developer.schemas.bibus._3.UserCapabilityEnumArrayProp userCapabilities) {
        this.userCapabilities = userCapabilities;
    }


    /**
     * Gets the userProfileSettings value for this Session.
     * 
     * @return userProfileSettings
     */
    public com.norbevia.developer.schemas.bibus._3.AnyTypeProp getUserProfileSettings() {
        return userProfileSettings;
    }


    /**
     * Sets the userProfileSettings value for this Session.
     * 
     * @param userProfileSettings
     */
    public void setUserProfileSettings(com.norbevia.developer.schemas.bibus._3.AnyTypeProp userProfileSettings) {
        this.userProfileSettings = userProfileSettings;
    }

    /**
     * Holds the object under comparison while equals runs on this instance, and null otherwise; it
     * is the marker that lets a cyclic comparison end.
     */
    private java.lang.Object __equalsCalc = null;
    /**
     * Synchronized so that concurrent calls on one instance cannot overwrite each other's
     * __equalsCalc marker.
     */
    public synchronized boolean equals(java.lang.Object obj) {
        // Null and non-Session arguments are rejected here by the instanceof test.
        if (!(obj instanceof Session)) return false;
        Session other = (Session) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        // Re-entry from a nested property comparison that loops back: return true only for the
        // same object that is already being compared.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Short-circuit chain: the inherited properties first, then the seven added ones in
        // declaration order. Each pair is equal when both are null or when this side's equals
        // accepts the other's value. Example: if identity differs, profileRole, userCapabilities
        // and userProfileSettings are never compared.
        _equals = super.equals(obj) && 
            ((this.effectiveGlobalParameters==null && other.getEffectiveGlobalParameters()==null) || 
             (this.effectiveGlobalParameters!=null &&
              this.effectiveGlobalParameters.equals(other.getEffectiveGlobalParameters()))) &&
            ((this.extendedUserCapabilities==null && other.getExtendedUserCapabilities()==null) || 
             (this.extendedUserCapabilities!=null &&
              this.extendedUserCapabilities.equals(other.getExtendedUserCapabilities()))) &&
            ((this.groupAndRoleSettings==null && other.getGroupAndRoleSettings()==null) || 
             (this.groupAndRoleSettings!=null &&
              this.groupAndRoleSettings.equals(other.getGroupAndRoleSettings()))) &&
            ((this.identity==null && other.getIdentity()==null) || 
             (this.identity!=null &&
              this.identity.equals(other.getIdentity()))) &&
            ((this.profileRole==null && other.getProfileRole()==null) || 
             (this.profileRole!=null &&
              this.profileRole.equals(other.getProfileRole()))) &&
            ((this.userCapabilities==null && other.getUserCapabilities()==null) || 
             (this.userCapabilities!=null &&
              this.userCapabilities.equals(other.getUserCapabilities()))) &&
            ((this.userProfileSettings==null && other.getUserProfileSettings()==null) || 
             (this.userProfileSettings!=null &&
              this.userProfileSettings.equals(other.getUserProfileSettings())));
        // Reset so that later calls on this instance do a full comparison.
        __equalsCalc = null;
        return _equals;
    }

    /**
     * True only while hashCode runs on this instance; a call that loops back returns 0 instead of
     * recursing.
     */
    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // Sums BaseClass's hash and the hash of every non-null added property with wrapping int
        // addition. Example: inherited 100, identity 3 and userCapabilities 5, with the rest null,
        // gives 108. Because the sum ignores which field a hash came from, two Sessions with their
        // identity and profileRole values exchanged get the same hash while equals calls them
        // different.
        int _hashCode = super.hashCode();
        // Each null check skips an absent property, so a Session with all seven unset hashes the
        // same as its inherited part alone.
        if (getEffectiveGlobalParameters() != null) {
            _hashCode += getEffectiveGlobalParameters().hashCode();
        }
        if (getExtendedUserCapabilities() != null) {
            _hashCode += getExtendedUserCapabilities().hashCode();
        }
        if (getGroupAndRoleSettings() != null) {
            _hashCode += getGroupAndRoleSettings().hashCode();
        }
        if (getIdentity() != null) {
            _hashCode += getIdentity().hashCode();
        }
        if (getProfileRole() != null) {
            _hashCode += getProfileRole().hashCode();
        }
        if (getUserCapabilities() != null) {
            _hashCode += getUserCapabilities().hashCode();
        }
        if (getUserProfileSettings() != null) {
            _hashCode += getUserProfileSettings().hashCode();
        }
        // Cleared so the next outside call computes the full sum again.
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(Session.class, true);

    static {
        // Registers the XML type this bean maps to; the descriptors below then add one element per
        // added property, in the order listed.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "session"));
        // A new ElementDesc is made for each field before it is configured, so one field's
        // settings never touch a descriptor already added.
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        // The field name must match the bean property exposed by getEffectiveGlobalParameters and
        // setEffectiveGlobalParameters, while the QName sets the element tag and its schema type.
        elemField.setFieldName("effectiveGlobalParameters");
        elemField.setXmlName(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "effectiveGlobalParameters"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "parameterValueArrayProp"));
        // Every added property is marked minOccurs 0 and not nillable: it may be missing from the
        // XML but is never sent as an explicit nil.
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        // Each following block repeats the same pattern for the next property. Keeping the field
        // name, element name and schema type aligned with the matching getter and setter is what
        // lets Axis read and write that property.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("extendedUserCapabilities");
        elemField.setXmlName(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "extendedUserCapabilities"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "nmtokenArrayProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("groupAndRoleSettings");
        elemField.setXmlName(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "groupAndRoleSettings"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "optionArrayProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("identity");
        elemField.setXmlName(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "identity"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "baseClassArrayProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("profileRole");
        elemField.setXmlName(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "profileRole"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "baseClassArrayProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("userCapabilities");
        elemField.setXmlName(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "userCapabilities"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "userCapabilityEnumArrayProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("userProfileSettings");
        elemField.setXmlName(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "userProfileSettings"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "anyTypeProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
    }

    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        // Returns the shared instance built in the static block, not a copy, so changes to it
        // affect every later serializer and deserializer.
        return typeDesc;
    }

    /**
     * Get Custom Serializer
     */
    public static org.apache.axis.encoding.Serializer getSerializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // mechType is not used; each call wraps the given Java and XML types and the shared
        // typeDesc in a new BeanSerializer.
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
        // Counterpart of getSerializer: a new BeanDeserializer per call over the same typeDesc,
        // which depends on the no-argument constructor and the setters.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
