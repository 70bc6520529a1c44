/*
 * Adds eight connection-related properties to the user-interface object type and maps them for
 * Axis bean serialization. The open and close commands for connections and sessions are four
 * DataSourceCommandBlockProp values; apiToken, connectionString and isolationLevel are StringProp
 * values, and credentialNamespaces is a BaseClassArrayProp. The full constructor forwards
 * twenty-nine inherited properties to UiClass and stores the eight new ones. equals and hashCode
 * extend the superclass result field by field in declaration order, guarded by the object's lock
 * and per-instance reentrancy flags.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The dataSourceConnection type of the bus schema, a kind of uiClass.
 */
public class DataSourceConnection  extends com.norbevia.developer.schemas.bibus._3.UiClass  implements java.io.Serializable {
    /**
     * Like every added field, null until set, and declared optional and nillable in the metadata
     * below.
     */
    private com.norbevia.developer.schemas.bibus._3.StringProp apiToken;

    /**
     * The four command fields share one type, so the compiler cannot catch a mix-up between them
     * in the constructor or in the setters.
     */
    private com.norbevia.developer.schemas.bibus._3.DataSourceCommandBlockProp closeConnectionCommands;

    private com.norbevia.developer.schemas.bibus._3.DataSourceCommandBlockProp closeSessionCommands;

    private com.norbevia.developer.schemas.bibus._3.StringProp connectionString;

    /**
     * Holds an array property of base objects rather than plain strings.
     */
    private com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp credentialNamespaces;

    private com.norbevia.developer.schemas.bibus._3.StringProp isolationLevel;

    /**
     * The open and close commands for connection and session are four independent fields; setting
     * one does not set its counterpart.
     */
    private com.norbevia.developer.schemas.bibus._3.DataSourceCommandBlockProp openConnectionCommands;

    private com.norbevia.developer.schemas.bibus._3.DataSourceCommandBlockProp openSessionCommands;

    /**
     * Leaves every field null; Axis bean deserialization relies on this no-argument form and then
     * fills fields through the setters.
     */
    public DataSourceConnection() {
    }

    /**
     * Takes the twenty inherited BaseClass properties first, then the nine UiClass ones, then the
     * eight added here in alphabetical order; all are positional.
     */
    public DataSourceConnection(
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
           com.norbevia.developer.schemas.bibus._3.StringProp apiToken,
           com.norbevia.developer.schemas.bibus._3.DataSourceCommandBlockProp closeConnectionCommands,
           com.norbevia.developer.schemas.bibus._3.DataSourceCommandBlockProp closeSessionCommands,
           com.norbevia.developer.schemas.bibus._3.StringProp connectionString,
           com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp credentialNamespaces,
           com.norbevia.developer.schemas.bibus._3.StringProp isolationLevel,
           com.norbevia.developer.schemas.bibus._3.DataSourceCommandBlockProp openConnectionCommands,
           com.norbevia.developer.schemas.bibus._3.DataSourceCommandBlockProp openSessionCommands) {
        // Passes the first twenty-nine arguments to UiClass in the order received.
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
        // Stores each reference as given, without copying, so later changes to a passed property
        // object show through this one.
        this.apiToken = apiToken;
        this.closeConnectionCommands = closeConnectionCommands;
        this.closeSessionCommands = closeSessionCommands;
        this.connectionString = connectionString;
        this.credentialNamespaces = credentialNamespaces;
        this.isolationLevel = isolationLevel;
        this.openConnectionCommands = openConnectionCommands;
        this.openSessionCommands = openSessionCommands;
    }


    /**
     * Gets the apiToken value for this DataSourceConnection.
     *
     * @return apiToken
     */
    public com.norbevia.developer.schemas.bibus._3.StringProp getApiToken() {
        // Returns the stored reference itself, so changes made through it alter this object.
        return apiToken;
    }


    /**
     * Sets the apiToken value for this DataSourceConnection.
     *
     * @param apiToken
     */
    public void setApiToken(com.norbevia.developer.schemas.bibus._3.StringProp apiToken) {
        // Replaces the reference; passing null clears the property, which then compares equal only
        // to another null.
        this.apiToken = apiToken;
    }


    /**
     * Gets the closeConnectionCommands value for this DataSourceConnection.
     *
     * @return closeConnectionCommands
     */
    public com.norbevia.developer.schemas.bibus._3.DataSourceCommandBlockProp getCloseConnectionCommands() {
        // Returns the stored block property, or null if it was never set; the block's text is
        // reached through its getValue.
        return closeConnectionCommands;
    }


    /**
     * Sets the closeConnectionCommands value for this DataSourceConnection.
     *
     * @param closeConnectionCommands
     */
    public void setCloseConnectionCommands(com.norbevia.developer.schemas.bibus._3.DataSourceCommandBlockProp closeConnectionCommands) {
        // Replacing this or any other field changes both the equality and the hash of this object,
        // so an instance used as a hash key should not be modified while it is stored.
        this.closeConnectionCommands = closeConnectionCommands;
    }


