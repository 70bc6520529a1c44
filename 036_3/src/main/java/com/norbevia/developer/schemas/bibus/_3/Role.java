/*
 * Carries eight role values on top of the UI object properties it inherits from UiClass: three
 * BaseClassArrayProp member fields, governors, options, a rank, routing hints and profile
 * settings. It is a serializable bean that Apache Axis maps to and from the XML type role. Values
 * come in through the full constructor or the setters and are read back through the getters.
 * equals and hashCode add these eight fields to the inherited result, and each uses a per-instance
 * flag that ends a call looping back into the same object. A static TypeDesc, filled once at class
 * load, describes every element as optional and non-nillable, and both serializer factories build
 * on it.
 */
package com.norbevia.developer.schemas.bibus._3;

public class Role  extends com.norbevia.developer.schemas.bibus._3.UiClass  implements java.io.Serializable {
    /**
     * Every field holds a wrapper object rather than a bare value and starts as null. The type
     * description marks each one optional, so null is an ordinary state that equals and hashCode
     * both handle.
     */
    private com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp distributionMembers;

    private com.norbevia.developer.schemas.bibus._3.GovernorArrayProp governors;

    /**
     * members, distributionMembers and securityMembers share the type BaseClassArrayProp, so
     * passing them to the constructor in the wrong order compiles without warning and puts values
     * in the wrong fields.
     */
    private com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp members;

    private com.norbevia.developer.schemas.bibus._3.OptionArrayProp options;

    private com.norbevia.developer.schemas.bibus._3.IntProp profileRank;

    private com.norbevia.developer.schemas.bibus._3.StringArrayProp routingHints;

    private com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp securityMembers;

    private com.norbevia.developer.schemas.bibus._3.AnyTypeProp userProfileSettings;

    /**
     * Leaves the eight fields here at null so they can be filled one by one through setters. A
     * bean-style deserializer needs such a public no-argument constructor to create the instance.
     */
    public Role() {
    }

    /**
     * Takes 37 arguments: the 29 inherited UI properties in the superclass order, then the eight
     * role values in field order.
     */
    public Role(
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
           com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp distributionMembers,
           com.norbevia.developer.schemas.bibus._3.GovernorArrayProp governors,
           com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp members,
           com.norbevia.developer.schemas.bibus._3.OptionArrayProp options,
           com.norbevia.developer.schemas.bibus._3.IntProp profileRank,
           com.norbevia.developer.schemas.bibus._3.StringArrayProp routingHints,
           com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp securityMembers,
           com.norbevia.developer.schemas.bibus._3.AnyTypeProp userProfileSettings) {
        // Java requires the super call first, so the inherited properties are set before any field
        // of this class. The argument list must keep the superclass's parameter order, since
        // neighbours often share a type, for example the two DateTimeProp values creationTime and
        // modificationTime.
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
        // References are stored as passed, with no copy or null check, so a null argument leaves
        // that element unset.
        this.distributionMembers = distributionMembers;
        this.governors = governors;
        this.members = members;
        this.options = options;
        this.profileRank = profileRank;
        this.routingHints = routingHints;
        this.securityMembers = securityMembers;
        this.userProfileSettings = userProfileSettings;
    }


    /**
     * Gets the distributionMembers value for this Role.
     */
    public com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp getDistributionMembers() {
        return distributionMembers;
    }


    /**
     * Sets the distributionMembers value for this Role.
     */
    public void setDistributionMembers(com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp distributionMembers) {
        // Setters replace the reference without validation. The property names behind these getter
        // and setter pairs must match the field names in the type description below, or the bean
        // serializer cannot pair an XML element with its property.
        this.distributionMembers = distributionMembers;
    }


    /**
     * Gets the governors value for this Role.
     */
    public com.norbevia.developer.schemas.bibus._3.GovernorArrayProp getGovernors() {
        return governors;
    }


    /**
     * Sets the governors value for this Role.
     */
    public void setGovernors(com.norbevia.developer.schemas.bibus._3.GovernorArrayProp governors) {
        this.governors = governors;
    }


