/*
 * Pairs a data source name with a state text, both plain nullable strings, and maps them to the
 * asynchDetailROLAPDataSourceState XML type. Values enter through the two-argument constructor or
 * the setters and leave through the getters. Axis's bean serializer uses those accessors together
 * with the two element descriptors registered in typeDesc. equals and hashCode look only at the
 * two strings, because the AsynchDetail base always answers true and 1. Each keeps a per-instance
 * flag, so a call that re-enters the same object ends instead of recursing.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The asynchDetailROLAPDataSourceState type of the bus schema, a kind of asynchDetail.
 */
public class AsynchDetailROLAPDataSourceState  extends com.norbevia.developer.schemas.bibus._3.AsynchDetail  implements java.io.Serializable {
    private java.lang.String dataSourceName;

    /**
     * state is free text; nothing here checks it against a set of allowed values.
     */
    private java.lang.String state;

    public AsynchDetailROLAPDataSourceState() {
    }

    /**
     * Arguments are stored in the order name, then state. Swapping them still compiles, because
     * both are strings.
     */
    public AsynchDetailROLAPDataSourceState(
           java.lang.String dataSourceName,
           java.lang.String state) {
        this.dataSourceName = dataSourceName;
        this.state = state;
    }


    /**
     * Gets the dataSourceName value for this AsynchDetailROLAPDataSourceState.
     *
     * @return dataSourceName
     */
    public java.lang.String getDataSourceName() {
        return dataSourceName;
    }


    /**
     * Sets the dataSourceName value for this AsynchDetailROLAPDataSourceState.
     *
     * @param dataSourceName
     */
    public void setDataSourceName(java.lang.String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }


    /**
     * Gets the state value for this AsynchDetailROLAPDataSourceState.
     *
     * @return state
     */
    public java.lang.String getState() {
        return state;
    }


    /**
     * Sets the state value for this AsynchDetailROLAPDataSourceState.
     *
     * @param state
     */
    public void setState(java.lang.String state) {
        this.state = state;
    }

    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof AsynchDetailROLAPDataSourceState)) return false;
        AsynchDetailROLAPDataSourceState other = (AsynchDetailROLAPDataSourceState) obj;
        // The cast above already succeeded, since instanceof passed; identity is tested only
        // afterwards.
        if (this == obj) return true;
        // A nested call made while this object is being compared returns true only for the
        // object currently being compared, so cycles between objects terminate.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // String.equals is case-sensitive, so the states "Ready" and "ready" make two objects
        // unequal. A null field matches only a null field.
        _equals = super.equals(obj) &&
            ((this.dataSourceName==null && other.getDataSourceName()==null) || 
             (this.dataSourceName!=null &&
              this.dataSourceName.equals(other.getDataSourceName()))) &&
            ((this.state==null && other.getState()==null) || 
             (this.state!=null &&
              this.state.equals(other.getState())));
        // Clearing the marker is required; if it stayed set, later comparisons would fall back to
        // identity.
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // Name "a" with a null state gives 1 + 97 = 98. A null name with state "a" gives the same
        // sum, which hashCode allows for unequal objects.
        int _hashCode = super.hashCode();
        if (getDataSourceName() != null) {
            _hashCode += getDataSourceName().hashCode();
        }
        if (getState() != null) {
            _hashCode += getState().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(AsynchDetailROLAPDataSourceState.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "asynchDetailROLAPDataSourceState"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("dataSourceName");
        elemField.setXmlName(new javax.xml.namespace.QName("", "dataSourceName"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        // Both elements are optional and nillable, so a message may omit either one, leaving that
        // field null.
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        // A fresh descriptor is made for the second field instead of changing the one just added
        // for dataSourceName.
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("state");
        elemField.setXmlName(new javax.xml.namespace.QName("", "state"));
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
        // Returns a new BeanSerializer on each call; it reads dataSourceName and state through the
        // getters named by typeDesc.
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
