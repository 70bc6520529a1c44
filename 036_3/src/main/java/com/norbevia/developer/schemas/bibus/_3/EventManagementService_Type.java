/*
 * A serializable bean for the XML type eventManagementService that adds three optional properties,
 * advancedSettings, emsAuditLevel and runningState, to everything it inherits from UiClass. Apache
 * Axis reads the static TypeDesc built at class load, and the serializer and deserializer
 * factories pass that same TypeDesc on, to map each Java property to an XML element in the
 * schema's namespace. equals and hashCode first call the UiClass versions and then fold in the
 * three local fields. Both lock the instance and use a per-instance flag so that a cycle of
 * objects that leads back here ends instead of recursing.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * This class holds the eventManagementService data.
 *             
 */
public class EventManagementService_Type extends com.norbevia.developer.schemas.bibus._3.UiClass  implements java.io.Serializable {
    /**
     * Each of the three fields may be null. The constructors and setters accept null, and equals
     * treats two nulls as a match.
     */
    private com.norbevia.developer.schemas.bibus._3.AnyTypeProp advancedSettings;
    private com.norbevia.developer.schemas.bibus._3.AuditLevelEnumProp emsAuditLevel;
    private com.norbevia.developer.schemas.bibus._3.RunningStateEnumProp runningState;

    /**
     * The bean deserializer from getDeserializer needs a no-argument constructor to create the
     * object before it fills the properties through the setters.
     */
    public EventManagementService_Type() {
    }

    /**
     * The first 29 arguments go to UiClass unchanged and the last three are kept here, 32 in all.
     * Several share a type, such as the five BooleanProp values disabled, hasChildren, hidden,
     * shown and viewed, so swapping two of them still compiles and only changes the data.
     */
    public EventManagementService_Type(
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
           com.norbevia.developer.schemas.bibus._3.AuditLevelEnumProp emsAuditLevel,
           com.norbevia.developer.schemas.bibus._3.RunningStateEnumProp runningState) {
        // The arguments must follow the parameter order of the UiClass constructor. The compiler
        // cannot catch a swap between two same-typed arguments.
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
        // The caller's objects are stored by reference, so a later change made through the
        // caller's reference shows up here.
        this.advancedSettings = advancedSettings;
        this.emsAuditLevel = emsAuditLevel;
        this.runningState = runningState;
    }


    /**
     * Gets the advancedSettings value for this eventManagementService_Type.
     * 
     * @return advancedSettings
     */
    public com.norbevia.developer.schemas.bibus._3.AnyTypeProp getAdvancedSettings() {
        return advancedSettings;
    }


    /**
     * Sets the advancedSettings value for this eventManagementService_Type.
     * 
     * @param advancedSettings
     */
    public void setAdvancedSettings(com.norbevia.developer.schemas.bibus._3.AnyTypeProp advancedSettings) {
        this.advancedSettings = advancedSettings;
    }


    /**
     * Gets the emsAuditLevel value for this eventManagementService_Type.
     * 
     * @return emsAuditLevel
     */
    public com.norbevia.developer.schemas.bibus._3.AuditLevelEnumProp getEmsAuditLevel() {
        return emsAuditLevel;
    }


    /**
     * Sets the emsAuditLevel value for this eventManagementService_Type.
     * 
     * @param emsAuditLevel
     */
    public void setEmsAuditLevel(com.norbevia.developer.schemas.bibus._3.AuditLevelEnumProp emsAuditLevel) {
        this.emsAuditLevel = emsAuditLevel;
    }


    /**
     * Gets the runningState value for this eventManagementService_Type.
     * 
     * @return runningState
     */
    public com.norbevia.developer.schemas.bibus._3.RunningStateEnumProp getRunningState() {
        return runningState;
    }


    /**
     * Sets the runningState value for this eventManagementService_Type.
     * 
     * @param runningState
     */
    public void setRunningState(com.norbevia.developer.schemas.bibus._3.RunningStateEnumProp runningState) {
        this.runningState = runningState;
    }

