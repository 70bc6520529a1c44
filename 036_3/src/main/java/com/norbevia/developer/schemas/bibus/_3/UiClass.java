/*
 * Adds nine optional user-interface properties to the inherited base-class properties and
 * describes them to Apache Axis for XML mapping: descriptions, screen tips, an icon URI, a display
 * sequence and three boolean flags. The class is abstract, so only subclasses are instantiated.
 * Its full constructor forwards the twenty inherited properties to the parent before storing its
 * own nine. Equality and hashing first defer to the parent's versions and then fold in the nine
 * local fields, with per-instance guards against cycles. A static type descriptor, built once at
 * class load, lists the local elements and is shared by the serializer and deserializer factories.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The uiClass type of the bus schema, a kind of baseClass.
 */
public abstract class UiClass  extends com.norbevia.developer.schemas.bibus._3.BaseClass  implements java.io.Serializable {
    /**
     * Each of the nine fields below may be null, and the descriptor marks every one optional and
     * nillable. This one is a StringProp, whereas description and screenTip are
     * MultilingualStringProp.
     */
    private com.norbevia.developer.schemas.bibus._3.StringProp defaultDescription;

    private com.norbevia.developer.schemas.bibus._3.StringProp defaultScreenTip;

    private com.norbevia.developer.schemas.bibus._3.MultilingualStringProp description;

    /**
     * Nothing in this class checks the wrapped number; the setter stores whatever prop it is
     * given.
     */
    private com.norbevia.developer.schemas.bibus._3.NonNegativeIntegerProp displaySequence;

    /**
     * hidden, shown and viewed are BooleanProp wrappers. A null field and a prop holding false are
     * different values for equals and hashCode.
     */
    private com.norbevia.developer.schemas.bibus._3.BooleanProp hidden;

    private com.norbevia.developer.schemas.bibus._3.AnyURIProp iconURI;

    private com.norbevia.developer.schemas.bibus._3.MultilingualStringProp screenTip;

    private com.norbevia.developer.schemas.bibus._3.BooleanProp shown;

    private com.norbevia.developer.schemas.bibus._3.BooleanProp viewed;

    /**
     * Leaves the nine local fields null until setters run.
     */
    public UiClass() {
    }

    /**
     * Argument order matters. The first twenty go to the parent constructor in the same order, and
     * the last nine are the local properties in declaration order. Arguments of the same type,
     * such as the three BooleanProp flags, can be swapped without a compile error.
     */
    public UiClass(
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
           com.norbevia.developer.schemas.bibus._3.BooleanProp viewed) {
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
        // References are stored as given, so a caller who keeps the prop objects shares them with
        // this instance.
        this.defaultDescription = defaultDescription;
        this.defaultScreenTip = defaultScreenTip;
        this.description = description;
        this.displaySequence = displaySequence;
        this.hidden = hidden;
        this.iconURI = iconURI;
        this.screenTip = screenTip;
        this.shown = shown;
        this.viewed = viewed;
    }


    /**
     * Gets the defaultDescription value for this UiClass.
     *
     * @return defaultDescription
     */
    public com.norbevia.developer.schemas.bibus._3.StringProp getDefaultDescription() {
        // Returns the stored reference itself, so changes made through it show in this object's
        // equality and hash.
        return defaultDescription;
    }


    /**
     * Sets the defaultDescription value for this UiClass.
     *
     * @param defaultDescription
     */
    public void setDefaultDescription(com.norbevia.developer.schemas.bibus._3.StringProp defaultDescription) {
        // Replacing a field while the object sits in a hash-based collection changes its hash;
        // remove it first and re-add it afterwards.
        this.defaultDescription = defaultDescription;
    }


    /**
     * Gets the defaultScreenTip value for this UiClass.
     *
     * @return defaultScreenTip
     */
    public com.norbevia.developer.schemas.bibus._3.StringProp getDefaultScreenTip() {
        return defaultScreenTip;
    }


    /**
     * Sets the defaultScreenTip value for this UiClass.
     *
     * @param defaultScreenTip
     */
    public void setDefaultScreenTip(com.norbevia.developer.schemas.bibus._3.StringProp defaultScreenTip) {
        this.defaultScreenTip = defaultScreenTip;
    }


    /**
     * Gets the description value for this UiClass.
     *
     * @return description
     */
    public com.norbevia.developer.schemas.bibus._3.MultilingualStringProp getDescription() {
        return description;
    }


