/*
 * Holds a data source credential as a serializable bean that adds a credentials value and a
 * connection name to the fields inherited from BaseClass. Values come in through the full
 * constructor or the setters and are kept exactly as given. equals and hashCode extend the
 * superclass results with these two fields, and each guards against re-entry with its own
 * per-instance flag. A static TypeDesc, built when the class loads, maps both fields to optional,
 * nillable XML elements with unqualified names. The serializer and deserializer factories pass
 * that same description to Apache Axis bean serializers and deserializers.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The dataSourceCredential type of the bus schema, a kind of baseClass.
 */
public class DataSourceCredential  extends com.norbevia.developer.schemas.bibus._3.BaseClass  implements java.io.Serializable {
    /**
     * May be null. equals treats two nulls as equal, and hashCode adds nothing for a null value.
     */
    private com.norbevia.developer.schemas.bibus._3.AnyTypeProp credentials;

    private com.norbevia.developer.schemas.bibus._3.StringProp dataSourceConnectionName;

    /**
     * The no-argument constructor leaves both fields null, so the object can be created empty and
     * filled in later through the setters.
     */
    public DataSourceCredential() {
    }

    /**
     * The first twenty arguments go to the BaseClass constructor in the order written here, and
     * the last two are stored in this class. Swapping two arguments of the same type, such as
     * searchPath and tenantID, still compiles but puts the values in the wrong fields.
     */
    public DataSourceCredential(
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
           com.norbevia.developer.schemas.bibus._3.AnyTypeProp credentials,
           com.norbevia.developer.schemas.bibus._3.StringProp dataSourceConnectionName) {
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
        // Stores the references as passed, so later changes made to those objects elsewhere also
        // show up here.
        this.credentials = credentials;
        this.dataSourceConnectionName = dataSourceConnectionName;
    }


    /**
     * Gets the credentials value for this DataSourceCredential.
     *
     * @return credentials
     */
    public com.norbevia.developer.schemas.bibus._3.AnyTypeProp getCredentials() {
        return credentials;
    }


    /**
     * Sets the credentials value for this DataSourceCredential.
     *
     * @param credentials
     */
    public void setCredentials(com.norbevia.developer.schemas.bibus._3.AnyTypeProp credentials) {
        this.credentials = credentials;
    }


    /**
     * Gets the dataSourceConnectionName value for this DataSourceCredential.
     *
     * @return dataSourceConnectionName
     */
    public com.norbevia.developer.schemas.bibus._3.StringProp getDataSourceConnectionName() {
        return dataSourceConnectionName;
    }


    /**
     * Sets the dataSourceConnectionName value for this DataSourceCredential.
     *
     * @param dataSourceConnectionName
     */
    public void setDataSourceConnectionName(com.norbevia.developer.schemas.bibus._3.StringProp dataSourceConnectionName) {
        this.dataSourceConnectionName = dataSourceConnectionName;
    }

    /**
     * Holds the object being compared while equals runs and is null otherwise. It belongs to this
     * instance and is only read under this object's monitor.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        // A null argument fails the instanceof test, so equals(null) returns false before any
        // field is read.
        if (!(obj instanceof DataSourceCredential)) return false;
        DataSourceCredential other = (DataSourceCredential) obj;
        if (this == obj) return true;
        // A nested call made while this object is being compared returns true only for the
        // object currently being compared, so cycles between objects terminate.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        // Set before super.equals and the field checks, so any call back into this equals during
        // them hits the guard above.
        __equalsCalc = obj;
        boolean _equals;
        // Each field matches when both sides are null or when this side's value equals the
        // other's. It fails when only this side is null. The && chain stops at the first mismatch.
        _equals = super.equals(obj) &&
            ((this.credentials==null && other.getCredentials()==null) || 
             (this.credentials!=null &&
              this.credentials.equals(other.getCredentials()))) &&
            ((this.dataSourceConnectionName==null && other.getDataSourceConnectionName()==null) || 
             (this.dataSourceConnectionName!=null &&
              this.dataSourceConnectionName.equals(other.getDataSourceConnectionName())));
        // Cleared on a normal return so the next comparison starts fresh.
        __equalsCalc = null;
        return _equals;
    }

    /**
     * True only while hashCode is running on this instance.
     */
    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        // A re-entrant call made during the computation gets 0 instead of recursing.
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // Adds each non-null field's hash to the superclass hash, and int addition wraps on
        // overflow. For example, a superclass hash of 10, a credentials hash of 7 and a null
        // connection name give 17.
        int _hashCode = super.hashCode();
        if (getCredentials() != null) {
            _hashCode += getCredentials().hashCode();
        }
        if (getDataSourceConnectionName() != null) {
            _hashCode += getDataSourceConnectionName().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(DataSourceCredential.class, true);

    static {
        // Ties this class to the dataSourceCredential XML type in the bus schema namespace.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "dataSourceCredential"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        // The field name must match the bean property behind getCredentials and setCredentials,
        // because the bean serializer and deserializer reach the value through it.
        elemField.setFieldName("credentials");
        elemField.setXmlName(new javax.xml.namespace.QName("", "credentials"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "anyTypeProp"));
        // minOccurs 0 lets the element be left out, and nillable true lets it be sent as nil.
        // Either way the field is null.
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        // A fresh ElementDesc is needed, because the previous one has already been added to
        // typeDesc.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("dataSourceConnectionName");
        elemField.setXmlName(new javax.xml.namespace.QName("", "dataSourceConnectionName"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "stringProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
    }

    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        // Returns the single shared instance built in the static block, not a copy.
        return typeDesc;
    }

    /**
     * Get Custom Serializer
     */
    public static org.apache.axis.encoding.Serializer getSerializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // mechType is ignored. Each call builds a new BeanSerializer around the shared static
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
        // mechType is ignored here as well. Each call builds a new BeanDeserializer that reads
        // elements using the same typeDesc the serializer writes with.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
