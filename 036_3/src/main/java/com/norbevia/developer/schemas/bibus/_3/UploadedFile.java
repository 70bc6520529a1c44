/*
 * Holds the properties of an uploaded file object as a serializable bean that Apache Axis reads
 * from and writes to the XML type named uploadedFile. The long constructor passes the inherited
 * properties up to UiClass and stores ten more of its own, and each of the ten also has a getter
 * and setter pair. equals and hashCode combine the superclass result with these ten fields, and
 * use per-instance flags to cut short calls that re-enter the same object while a comparison or
 * hash is in progress. A static block builds the type descriptor once, at class load. The
 * serializer and deserializer factories give that same descriptor to the Axis bean codecs, so the
 * field names registered there have to match the bean property names.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * Inherits every property not declared here, so those values come only through the superclass
 * constructor and are checked first by super.equals and super.hashCode.
 */
public class UploadedFile  extends com.norbevia.developer.schemas.bibus._3.UiClass  implements java.io.Serializable {
    /**
     * None of the ten fields below is checked for null anywhere in this class; null means the
     * property is unset. The type descriptor marks each one as optional (minOccurs 0) and not
     * nillable.
     */
    private com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp contact;

    private com.norbevia.developer.schemas.bibus._3.StringProp contactEMail;

    private com.norbevia.developer.schemas.bibus._3.NmtokenProp aliasRoot;

    private com.norbevia.developer.schemas.bibus._3.AnyURIProp referenceToFileOnSharedDisk;

    private com.norbevia.developer.schemas.bibus._3.NmtokenProp status;

    private com.norbevia.developer.schemas.bibus._3.RetentionRuleArrayProp retentions;

    private com.norbevia.developer.schemas.bibus._3.AnyTypeProp specification;

    private com.norbevia.developer.schemas.bibus._3.StringArrayProp history;

    private com.norbevia.developer.schemas.bibus._3.StringArrayProp routingHints;

    private com.norbevia.developer.schemas.bibus._3.StringProp routingServerGroup;

    /**
     * Leaves all ten local fields null. The Axis bean deserializer needs a public no-argument
     * constructor so it can create an instance and then fill it through the setters.
     */
    public UploadedFile() {
    }

    /**
     * The first 29 parameters, ancestors through viewed, belong to the superclass, and the last
     * ten, contact through routingServerGroup, belong to this class. Calls must keep this exact
     * order because many parameters share a type.
     */
    public UploadedFile(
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
           com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp contact,
           com.norbevia.developer.schemas.bibus._3.StringProp contactEMail,
           com.norbevia.developer.schemas.bibus._3.NmtokenProp aliasRoot,
           com.norbevia.developer.schemas.bibus._3.AnyURIProp referenceToFileOnSharedDisk,
           com.norbevia.developer.schemas.bibus._3.NmtokenProp status,
           com.norbevia.developer.schemas.bibus._3.RetentionRuleArrayProp retentions,
           com.norbevia.developer.schemas.bibus._3.AnyTypeProp specification,
           com.norbevia.developer.schemas.bibus._3.StringArrayProp history,
           com.norbevia.developer.schemas.bibus._3.StringArrayProp routingHints,
           com.norbevia.developer.schemas.bibus._3.StringProp routingServerGroup) {
        // The arguments are passed by position in the same order as the parameter list. Swapping
        // two arguments of the same type, such as two BooleanProp values like hidden and shown,
        // still compiles but stores each value in the wrong property.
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
        // Stores the caller's references as given, without copying, so the caller and this object
        // share the same Prop instances from here on.
        this.contact = contact;
        this.contactEMail = contactEMail;
        this.aliasRoot = aliasRoot;
        this.referenceToFileOnSharedDisk = referenceToFileOnSharedDisk;
        this.status = status;
        this.retentions = retentions;
        this.specification = specification;
        this.history = history;
        this.routingHints = routingHints;
        this.routingServerGroup = routingServerGroup;
    }


    /**
     * Gets the contact value for this UploadedFile.
     * 
     * @return contact
     */
    public com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp getContact() {
        // Returns the stored reference itself, so changes made through it are seen by this object
        // and affect later equals and hashCode results.
        return contact;
    }


