/*
 * Carries an eight-field bean of strings, three byte arrays and two nested bus beans, CAMPassport
 * and CAMSettings, which Axis writes and reads through the type metadata built in the static
 * block. getSerializer and getDeserializer build bean serializers over that metadata, and
 * BusTypeMappings registers the class with the bean factory pair. equals compares strings and
 * nested beans through their own equals and compares the byte arrays by content. hashCode sums
 * per-field hashes over the same fields. Both methods hold this object's monitor and keep a
 * per-object marker that stops endless recursion through nested values.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The CAM type of the bus schema.
 */
public class CAM   implements java.io.Serializable {
    /**
     * Optional string; like every field of this class, it may be null and is declared optional and
     * nillable in the metadata.
     */
    private java.lang.String CAMCredentialPath;

    /**
     * Nested bean written under the bus-namespace CAMPassport type, so that class's own metadata
     * and mapping decide its element content.
     */
    private com.norbevia.developer.schemas.bibus._3.CAMPassport CAMPassport;

    private java.lang.String action;

    /**
     * Raw bytes sent as xsd:base64Binary; the getter returns and the setter stores this array
     * itself, so changes made through a caller's reference show up here and in equals and
     * hashCode.
     */
    private byte[] authenticityToken;

    private java.lang.String exception;

    private byte[] securityBlob;

    /**
     * Nested bean under the CAMSettings type, compared and hashed through its own equals and
     * hashCode.
     */
    private com.norbevia.developer.schemas.bibus._3.CAMSettings settings;

    private byte[] userSessionID;

    public CAM() {
    }

    /**
     * Arguments follow the field order; the three byte arrays are kept as passed rather than
     * copied, and any of the eight arguments may be null.
     */
    public CAM(
           java.lang.String CAMCredentialPath,
           com.norbevia.developer.schemas.bibus._3.CAMPassport CAMPassport,
           java.lang.String action,
           byte[] authenticityToken,
           java.lang.String exception,
           byte[] securityBlob,
           com.norbevia.developer.schemas.bibus._3.CAMSettings settings,
           byte[] userSessionID) {
        this.CAMCredentialPath = CAMCredentialPath;
        this.CAMPassport = CAMPassport;
        this.action = action;
        this.authenticityToken = authenticityToken;
        this.exception = exception;
        this.securityBlob = securityBlob;
        this.settings = settings;
        this.userSessionID = userSessionID;
    }


    /**
     * Gets the CAMCredentialPath value for this CAM.
     *
     * @return CAMCredentialPath
     */
    public java.lang.String getCAMCredentialPath() {
        return CAMCredentialPath;
    }


    /**
     * Sets the CAMCredentialPath value for this CAM.
     *
     * @param CAMCredentialPath
     */
    public void setCAMCredentialPath(java.lang.String CAMCredentialPath) {
        this.CAMCredentialPath = CAMCredentialPath;
    }


    /**
     * Gets the CAMPassport value for this CAM.
     *
     * @return CAMPassport
     */
    public com.norbevia.developer.schemas.bibus._3.CAMPassport getCAMPassport() {
        return CAMPassport;
    }


    /**
     * Sets the CAMPassport value for this CAM.
     *
     * @param CAMPassport
     */
    public void setCAMPassport(com.norbevia.developer.schemas.bibus._3.CAMPassport CAMPassport) {
        this.CAMPassport = CAMPassport;
    }


    /**
     * Gets the action value for this CAM.
     *
     * @return action
     */
    public java.lang.String getAction() {
        return action;
    }


    /**
     * Sets the action value for this CAM.
     *
     * @param action
     */
    public void setAction(java.lang.String action) {
        this.action = action;
    }


    /**
     * Gets the authenticityToken value for this CAM.
     *
     * @return authenticityToken
     */
    public byte[] getAuthenticityToken() {
        return authenticityToken;
    }


    /**
     * Sets the authenticityToken value for this CAM.
     *
     * @param authenticityToken
     */
    public void setAuthenticityToken(byte[] authenticityToken) {
        // Stores the caller's array without copying; later edits to that array change the results
        // of this object's equals and hashCode.
        this.authenticityToken = authenticityToken;
    }


