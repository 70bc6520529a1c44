/*
 * A serializable bean for the XML type exploration that adds eight optional properties to the
 * UiClass base: a contact list, a contact e-mail, deployment references, two string-array
 * reference lists, tags, and two anyType payloads named specification and usageTrackingModel. A
 * static TypeDesc, filled at class load, maps each property to an element in the schema namespace.
 * The static serializer and deserializer factories hand that TypeDesc to the Axis bean serializer
 * and deserializer. equals and hashCode extend the UiClass versions with the eight local fields.
 * Both are synchronized and guarded by a per-instance flag, so that object graphs which loop back
 * to this instance end instead of recursing.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The instance inherits the 29 UiClass properties set through the full constructor and adds eight
 * of its own. All of them travel through getters and setters, which the bean serializer relies on.
 */
public class Exploration extends com.norbevia.developer.schemas.bibus._3.UiClass  implements java.io.Serializable {
    /**
     * Each of the eight fields may be null. The constructors and setters do not check, and equals
     * and hashCode both skip or match nulls explicitly.
     */
    private com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp contact;
    private com.norbevia.developer.schemas.bibus._3.StringProp contactEMail;
    private com.norbevia.developer.schemas.bibus._3.DeploymentReferenceArrayProp deploymentReferences;
    /**
     * externalReferences, references and tags share the StringArrayProp type, so the compiler
     * cannot tell them apart when they are passed or assigned.
     */
    private com.norbevia.developer.schemas.bibus._3.StringArrayProp externalReferences;
    private com.norbevia.developer.schemas.bibus._3.StringArrayProp references;
    /**
     * specification and usageTrackingModel share AnyTypeProp, and the static block maps both to
     * the anyTypeProp XML type.
     */
    private com.norbevia.developer.schemas.bibus._3.AnyTypeProp specification;
    private com.norbevia.developer.schemas.bibus._3.StringArrayProp tags;
    private com.norbevia.developer.schemas.bibus._3.AnyTypeProp usageTrackingModel;

    /**
     * The no-argument constructor lets the bean deserializer create an empty instance and then
     * fill each property through its setter. Until that happens, every local field is null.
     */
    public Exploration() {
    }

    /**
     * Takes 37 arguments: the first 29 go to UiClass and the last eight are stored here. Swapping
     * two same-typed arguments, for example tags and references or specification and
     * usageTrackingModel, compiles without error and silently swaps the data.
     */
    public Exploration(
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
           com.norbevia.developer.schemas.bibus._3.DeploymentReferenceArrayProp deploymentReferences,
           com.norbevia.developer.schemas.bibus._3.StringArrayProp externalReferences,
           com.norbevia.developer.schemas.bibus._3.StringArrayProp references,
           com.norbevia.developer.schemas.bibus._3.AnyTypeProp specification,
           com.norbevia.developer.schemas.bibus._3.StringArrayProp tags,
           com.norbevia.developer.schemas.bibus._3.AnyTypeProp usageTrackingModel) {
        // The order must match the UiClass constructor's parameter order exactly, because many
        // neighbouring parameters, such as the BooleanProp and StringProp ones, share types.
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
        // Each argument is stored by reference with no copy or null check, so the bean and the
        // caller share the same property objects.
        this.contact = contact;
        this.contactEMail = contactEMail;
        this.deploymentReferences = deploymentReferences;
        this.externalReferences = externalReferences;
        this.references = references;
        this.specification = specification;
        this.tags = tags;
        this.usageTrackingModel = usageTrackingModel;
    }


    /**
     * Gets the contact value for this exploration.
     * 
     * @return contact
     */
    public com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp getContact() {
        return contact;
    }


    /**
     * Sets the contact value for this exploration.
     * 
     * @param contact
     */
    public void setContact(com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp contact) {
        // The setter replaces the reference as is, and null is allowed. The new value takes part
        // in the next equals and hashCode calls.
        this.contact = contact;
    }


    /**
     * Gets the contactEMail value for this exploration.
     * 
     * @return contactEMail
     */
    public com.norbevia.developer.schemas.bibus._3.StringProp getContactEMail() {
        return contactEMail;
    }


    /**
     * Sets the contactEMail value for this exploration.
     * 
     * @param contactEMail
     */
    public void setContactEMail(com.norbevia.developer.schemas.bibus._3.StringProp contactEMail) {
        this.contactEMail = contactEMail;
    }


    /**
     * Gets the deploymentReferences value for this exploration.
     * 
     * @return deploymentReferences
     */
    public com.norbevia.developer.schemas.bibus._3.DeploymentReferenceArrayProp getDeploymentReferences() {
        return deploymentReferences;
    }