    /**
     * Sets the description value for this UiClass.
     *
     * @param description
     */
    public void setDescription(com.norbevia.developer.schemas.bibus._3.MultilingualStringProp description) {
        this.description = description;
    }


    /**
     * Gets the displaySequence value for this UiClass.
     *
     * @return displaySequence
     */
    public com.norbevia.developer.schemas.bibus._3.NonNegativeIntegerProp getDisplaySequence() {
        return displaySequence;
    }


    /**
     * Sets the displaySequence value for this UiClass.
     *
     * @param displaySequence
     */
    public void setDisplaySequence(com.norbevia.developer.schemas.bibus._3.NonNegativeIntegerProp displaySequence) {
        this.displaySequence = displaySequence;
    }


    /**
     * Gets the hidden value for this UiClass.
     *
     * @return hidden
     */
    public com.norbevia.developer.schemas.bibus._3.BooleanProp getHidden() {
        return hidden;
    }


    /**
     * Sets the hidden value for this UiClass.
     *
     * @param hidden
     */
    public void setHidden(com.norbevia.developer.schemas.bibus._3.BooleanProp hidden) {
        this.hidden = hidden;
    }


    /**
     * Gets the iconURI value for this UiClass.
     *
     * @return iconURI
     */
    public com.norbevia.developer.schemas.bibus._3.AnyURIProp getIconURI() {
        return iconURI;
    }


    /**
     * Sets the iconURI value for this UiClass.
     *
     * @param iconURI
     */
    public void setIconURI(com.norbevia.developer.schemas.bibus._3.AnyURIProp iconURI) {
        this.iconURI = iconURI;
    }


    /**
     * Gets the screenTip value for this UiClass.
     *
     * @return screenTip
     */
    public com.norbevia.developer.schemas.bibus._3.MultilingualStringProp getScreenTip() {
        return screenTip;
    }


    /**
     * Sets the screenTip value for this UiClass.
     *
     * @param screenTip
     */
    public void setScreenTip(com.norbevia.developer.schemas.bibus._3.MultilingualStringProp screenTip) {
        this.screenTip = screenTip;
    }


    /**
     * Gets the shown value for this UiClass.
     *
     * @return shown
     */
    public com.norbevia.developer.schemas.bibus._3.BooleanProp getShown() {
        return shown;
    }


    /**
     * Sets the shown value for this UiClass.
     *
     * @param shown
     */
    public void setShown(com.norbevia.developer.schemas.bibus._3.BooleanProp shown) {
        this.shown = shown;
    }


    /**
     * Gets the viewed value for this UiClass.
     *
     * @return viewed
     */
    public com.norbevia.developer.schemas.bibus._3.BooleanProp getViewed() {
        return viewed;
    }


    /**
     * Sets the viewed value for this UiClass.
     *
     * @param viewed
     */
    public void setViewed(com.norbevia.developer.schemas.bibus._3.BooleanProp viewed) {
        this.viewed = viewed;
    }