    /**
     * Gets the members value for this Role.
     */
    public com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp getMembers() {
        return members;
    }


    /**
     * Sets the members value for this Role.
     */
    public void setMembers(com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp members) {
        this.members = members;
    }


    /**
     * Gets the options value for this Role.
     */
    public com.norbevia.developer.schemas.bibus._3.OptionArrayProp getOptions() {
        return options;
    }


    /**
     * Sets the options value for this Role.
     */
    public void setOptions(com.norbevia.developer.schemas.bibus._3.OptionArrayProp options) {
        this.options = options;
    }


    /**
     * Gets the profileRank value for this Role.
     */
    public com.norbevia.developer.schemas.bibus._3.IntProp getProfileRank() {
        return profileRank;
    }


    /**
     * Sets the profileRank value for this Role.
     */
    public void setProfileRank(com.norbevia.developer.schemas.bibus._3.IntProp profileRank) {
        this.profileRank = profileRank;
    }


    /**
     * Gets the routingHints value for this Role.
     */
    public com.norbevia.developer.schemas.bibus._3.StringArrayProp getRoutingHints() {
        return routingHints;
    }


    /**
     * Sets the routingHints value for this Role.
     */
    public void setRoutingHints(com.norbevia.developer.schemas.bibus._3.StringArrayProp routingHints) {
        this.routingHints = routingHints;
    }


    /**
     * Gets the securityMembers value for this Role.
     */
    public com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp getSecurityMembers() {
        return securityMembers;
    }


    /**
     * Sets the securityMembers value for this Role.
     */
    public void setSecurityMembers(com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp securityMembers) {
        this.securityMembers = securityMembers;
    }


    /**
     * Gets the userProfileSettings value for this Role.
     */
    public com.norbevia.developer.schemas.bibus._3.AnyTypeProp getUserProfileSettings() {
        return userProfileSettings;
    }


    /**
     * Sets the userProfileSettings value for this Role.
     */
    public void setUserProfileSettings(com.norbevia.developer.schemas.bibus._3.AnyTypeProp userProfileSettings) {
        this.userProfileSettings = userProfileSettings;
    }

    /**
     * Non-null only while equals is running on this instance. It records the object being
     * compared, so a nested call back into this instance can stop instead of recursing without
     * end.
     */
    private Object __equalsCalc = null;
    /**
     * Synchronized on this instance because __equalsCalc is shared state; otherwise two threads
     * comparing the same object at once would see each other's marker.
     */
    public synchronized boolean equals(Object obj) {
        // instanceof is false for null, so a null argument or any non-Role object returns false
        // here, before the cast.
        if (!(obj instanceof Role)) return false;
        Role other = (Role) obj;
        if (obj == null) return false;
        // The same reference is equal at once, before the guard or any field is touched.
        if (this == obj) return true;
        // A set marker means this call is nested inside an ongoing comparison, for example a
        // member value that leads back to this role. In that case it answers true only for the
        // same object the outer call is comparing.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        // The marker must be set before any field is compared so that nested calls reach the check
        // above.
        __equalsCalc = obj;
        boolean _equals;
        // Each field counts as equal when both sides are null, or when this side is non-null and
        // its equals accepts the other's value; this side null with the other non-null gives
        // false. The && chain starts with the inherited check and stops at the first mismatch, so
        // later fields are not compared.
        _equals = super.equals(obj) && 
            ((this.distributionMembers==null && other.getDistributionMembers()==null) || 
             (this.distributionMembers!=null &&
              this.distributionMembers.equals(other.getDistributionMembers()))) &&
            ((this.governors==null && other.getGovernors()==null) || 
             (this.governors!=null &&
              this.governors.equals(other.getGovernors()))) &&
            ((this.members==null && other.getMembers()==null) || 
             (this.members!=null &&
              this.members.equals(other.getMembers()))) &&
            ((this.options==null && other.getOptions()==null) || 
             (this.options!=null &&
              this.options.equals(other.getOptions()))) &&
            ((this.profileRank==null && other.getProfileRank()==null) || 
             (this.profileRank!=null &&
              this.profileRank.equals(other.getProfileRank()))) &&
            ((this.routingHints==null && other.getRoutingHints()==null) || 
             (this.routingHints!=null &&
              this.routingHints.equals(other.getRoutingHints()))) &&
            ((this.securityMembers==null && other.getSecurityMembers()==null) || 
             (this.securityMembers!=null &&
              this.securityMembers.equals(other.getSecurityMembers()))) &&
            ((this.userProfileSettings==null && other.getUserProfileSettings()==null) || 
             (this.userProfileSettings!=null &&
              this.userProfileSettings.equals(other.getUserProfileSettings())));
        // Clearing the marker lets the next call on this instance compare afresh rather than be
        // treated as nested.
        __equalsCalc = null;
        return _equals;
    }