    /**
     * Sets the contact value for this UploadedFile.
     * 
     * @param contact
     */
    public void setContact(com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp contact) {
        // Accepts null, which clears the property: equals then matches only another null contact,
        // and hashCode adds nothing for it.
        this.contact = contact;
    }


    /**
     * Gets the contactEMail value for this UploadedFile.
     * 
     * @return contactEMail
     */
    public com.norbevia.developer.schemas.bibus._3.StringProp getContactEMail() {
        return contactEMail;
    }


    /**
     * Sets the contactEMail value for this UploadedFile.
     * 
     * @param contactEMail
     */
    public void setContactEMail(com.norbevia.developer.schemas.bibus._3.StringProp contactEMail) {
        this.contactEMail = contactEMail;
    }


    /**
     * Gets the aliasRoot value for this UploadedFile.
     * 
     * @return aliasRoot
     */
    public com.norbevia.developer.schemas.bibus._3.NmtokenProp getAliasRoot() {
        return aliasRoot;
    }


    /**
     * Sets the aliasRoot value for this UploadedFile.
     * 
     * @param aliasRoot
     */
    public void setAliasRoot(com.norbevia.developer.schemas.bibus._3.NmtokenProp aliasRoot) {
        this.aliasRoot = aliasRoot;
    }


    /**
     * Gets the referenceToFileOnSharedDisk value for this UploadedFile.
     * 
     * @return referenceToFileOnSharedDisk
     */
    public com.norbevia.developer.schemas.bibus._3.AnyURIProp getReferenceToFileOnSharedDisk() {
        return referenceToFileOnSharedDisk;
    }


    /**
     * Sets the referenceToFileOnSharedDisk value for this UploadedFile.
     * 
     * @param referenceToFileOnSharedDisk
     */
    public void setReferenceToFileOnSharedDisk(com.norbevia.developer.schemas.bibus._3.AnyURIProp referenceToFileOnSharedDisk) {
        // Replaces the reference with no validation, so any AnyURIProp, including null, is
        // accepted.
        this.referenceToFileOnSharedDisk = referenceToFileOnSharedDisk;
    }


    /**
     * Gets the status value for this UploadedFile.
     * 
     * @return status
     */
    public com.norbevia.developer.schemas.bibus._3.NmtokenProp getStatus() {
        return status;
    }


    /**
     * Sets the status value for this UploadedFile.
     * 
     * @param status
     */
    public void setStatus(com.norbevia.developer.schemas.bibus._3.NmtokenProp status) {
        this.status = status;
    }


    /**
     * Gets the retentions value for this UploadedFile.
     * 
     * @return retentions
     */
    public com.norbevia.developer.schemas.bibus._3.RetentionRuleArrayProp getRetentions() {
        return retentions;
    }


    /**
     * Sets the retentions value for this UploadedFile.
     * 
     * @param retentions
     */
    public void setRetentions(com.norbevia.developer.schemas.bibus._3.RetentionRuleArrayProp retentions) {
        this.retentions = retentions;
    }


    /**
     * Gets the specification value for this UploadedFile.
     * 
     * @return specification
     */
    public com.norbevia.developer.schemas.bibus._3.AnyTypeProp getSpecification() {
        return specification;
    }


    /**
     * Sets the specification value for this UploadedFile.
     * 
     * @param specification
     */
    public void setSpecification(com.norbevia.developer.schemas.bibus._3.AnyTypeProp specification) {
        this.specification = specification;
    }


    /**
     * Gets the history value for this UploadedFile.
     * 
     * @return history
     */
    public com.norbevia.developer.schemas.bibus._3.StringArrayProp getHistory() {
        return history;
    }


    /**
     * Sets the history value for this UploadedFile.
     * 
     * @param history
     */
    public void setHistory(com.norbevia.developer.schemas.bibus._3.StringArrayProp history) {
        this.history = history;
    }


    /**
     * Gets the routingHints value for this UploadedFile.
     * 
     * @return routingHints
     */
    public com.norbevia.developer.schemas.bibus._3.StringArrayProp getRoutingHints() {
        return routingHints;
    }


