/*
 * Bean for the biBusHeader XML type, grouping eight optional parts: six single objects and two
 * arrays. Values are set through the constructor or setters and read back by reference, with
 * arrays stored and returned as given rather than copied. equals compares each part in turn, using
 * Arrays.equals for the two arrays, while hashCode adds up the parts' hashes and sums array
 * elements one by one. The static typeDesc lists all eight as optional, nillable elements, and the
 * serializer and deserializer factories pass it to Axis.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The biBusHeader type of the bus schema.
 */
public class BiBusHeader   implements java.io.Serializable {
    /**
     * Any of the eight fields may be null; equals treats null on both sides as a match and
     * hashCode skips null parts.
     */
    private com.norbevia.developer.schemas.bibus._3.CAF CAF;

    private com.norbevia.developer.schemas.bibus._3.CAM CAM;

    /**
     * Stored by reference, so later changes a caller makes to the array it passed in show up in
     * this header and in its equals and hashCode results.
     */
    private com.norbevia.developer.schemas.bibus._3.DispatcherTransportVar[] dispatcherTransportVars;

    private com.norbevia.developer.schemas.bibus._3.HdrSession hdrSession;

    private com.norbevia.developer.schemas.bibus._3.RoutingInfo routing;

    private com.norbevia.developer.schemas.bibus._3.Tracking tracking;

    private com.norbevia.developer.schemas.bibus._3.UserCapabilityCache userCapabilityCache;

    /**
     * The second array field, handled in equals and hashCode exactly like dispatcherTransportVars.
     */
    private com.norbevia.developer.schemas.bibus._3.UserPreferenceVar[] userPreferenceVars;

    public BiBusHeader() {
    }

    /**
     * Parameters follow the same order as the fields and the typeDesc entries; every value is
     * stored without copying or checking, so null parts and empty arrays are accepted.
     */
    public BiBusHeader(
           com.norbevia.developer.schemas.bibus._3.CAF CAF,
           com.norbevia.developer.schemas.bibus._3.CAM CAM,
           com.norbevia.developer.schemas.bibus._3.DispatcherTransportVar[] dispatcherTransportVars,
           com.norbevia.developer.schemas.bibus._3.HdrSession hdrSession,
           com.norbevia.developer.schemas.bibus._3.RoutingInfo routing,
           com.norbevia.developer.schemas.bibus._3.Tracking tracking,
           com.norbevia.developer.schemas.bibus._3.UserCapabilityCache userCapabilityCache,
           com.norbevia.developer.schemas.bibus._3.UserPreferenceVar[] userPreferenceVars) {
        this.CAF = CAF;
        this.CAM = CAM;
        this.dispatcherTransportVars = dispatcherTransportVars;
        this.hdrSession = hdrSession;
        this.routing = routing;
        this.tracking = tracking;
        this.userCapabilityCache = userCapabilityCache;
        this.userPreferenceVars = userPreferenceVars;
    }


    /**
     * Gets the CAF value for this BiBusHeader.
     *
     * @return CAF
     */
    public com.norbevia.developer.schemas.bibus._3.CAF getCAF() {
        return CAF;
    }


    /**
     * Sets the CAF value for this BiBusHeader.
     *
     * @param CAF
     */
    public void setCAF(com.norbevia.developer.schemas.bibus._3.CAF CAF) {
        this.CAF = CAF;
    }


    /**
     * Gets the CAM value for this BiBusHeader.
     *
     * @return CAM
     */
    public com.norbevia.developer.schemas.bibus._3.CAM getCAM() {
        return CAM;
    }


    /**
     * Sets the CAM value for this BiBusHeader.
     *
     * @param CAM
     */
    public void setCAM(com.norbevia.developer.schemas.bibus._3.CAM CAM) {
        this.CAM = CAM;
    }


    /**
     * Gets the dispatcherTransportVars value for this BiBusHeader.
     *
     * @return dispatcherTransportVars
     */
    public com.norbevia.developer.schemas.bibus._3.DispatcherTransportVar[] getDispatcherTransportVars() {
        // Returns the stored array itself, not a copy, so a caller that writes into it changes
        // this header.
        return dispatcherTransportVars;
    }


    /**
     * Sets the dispatcherTransportVars value for this BiBusHeader.
     *
     * @param dispatcherTransportVars
     */
    public void setDispatcherTransportVars(com.norbevia.developer.schemas.bibus._3.DispatcherTransportVar[] dispatcherTransportVars) {
        // Replaces the array reference; passing null clears the field, which equals then treats as
        // different from an empty array.
        this.dispatcherTransportVars = dispatcherTransportVars;
    }


