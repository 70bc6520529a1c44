/*
 * Abstract bean holding twenty optional properties, each typed as a property-wrapper object, with
 * value-based equality, hashing and Apache Axis type metadata. The constructors and setters store
 * references as given, and the getters return them as is. equals compares all twenty fields and
 * hashCode sums their hashes. Each is guarded by a per-instance marker, so a comparison or hash
 * that reaches back to the same object ends instead of recursing. A static TypeDesc, filled once
 * at class load, maps every field to an optional, nillable, unqualified element of the same name,
 * and the serializer and deserializer factories hand that TypeDesc to the Axis bean classes.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The baseClass type of the bus schema.
 */
public abstract class BaseClass   implements java.io.Serializable {
    /**
     * Like every field below, this starts null and may stay null. equals treats two nulls as
     * equal, hashCode skips a null, and the metadata lets the matching element be left out or sent
     * as nil.
     */
    private com.norbevia.developer.schemas.bibus._3.AncestorInfoArrayProp ancestors;

    private com.norbevia.developer.schemas.bibus._3.DateTimeProp creationTime;

    private com.norbevia.developer.schemas.bibus._3.TokenProp defaultName;

    private com.norbevia.developer.schemas.bibus._3.BooleanProp disabled;

    private com.norbevia.developer.schemas.bibus._3.AnyTypeProp extensions;

    /**
     * Stored like any other property; this class does not derive it from other fields.
     */
    private com.norbevia.developer.schemas.bibus._3.BooleanProp hasChildren;

    private com.norbevia.developer.schemas.bibus._3.DateTimeProp modificationTime;

    private com.norbevia.developer.schemas.bibus._3.MultilingualTokenProp name;

    private com.norbevia.developer.schemas.bibus._3.ClassEnumProp objectClass;

    private com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp owner;

    private com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp parent;

    private com.norbevia.developer.schemas.bibus._3.NmtokenArrayProp permissions;

    private com.norbevia.developer.schemas.bibus._3.PolicyArrayProp policies;

    private com.norbevia.developer.schemas.bibus._3.NonNegativeIntegerProp position;

    private com.norbevia.developer.schemas.bibus._3.StringProp searchPath;

    private com.norbevia.developer.schemas.bibus._3.StringProp searchPathForURL;

    private com.norbevia.developer.schemas.bibus._3.GuidProp storeID;

    private com.norbevia.developer.schemas.bibus._3.StringProp tenantID;

    private com.norbevia.developer.schemas.bibus._3.NmtokenProp usage;

    private com.norbevia.developer.schemas.bibus._3.PositiveIntegerProp version;

    /**
     * Leaves all twenty fields null. Because the class is abstract, this runs only through a
     * subclass, and bean deserialization then fills the fields through the setters.
     */
    public BaseClass() {
    }

    /**
     * Stores references without copying. Several parameters share a type: creationTime and
     * modificationTime; disabled and hasChildren; owner and parent; searchPath, searchPathForURL
     * and tenantID. Passing two of them in swapped order therefore compiles and silently stores
     * each in the other's field.
     */
    public BaseClass(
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
           com.norbevia.developer.schemas.bibus._3.PositiveIntegerProp version) {
        // Fields are assigned in declaration order, which is also the order equals, hashCode and
        // the metadata block walk them.
        this.ancestors = ancestors;
        this.creationTime = creationTime;
        this.defaultName = defaultName;
        this.disabled = disabled;
        this.extensions = extensions;
        this.hasChildren = hasChildren;
        this.modificationTime = modificationTime;
        this.name = name;
        this.objectClass = objectClass;
        this.owner = owner;
        this.parent = parent;
        this.permissions = permissions;
        this.policies = policies;
        this.position = position;
        this.searchPath = searchPath;
        this.searchPathForURL = searchPathForURL;
        this.storeID = storeID;
        this.tenantID = tenantID;
        this.usage = usage;
        this.version = version;
    }


    /**
     * Gets the ancestors value for this BaseClass.
     *
     * @return ancestors
     */
    public com.norbevia.developer.schemas.bibus._3.AncestorInfoArrayProp getAncestors() {
        // Returns the stored wrapper itself, so changes made through it alter this object's
        // equality and hash as well.
        return ancestors;
    }