    /**
     * Sets the routingHints value for this UploadedFile.
     * 
     * @param routingHints
     */
    public void setRoutingHints(com.norbevia.developer.schemas.bibus._3.StringArrayProp routingHints) {
        this.routingHints = routingHints;
    }


    /**
     * Gets the routingServerGroup value for this UploadedFile.
     * 
     * @return routingServerGroup
     */
    public com.norbevia.developer.schemas.bibus._3.StringProp getRoutingServerGroup() {
        return routingServerGroup;
    }


    /**
     * Sets the routingServerGroup value for this UploadedFile.
     * 
     * @param routingServerGroup
     */
    public void setRoutingServerGroup(com.norbevia.developer.schemas.bibus._3.StringProp routingServerGroup) {
        // Like the other setters, this is not synchronized, unlike equals and hashCode on the same
        // fields.
        this.routingServerGroup = routingServerGroup;
    }

    /**
     * Holds the argument of the equals call now running on this instance, or null when no
     * comparison is in progress.
     */
    private java.lang.Object __equalsCalc = null;
    /**
     * Synchronized so that two threads comparing the same instance do not overwrite each other's
     * __equalsCalc marker.
     */
    public synchronized boolean equals(java.lang.Object obj) {
        // instanceof is false for null, so a null argument returns false here. A subclass instance
        // passes this check and goes on to field comparison.
        if (!(obj instanceof UploadedFile)) return false;
        UploadedFile other = (UploadedFile) obj;
        if (obj == null) return false;
        // Identity shortcut: an object always equals itself without any field being compared.
        if (this == obj) return true;
        // Reached only when equals re-enters this instance during its own comparison, for example
        // through a field graph that leads back here. It returns true if the nested call compares
        // against the same object, and false for any other object, instead of recursing without
        // end.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        // Set before any field is compared so that a nested call to this instance takes the branch
        // above.
        __equalsCalc = obj;
        boolean _equals;
        // The superclass fields are checked first, and && stops at the first mismatch. For each
        // local field, both null counts as equal, a non-null field delegates to its own equals,
        // and a null field facing a non-null one is unequal. Example: contact null on both sides
        // but status differing gives false.
        _equals = super.equals(obj) && 
            ((this.contact==null && other.getContact()==null) || 
             (this.contact!=null &&
              this.contact.equals(other.getContact()))) &&
            ((this.contactEMail==null && other.getContactEMail()==null) || 
             (this.contactEMail!=null &&
              this.contactEMail.equals(other.getContactEMail()))) &&
            ((this.aliasRoot==null && other.getAliasRoot()==null) || 
             (this.aliasRoot!=null &&
              this.aliasRoot.equals(other.getAliasRoot()))) &&
            ((this.referenceToFileOnSharedDisk==null && other.getReferenceToFileOnSharedDisk()==null) || 
             (this.referenceToFileOnSharedDisk!=null &&
              this.referenceToFileOnSharedDisk.equals(other.getReferenceToFileOnSharedDisk()))) &&
            ((this.status==null && other.getStatus()==null) || 
             (this.status!=null &&
              this.status.equals(other.getStatus()))) &&
            ((this.retentions==null && other.getRetentions()==null) || 
             (this.retentions!=null &&
              this.retentions.equals(other.getRetentions()))) &&
            ((this.specification==null && other.getSpecification()==null) || 
             (this.specification!=null &&
              this.specification.equals(other.getSpecification()))) &&
            ((this.history==null && other.getHistory()==null) || 
             (this.history!=null &&
              this.history.equals(other.getHistory()))) &&
            ((this.routingHints==null && other.getRoutingHints()==null) || 
             (this.routingHints!=null &&
              this.routingHints.equals(other.getRoutingHints()))) &&
            ((this.routingServerGroup==null && other.getRoutingServerGroup()==null) || 
             (this.routingServerGroup!=null &&
              this.routingServerGroup.equals(other.getRoutingServerGroup())));
        // Cleared so that the next top-level call compares fields again instead of returning the
        // re-entry answer.
        __equalsCalc = null;
        return _equals;
    }