    /**
     * Holds the object that an equals call in progress is comparing against, and is null between
     * calls. It lets a nested call that comes back to this instance end early instead of recursing
     * forever.
     */
    private java.lang.Object __equalsCalc = null;
    /**
     * The method is synchronized on the instance, so two threads comparing the same object cannot
     * overwrite each other's __equalsCalc marker.
     */
    public synchronized boolean equals(java.lang.Object obj) {
    	// instanceof is false for null, so a null argument returns false here. Any subclass
    	// instance passes this check.
    	if (!(obj instanceof EventManagementService_Type)) {
            return false;
        }            
            
    	EventManagementService_Type other = (EventManagementService_Type) obj;

        if (obj == null) return false;
        if (this == obj) return true;
        // On re-entry during a comparison, the result is true only when the same partner object
        // comes back. A different object gives false, which breaks the cycle.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        // The marker is set before the field comparisons, which may call back into this object,
        // and it is cleared afterwards so the next call starts fresh.
        __equalsCalc = obj;
        boolean _equals;
        // For each field, a pair matches when both values are null, or when this side is non-null
        // and its equals accepts the other. For example, a null runningState against a non-null
        // one gives false, and so does a non-null one against null, through equals. The && chain
        // stops at the first mismatch, and UiClass is checked first.
        _equals = super.equals(obj) && 
            ((this.advancedSettings==null && other.getAdvancedSettings()==null) || 
             (this.advancedSettings!=null &&
              this.advancedSettings.equals(other.getAdvancedSettings()))) &&
            ((this.emsAuditLevel==null && other.getEmsAuditLevel()==null) || 
             (this.emsAuditLevel!=null &&
              this.emsAuditLevel.equals(other.getEmsAuditLevel()))) &&
            ((this.runningState==null && other.getRunningState()==null) || 
             (this.runningState!=null &&
              this.runningState.equals(other.getRunningState())));
        __equalsCalc = null;
        return _equals;
    }

    /**
     * Set while hashCode runs, so that a cycle leading back here adds 0 instead of recursing.
     */
    private boolean __hashCodeCalc = false;
    /**
     * The result is the UiClass hash plus the hash of each non-null field, with int overflow
     * wrapping. For example, a super hash of 10, an advancedSettings hash of 5, a null
     * emsAuditLevel and a runningState hash of 7 give 22.
     */
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            // A call that comes back into this instance while its hash is being computed
            // contributes 0 to the outer sum.
            return 0;
        }
        __hashCodeCalc = true;
        int _hashCode = super.hashCode();
        if (getAdvancedSettings() != null) {
            _hashCode += getAdvancedSettings().hashCode();
        }
        if (getEmsAuditLevel() != null) {
            _hashCode += getEmsAuditLevel().hashCode();
        }
        if (getRunningState() != null) {
            _hashCode += getRunningState().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(EventManagementService_Type.class, true);

    static {
        // Binds the class to the XML type eventManagementService in the schema namespace that all
        // its element names use.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "eventManagementService"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        // The field name must match the bean property name, so that the serializer can find the
        // getter and setter for that element.
        elemField.setFieldName("advancedSettings");
        elemField.setXmlName(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "advancedSettings"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "anyTypeProp"));
        // minOccurs 0 marks the element as optional, and nillable false means it is not written
        // with an explicit nil marker.
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("emsAuditLevel");
        elemField.setXmlName(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "emsAuditLevel"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "auditLevelEnumProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("runningState");
        elemField.setXmlName(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "runningState"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "runningStateEnumProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
    }

    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        // Returns the single shared static TypeDesc, which both serializer factories below also
        // use.
        return typeDesc;
    }

    /**
     * Get Custom Serializer
     */
    public static org.apache.axis.encoding.Serializer getSerializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // Each call builds a new BeanSerializer. It takes the Java and XML types from the caller
        // and the element mapping from the static typeDesc.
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
        // Each call builds a new BeanDeserializer, driven by the same typeDesc, which creates the
        // bean with the no-argument constructor.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
              _javaType, _xmlType, typeDesc);
    }

}
