/*
 * Carries five optional descriptors of one ancestor, namely defaultName, objectClass, searchPath,
 * storeID and title, as a serializable bean that Apache Axis maps to and from the ancestorInfo XML
 * type. The constructors and setters store values as given and the getters return them unchanged.
 * equals compares the five fields in declaration order and hashCode sums their hashes, both
 * guarded by per-instance flags against re-entry through cyclic graphs. A static TypeDesc built
 * once at class load names the XML element and type of each field, and the two factory methods
 * hand it to new bean codecs.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The ancestorInfo type of the bus schema.
 */
public class AncestorInfo   implements java.io.Serializable {
    private java.lang.String defaultName;

    private com.norbevia.developer.schemas.bibus._3.ClassEnum objectClass;

    private java.lang.String searchPath;

    private com.norbevia.developer.schemas.bibus._3.Guid storeID;

    private java.lang.String title;

    public AncestorInfo() {
    }

    /**
     * Assigns all five fields without checks; any of them may be null, and the Guid reference is
     * shared with the caller rather than copied.
     */
    public AncestorInfo(
           java.lang.String defaultName,
           com.norbevia.developer.schemas.bibus._3.ClassEnum objectClass,
           java.lang.String searchPath,
           com.norbevia.developer.schemas.bibus._3.Guid storeID,
           java.lang.String title) {
        this.defaultName = defaultName;
        this.objectClass = objectClass;
        this.searchPath = searchPath;
        this.storeID = storeID;
        this.title = title;
    }


    /**
     * Gets the defaultName value for this AncestorInfo.
     *
     * @return defaultName
     */
    public java.lang.String getDefaultName() {
        return defaultName;
    }


    /**
     * Sets the defaultName value for this AncestorInfo.
     *
     * @param defaultName
     */
    public void setDefaultName(java.lang.String defaultName) {
        this.defaultName = defaultName;
    }


    /**
     * Gets the objectClass value for this AncestorInfo.
     *
     * @return objectClass
     */
    public com.norbevia.developer.schemas.bibus._3.ClassEnum getObjectClass() {
        return objectClass;
    }


    /**
     * Sets the objectClass value for this AncestorInfo.
     *
     * @param objectClass
     */
    public void setObjectClass(com.norbevia.developer.schemas.bibus._3.ClassEnum objectClass) {
        this.objectClass = objectClass;
    }


    /**
     * Gets the searchPath value for this AncestorInfo.
     *
     * @return searchPath
     */
    public java.lang.String getSearchPath() {
        return searchPath;
    }


    /**
     * Sets the searchPath value for this AncestorInfo.
     *
     * @param searchPath
     */
    public void setSearchPath(java.lang.String searchPath) {
        this.searchPath = searchPath;
    }


    /**
     * Gets the storeID value for this AncestorInfo.
     *
     * @return storeID
     */
    public com.norbevia.developer.schemas.bibus._3.Guid getStoreID() {
        return storeID;
    }


    /**
     * Sets the storeID value for this AncestorInfo.
     *
     * @param storeID
     */
    public void setStoreID(com.norbevia.developer.schemas.bibus._3.Guid storeID) {
        this.storeID = storeID;
    }


    /**
     * Gets the title value for this AncestorInfo.
     *
     * @return title
     */
    public java.lang.String getTitle() {
        return title;
    }


    /**
     * Sets the title value for this AncestorInfo.
     *
     * @param title
     */
    public void setTitle(java.lang.String title) {
        this.title = title;
    }

    /**
     * Set to the object being compared for the length of an equals call on this instance and reset
     * to null when it returns.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        // A failed type test returns false before identity is checked, which also covers a null
        // argument; a subclass instance passes the test.
        if (!(obj instanceof AncestorInfo)) return false;
        AncestorInfo other = (AncestorInfo) obj;
        if (this == obj) return true;
        // A nested call made while this object is being compared returns true only for the
        // object currently being compared, so cycles between objects terminate.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        // The marker must be set before any field is compared, because a field's own equals may
        // lead back here and must meet the guard.
        __equalsCalc = obj;
        boolean _equals;
        // The five checks are joined with &&, so the first mismatch ends the comparison; a field
        // matches only when null on both sides or when this side is non-null and equal to the
        // other, so null against a value is false.
        _equals = true &&
            ((this.defaultName==null && other.getDefaultName()==null) || 
             (this.defaultName!=null &&
              this.defaultName.equals(other.getDefaultName()))) &&
            ((this.objectClass==null && other.getObjectClass()==null) || 
             (this.objectClass!=null &&
              this.objectClass.equals(other.getObjectClass()))) &&
            ((this.searchPath==null && other.getSearchPath()==null) || 
             (this.searchPath!=null &&
              this.searchPath.equals(other.getSearchPath()))) &&
            ((this.storeID==null && other.getStoreID()==null) || 
             (this.storeID!=null &&
              this.storeID.equals(other.getStoreID()))) &&
            ((this.title==null && other.getTitle()==null) || 
             (this.title!=null &&
              this.title.equals(other.getTitle())));
        __equalsCalc = null;
        return _equals;
    }

    /**
     * True only while hashCode is computing, so a nested call on this same object gives 0.
     */
    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // Starting at 1, each non-null field adds its hash: a defaultName of "a" (hash 97) and a
        // title of "b" (hash 98), with the rest null, give 1 + 97 + 98 = 196.
        int _hashCode = 1;
        // Because the field hashes are simply added, swapping two string fields leaves the hash
        // unchanged while equals then returns false; the sum wraps on int overflow.
        if (getDefaultName() != null) {
            _hashCode += getDefaultName().hashCode();
        }
        if (getObjectClass() != null) {
            _hashCode += getObjectClass().hashCode();
        }
        if (getSearchPath() != null) {
            _hashCode += getSearchPath().hashCode();
        }
        if (getStoreID() != null) {
            _hashCode += getStoreID().hashCode();
        }
        if (getTitle() != null) {
            _hashCode += getTitle().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(AncestorInfo.class, true);

    static {
        // Runs once when the class loads; the field descriptors are added in declaration order.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "ancestorInfo"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("defaultName");
        elemField.setXmlName(new javax.xml.namespace.QName("", "defaultName"));
        // defaultName, searchPath and title all use the XML Schema string type.
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        // Minimum occurrence 0 and nillable set make every element here optional and allow an
        // explicit nil.
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("objectClass");
        elemField.setXmlName(new javax.xml.namespace.QName("", "objectClass"));
        // objectClass and storeID take their XML types, classEnum and guid, from the schema's own
        // namespace.
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "classEnum"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("searchPath");
        elemField.setXmlName(new javax.xml.namespace.QName("", "searchPath"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("storeID");
        elemField.setXmlName(new javax.xml.namespace.QName("", "storeID"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "guid"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("title");
        elemField.setXmlName(new javax.xml.namespace.QName("", "title"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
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
        // mechType is ignored; every call returns a new BeanSerializer bound to the one static
        // typeDesc, and getDeserializer below does the same with a BeanDeserializer.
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
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