    /**
     * Gets the closeSessionCommands value for this DataSourceConnection.
     *
     * @return closeSessionCommands
     */
    public com.norbevia.developer.schemas.bibus._3.DataSourceCommandBlockProp getCloseSessionCommands() {
        return closeSessionCommands;
    }


    /**
     * Sets the closeSessionCommands value for this DataSourceConnection.
     *
     * @param closeSessionCommands
     */
    public void setCloseSessionCommands(com.norbevia.developer.schemas.bibus._3.DataSourceCommandBlockProp closeSessionCommands) {
        this.closeSessionCommands = closeSessionCommands;
    }


    /**
     * Gets the connectionString value for this DataSourceConnection.
     *
     * @return connectionString
     */
    public com.norbevia.developer.schemas.bibus._3.StringProp getConnectionString() {
        // Returns the StringProp wrapper, not the string itself.
        return connectionString;
    }


    /**
     * Sets the connectionString value for this DataSourceConnection.
     *
     * @param connectionString
     */
    public void setConnectionString(com.norbevia.developer.schemas.bibus._3.StringProp connectionString) {
        // Stored as given; no format check is made on the wrapped string.
        this.connectionString = connectionString;
    }


    /**
     * Gets the credentialNamespaces value for this DataSourceConnection.
     *
     * @return credentialNamespaces
     */
    public com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp getCredentialNamespaces() {
        // Returns the array property as stored, or null when no namespaces were set.
        return credentialNamespaces;
    }


    /**
     * Sets the credentialNamespaces value for this DataSourceConnection.
     *
     * @param credentialNamespaces
     */
    public void setCredentialNamespaces(com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp credentialNamespaces) {
        this.credentialNamespaces = credentialNamespaces;
    }


    /**
     * Gets the isolationLevel value for this DataSourceConnection.
     *
     * @return isolationLevel
     */
    public com.norbevia.developer.schemas.bibus._3.StringProp getIsolationLevel() {
        return isolationLevel;
    }


    /**
     * Sets the isolationLevel value for this DataSourceConnection.
     *
     * @param isolationLevel
     */
    public void setIsolationLevel(com.norbevia.developer.schemas.bibus._3.StringProp isolationLevel) {
        // Accepts any StringProp; nothing here restricts the wrapped value to particular isolation
        // levels.
        this.isolationLevel = isolationLevel;
    }


    /**
     * Gets the openConnectionCommands value for this DataSourceConnection.
     *
     * @return openConnectionCommands
     */
    public com.norbevia.developer.schemas.bibus._3.DataSourceCommandBlockProp getOpenConnectionCommands() {
        return openConnectionCommands;
    }


    /**
     * Sets the openConnectionCommands value for this DataSourceConnection.
     *
     * @param openConnectionCommands
     */
    public void setOpenConnectionCommands(com.norbevia.developer.schemas.bibus._3.DataSourceCommandBlockProp openConnectionCommands) {
        // Like the other command setters, stores the block property without inspecting it.
        this.openConnectionCommands = openConnectionCommands;
    }


    /**
     * Gets the openSessionCommands value for this DataSourceConnection.
     *
     * @return openSessionCommands
     */
    public com.norbevia.developer.schemas.bibus._3.DataSourceCommandBlockProp getOpenSessionCommands() {
        return openSessionCommands;
    }


    /**
     * Sets the openSessionCommands value for this DataSourceConnection.
     *
     * @param openSessionCommands
     */
    public void setOpenSessionCommands(com.norbevia.developer.schemas.bibus._3.DataSourceCommandBlockProp openSessionCommands) {
        this.openSessionCommands = openSessionCommands;
    }