    /**
     * Sets the ancestors value for this BaseClass.
     *
     * @param ancestors
     */
    public void setAncestors(com.norbevia.developer.schemas.bibus._3.AncestorInfoArrayProp ancestors) {
        // Null is accepted and clears the property; every setter in this class behaves the same
        // way.
        this.ancestors = ancestors;
    }


    /**
     * Gets the creationTime value for this BaseClass.
     *
     * @return creationTime
     */
    public com.norbevia.developer.schemas.bibus._3.DateTimeProp getCreationTime() {
        return creationTime;
    }


    /**
     * Sets the creationTime value for this BaseClass.
     *
     * @param creationTime
     */
    public void setCreationTime(com.norbevia.developer.schemas.bibus._3.DateTimeProp creationTime) {
        // No rule here ties creationTime to modificationTime; either can be set alone.
        this.creationTime = creationTime;
    }


    /**
     * Gets the defaultName value for this BaseClass.
     *
     * @return defaultName
     */
    public com.norbevia.developer.schemas.bibus._3.TokenProp getDefaultName() {
        return defaultName;
    }


    /**
     * Sets the defaultName value for this BaseClass.
     *
     * @param defaultName
     */
    public void setDefaultName(com.norbevia.developer.schemas.bibus._3.TokenProp defaultName) {
        this.defaultName = defaultName;
    }


    /**
     * Gets the disabled value for this BaseClass.
     *
     * @return disabled
     */
    public com.norbevia.developer.schemas.bibus._3.BooleanProp getDisabled() {
        // Returns the boolean wrapper, not a primitive, so a caller must handle null when the
        // property was never set.
        return disabled;
    }


    /**
     * Sets the disabled value for this BaseClass.
     *
     * @param disabled
     */
    public void setDisabled(com.norbevia.developer.schemas.bibus._3.BooleanProp disabled) {
        this.disabled = disabled;
    }


    /**
     * Gets the extensions value for this BaseClass.
     *
     * @return extensions
     */
    public com.norbevia.developer.schemas.bibus._3.AnyTypeProp getExtensions() {
        // Returned as stored; in the metadata, this is the only property mapped to anyTypeProp.
        return extensions;
    }


    /**
     * Sets the extensions value for this BaseClass.
     *
     * @param extensions
     */
    public void setExtensions(com.norbevia.developer.schemas.bibus._3.AnyTypeProp extensions) {
        this.extensions = extensions;
    }


    /**
     * Gets the hasChildren value for this BaseClass.
     *
     * @return hasChildren
     */
    public com.norbevia.developer.schemas.bibus._3.BooleanProp getHasChildren() {
        return hasChildren;
    }


    /**
     * Sets the hasChildren value for this BaseClass.
     *
     * @param hasChildren
     */
    public void setHasChildren(com.norbevia.developer.schemas.bibus._3.BooleanProp hasChildren) {
        this.hasChildren = hasChildren;
    }


    /**
     * Gets the modificationTime value for this BaseClass.
     *
     * @return modificationTime
     */
    public com.norbevia.developer.schemas.bibus._3.DateTimeProp getModificationTime() {
        return modificationTime;
    }


    /**
     * Sets the modificationTime value for this BaseClass.
     *
     * @param modificationTime
     */
    public void setModificationTime(com.norbevia.developer.schemas.bibus._3.DateTimeProp modificationTime) {
        this.modificationTime = modificationTime;
    }


    /**
     * Gets the name value for this BaseClass.
     *
     * @return name
     */
    public com.norbevia.developer.schemas.bibus._3.MultilingualTokenProp getName() {
        // Returns the multilingual wrapper as stored. defaultName is a separate token property,
        // and nothing in this class keeps the two in step.
        return name;
    }


    /**
     * Sets the name value for this BaseClass.
     *
     * @param name
     */
    public void setName(com.norbevia.developer.schemas.bibus._3.MultilingualTokenProp name) {
        this.name = name;
    }


    /**
     * Gets the objectClass value for this BaseClass.
     *
     * @return objectClass
     */
    public com.norbevia.developer.schemas.bibus._3.ClassEnumProp getObjectClass() {
        // Returned as stored; the metadata maps it to classEnumProp.
        return objectClass;
    }