    /**
     * True only while hashCode is running on this instance, so a call that re-enters it can be
     * detected.
     */
    private boolean __hashCodeCalc = false;
    /**
     * Synchronized for the same reason as equals: the flag is shared state on the instance.
     */
    public synchronized int hashCode() {
        // A re-entrant call contributes 0 instead of recursing, so a cycle back to this object
        // adds nothing to the outer sum.
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // The hash is a plain sum that starts from the superclass hash. Null fields add nothing,
        // and int addition wraps on overflow. Example: a super hash of 10, a contact hash of 5 and
        // a status hash of -3, with all other fields null, gives 12.
        int _hashCode = super.hashCode();
        // Because addition ignores order, moving a value between two fields of the same type, such
        // as history and routingHints, leaves the hash unchanged. equals still tells such objects
        // apart, so only collisions increase.
        if (getContact() != null) {
            _hashCode += getContact().hashCode();
        }
        if (getContactEMail() != null) {
            _hashCode += getContactEMail().hashCode();
        }
        if (getAliasRoot() != null) {
            _hashCode += getAliasRoot().hashCode();
        }
        if (getReferenceToFileOnSharedDisk() != null) {
            _hashCode += getReferenceToFileOnSharedDisk().hashCode();
        }
        if (getStatus() != null) {
            _hashCode += getStatus().hashCode();
        }
        if (getRetentions() != null) {
            _hashCode += getRetentions().hashCode();
        }
        if (getSpecification() != null) {
            _hashCode += getSpecification().hashCode();
        }
        if (getHistory() != null) {
            _hashCode += getHistory().hashCode();
        }
        if (getRoutingHints() != null) {
            _hashCode += getRoutingHints().hashCode();
        }
        if (getRoutingServerGroup() != null) {
            _hashCode += getRoutingServerGroup().hashCode();
        }
        // Cleared on the normal path so that later calls compute the full hash again.
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(UploadedFile.class, true);

    static {
        // Runs once, when the class is loaded, and names the XML type within the schema namespace.
        // Each block that follows registers one local field.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "uploadedFile"));
        // setFieldName must match the bean property name, such as contact for getContact and
        // setContact, so that Axis can find the accessors. The XML element name is the same word.
        // With minOccurs 0 the element is optional, and it is not nillable.
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("contact");
        elemField.setXmlName(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "contact"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "baseClassArrayProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        // The same five steps repeat for each of the ten fields, with a new ElementDesc each time.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("contactEMail");
        elemField.setXmlName(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "contactEMail"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "stringProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("aliasRoot");
        elemField.setXmlName(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "aliasRoot"));
        // aliasRoot and status share the nmtokenProp XML type, as contactEMail and
        // routingServerGroup share stringProp. Fields of the same type are told apart only by
        // their element names.
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "nmtokenProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("referenceToFileOnSharedDisk");
        elemField.setXmlName(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "referenceToFileOnSharedDisk"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "anyURIProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("status");
        elemField.setXmlName(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "status"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "nmtokenProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("retentions");
        elemField.setXmlName(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "retentions"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "retentionRuleArrayProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("specification");
        elemField.setXmlName(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "specification"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "anyTypeProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("history");
        elemField.setXmlName(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "history"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "stringArrayProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("routingHints");
        elemField.setXmlName(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "routingHints"));
        // history and routingHints both use stringArrayProp, so renaming either field also means
        // updating its setFieldName and setXmlName here.
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "stringArrayProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("routingServerGroup");
        elemField.setXmlName(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "routingServerGroup"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "stringProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
    }

    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        // Returns the single static descriptor that the serializer and deserializer factories
        // below also use, so any change made to it affects every later conversion of this type.
        return typeDesc;
    }

    /**
     * Get Custom Serializer
     */
    public static org.apache.axis.encoding.Serializer getSerializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // mechType is not read. Each call builds a new BeanSerializer from the caller's Java and
        // XML types plus the shared descriptor, which supplies the element names and optionality
        // set in the static block.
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
        // Builds a new BeanDeserializer from the same shared descriptor. It relies on the public
        // no-argument constructor and on setters whose names match the registered field names to
        // rebuild an instance from XML.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
