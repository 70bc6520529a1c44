/*
 * Holds three values (advanced settings, a running state and an audit level) beside the UI object
 * properties inherited from UiClass. It is a serializable bean that Apache Axis reads and writes
 * as the XML type saCAMService. Values come in through the 32-argument constructor or the setters.
 * equals and hashCode extend the inherited results with these three fields, guarded per instance
 * against calls that loop back into the same object. A static TypeDesc filled at class load
 * supplies the field mapping to both serializer factories.
 */
package com.norbevia.developer.schemas.bibus._3;

public class SaCAMService_Type  extends com.norbevia.developer.schemas.bibus._3.UiClass  implements java.io.Serializable {
    /**
     * advancedSettings is an AnyTypeProp, the same wrapper type as the inherited extensions
     * argument, so the two can be swapped in the constructor without a compile error.
     */
    private com.norbevia.developer.schemas.bibus._3.AnyTypeProp advancedSettings;

    /**
     * All three fields start as null and are optional in the type description, so null is a normal
     * value here.
     */
    private com.norbevia.developer.schemas.bibus._3.RunningStateEnumProp runningState;

    private com.norbevia.developer.schemas.bibus._3.AuditLevelEnumProp saCAMAuditLevel;

    /**
     * Creates an empty instance whose three fields stay null until setters or a bean deserializer
     * fill them.
     */
    public SaCAMService_Type() {
    }

    public SaCAMService_Type(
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
           com.norbevia.developer.schemas.bibus._3.AnyTypeProp advancedSettings,
           com.norbevia.developer.schemas.bibus._3.RunningStateEnumProp runningState,
           com.norbevia.developer.schemas.bibus._3.AuditLevelEnumProp saCAMAuditLevel) {
        // The 29 inherited properties go to the superclass first, in its parameter order; only
        // then are the three own fields set.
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
        // Stores the references as given, with no copy and no null check.
        this.advancedSettings = advancedSettings;
        this.runningState = runningState;
        this.saCAMAuditLevel = saCAMAuditLevel;
    }


    /**
     * Gets the advancedSettings value for this SaCAMService_Type.
     */
    public com.norbevia.developer.schemas.bibus._3.AnyTypeProp getAdvancedSettings() {
        return advancedSettings;
    }


    /**
     * Sets the advancedSettings value for this SaCAMService_Type.
     */
    public void setAdvancedSettings(com.norbevia.developer.schemas.bibus._3.AnyTypeProp advancedSettings) {
        // Like the other setters, this replaces the reference with no validation. The getter and
        // setter names must stay aligned with the field names in the type description.
        this.advancedSettings = advancedSettings;
    }


    /**
     * Gets the runningState value for this SaCAMService_Type.
     */
    public com.norbevia.developer.schemas.bibus._3.RunningStateEnumProp getRunningState() {
        return runningState;
    }


    /**
     * Sets the runningState value for this SaCAMService_Type.
     */
    public void setRunningState(com.norbevia.developer.schemas.bibus._3.RunningStateEnumProp runningState) {
        this.runningState = runningState;
    }


    /**
     * Gets the saCAMAuditLevel value for this SaCAMService_Type.
     */
    public com.norbevia.developer.schemas.bibus._3.AuditLevelEnumProp getSaCAMAuditLevel() {
        return saCAMAuditLevel;
    }


    /**
     * Sets the saCAMAuditLevel value for this SaCAMService_Type.
     */
    public void setSaCAMAuditLevel(com.norbevia.developer.schemas.bibus._3.AuditLevelEnumProp saCAMAuditLevel) {
        this.saCAMAuditLevel = saCAMAuditLevel;
    }

    /**
     * Records the object under comparison while equals runs on this instance, and is null
     * otherwise.
     */
    private Object __equalsCalc = null;
    /**
     * Synchronized so the marker belongs to one call at a time on this instance.
     */
    public synchronized boolean equals(Object obj) {
        // Rejects null and every object that is not a SaCAMService_Type, since instanceof is false
        // for both.
        if (!(obj instanceof SaCAMService_Type)) return false;
        SaCAMService_Type other = (SaCAMService_Type) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        // A nested call arriving while a comparison is in progress answers by identity with the
        // object already being compared, which ends any cycle.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        // Set before any field is compared so that a nested call sees it.
        __equalsCalc = obj;
        boolean _equals;
        // Per field, both null is equal, a non-null value on this side defers to its equals, and
        // null here against a non-null value is unequal. Evaluation starts with the inherited
        // comparison and stops at the first false.
        _equals = super.equals(obj) && 
            ((this.advancedSettings==null && other.getAdvancedSettings()==null) || 
             (this.advancedSettings!=null &&
              this.advancedSettings.equals(other.getAdvancedSettings()))) &&
            ((this.runningState==null && other.getRunningState()==null) || 
             (this.runningState!=null &&
              this.runningState.equals(other.getRunningState()))) &&
            ((this.saCAMAuditLevel==null && other.getSaCAMAuditLevel()==null) || 
             (this.saCAMAuditLevel!=null &&
              this.saCAMAuditLevel.equals(other.getSaCAMAuditLevel())));
        // Cleared so that later calls start a fresh comparison.
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    /**
     * Sums the inherited hash and the hashes of the non-null fields. A flag set during the call
     * makes a re-entrant call return 0 rather than recurse.
     */
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // Example: an inherited hash of 100, runningState hashing to 7 and the other two null give
        // 107. Overflow wraps silently.
        int _hashCode = super.hashCode();
        if (getAdvancedSettings() != null) {
            _hashCode += getAdvancedSettings().hashCode();
        }
        if (getRunningState() != null) {
            _hashCode += getRunningState().hashCode();
        }
        if (getSaCAMAuditLevel() != null) {
            _hashCode += getSaCAMAuditLevel().hashCode();
        }
        // Reset so that the next call computes in full.
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(SaCAMService_Type.class, true);

    static {
        // Binds the class to the XML type saCAMService, then adds one descriptor per own field, in
        // field order. The true passed when typeDesc was created lets lookups search the parent's
        // description for the inherited fields.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "saCAMService"));
        // Each descriptor pairs the Java field name with its XML element and schema type. It
        // allows the element to be missing (minOccurs 0) and forbids an explicit nil.
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("advancedSettings");
        elemField.setXmlName(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "advancedSettings"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "anyTypeProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        // A new ElementDesc per field keeps the one already handed to typeDesc from being changed.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("runningState");
        elemField.setXmlName(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "runningState"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "runningStateEnumProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("saCAMAuditLevel");
        elemField.setXmlName(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "saCAMAuditLevel"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "auditLevelEnumProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
    }

    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        // Hands out the single shared instance; changing it changes the mapping for all later
        // serializers.
        return typeDesc;
    }

    /**
     * Get Custom Serializer
     */
    public static org.apache.axis.encoding.Serializer getSerializer(
           String mechType, 
           Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // mechType plays no part; a new BeanSerializer is made per call from the given types and
        // the shared typeDesc.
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
        // Follows the same pattern as getSerializer, so reading uses exactly the field mapping
        // that writing uses.
        return 
          new org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