    /**
     * Sets the deploymentReferences value for this exploration.
     * 
     * @param deploymentReferences
     */
    public void setDeploymentReferences(com.norbevia.developer.schemas.bibus._3.DeploymentReferenceArrayProp deploymentReferences) {
        this.deploymentReferences = deploymentReferences;
    }


    /**
     * Gets the externalReferences value for this exploration.
     * 
     * @return externalReferences
     */
    public com.norbevia.developer.schemas.bibus._3.StringArrayProp getExternalReferences() {
        return externalReferences;
    }


    /**
     * Sets the externalReferences value for this exploration.
     * 
     * @param externalReferences
     */
    public void setExternalReferences(com.norbevia.developer.schemas.bibus._3.StringArrayProp externalReferences) {
        // The setter accepts any StringArrayProp, including one shared with references or tags.
        // Sharing one object between them makes those fields compare and hash as equal values.
        this.externalReferences = externalReferences;
    }


    /**
     * Gets the references value for this exploration.
     * 
     * @return references
     */
    public com.norbevia.developer.schemas.bibus._3.StringArrayProp getReferences() {
        return references;
    }


    /**
     * Sets the references value for this exploration.
     * 
     * @param references
     */
    public void setReferences(com.norbevia.developer.schemas.bibus._3.StringArrayProp references) {
        this.references = references;
    }


    /**
     * Gets the specification value for this exploration.
     * 
     * @return specification
     */
    public com.norbevia.developer.schemas.bibus._3.AnyTypeProp getSpecification() {
        return specification;
    }


    /**
     * Sets the specification value for this exploration.
     * 
     * @param specification
     */
    public void setSpecification(com.norbevia.developer.schemas.bibus._3.AnyTypeProp specification) {
        // The setter stores the given AnyTypeProp as is. Its equals and hashCode decide how
        // specification affects this bean's equality and hash.
        this.specification = specification;
    }


    /**
     * Gets the tags value for this exploration.
     * 
     * @return tags
     */
    public com.norbevia.developer.schemas.bibus._3.StringArrayProp getTags() {
        return tags;
    }


    /**
     * Sets the tags value for this exploration.
     * 
     * @param tags
     */
    public void setTags(com.norbevia.developer.schemas.bibus._3.StringArrayProp tags) {
        this.tags = tags;
    }


    /**
     * Gets the usageTrackingModel value for this exploration.
     * 
     * @return usageTrackingModel
     */
    public com.norbevia.developer.schemas.bibus._3.AnyTypeProp getUsageTrackingModel() {
        return usageTrackingModel;
    }


    /**
     * Sets the usageTrackingModel value for this exploration.
     * 
     * @param usageTrackingModel
     */
    public void setUsageTrackingModel(com.norbevia.developer.schemas.bibus._3.AnyTypeProp usageTrackingModel) {
        this.usageTrackingModel = usageTrackingModel;
    }

    /**
     * Holds the object that an equals call in progress is comparing against. It is null whenever
     * no comparison is running on this instance.
     */
    private java.lang.Object __equalsCalc = null;
    /**
     * The method is synchronized on the instance, so the __equalsCalc marker belongs to one
     * thread's comparison at a time.
     */
    public synchronized boolean equals(java.lang.Object obj) {
    	// Rejects null and objects that are not Explorations before the cast. Subclass instances
    	// are accepted and compared through these same fields.
    	if (!(obj instanceof Exploration)) {
            return false;
        }
        
    	Exploration other = (Exploration) obj;

        if (obj == null) return false;
        if (this == obj) return true;
        // A nested call that reaches this instance again during a comparison returns true only
        // when it is compared with the same partner object. This stops endless recursion through
        // cyclic references.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        // The marker has to be set before the field comparisons, because those comparisons are
        // what can lead back into this method.
        __equalsCalc = obj;
        boolean _equals;
        // UiClass fields are compared first, then the eight local fields in declaration order,
        // stopping at the first mismatch. A pair matches when both values are null or when this
        // side's equals accepts the other. For example, a tags value of null against a non-null
        // tags value gives false, and so does a non-null tags value against null.
        _equals = super.equals(obj) && 
            ((this.contact==null && other.getContact()==null) || 
             (this.contact!=null &&
              this.contact.equals(other.getContact()))) &&
            ((this.contactEMail==null && other.getContactEMail()==null) || 
             (this.contactEMail!=null &&
              this.contactEMail.equals(other.getContactEMail()))) &&
            ((this.deploymentReferences==null && other.getDeploymentReferences()==null) || 
             (this.deploymentReferences!=null &&
              this.deploymentReferences.equals(other.getDeploymentReferences()))) &&
            ((this.externalReferences==null && other.getExternalReferences()==null) || 
             (this.externalReferences!=null &&
              this.externalReferences.equals(other.getExternalReferences()))) &&
            ((this.references==null && other.getReferences()==null) || 
             (this.references!=null &&
              this.references.equals(other.getReferences()))) &&
            ((this.specification==null && other.getSpecification()==null) || 
             (this.specification!=null &&
              this.specification.equals(other.getSpecification()))) &&
            ((this.tags==null && other.getTags()==null) || 
             (this.tags!=null &&
              this.tags.equals(other.getTags()))) &&
            ((this.usageTrackingModel==null && other.getUsageTrackingModel()==null) || 
             (this.usageTrackingModel!=null &&
              this.usageTrackingModel.equals(other.getUsageTrackingModel())));
        // Clearing the marker lets later, unrelated comparisons run the full check instead of
        // taking the re-entry shortcut.
        __equalsCalc = null;
        return _equals;
    }

