/*
 * Represents a closed set of 35 property names as fixed shared instances, each carrying its own
 * text, so that Apache Axis can send them as the propEnum XML type. Each constant's constructor
 * registers the instance in a static map keyed by its text. fromValue and fromString look
 * instances up in that map, so text read from the wire resolves to the same object as the matching
 * constant. Because equality is identity, readResolve swaps any Java-deserialized copy for the
 * registered instance.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The propEnum enumeration of the bus schema: one instance per value text, so instances compare by
 * identity.
 */
public class PropEnum implements java.io.Serializable {
    /**
     * The text sent on the wire and returned by getValue and toString; it is fixed after
     * construction.
     */
    private java.lang.String _value_;
    /**
     * Maps each value text to its single instance. It is declared before the constants so that it
     * exists when their constructors run; moving it below them would make the first constructor
     * fail on a null map. An instance created with text already in the map would replace the
     * earlier entry.
     */
    private static java.util.HashMap _table_ = new java.util.HashMap();

    // Constructor
    protected PropEnum(java.lang.String value) {
        // Registering here makes every instance created through this protected constructor
        // reachable through fromValue.
        _value_ = value;
        _table_.put(_value_,this);
    }

    /**
     * These text constants let callers compare against the wire text directly; each one is paired
     * with the instance built from it below.
     */
    public static final java.lang.String _ancestors = "ancestors";
    public static final java.lang.String _apiToken = "apiToken";
    public static final java.lang.String _closeConnectionCommands = "closeConnectionCommands";
    public static final java.lang.String _closeSessionCommands = "closeSessionCommands";
    public static final java.lang.String _connectionString = "connectionString";
    public static final java.lang.String _credentialNamespaces = "credentialNamespaces";
    public static final java.lang.String _credentials = "credentials";
    public static final java.lang.String _creationTime = "creationTime";
    public static final java.lang.String _dataSourceConnectionName = "dataSourceConnectionName";
    public static final java.lang.String _dataSourceName = "dataSourceName";
    public static final java.lang.String _defaultDescription = "defaultDescription";
    public static final java.lang.String _defaultName = "defaultName";
    public static final java.lang.String _defaultScreenTip = "defaultScreenTip";
    public static final java.lang.String _disabled = "disabled";
    public static final java.lang.String _dispatcherID = "dispatcherID";
    public static final java.lang.String _dispatcherPath = "dispatcherPath";
    public static final java.lang.String _effectiveGlobalParameters = "effectiveGlobalParameters";
    public static final java.lang.String _effectiveUserCapabilities = "effectiveUserCapabilities";
    public static final java.lang.String _identity = "identity";
    public static final java.lang.String _isolationLevel = "isolationLevel";
    public static final java.lang.String _model = "model";
    public static final java.lang.String _modificationTime = "modificationTime";
    public static final java.lang.String _name = "name";
    public static final java.lang.String _objectClass = "objectClass";
    public static final java.lang.String _openConnectionCommands = "openConnectionCommands";
    public static final java.lang.String _openSessionCommands = "openSessionCommands";
    public static final java.lang.String _options = "options";
    public static final java.lang.String _parameters = "parameters";
    public static final java.lang.String _parent = "parent";
    public static final java.lang.String _policies = "policies";
    public static final java.lang.String _searchPath = "searchPath";
    public static final java.lang.String _storeID = "storeID";
    public static final java.lang.String _tenantID = "tenantID";
    public static final java.lang.String _userCapabilities = "userCapabilities";
    public static final java.lang.String _userName = "userName";
    /**
     * Each instance is created once during class initialization, in declaration order, and
     * registered in _table_.
     */
    public static final PropEnum ancestors = new PropEnum(_ancestors);
    public static final PropEnum apiToken = new PropEnum(_apiToken);
    public static final PropEnum closeConnectionCommands = new PropEnum(_closeConnectionCommands);
    public static final PropEnum closeSessionCommands = new PropEnum(_closeSessionCommands);
    public static final PropEnum connectionString = new PropEnum(_connectionString);
    public static final PropEnum credentialNamespaces = new PropEnum(_credentialNamespaces);
    public static final PropEnum credentials = new PropEnum(_credentials);
    public static final PropEnum creationTime = new PropEnum(_creationTime);
    public static final PropEnum dataSourceConnectionName = new PropEnum(_dataSourceConnectionName);
    public static final PropEnum dataSourceName = new PropEnum(_dataSourceName);
    public static final PropEnum defaultDescription = new PropEnum(_defaultDescription);
    public static final PropEnum defaultName = new PropEnum(_defaultName);
    public static final PropEnum defaultScreenTip = new PropEnum(_defaultScreenTip);
    public static final PropEnum disabled = new PropEnum(_disabled);
    public static final PropEnum dispatcherID = new PropEnum(_dispatcherID);
    public static final PropEnum dispatcherPath = new PropEnum(_dispatcherPath);
    public static final PropEnum effectiveGlobalParameters = new PropEnum(_effectiveGlobalParameters);
    public static final PropEnum effectiveUserCapabilities = new PropEnum(_effectiveUserCapabilities);
    public static final PropEnum identity = new PropEnum(_identity);
    public static final PropEnum isolationLevel = new PropEnum(_isolationLevel);
    public static final PropEnum model = new PropEnum(_model);
    public static final PropEnum modificationTime = new PropEnum(_modificationTime);
    public static final PropEnum name = new PropEnum(_name);
    public static final PropEnum objectClass = new PropEnum(_objectClass);
    public static final PropEnum openConnectionCommands = new PropEnum(_openConnectionCommands);
    public static final PropEnum openSessionCommands = new PropEnum(_openSessionCommands);
    public static final PropEnum options = new PropEnum(_options);
    public static final PropEnum parameters = new PropEnum(_parameters);
    public static final PropEnum parent = new PropEnum(_parent);
    public static final PropEnum policies = new PropEnum(_policies);
    public static final PropEnum searchPath = new PropEnum(_searchPath);
    public static final PropEnum storeID = new PropEnum(_storeID);
    public static final PropEnum tenantID = new PropEnum(_tenantID);
    public static final PropEnum userCapabilities = new PropEnum(_userCapabilities);
    public static final PropEnum userName = new PropEnum(_userName);
    public java.lang.String getValue() { return _value_;}
    public static PropEnum fromValue(java.lang.String value)
          throws java.lang.IllegalArgumentException {
        // Looks the text up exactly, so case and spacing must match: "parent" returns the parent
        // constant, while "Parent" throws. Unknown text, and null, since no null key is
        // registered, both throw IllegalArgumentException without a message.
        PropEnum enumeration = (PropEnum)
            _table_.get(value);
        if (enumeration==null) throw new java.lang.IllegalArgumentException();
        return enumeration;
    }
    public static PropEnum fromString(java.lang.String value)
          throws java.lang.IllegalArgumentException {
        // Performs the same lookup as fromValue under a second name, so both return the same
        // instance for the same text.
        return fromValue(value);
    }
    /**
     * Identity comparison works because fromValue and readResolve return registered instances; two
     * separate objects with the same text would compare unequal.
     */
    public boolean equals(java.lang.Object obj) {return (obj == this);}
    /**
     * Hashes the text. This agrees with identity equals, since an instance is only equal to itself
     * and so shares its text.
     */
    public int hashCode() { return toString().hashCode();}
    public java.lang.String toString() { return _value_;}
    /**
     * Java serialization calls this after reading an instance. Returning the registered object
     * keeps identity comparison working on deserialized values; text with no registered instance
     * throws IllegalArgumentException.
     */
    public java.lang.Object readResolve() throws java.io.ObjectStreamException { return fromValue(_value_);}
    public static org.apache.axis.encoding.Serializer getSerializer(
           java.lang.String mechType,
           java.lang.Class _javaType,
           javax.xml.namespace.QName _xmlType) {
        // Returns a new Axis enum serializer for the given Java and XML types on each call.
        return
          new org.apache.axis.encoding.ser.EnumSerializer(
            _javaType, _xmlType);
    }
    public static org.apache.axis.encoding.Deserializer getDeserializer(
           java.lang.String mechType,
           java.lang.Class _javaType,
           javax.xml.namespace.QName _xmlType) {
        return
          new org.apache.axis.encoding.ser.EnumDeserializer(
            _javaType, _xmlType);
    }
    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(PropEnum.class);

    static {
        // Only the XML type name is set; unlike the bean types, no field descriptions are added.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "propEnum"));
    }
    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        return typeDesc;
    }

}