    /**
     * Gets the exception value for this CAM.
     *
     * @return exception
     */
    public java.lang.String getException() {
        return exception;
    }


    /**
     * Sets the exception value for this CAM.
     *
     * @param exception
     */
    public void setException(java.lang.String exception) {
        this.exception = exception;
    }


    /**
     * Gets the securityBlob value for this CAM.
     *
     * @return securityBlob
     */
    public byte[] getSecurityBlob() {
        return securityBlob;
    }


    /**
     * Sets the securityBlob value for this CAM.
     *
     * @param securityBlob
     */
    public void setSecurityBlob(byte[] securityBlob) {
        this.securityBlob = securityBlob;
    }


    /**
     * Gets the settings value for this CAM.
     *
     * @return settings
     */
    public com.norbevia.developer.schemas.bibus._3.CAMSettings getSettings() {
        return settings;
    }


    /**
     * Sets the settings value for this CAM.
     *
     * @param settings
     */
    public void setSettings(com.norbevia.developer.schemas.bibus._3.CAMSettings settings) {
        this.settings = settings;
    }


    /**
     * Gets the userSessionID value for this CAM.
     *
     * @return userSessionID
     */
    public byte[] getUserSessionID() {
        return userSessionID;
    }


    /**
     * Sets the userSessionID value for this CAM.
     *
     * @param userSessionID
     */
    public void setUserSessionID(byte[] userSessionID) {
        this.userSessionID = userSessionID;
    }