    /**
     * Sets the objectClass value for this BaseClass.
     *
     * @param objectClass
     */
    public void setObjectClass(com.norbevia.developer.schemas.bibus._3.ClassEnumProp objectClass) {
        this.objectClass = objectClass;
    }


    /**
     * Gets the owner value for this BaseClass.
     *
     * @return owner
     */
    public com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp getOwner() {
        // Returns the array-property wrapper itself. equals and hashCode call its own equals and
        // hashCode, so their cost, and any cycle through other objects, depend on what it holds.
        return owner;
    }


    /**
     * Sets the owner value for this BaseClass.
     *
     * @param owner
     */
    public void setOwner(com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp owner) {
        // Replaces the whole array property at once; parent and ancestors are set separately and
        // are not touched.
        this.owner = owner;
    }


    /**
     * Gets the parent value for this BaseClass.
     *
     * @return parent
     */
    public com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp getParent() {
        return parent;
    }


    /**
     * Sets the parent value for this BaseClass.
     *
     * @param parent
     */
    public void setParent(com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp parent) {
        this.parent = parent;
    }


    /**
     * Gets the permissions value for this BaseClass.
     *
     * @return permissions
     */
    public com.norbevia.developer.schemas.bibus._3.NmtokenArrayProp getPermissions() {
        // permissions and usage are the two nmtoken-based properties, one an array and one a
        // single value.
        return permissions;
    }


    /**
     * Sets the permissions value for this BaseClass.
     *
     * @param permissions
     */
    public void setPermissions(com.norbevia.developer.schemas.bibus._3.NmtokenArrayProp permissions) {
        this.permissions = permissions;
    }


    /**
     * Gets the policies value for this BaseClass.
     *
     * @return policies
     */
    public com.norbevia.developer.schemas.bibus._3.PolicyArrayProp getPolicies() {
        return policies;
    }


    /**
     * Sets the policies value for this BaseClass.
     *
     * @param policies
     */
    public void setPolicies(com.norbevia.developer.schemas.bibus._3.PolicyArrayProp policies) {
        this.policies = policies;
    }


    /**
     * Gets the position value for this BaseClass.
     *
     * @return position
     */
    public com.norbevia.developer.schemas.bibus._3.NonNegativeIntegerProp getPosition() {
        return position;
    }


    /**
     * Sets the position value for this BaseClass.
     *
     * @param position
     */
    public void setPosition(com.norbevia.developer.schemas.bibus._3.NonNegativeIntegerProp position) {
        this.position = position;
    }


    /**
     * Gets the searchPath value for this BaseClass.
     *
     * @return searchPath
     */
    public com.norbevia.developer.schemas.bibus._3.StringProp getSearchPath() {
        return searchPath;
    }


    /**
     * Sets the searchPath value for this BaseClass.
     *
     * @param searchPath
     */
    public void setSearchPath(com.norbevia.developer.schemas.bibus._3.StringProp searchPath) {
        this.searchPath = searchPath;
    }


    /**
     * Gets the searchPathForURL value for this BaseClass.
     *
     * @return searchPathForURL
     */
    public com.norbevia.developer.schemas.bibus._3.StringProp getSearchPathForURL() {
        return searchPathForURL;
    }


    /**
     * Sets the searchPathForURL value for this BaseClass.
     *
     * @param searchPathForURL
     */
    public void setSearchPathForURL(com.norbevia.developer.schemas.bibus._3.StringProp searchPathForURL) {
        this.searchPathForURL = searchPathForURL;
    }


    /**
     * Gets the storeID value for this BaseClass.
     *
     * @return storeID
     */
    public com.norbevia.developer.schemas.bibus._3.GuidProp getStoreID() {
        return storeID;
    }


    /**
     * Sets the storeID value for this BaseClass.
     *
     * @param storeID
     */
    public void setStoreID(com.norbevia.developer.schemas.bibus._3.GuidProp storeID) {
        this.storeID = storeID;
    }


    /**
     * Gets the tenantID value for this BaseClass.
     *
     * @return tenantID
     */
    public com.norbevia.developer.schemas.bibus._3.StringProp getTenantID() {
        return tenantID;
    }