    /**
     * True only while hashCode is running on this instance, and used to detect a cycle that leads
     * back here.
     */
    private boolean __hashCodeCalc = false;
    /**
     * The hash is the UiClass hash plus the hash of each non-null field, with int overflow
     * wrapping. Because addition does not depend on order, two beans whose tags and references
     * values are swapped get the same hash, while equals still tells them apart.
     */
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            // Re-entry through a cycle contributes 0, which keeps the outer sum finite without
            // changing the outer result's rules.
            return 0;
        }
        __hashCodeCalc = true;
        int _hashCode = super.hashCode();
        // Null fields add nothing. For example, a super hash of 3, a contact hash of 4 and a tags
        // hash of 5, with every other field null, give 12.
        if (getContact() != null) {
            _hashCode += getContact().hashCode();
        }
        if (getContactEMail() != null) {
            _hashCode += getContactEMail().hashCode();
        }
        if (getDeploymentReferences() != null) {
            _hashCode += getDeploymentReferences().hashCode();
        }
        if (getExternalReferences() != null) {
            _hashCode += getExternalReferences().hashCode();
        }
        if (getReferences() != null) {
            _hashCode += getReferences().hashCode();
        }
        if (getSpecification() != null) {
            _hashCode += getSpecification().hashCode();
        }
        if (getTags() != null) {
            _hashCode += getTags().hashCode();
        }
        if (getUsageTrackingModel() != null) {
            _hashCode += getUsageTrackingModel().hashCode();
        }
        // Resetting the flag lets the next call compute a full hash again. The value is never
        // cached, so the hash follows any change made through the setters.
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(Exploration.class, true);

    static {
        // Registers the XML type name exploration, which Axis uses to pick this bean when it reads
        // or writes that type.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "exploration"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        // Each ElementDesc ties a Java property name to an element name and an XML type in the
        // schema namespace. The field name must match the property name so the serializer can find
        // the getter and setter.
        elemField.setFieldName("contact");
        elemField.setXmlName(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "contact"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "baseClassArrayProp"));
        // minOccurs 0 makes the element optional on the wire, and nillable false means it is not
        // written with an explicit nil marker. All eight elements use the same two settings.
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("contactEMail");
        elemField.setXmlName(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "contactEMail"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "stringProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("deploymentReferences");
        elemField.setXmlName(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "deploymentReferences"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "deploymentReferenceArrayProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("externalReferences");
        elemField.setXmlName(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "externalReferences"));
        // externalReferences, references and tags all use the stringArrayProp XML type, so they
        // are distinguished only by their element names.
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "stringArrayProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("references");
        elemField.setXmlName(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "references"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "stringArrayProp"));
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
        elemField.setFieldName("tags");
        elemField.setXmlName(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "tags"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "stringArrayProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("usageTrackingModel");
        elemField.setXmlName(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "usageTrackingModel"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "anyTypeProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
    }

    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        // Returns the single static TypeDesc filled in the static block. The serializer and
        // deserializer factories share it.
        return typeDesc;
    }

    /**
     * Get Custom Serializer
     */
    public static org.apache.axis.encoding.Serializer getSerializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // Each call builds a new BeanSerializer. It combines the caller's Java and XML types with
        // the shared element mapping to write the properties.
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
        // Each call builds a new BeanDeserializer with the same mapping. It creates the bean with
        // the no-argument constructor and sets each element it reads.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
              _javaType, _xmlType, typeDesc);
    }

}