    /**
     * Gets the hdrSession value for this BiBusHeader.
     *
     * @return hdrSession
     */
    public com.norbevia.developer.schemas.bibus._3.HdrSession getHdrSession() {
        return hdrSession;
    }


    /**
     * Sets the hdrSession value for this BiBusHeader.
     *
     * @param hdrSession
     */
    public void setHdrSession(com.norbevia.developer.schemas.bibus._3.HdrSession hdrSession) {
        this.hdrSession = hdrSession;
    }


    /**
     * Gets the routing value for this BiBusHeader.
     *
     * @return routing
     */
    public com.norbevia.developer.schemas.bibus._3.RoutingInfo getRouting() {
        return routing;
    }


    /**
     * Sets the routing value for this BiBusHeader.
     *
     * @param routing
     */
    public void setRouting(com.norbevia.developer.schemas.bibus._3.RoutingInfo routing) {
        this.routing = routing;
    }


    /**
     * Gets the tracking value for this BiBusHeader.
     *
     * @return tracking
     */
    public com.norbevia.developer.schemas.bibus._3.Tracking getTracking() {
        return tracking;
    }


    /**
     * Sets the tracking value for this BiBusHeader.
     *
     * @param tracking
     */
    public void setTracking(com.norbevia.developer.schemas.bibus._3.Tracking tracking) {
        this.tracking = tracking;
    }


    /**
     * Gets the userCapabilityCache value for this BiBusHeader.
     *
     * @return userCapabilityCache
     */
    public com.norbevia.developer.schemas.bibus._3.UserCapabilityCache getUserCapabilityCache() {
        return userCapabilityCache;
    }


    /**
     * Sets the userCapabilityCache value for this BiBusHeader.
     *
     * @param userCapabilityCache
     */
    public void setUserCapabilityCache(com.norbevia.developer.schemas.bibus._3.UserCapabilityCache userCapabilityCache) {
        this.userCapabilityCache = userCapabilityCache;
    }


    /**
     * Gets the userPreferenceVars value for this BiBusHeader.
     *
     * @return userPreferenceVars
     */
    public com.norbevia.developer.schemas.bibus._3.UserPreferenceVar[] getUserPreferenceVars() {
        // Like the other array getter, this returns the stored array rather than a copy.
        return userPreferenceVars;
    }


    /**
     * Sets the userPreferenceVars value for this BiBusHeader.
     *
     * @param userPreferenceVars
     */
    public void setUserPreferenceVars(com.norbevia.developer.schemas.bibus._3.UserPreferenceVar[] userPreferenceVars) {
        this.userPreferenceVars = userPreferenceVars;
    }