    /**
     * Holds the object under comparison while equals runs, and null between calls.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        // A non-UiClass argument, including null, returns false before any state is touched.
        if (!(obj instanceof UiClass)) return false;
        UiClass other = (UiClass) obj;
        if (this == obj) return true;
        // A nested call made while this object is being compared returns true only for the
        // object currently being compared, so cycles between objects terminate.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        // The marker is set before the parent comparison, so cycles reached through inherited
        // fields as well as local ones meet the guard.
        __equalsCalc = obj;
        boolean _equals;
        // Parent equality is checked first, then the local fields in declaration order. The &&
        // chain stops at the first mismatch, so if defaultDescription differs, the other eight
        // fields are not compared. For each field, both null is equal and this side null with the
        // other set is unequal; otherwise this side's equals decides.
        _equals = super.equals(obj) &&
            ((this.defaultDescription==null && other.getDefaultDescription()==null) || 
             (this.defaultDescription!=null &&
              this.defaultDescription.equals(other.getDefaultDescription()))) &&
            ((this.defaultScreenTip==null && other.getDefaultScreenTip()==null) || 
             (this.defaultScreenTip!=null &&
              this.defaultScreenTip.equals(other.getDefaultScreenTip()))) &&
            ((this.description==null && other.getDescription()==null) || 
             (this.description!=null &&
              this.description.equals(other.getDescription()))) &&
            ((this.displaySequence==null && other.getDisplaySequence()==null) || 
             (this.displaySequence!=null &&
              this.displaySequence.equals(other.getDisplaySequence()))) &&
            ((this.hidden==null && other.getHidden()==null) || 
             (this.hidden!=null &&
              this.hidden.equals(other.getHidden()))) &&
            ((this.iconURI==null && other.getIconURI()==null) || 
             (this.iconURI!=null &&
              this.iconURI.equals(other.getIconURI()))) &&
            ((this.screenTip==null && other.getScreenTip()==null) || 
             (this.screenTip!=null &&
              this.screenTip.equals(other.getScreenTip()))) &&
            ((this.shown==null && other.getShown()==null) || 
             (this.shown!=null &&
              this.shown.equals(other.getShown()))) &&
            ((this.viewed==null && other.getViewed()==null) || 
             (this.viewed!=null &&
              this.viewed.equals(other.getViewed())));
        // Reset so the next comparison runs in full.
        __equalsCalc = null;
        return _equals;
    }

    /**
     * Set while hashing, so a nested call on this object returns 0 instead of recursing.
     */
    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // Starts from the parent's hash and adds each non-null local prop's hash; null fields add
        // nothing. Example: parent hash 100 with only hidden set, hashing to 7, gives 107. Sums
        // wrap on int overflow.
        int _hashCode = super.hashCode();
        if (getDefaultDescription() != null) {
            _hashCode += getDefaultDescription().hashCode();
        }
        if (getDefaultScreenTip() != null) {
            _hashCode += getDefaultScreenTip().hashCode();
        }
        if (getDescription() != null) {
            _hashCode += getDescription().hashCode();
        }
        if (getDisplaySequence() != null) {
            _hashCode += getDisplaySequence().hashCode();
        }
        if (getHidden() != null) {
            _hashCode += getHidden().hashCode();
        }
        if (getIconURI() != null) {
            _hashCode += getIconURI().hashCode();
        }
        if (getScreenTip() != null) {
            _hashCode += getScreenTip().hashCode();
        }
        if (getShown() != null) {
            _hashCode += getShown().hashCode();
        }
        if (getViewed() != null) {
            _hashCode += getViewed().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(UiClass.class, true);

    static {
        // Only the nine local elements are registered here, under the uiClass XML type name.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "uiClass"));
        // The variable is reassigned to a fresh ElementDesc before each element is configured, so
        // one element's settings stay apart from the next.
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        // Element names are unqualified (empty namespace) while XML types are qualified with the
        // schema namespace, and each element is optional and nillable.
        elemField.setFieldName("defaultDescription");
        elemField.setXmlName(new javax.xml.namespace.QName("", "defaultDescription"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "stringProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("defaultScreenTip");
        elemField.setXmlName(new javax.xml.namespace.QName("", "defaultScreenTip"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "stringProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        // description and screenTip map to multilingualStringProp, unlike the two default elements
        // above, which map to stringProp.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("description");
        elemField.setXmlName(new javax.xml.namespace.QName("", "description"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "multilingualStringProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        // displaySequence maps to nonNegativeIntegerProp, matching the Java field type
        // NonNegativeIntegerProp.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("displaySequence");
        elemField.setXmlName(new javax.xml.namespace.QName("", "displaySequence"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "nonNegativeIntegerProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        // hidden, shown and viewed all map to the booleanProp XML type.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("hidden");
        elemField.setXmlName(new javax.xml.namespace.QName("", "hidden"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "booleanProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        // iconURI maps to anyURIProp, matching its AnyURIProp field.
        elemField.setFieldName("iconURI");
        elemField.setXmlName(new javax.xml.namespace.QName("", "iconURI"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "anyURIProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("screenTip");
        elemField.setXmlName(new javax.xml.namespace.QName("", "screenTip"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "multilingualStringProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("shown");
        elemField.setXmlName(new javax.xml.namespace.QName("", "shown"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "booleanProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        // Registration follows field declaration order, ending with viewed.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("viewed");
        elemField.setXmlName(new javax.xml.namespace.QName("", "viewed"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "booleanProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
    }

    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        // Returns the shared static descriptor itself, so changes to it reach every serializer and
        // deserializer built afterwards.
        return typeDesc;
    }

    /**
     * Get Custom Serializer
     */
    public static org.apache.axis.encoding.Serializer getSerializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // The mechanism type is ignored. The Java and XML types come from the caller, while the
        // field metadata is this class's descriptor in every case.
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
        // Mirrors the serializer factory: a new BeanDeserializer per call over the same
        // descriptor.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
