/*
 * Adds five optional properties to the state inherited from BaseClass: four typed AnyTypeProp plus
 * the StringArrayProp tags. It also describes them to Apache Axis for XML mapping. Instances are
 * filled through the full constructor or through the setters. A shared TypeDesc is built once by
 * the static block and reused by every serializer and deserializer that the static factories
 * create. equals checks the inherited state and then each property null-safely, hashCode adds
 * their hashes, and both carry a per-instance flag that ends recursion when the object graph
 * cycles back to this instance.
 */
package com.norbevia.developer.schemas.bibus._3;

public class SmartsModule  extends com.norbevia.developer.schemas.bibus._3.BaseClass  implements java.io.Serializable {
    /**
     * biVariates, columnEmbedding, smartsData and status all share the Java type AnyTypeProp and
     * the schema type anyTypeProp. Neither the compiler nor the type descriptor tells them apart;
     * only the field and element names do.
     */
    private com.norbevia.developer.schemas.bibus._3.AnyTypeProp biVariates;

    private com.norbevia.developer.schemas.bibus._3.AnyTypeProp columnEmbedding;

    private com.norbevia.developer.schemas.bibus._3.AnyTypeProp smartsData;

    private com.norbevia.developer.schemas.bibus._3.AnyTypeProp status;

    /**
     * The one added property with a distinct type; it maps to the tags element of schema type
     * stringArrayProp.
     */
    private com.norbevia.developer.schemas.bibus._3.StringArrayProp tags;

    /**
     * Leaves every property null; Axis bean deserialization creates the object this way and then
     * calls the setters.
     */
    public SmartsModule() {
    }

    /**
     * The first 20 arguments pass to BaseClass unchanged and in order. The four trailing
     * AnyTypeProp arguments are stored by position, so passing smartsData where status belongs
     * compiles silently.
     */
    public SmartsModule(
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
           com.norbevia.developer.schemas.bibus._3.AnyTypeProp biVariates,
           com.norbevia.developer.schemas.bibus._3.AnyTypeProp columnEmbedding,
           com.norbevia.developer.schemas.bibus._3.AnyTypeProp smartsData,
           com.norbevia.developer.schemas.bibus._3.AnyTypeProp status,
           com.norbevia.developer.schemas.bibus._3.StringArrayProp tags) {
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
        // References are stored as given, null included, without copying.
        this.biVariates = biVariates;
        this.columnEmbedding = columnEmbedding;
        this.smartsData = smartsData;
        this.status = status;
        this.tags = tags;
    }


    /**
     * Gets the biVariates value for this SmartsModule.
     * 
     * @return biVariates
     */
    public com.norbevia.developer.schemas.bibus._3.AnyTypeProp getBiVariates() {
        // Returns the stored reference itself; changes made through it alter this module's equals
        // and hashCode results.
        return biVariates;
    }


    /**
     * Sets the biVariates value for this SmartsModule.
     * 
     * @param biVariates
     */
    public void setBiVariates(com.norbevia.developer.schemas.bibus._3.AnyTypeProp biVariates) {
        // Accepts null; a null on both sides counts as equal in equals, and a null contributes
        // nothing to hashCode.
        this.biVariates = biVariates;
    }


    /**
     * Gets the columnEmbedding value for this SmartsModule.
     * 
     * @return columnEmbedding
     */
    public com.norbevia.developer.schemas.bibus._3.AnyTypeProp getColumnEmbedding() {
        return columnEmbedding;
    }


    /**
     * Sets the columnEmbedding value for this SmartsModule.
     * 
     * @param columnEmbedding
     */
    public void setColumnEmbedding(com.norbevia.developer.schemas.bibus._3.AnyTypeProp columnEmbedding) {
        this.columnEmbedding = columnEmbedding;
    }


    /**
     * Gets the smartsData value for this SmartsModule.
     * 
     * @return smartsData
     */
    public com.norbevia.developer.schemas.bibus._3.AnyTypeProp getSmartsData() {
        return smartsData;
    }


    /**
     * Sets the smartsData value for this SmartsModule.
     * 
     * @param smartsData
     */
    public void setSmartsData(com.norbevia.developer.schemas.bibus._3.AnyTypeProp smartsData) {
        this.smartsData = smartsData;
    }


    /**
     * Gets the status value for this SmartsModule.
     * 
     * @return status
     */
    public com.norbevia.developer.schemas.bibus._3.AnyTypeProp getStatus() {
        return status;
    }