    /**
     * Sets the tenantID value for this BaseClass.
     *
     * @param tenantID
     */
    public void setTenantID(com.norbevia.developer.schemas.bibus._3.StringProp tenantID) {
        this.tenantID = tenantID;
    }


    /**
     * Gets the usage value for this BaseClass.
     *
     * @return usage
     */
    public com.norbevia.developer.schemas.bibus._3.NmtokenProp getUsage() {
        return usage;
    }


    /**
     * Sets the usage value for this BaseClass.
     *
     * @param usage
     */
    public void setUsage(com.norbevia.developer.schemas.bibus._3.NmtokenProp usage) {
        this.usage = usage;
    }


    /**
     * Gets the version value for this BaseClass.
     *
     * @return version
     */
    public com.norbevia.developer.schemas.bibus._3.PositiveIntegerProp getVersion() {
        return version;
    }


    /**
     * Sets the version value for this BaseClass.
     *
     * @param version
     */
    public void setVersion(com.norbevia.developer.schemas.bibus._3.PositiveIntegerProp version) {
        this.version = version;
    }

    /**
     * Holds the object being compared while equals runs, and is null otherwise. Because it is per
     * instance and read only inside synchronized methods, it marks this object as mid-comparison
     * for nested calls on the same thread.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        // Null and non-BaseClass objects fail here, before the identity check. Any subclass
        // instance passes, so at this level two objects of different subclasses with equal fields
        // compare equal.
        if (!(obj instanceof BaseClass)) return false;
        BaseClass other = (BaseClass) obj;
        // Identity is checked only after the type test, so a.equals(a) returns at once without
        // touching the marker.
        if (this == obj) return true;
        // A nested call made while this object is being compared returns true only for the
        // object currently being compared, so cycles between objects terminate.
        if (__equalsCalc != null) {
            // Reached only from a nested call while this object is mid-comparison. It answers by
            // identity against the recorded object and does not compare fields.
            return (__equalsCalc == obj);
        }
        // Recorded before the fields are compared. If a field's equals leads back to this.equals,
        // the nested call sees the marker and returns true for the same object and false for any
        // other, instead of recursing without end.
        __equalsCalc = obj;
        boolean _equals;
        // Fields are checked in declaration order, and && stops at the first mismatch. A pair
        // matches when both are null, or when this side is non-null and its equals accepts the
        // other's value. For example, this.name null with other.getName() non-null fails both
        // tests and makes the result false. This side reads fields directly, while the other side
        // goes through its getters, so a subclass that overrides a getter changes only how it is
        // seen as the other side.
        _equals = true &&
            ((this.ancestors==null && other.getAncestors()==null) || 
             (this.ancestors!=null &&
              this.ancestors.equals(other.getAncestors()))) &&
            ((this.creationTime==null && other.getCreationTime()==null) || 
             (this.creationTime!=null &&
              this.creationTime.equals(other.getCreationTime()))) &&
            ((this.defaultName==null && other.getDefaultName()==null) || 
             (this.defaultName!=null &&
              this.defaultName.equals(other.getDefaultName()))) &&
            ((this.disabled==null && other.getDisabled()==null) || 
             (this.disabled!=null &&
              this.disabled.equals(other.getDisabled()))) &&
            ((this.extensions==null && other.getExtensions()==null) || 
             (this.extensions!=null &&
              this.extensions.equals(other.getExtensions()))) &&
            ((this.hasChildren==null && other.getHasChildren()==null) || 
             (this.hasChildren!=null &&
              this.hasChildren.equals(other.getHasChildren()))) &&
            ((this.modificationTime==null && other.getModificationTime()==null) || 
             (this.modificationTime!=null &&
              this.modificationTime.equals(other.getModificationTime()))) &&
            ((this.name==null && other.getName()==null) || 
             (this.name!=null &&
              this.name.equals(other.getName()))) &&
            ((this.objectClass==null && other.getObjectClass()==null) || 
             (this.objectClass!=null &&
              this.objectClass.equals(other.getObjectClass()))) &&
            ((this.owner==null && other.getOwner()==null) || 
             (this.owner!=null &&
              this.owner.equals(other.getOwner()))) &&
            ((this.parent==null && other.getParent()==null) || 
             (this.parent!=null &&
              this.parent.equals(other.getParent()))) &&
            ((this.permissions==null && other.getPermissions()==null) || 
             (this.permissions!=null &&
              this.permissions.equals(other.getPermissions()))) &&
            ((this.policies==null && other.getPolicies()==null) || 
             (this.policies!=null &&
              this.policies.equals(other.getPolicies()))) &&
            ((this.position==null && other.getPosition()==null) || 
             (this.position!=null &&
              this.position.equals(other.getPosition()))) &&
            ((this.searchPath==null && other.getSearchPath()==null) || 
             (this.searchPath!=null &&
              this.searchPath.equals(other.getSearchPath()))) &&
            ((this.searchPathForURL==null && other.getSearchPathForURL()==null) || 
             (this.searchPathForURL!=null &&
              this.searchPathForURL.equals(other.getSearchPathForURL()))) &&
            ((this.storeID==null && other.getStoreID()==null) || 
             (this.storeID!=null &&
              this.storeID.equals(other.getStoreID()))) &&
            ((this.tenantID==null && other.getTenantID()==null) || 
             (this.tenantID!=null &&
              this.tenantID.equals(other.getTenantID()))) &&
            ((this.usage==null && other.getUsage()==null) || 
             (this.usage!=null &&
              this.usage.equals(other.getUsage()))) &&
            ((this.version==null && other.getVersion()==null) || 
             (this.version!=null &&
              this.version.equals(other.getVersion())));
        // Cleared after the comparison, so the next call, with any object, compares fields again
        // instead of answering from the marker.
        __equalsCalc = null;
        return _equals;
    }

    /**
     * True only while hashCode runs on this object; a nested call on the same thread then returns
     * 0 instead of recursing through a cycle.
     */
    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            // Zero adds nothing to the enclosing sum, so the outer hash still includes every other
            // field.
            return 0;
        }
        __hashCodeCalc = true;
        // Starts at 1 and adds the hash of each non-null property, wrapping on int overflow. With
        // every field null the result is 1, and two set fields with hashes 10 and 20 give 31.
        // Addition ignores which field a hash came from, so swapping the values of creationTime
        // and modificationTime leaves the hash unchanged. This still agrees with equals, because
        // equal objects give equal sums.
        int _hashCode = 1;
        // Reads through the getters, unlike equals on its own side, so a subclass getter override
        // feeds its value into the hash.
        if (getAncestors() != null) {
            _hashCode += getAncestors().hashCode();
        }
        if (getCreationTime() != null) {
            _hashCode += getCreationTime().hashCode();
        }
        if (getDefaultName() != null) {
            _hashCode += getDefaultName().hashCode();
        }
        if (getDisabled() != null) {
            _hashCode += getDisabled().hashCode();
        }
        if (getExtensions() != null) {
            _hashCode += getExtensions().hashCode();
        }
        if (getHasChildren() != null) {
            _hashCode += getHasChildren().hashCode();
        }
        if (getModificationTime() != null) {
            _hashCode += getModificationTime().hashCode();
        }
        if (getName() != null) {
            _hashCode += getName().hashCode();
        }
        if (getObjectClass() != null) {
            _hashCode += getObjectClass().hashCode();
        }
        if (getOwner() != null) {
            _hashCode += getOwner().hashCode();
        }
        if (getParent() != null) {
            _hashCode += getParent().hashCode();
        }
        if (getPermissions() != null) {
            _hashCode += getPermissions().hashCode();
        }
        if (getPolicies() != null) {
            _hashCode += getPolicies().hashCode();
        }
        if (getPosition() != null) {
            _hashCode += getPosition().hashCode();
        }
        if (getSearchPath() != null) {
            _hashCode += getSearchPath().hashCode();
        }
        if (getSearchPathForURL() != null) {
            _hashCode += getSearchPathForURL().hashCode();
        }
        if (getStoreID() != null) {
            _hashCode += getStoreID().hashCode();
        }
        if (getTenantID() != null) {
            _hashCode += getTenantID().hashCode();
        }
        if (getUsage() != null) {
            _hashCode += getUsage().hashCode();
        }
        if (getVersion() != null) {
            _hashCode += getVersion().hashCode();
        }
        // Reset so the next call recomputes; no hash is cached between calls.
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(BaseClass.class, true);

    static {
        // Names the bean's XML type baseClass in the bus schema namespace. The block runs once
        // when the class loads, before the static factories below can return a serializer that
        // reads typeDesc.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "baseClass"));
        // One ElementDesc is built per field, twenty in all, added in the order the fields are
        // declared. Each pairs the Java field name with an element of the same local name in no
        // namespace, and with a property type in the schema namespace.
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("ancestors");
        elemField.setXmlName(new javax.xml.namespace.QName("", "ancestors"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "ancestorInfoArrayProp"));
        // minOccurs 0 lets the element be left out and nillable lets it be sent as nil, which fits
        // each field being allowed to stay null.
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        // Each later step follows the same create, configure, add pattern.
        typeDesc.addFieldDesc(elemField);
        // A new descriptor for each field keeps the one just added to typeDesc from being changed
        // by the next field's settings.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("creationTime");
        elemField.setXmlName(new javax.xml.namespace.QName("", "creationTime"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "dateTimeProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("defaultName");
        elemField.setXmlName(new javax.xml.namespace.QName("", "defaultName"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "tokenProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("disabled");
        elemField.setXmlName(new javax.xml.namespace.QName("", "disabled"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "booleanProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("extensions");
        elemField.setXmlName(new javax.xml.namespace.QName("", "extensions"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "anyTypeProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("hasChildren");
        elemField.setXmlName(new javax.xml.namespace.QName("", "hasChildren"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "booleanProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("modificationTime");
        elemField.setXmlName(new javax.xml.namespace.QName("", "modificationTime"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "dateTimeProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("name");
        elemField.setXmlName(new javax.xml.namespace.QName("", "name"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "multilingualTokenProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("objectClass");
        elemField.setXmlName(new javax.xml.namespace.QName("", "objectClass"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "classEnumProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("owner");
        elemField.setXmlName(new javax.xml.namespace.QName("", "owner"));
        // Same XML type as parent below; the two differ only in field and element name.
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "baseClassArrayProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("parent");
        elemField.setXmlName(new javax.xml.namespace.QName("", "parent"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "baseClassArrayProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("permissions");
        elemField.setXmlName(new javax.xml.namespace.QName("", "permissions"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "nmtokenArrayProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("policies");
        elemField.setXmlName(new javax.xml.namespace.QName("", "policies"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "policyArrayProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("position");
        elemField.setXmlName(new javax.xml.namespace.QName("", "position"));
        // Maps position to a non-negative integer property, while version below maps to a
        // positive-integer one.
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "nonNegativeIntegerProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("searchPath");
        elemField.setXmlName(new javax.xml.namespace.QName("", "searchPath"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "stringProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("searchPathForURL");
        elemField.setXmlName(new javax.xml.namespace.QName("", "searchPathForURL"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "stringProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("storeID");
        elemField.setXmlName(new javax.xml.namespace.QName("", "storeID"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "guidProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("tenantID");
        elemField.setXmlName(new javax.xml.namespace.QName("", "tenantID"));
        // tenantID shares the plain stringProp type with both search paths, so only the element
        // name separates them.
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "stringProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("usage");
        elemField.setXmlName(new javax.xml.namespace.QName("", "usage"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "nmtokenProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("version");
        elemField.setXmlName(new javax.xml.namespace.QName("", "version"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "positiveIntegerProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        // A field added to this class is mapped only if it gets a descriptor here. It is compared
        // and hashed only if equals and hashCode are extended too.
        typeDesc.addFieldDesc(elemField);
    }

    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        // Returns the single static TypeDesc shared by every serializer and deserializer built
        // below, not a copy.
        return typeDesc;
    }

    /**
     * Get Custom Serializer
     */
    public static org.apache.axis.encoding.Serializer getSerializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // Builds a new BeanSerializer on each call from the caller's Java and XML types plus this
        // class's typeDesc; mechType is not used.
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
        // Mirrors getSerializer with a fresh BeanDeserializer per call. It uses the same typeDesc,
        // so fields are read back under the names they were written with; mechType is again not
        // used.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