    /**
     * Holds the object being compared while equals runs, and null otherwise.
     */
    private java.lang.Object __equalsCalc = null;
    /**
     * Returns false for null or a non-CAM; otherwise it compares all eight fields and stops at the
     * first mismatch, because the && chain short-circuits.
     */
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof CAM)) return false;
        CAM other = (CAM) obj;
        if (this == obj) return true;
        // A nested call made while this object is being compared returns true only for the
        // object currently being compared, so cycles between objects terminate.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        // Set before the nested equals calls on CAMPassport and settings, so a cycle leading back
        // to this object ends at the check above; cleared afterwards so the next top-level
        // comparison starts fresh.
        __equalsCalc = obj;
        boolean _equals;
        // Each field pair matches when both are null, or when this side is non-null and equal to
        // the other; byte arrays use Arrays.equals, so two distinct arrays {1, 2} and {1, 2} count
        // as equal, while {1, 2} and {2, 1} do not.
        _equals = true &&
            ((this.CAMCredentialPath==null && other.getCAMCredentialPath()==null) || 
             (this.CAMCredentialPath!=null &&
              this.CAMCredentialPath.equals(other.getCAMCredentialPath()))) &&
            ((this.CAMPassport==null && other.getCAMPassport()==null) || 
             (this.CAMPassport!=null &&
              this.CAMPassport.equals(other.getCAMPassport()))) &&
            ((this.action==null && other.getAction()==null) || 
             (this.action!=null &&
              this.action.equals(other.getAction()))) &&
            ((this.authenticityToken==null && other.getAuthenticityToken()==null) || 
             (this.authenticityToken!=null &&
              java.util.Arrays.equals(this.authenticityToken, other.getAuthenticityToken()))) &&
            ((this.exception==null && other.getException()==null) || 
             (this.exception!=null &&
              this.exception.equals(other.getException()))) &&
            ((this.securityBlob==null && other.getSecurityBlob()==null) || 
             (this.securityBlob!=null &&
              java.util.Arrays.equals(this.securityBlob, other.getSecurityBlob()))) &&
            ((this.settings==null && other.getSettings()==null) || 
             (this.settings!=null &&
              this.settings.equals(other.getSettings()))) &&
            ((this.userSessionID==null && other.getUserSessionID()==null) || 
             (this.userSessionID!=null &&
              java.util.Arrays.equals(this.userSessionID, other.getUserSessionID())));
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    /**
     * Begins at 1 and adds the hash of each non-null field; a reentrant call made while the sum is
     * being built returns 0, which bounds recursion through nested beans.
     */
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        int _hashCode = 1;
        if (getCAMCredentialPath() != null) {
            _hashCode += getCAMCredentialPath().hashCode();
        }
        if (getCAMPassport() != null) {
            _hashCode += getCAMPassport().hashCode();
        }
        if (getAction() != null) {
            _hashCode += getAction().hashCode();
        }
        // Each byte array contributes the sum of its elements: Array.get boxes each byte to a
        // Byte, whose hash is the byte value, so {1, 2} adds 3, {-1} adds -1 and an empty array
        // adds 0. Because this is a plain sum, {1, 2} and {2, 1} give the same contribution even
        // though equals tells them apart.
        if (getAuthenticityToken() != null) {
            for (int i=0;
                 i<java.lang.reflect.Array.getLength(getAuthenticityToken());
                 i++) {
                java.lang.Object obj = java.lang.reflect.Array.get(getAuthenticityToken(), i);
                if (obj != null &&
                    !obj.getClass().isArray()) {
                    _hashCode += obj.hashCode();
                }
            }
        }
        if (getException() != null) {
            _hashCode += getException().hashCode();
        }
        if (getSecurityBlob() != null) {
            for (int i=0;
                 i<java.lang.reflect.Array.getLength(getSecurityBlob());
                 i++) {
                java.lang.Object obj = java.lang.reflect.Array.get(getSecurityBlob(), i);
                if (obj != null &&
                    !obj.getClass().isArray()) {
                    _hashCode += obj.hashCode();
                }
            }
        }
        if (getSettings() != null) {
            _hashCode += getSettings().hashCode();
        }
        if (getUserSessionID() != null) {
            for (int i=0;
                 i<java.lang.reflect.Array.getLength(getUserSessionID());
                 i++) {
                java.lang.Object obj = java.lang.reflect.Array.get(getUserSessionID(), i);
                if (obj != null &&
                    !obj.getClass().isArray()) {
                    _hashCode += obj.hashCode();
                }
            }
        }
        // Cleared on the normal path so that later calls compute the hash again instead of
        // returning 0.
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(CAM.class, true);

    static {
        // Builds the eight element descriptions in field order; each names the Java field, its
        // unqualified XML element name and its XML type, and allows the element to be absent or
        // nil.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "CAM"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("CAMCredentialPath");
        elemField.setXmlName(new javax.xml.namespace.QName("", "CAMCredentialPath"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("CAMPassport");
        elemField.setXmlName(new javax.xml.namespace.QName("", "CAMPassport"));
        // Uses the same bus-namespace QName that CAMPassport sets as its own XML type, so the
        // nested element resolves to that class's bean mapping.
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "CAMPassport"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("action");
        elemField.setXmlName(new javax.xml.namespace.QName("", "action"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("authenticityToken");
        elemField.setXmlName(new javax.xml.namespace.QName("", "authenticityToken"));
        // Byte-array fields use xsd:base64Binary; authenticityToken, securityBlob and
        // userSessionID all do.
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "base64Binary"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("exception");
        elemField.setXmlName(new javax.xml.namespace.QName("", "exception"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("securityBlob");
        elemField.setXmlName(new javax.xml.namespace.QName("", "securityBlob"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "base64Binary"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("settings");
        elemField.setXmlName(new javax.xml.namespace.QName("", "settings"));
        // The CAMSettings type in the bus namespace, which BusTypeMappings also lists as a bean.
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "CAMSettings"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("userSessionID");
        elemField.setXmlName(new javax.xml.namespace.QName("", "userSessionID"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "base64Binary"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
    }

    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        // Shared by BusTypeMappings, which reads the XML name from it, and by both factory methods
        // below.
        return typeDesc;
    }

    /**
     * Get Custom Serializer
     */
    public static org.apache.axis.encoding.Serializer getSerializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // mechType is ignored; every call wraps the shared typeDesc in a new BeanSerializer for
        // the requested Java and XML types.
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
        // Mirrors getSerializer on the reading side, so both directions use the same field list.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