    /**
     * Remembers the argument during one equals call so a nested comparison of the same instance
     * returns at once.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        // Null and objects of other types fail here; a subclass instance passes and is then
        // compared field by field.
        if (!(obj instanceof DataSourceConnection)) return false;
        DataSourceConnection other = (DataSourceConnection) obj;
        // Identity is checked after the type check and before the reentrancy flag is read, so
        // comparing an object with itself never sets the flag.
        if (this == obj) return true;
        // A nested call made while this object is being compared returns true only for the
        // object currently being compared, so cycles between objects terminate.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        // Set before any field comparison so that comparisons reached through super.equals or the
        // field equals calls see it.
        __equalsCalc = obj;
        boolean _equals;
        // Checked in order, with inherited state first and then apiToken through
        // openSessionCommands; the first mismatch ends the evaluation, so later getters of the
        // other object are not called.
        _equals = super.equals(obj) &&
            ((this.apiToken==null && other.getApiToken()==null) || 
             (this.apiToken!=null &&
              this.apiToken.equals(other.getApiToken()))) &&
            ((this.closeConnectionCommands==null && other.getCloseConnectionCommands()==null) || 
             (this.closeConnectionCommands!=null &&
              this.closeConnectionCommands.equals(other.getCloseConnectionCommands()))) &&
            ((this.closeSessionCommands==null && other.getCloseSessionCommands()==null) || 
             (this.closeSessionCommands!=null &&
              this.closeSessionCommands.equals(other.getCloseSessionCommands()))) &&
            ((this.connectionString==null && other.getConnectionString()==null) || 
             (this.connectionString!=null &&
              this.connectionString.equals(other.getConnectionString()))) &&
            ((this.credentialNamespaces==null && other.getCredentialNamespaces()==null) || 
             (this.credentialNamespaces!=null &&
              this.credentialNamespaces.equals(other.getCredentialNamespaces()))) &&
            ((this.isolationLevel==null && other.getIsolationLevel()==null) || 
             (this.isolationLevel!=null &&
              this.isolationLevel.equals(other.getIsolationLevel()))) &&
            ((this.openConnectionCommands==null && other.getOpenConnectionCommands()==null) || 
             (this.openConnectionCommands!=null &&
              this.openConnectionCommands.equals(other.getOpenConnectionCommands()))) &&
            ((this.openSessionCommands==null && other.getOpenSessionCommands()==null) || 
             (this.openSessionCommands!=null &&
              this.openSessionCommands.equals(other.getOpenSessionCommands())));
        // Cleared before returning so the next comparison is not cut short by the reentrancy
        // check.
        __equalsCalc = null;
        return _equals;
    }

    /**
     * Marks a hash computation in progress on this instance.
     */
    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            // A re-entrant call yields 0, which adds nothing to the outer sum and ends the
            // recursion.
            return 0;
        }
        __hashCodeCalc = true;
        // Starts from the UiClass hash and adds each non-null field's hash. With all eight new
        // fields null the result is just the inherited hash; with only isolationLevel set it is
        // the inherited hash plus isolationLevel's hash, wrapping on int overflow.
        int _hashCode = super.hashCode();
        // Each field is read through its getter here, so a subclass that overrides a getter
        // changes the hash, while equals reads this side's fields directly.
        if (getApiToken() != null) {
            _hashCode += getApiToken().hashCode();
        }
        if (getCloseConnectionCommands() != null) {
            _hashCode += getCloseConnectionCommands().hashCode();
        }
        if (getCloseSessionCommands() != null) {
            _hashCode += getCloseSessionCommands().hashCode();
        }
        if (getConnectionString() != null) {
            _hashCode += getConnectionString().hashCode();
        }
        if (getCredentialNamespaces() != null) {
            _hashCode += getCredentialNamespaces().hashCode();
        }
        if (getIsolationLevel() != null) {
            _hashCode += getIsolationLevel().hashCode();
        }
        if (getOpenConnectionCommands() != null) {
            _hashCode += getOpenConnectionCommands().hashCode();
        }
        if (getOpenSessionCommands() != null) {
            _hashCode += getOpenSessionCommands().hashCode();
        }
        // Reset so later calls compute the full hash again.
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(DataSourceConnection.class, true);

    static {
        // Registers the XML type and then one descriptor per added field, in the same alphabetical
        // order as the fields; inherited fields are found through the parent metadata because the
        // TypeDesc was created with true.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "dataSourceConnection"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("apiToken");
        elemField.setXmlName(new javax.xml.namespace.QName("", "apiToken"));
        // apiToken, connectionString and isolationLevel all use the schema's stringProp type.
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "stringProp"));
        // minOccurs 0 and nillable true, repeated for every element here, let the element be left
        // out or sent as nil, matching a null field.
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("closeConnectionCommands");
        elemField.setXmlName(new javax.xml.namespace.QName("", "closeConnectionCommands"));
        // Each of the four command fields maps to dataSourceCommandBlockProp, whose value element
        // in turn carries the simple command block text.
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "dataSourceCommandBlockProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("closeSessionCommands");
        elemField.setXmlName(new javax.xml.namespace.QName("", "closeSessionCommands"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "dataSourceCommandBlockProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("connectionString");
        elemField.setXmlName(new javax.xml.namespace.QName("", "connectionString"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "stringProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("credentialNamespaces");
        elemField.setXmlName(new javax.xml.namespace.QName("", "credentialNamespaces"));
        // credentialNamespaces is the only added field typed as baseClassArrayProp.
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "baseClassArrayProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("isolationLevel");
        elemField.setXmlName(new javax.xml.namespace.QName("", "isolationLevel"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "stringProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("openConnectionCommands");
        elemField.setXmlName(new javax.xml.namespace.QName("", "openConnectionCommands"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "dataSourceCommandBlockProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("openSessionCommands");
        elemField.setXmlName(new javax.xml.namespace.QName("", "openSessionCommands"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "dataSourceCommandBlockProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        // This is the last descriptor. A new field added to this class needs its own descriptor
        // here, as well as entries in equals, hashCode and the constructor.
        typeDesc.addFieldDesc(elemField);
    }

    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        // The same static object the serializer and deserializer below are built with.
        return typeDesc;
    }

    /**
     * Get Custom Serializer
     */
    public static org.apache.axis.encoding.Serializer getSerializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // A new BeanSerializer on every call; mechType is not used.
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
        // Pairs with the serializer above over the same typeDesc, so reading and writing use one
        // field mapping.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