    /**
     * True only while hashCode is computing on this instance, so a nested call that reaches this
     * object again sees it set.
     */
    private boolean __hashCodeCalc = false;
    /**
     * Starts from the inherited hash and adds the hash of each non-null field; null fields add
     * nothing.
     */
    public synchronized int hashCode() {
        // Returning 0 for a re-entered call makes a cycle back to this object contribute nothing
        // instead of recursing.
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        int _hashCode = super.hashCode();
        // For example, if the inherited hash is 40, members hashes to 3, profileRank hashes to -5
        // and the rest are null, the result is 38. The int sum wraps silently on overflow.
        if (getDistributionMembers() != null) {
            _hashCode += getDistributionMembers().hashCode();
        }
        if (getGovernors() != null) {
            _hashCode += getGovernors().hashCode();
        }
        if (getMembers() != null) {
            _hashCode += getMembers().hashCode();
        }
        if (getOptions() != null) {
            _hashCode += getOptions().hashCode();
        }
        if (getProfileRank() != null) {
            _hashCode += getProfileRank().hashCode();
        }
        if (getRoutingHints() != null) {
            _hashCode += getRoutingHints().hashCode();
        }
        if (getSecurityMembers() != null) {
            _hashCode += getSecurityMembers().hashCode();
        }
        if (getUserProfileSettings() != null) {
            _hashCode += getUserProfileSettings().hashCode();
        }
        // Reset so that the next call computes a full hash again.
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(Role.class, true);

    static {
        // Runs once when the class loads. It binds the class to the XML type role in the schema
        // namespace, then registers one element descriptor per field of this class, in field
        // order. The true passed when typeDesc was created lets field lookups fall back to the
        // parent class's description for the inherited properties.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "role"));
        // Each descriptor ties a Java field name to an XML element name and schema type. minOccurs
        // 0 lets the element be absent, and nillable false rules out sending it as an explicit
        // nil.
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("distributionMembers");
        elemField.setXmlName(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "distributionMembers"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "baseClassArrayProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        // A fresh ElementDesc is needed before each field, because the previous one has already
        // been handed to typeDesc and reusing it would alter that registered entry.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("governors");
        elemField.setXmlName(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "governors"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "governorArrayProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        // members, distributionMembers and securityMembers all use the baseClassArrayProp schema
        // type; only the field and element names tell them apart.
        elemField.setFieldName("members");
        elemField.setXmlName(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "members"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "baseClassArrayProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("options");
        elemField.setXmlName(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "options"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "optionArrayProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("profileRank");
        elemField.setXmlName(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "profileRank"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "intProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("routingHints");
        elemField.setXmlName(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "routingHints"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "stringArrayProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("securityMembers");
        elemField.setXmlName(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "securityMembers"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "baseClassArrayProp"));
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
        // Returns the shared static instance, not a copy, so changes made through it affect every
        // serializer built afterwards.
        return typeDesc;
    }

    /**
     * Get Custom Serializer
     */
    public static org.apache.axis.encoding.Serializer getSerializer(
           String mechType, 
           Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // mechType is ignored. Each call makes a new BeanSerializer from the caller's Java and XML
        // types and the shared typeDesc.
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
        // Counterpart of getSerializer: it builds a new BeanDeserializer per call over the same
        // typeDesc, so reading and writing use one field mapping.
        return 
          new org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