    /**
     * Sets the status value for this SmartsModule.
     * 
     * @param status
     */
    public void setStatus(com.norbevia.developer.schemas.bibus._3.AnyTypeProp status) {
        this.status = status;
    }


    /**
     * Gets the tags value for this SmartsModule.
     * 
     * @return tags
     */
    public com.norbevia.developer.schemas.bibus._3.StringArrayProp getTags() {
        return tags;
    }


    /**
     * Sets the tags value for this SmartsModule.
     * 
     * @param tags
     */
    public void setTags(com.norbevia.developer.schemas.bibus._3.StringArrayProp tags) {
        this.tags = tags;
    }

    /**
     * Non-null only while equals runs on this instance, when it holds the object being compared,
     * so a comparison that cycles back here can stop.
     */
    private java.lang.Object __equalsCalc = null;
    /**
     * Synchronized so that concurrent calls on one instance cannot clobber the marker.
     */
    public synchronized boolean equals(java.lang.Object obj) {
        // Null and objects that are not SmartsModule instances return false at the instanceof
        // test.
        if (!(obj instanceof SmartsModule)) return false;
        SmartsModule other = (SmartsModule) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        // Loop back during a nested comparison: answer by identity with the object already in
        // progress instead of comparing again.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Short-circuit chain from the inherited state through biVariates, columnEmbedding,
        // smartsData, status and tags. Each pair is equal when both are null or when this side's
        // equals accepts the other's value, and the first mismatch ends the evaluation.
        _equals = super.equals(obj) && 
            ((this.biVariates==null && other.getBiVariates()==null) || 
             (this.biVariates!=null &&
              this.biVariates.equals(other.getBiVariates()))) &&
            ((this.columnEmbedding==null && other.getColumnEmbedding()==null) || 
             (this.columnEmbedding!=null &&
              this.columnEmbedding.equals(other.getColumnEmbedding()))) &&
            ((this.smartsData==null && other.getSmartsData()==null) || 
             (this.smartsData!=null &&
              this.smartsData.equals(other.getSmartsData()))) &&
            ((this.status==null && other.getStatus()==null) || 
             (this.status!=null &&
              this.status.equals(other.getStatus()))) &&
            ((this.tags==null && other.getTags()==null) || 
             (this.tags!=null &&
              this.tags.equals(other.getTags())));
        // Reset so that later calls compare in full.
        __equalsCalc = null;
        return _equals;
    }

    /**
     * True only during hashCode on this instance; a call that loops back returns 0.
     */
    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // Sums the inherited hash with each non-null property's hash, wrapping on int overflow.
        // Example: inherited 20, smartsData 4 and tags 9, with the other three null, give 33.
        // Exchanging the status and smartsData values leaves the sum unchanged, even though equals
        // then reports a difference.
        int _hashCode = super.hashCode();
        if (getBiVariates() != null) {
            _hashCode += getBiVariates().hashCode();
        }
        if (getColumnEmbedding() != null) {
            _hashCode += getColumnEmbedding().hashCode();
        }
        if (getSmartsData() != null) {
            _hashCode += getSmartsData().hashCode();
        }
        if (getStatus() != null) {
            _hashCode += getStatus().hashCode();
        }
        if (getTags() != null) {
            _hashCode += getTags().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(SmartsModule.class, true);

    static {
        // Names the bean's XML type; each of the five descriptors that follow ties a bean property
        // to an element name and a schema type.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "smartsModule"));
        // Field names must match the bean properties behind the getters and setters. A new
        // ElementDesc is made per field, so settings never carry over to a descriptor already
        // added.
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("biVariates");
        elemField.setXmlName(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "biVariates"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "anyTypeProp"));
        // All five elements are optional (minOccurs 0) and not nillable, so each may be left out
        // of the XML but is never written as an explicit nil.
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("columnEmbedding");
        elemField.setXmlName(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "columnEmbedding"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "anyTypeProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("smartsData");
        elemField.setXmlName(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "smartsData"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "anyTypeProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("status");
        elemField.setXmlName(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "status"));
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
    }

    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        // Returns the single static descriptor, not a copy, so any change to it reaches every
        // serializer and deserializer built afterwards.
        return typeDesc;
    }

    /**
     * Get Custom Serializer
     */
    public static org.apache.axis.encoding.Serializer getSerializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // mechType is not consulted; each call creates a new BeanSerializer over the passed types
        // and the shared typeDesc.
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
        // Counterpart to getSerializer: a new BeanDeserializer per call over the same typeDesc,
        // relying on the no-argument constructor and the setters.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
