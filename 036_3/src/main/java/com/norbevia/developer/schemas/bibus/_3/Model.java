/*
 * Describes a model object of the bus: the twenty properties inherited from the parent class plus
 * two of its own, the model content and its options. The all-arguments constructor passes the
 * inherited properties straight to the parent in a fixed order and keeps the two new ones.
 * Equality and hashing extend the parent's results with the two new fields and guard against
 * cycles with per-instance markers. The static block registers only the two new fields with Axis,
 * and the factory methods at the end build bean serializers and deserializers from that
 * description.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The model type of the bus schema, a kind of baseClass.
 */
public class Model  extends com.norbevia.developer.schemas.bibus._3.BaseClass  implements java.io.Serializable {
    /**
     * Model content. It may be null, and then the other object's model must also be null for
     * equals to hold.
     */
    private com.norbevia.developer.schemas.bibus._3.AnyTypeMIMEProp model;

    /**
     * Option list, with the same null rules as model.
     */
    private com.norbevia.developer.schemas.bibus._3.OptionArrayProp options;

    public Model() {
    }

    /**
     * Arguments are positional and several share a type: three StringProp, two DateTimeProp, two
     * BooleanProp and two BaseClassArrayProp. Swapping two of these still compiles but stores the
     * values in the wrong properties.
     */
    public Model(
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
           com.norbevia.developer.schemas.bibus._3.AnyTypeMIMEProp model,
           com.norbevia.developer.schemas.bibus._3.OptionArrayProp options) {
        // The first twenty arguments are forwarded in the order they were received, and the parent
        // class keeps them.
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
        // Both are kept by reference, so later changes to these objects show through this Model.
        this.model = model;
        this.options = options;
    }


    /**
     * Gets the model value for this Model.
     *
     * @return model
     */
    public com.norbevia.developer.schemas.bibus._3.AnyTypeMIMEProp getModel() {
        // Returns the stored reference itself, not a copy.
        return model;
    }


    /**
     * Sets the model value for this Model.
     *
     * @param model
     */
    public void setModel(com.norbevia.developer.schemas.bibus._3.AnyTypeMIMEProp model) {
        this.model = model;
    }


    /**
     * Gets the options value for this Model.
     *
     * @return options
     */
    public com.norbevia.developer.schemas.bibus._3.OptionArrayProp getOptions() {
        return options;
    }


    /**
     * Sets the options value for this Model.
     *
     * @param options
     */
    public void setOptions(com.norbevia.developer.schemas.bibus._3.OptionArrayProp options) {
        this.options = options;
    }

    private java.lang.Object __equalsCalc = null;
    /**
     * Synchronized per instance because the marker field is shared state. A null argument, or an
     * object that is not a Model, returns false immediately. The parent's fields are compared
     * first through super.equals, and a mismatch there skips the two local fields.
     */
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof Model)) return false;
        Model other = (Model) obj;
        if (this == obj) return true;
        // A nested call made while this object is being compared returns true only for the
        // object currently being compared, so cycles between objects terminate.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        // Set before any field is compared, so a nested call that comes back to this object stops
        // at the guard above.
        __equalsCalc = obj;
        boolean _equals;
        _equals = super.equals(obj) &&
            ((this.model==null && other.getModel()==null) || 
             (this.model!=null &&
              this.model.equals(other.getModel()))) &&
            ((this.options==null && other.getOptions()==null) || 
             (this.options!=null &&
              this.options.equals(other.getOptions())));
        // Cleared, so the next top-level comparison is not mistaken for a nested one.
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    /**
     * Parent's hash plus each non-null local field's hash. For example, a parent hash of 500, a
     * model hashing to 20 and null options give 520. The sum wraps on int overflow.
     */
    public synchronized int hashCode() {
        // A nested call while this object is being hashed adds 0, which ends a cycle.
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        int _hashCode = super.hashCode();
        if (getModel() != null) {
            _hashCode += getModel().hashCode();
        }
        if (getOptions() != null) {
            _hashCode += getOptions().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(Model.class, true);

    static {
        // Both elements are optional and nillable, and are declared with the schema's
        // anyTypeMIMEProp and optionArrayProp types. Their element names match the Java field
        // names.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "model"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("model");
        elemField.setXmlName(new javax.xml.namespace.QName("", "model"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "anyTypeMIMEProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("options");
        elemField.setXmlName(new javax.xml.namespace.QName("", "options"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "optionArrayProp"));
        elemField.setMinOccurs(0);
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
        // The mechanism type is ignored; each call makes a new serializer around the shared static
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
        // Builds a deserializer from the same typeDesc, so reading uses the same two-field
        // description as writing.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