    /**
     * Per-instance marker set only while equals runs; synchronization keeps other threads from
     * seeing it set.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        // The type test runs first, so null or an object of another type returns false at once.
        if (!(obj instanceof BiBusHeader)) return false;
        BiBusHeader other = (BiBusHeader) obj;
        if (this == obj) return true;
        // A nested call made while this object is being compared returns true only for the
        // object currently being compared, so cycles between objects terminate.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Every part must match, and the chain stops at the first mismatch: two nulls agree, a
        // null against a non-null fails, and objects compare with their own equals. The arrays use
        // Arrays.equals, which needs the same length and equal elements at each index, so the same
        // elements in another order make two headers unequal.
        _equals = true &&
            ((this.CAF==null && other.getCAF()==null) || 
             (this.CAF!=null &&
              this.CAF.equals(other.getCAF()))) &&
            ((this.CAM==null && other.getCAM()==null) || 
             (this.CAM!=null &&
              this.CAM.equals(other.getCAM()))) &&
            ((this.dispatcherTransportVars==null && other.getDispatcherTransportVars()==null) || 
             (this.dispatcherTransportVars!=null &&
              java.util.Arrays.equals(this.dispatcherTransportVars, other.getDispatcherTransportVars()))) &&
            ((this.hdrSession==null && other.getHdrSession()==null) || 
             (this.hdrSession!=null &&
              this.hdrSession.equals(other.getHdrSession()))) &&
            ((this.routing==null && other.getRouting()==null) || 
             (this.routing!=null &&
              this.routing.equals(other.getRouting()))) &&
            ((this.tracking==null && other.getTracking()==null) || 
             (this.tracking!=null &&
              this.tracking.equals(other.getTracking()))) &&
            ((this.userCapabilityCache==null && other.getUserCapabilityCache()==null) || 
             (this.userCapabilityCache!=null &&
              this.userCapabilityCache.equals(other.getUserCapabilityCache()))) &&
            ((this.userPreferenceVars==null && other.getUserPreferenceVars()==null) || 
             (this.userPreferenceVars!=null &&
              java.util.Arrays.equals(this.userPreferenceVars, other.getUserPreferenceVars())));
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    /**
     * Starts at 1 and adds the hash of each non-null part; int addition simply wraps on overflow.
     */
    public synchronized int hashCode() {
        // Only a hash call nested inside this one on the same object gets 0; the flag is cleared
        // afterwards so later calls compute normally.
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        int _hashCode = 1;
        if (getCAF() != null) {
            _hashCode += getCAF().hashCode();
        }
        if (getCAM() != null) {
            _hashCode += getCAM().hashCode();
        }
        // Array elements are summed one by one through reflection, and null elements or elements
        // that are themselves arrays add nothing. Because addition ignores order, reordered arrays
        // hash alike even though equals tells them apart, and a null array and an empty one both
        // add 0.
        if (getDispatcherTransportVars() != null) {
            for (int i=0;
                 i<java.lang.reflect.Array.getLength(getDispatcherTransportVars());
                 i++) {
                java.lang.Object obj = java.lang.reflect.Array.get(getDispatcherTransportVars(), i);
                if (obj != null &&
                    !obj.getClass().isArray()) {
                    _hashCode += obj.hashCode();
                }
            }
        }
        if (getHdrSession() != null) {
            _hashCode += getHdrSession().hashCode();
        }
        if (getRouting() != null) {
            _hashCode += getRouting().hashCode();
        }
        if (getTracking() != null) {
            _hashCode += getTracking().hashCode();
        }
        if (getUserCapabilityCache() != null) {
            _hashCode += getUserCapabilityCache().hashCode();
        }
        // Same element-wise sum as above. Example: if every other part is null and this array
        // holds two elements hashing to 10 and 20, the result is 1 + 10 + 20 = 31.
        if (getUserPreferenceVars() != null) {
            for (int i=0;
                 i<java.lang.reflect.Array.getLength(getUserPreferenceVars());
                 i++) {
                java.lang.Object obj = java.lang.reflect.Array.get(getUserPreferenceVars(), i);
                if (obj != null &&
                    !obj.getClass().isArray()) {
                    _hashCode += obj.hashCode();
                }
            }
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(BiBusHeader.class, true);

    static {
        // Registers the biBusHeader type name, then one element descriptor per field; each
        // descriptor's field name must match a bean property name so the Axis bean serializer can
        // find the getter and setter.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "biBusHeader"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("CAF");
        elemField.setXmlName(new javax.xml.namespace.QName("", "CAF"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "CAF"));
        // minOccurs 0 together with nillable true lets each element be left out or sent as nil,
        // matching the null the Java field may hold.
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("CAM");
        elemField.setXmlName(new javax.xml.namespace.QName("", "CAM"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "CAM"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("dispatcherTransportVars");
        elemField.setXmlName(new javax.xml.namespace.QName("", "dispatcherTransportVars"));
        // Both array fields are declared with the SOAP encoding Array type instead of a type from
        // the schema namespace.
        elemField.setXmlType(new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/encoding/", "Array"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("hdrSession");
        elemField.setXmlName(new javax.xml.namespace.QName("", "hdrSession"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "hdrSession"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("routing");
        elemField.setXmlName(new javax.xml.namespace.QName("", "routing"));
        // The XML type here is routingInfo, matching the RoutingInfo Java class rather than the
        // element name routing.
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "routingInfo"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("tracking");
        elemField.setXmlName(new javax.xml.namespace.QName("", "tracking"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "tracking"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("userCapabilityCache");
        elemField.setXmlName(new javax.xml.namespace.QName("", "userCapabilityCache"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "userCapabilityCache"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("userPreferenceVars");
        elemField.setXmlName(new javax.xml.namespace.QName("", "userPreferenceVars"));
        // Same SOAP-encoded Array declaration as for dispatcherTransportVars.
        elemField.setXmlType(new javax.xml.namespace.QName("http://schemas.xmlsoap.org/soap/encoding/", "Array"));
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
        // Creates a new BeanSerializer from the static typeDesc on every call; the mechType
        // argument is not used.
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
        // Creates a new BeanDeserializer from the same typeDesc, so all eight elements are read
        // under the names and types declared above.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
