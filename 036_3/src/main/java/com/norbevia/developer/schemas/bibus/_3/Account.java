/*
 * Carries an account record of the bus schema's SOAP messages. It adds twelve property fields to
 * those it inherits from UiClass and exposes each one through a plain getter and setter. equals
 * and hashCode extend the parent's versions field by field and guard against re-entry, so
 * comparing or hashing objects that refer back to each other still ends. A static type description
 * records the XML name and type of every field. The serializer hooks give Axis bean serializers
 * built on that description.
 */
package com.norbevia.developer.schemas.bibus._3;

/**
 * The account type of the bus schema, a kind of uiClass.
 */
public class Account  extends com.norbevia.developer.schemas.bibus._3.UiClass  implements java.io.Serializable {
    /**
     * Every property field may be null. None is set by the no-argument constructor, null fields
     * are skipped by hashCode, and in equals a null field matches only a null on the other side.
     */
    private com.norbevia.developer.schemas.bibus._3.StringProp businessPhone;

    private com.norbevia.developer.schemas.bibus._3.StringProp email;

    private com.norbevia.developer.schemas.bibus._3.StringProp faxPhone;

    private com.norbevia.developer.schemas.bibus._3.StringProp givenName;

    private com.norbevia.developer.schemas.bibus._3.StringProp homePhone;

    private com.norbevia.developer.schemas.bibus._3.StringProp mobilePhone;

    private com.norbevia.developer.schemas.bibus._3.StringProp pagerPhone;

    /**
     * The only field not of the string property type; its XML type is registered below as
     * parameterValueArrayProp.
     */
    private com.norbevia.developer.schemas.bibus._3.ParameterValueArrayProp parameters;

    private com.norbevia.developer.schemas.bibus._3.StringProp postalAddress;

    private com.norbevia.developer.schemas.bibus._3.StringProp surname;

    private com.norbevia.developer.schemas.bibus._3.StringProp timeZoneID;

    /**
     * Last of the twelve fields. A field added here also needs its own clause in equals, a term in
     * hashCode and a field description in the static block before it takes part in comparison and
     * in the type metadata.
     */
    private com.norbevia.developer.schemas.bibus._3.StringProp userName;

    /**
     * Leaves every field of this class null. Axis bean deserializers create the object through a
     * no-argument constructor and then fill it through the setters.
     */
    public Account() {
    }

    /**
     * Takes 41 values. The first 29 go unchanged to UiClass in the same order, and the last 12
     * fill this class's fields.
     */
    public Account(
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
           com.norbevia.developer.schemas.bibus._3.StringProp businessPhone,
           com.norbevia.developer.schemas.bibus._3.StringProp email,
           com.norbevia.developer.schemas.bibus._3.StringProp faxPhone,
           com.norbevia.developer.schemas.bibus._3.StringProp givenName,
           com.norbevia.developer.schemas.bibus._3.StringProp homePhone,
           com.norbevia.developer.schemas.bibus._3.StringProp mobilePhone,
           com.norbevia.developer.schemas.bibus._3.StringProp pagerPhone,
           com.norbevia.developer.schemas.bibus._3.ParameterValueArrayProp parameters,
           com.norbevia.developer.schemas.bibus._3.StringProp postalAddress,
           com.norbevia.developer.schemas.bibus._3.StringProp surname,
           com.norbevia.developer.schemas.bibus._3.StringProp timeZoneID,
           com.norbevia.developer.schemas.bibus._3.StringProp userName) {
        // The argument order must match UiClass's constructor exactly. Many neighbouring
        // parameters share a type, so a swapped pair would still compile and would silently put
        // values into the wrong properties.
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
        // Stores the references as given, so the caller and this account share the same property
        // objects.
        this.businessPhone = businessPhone;
        this.email = email;
        this.faxPhone = faxPhone;
        this.givenName = givenName;
        this.homePhone = homePhone;
        this.mobilePhone = mobilePhone;
        this.pagerPhone = pagerPhone;
        this.parameters = parameters;
        this.postalAddress = postalAddress;
        this.surname = surname;
        this.timeZoneID = timeZoneID;
        this.userName = userName;
    }


    /**
     * Gets the businessPhone value for this Account.
     *
     * @return businessPhone
     */
    public com.norbevia.developer.schemas.bibus._3.StringProp getBusinessPhone() {
        // Returns the stored object itself and not a copy, so any change made to it is a change to
        // this account and shows in its equals and hashCode.
        return businessPhone;
    }


    /**
     * Sets the businessPhone value for this Account.
     *
     * @param businessPhone
     */
    public void setBusinessPhone(com.norbevia.developer.schemas.bibus._3.StringProp businessPhone) {
        // Null is accepted; it clears the property, leaves it out of hashCode, and makes equals
        // require a null on the other side.
        this.businessPhone = businessPhone;
    }


    /**
     * Gets the email value for this Account.
     *
     * @return email
     */
    public com.norbevia.developer.schemas.bibus._3.StringProp getEmail() {
        return email;
    }


    /**
     * Sets the email value for this Account.
     *
     * @param email
     */
    public void setEmail(com.norbevia.developer.schemas.bibus._3.StringProp email) {
        this.email = email;
    }


    /**
     * Gets the faxPhone value for this Account.
     *
     * @return faxPhone
     */
    public com.norbevia.developer.schemas.bibus._3.StringProp getFaxPhone() {
        // Like every getter here, returns null when the property was never set.
        return faxPhone;
    }


    /**
     * Sets the faxPhone value for this Account.
     *
     * @param faxPhone
     */
    public void setFaxPhone(com.norbevia.developer.schemas.bibus._3.StringProp faxPhone) {
        this.faxPhone = faxPhone;
    }


    /**
     * Gets the givenName value for this Account.
     *
     * @return givenName
     */
    public com.norbevia.developer.schemas.bibus._3.StringProp getGivenName() {
        return givenName;
    }


    /**
     * Sets the givenName value for this Account.
     *
     * @param givenName
     */
    public void setGivenName(com.norbevia.developer.schemas.bibus._3.StringProp givenName) {
        // Replaces the reference outright; nothing of the previous value is kept or merged.
        this.givenName = givenName;
    }


    /**
     * Gets the homePhone value for this Account.
     *
     * @return homePhone
     */
    public com.norbevia.developer.schemas.bibus._3.StringProp getHomePhone() {
        return homePhone;
    }


    /**
     * Sets the homePhone value for this Account.
     *
     * @param homePhone
     */
    public void setHomePhone(com.norbevia.developer.schemas.bibus._3.StringProp homePhone) {
        this.homePhone = homePhone;
    }


    /**
     * Gets the mobilePhone value for this Account.
     *
     * @return mobilePhone
     */
    public com.norbevia.developer.schemas.bibus._3.StringProp getMobilePhone() {
        return mobilePhone;
    }


    /**
     * Sets the mobilePhone value for this Account.
     *
     * @param mobilePhone
     */
    public void setMobilePhone(com.norbevia.developer.schemas.bibus._3.StringProp mobilePhone) {
        this.mobilePhone = mobilePhone;
    }


    /**
     * Gets the pagerPhone value for this Account.
     *
     * @return pagerPhone
     */
    public com.norbevia.developer.schemas.bibus._3.StringProp getPagerPhone() {
        return pagerPhone;
    }


    /**
     * Sets the pagerPhone value for this Account.
     *
     * @param pagerPhone
     */
    public void setPagerPhone(com.norbevia.developer.schemas.bibus._3.StringProp pagerPhone) {
        this.pagerPhone = pagerPhone;
    }


    /**
     * Gets the parameters value for this Account.
     *
     * @return parameters
     */
    public com.norbevia.developer.schemas.bibus._3.ParameterValueArrayProp getParameters() {
        // The whole parameter property comes back as one object, so callers reach individual
        // parameters through it.
        return parameters;
    }


    /**
     * Sets the parameters value for this Account.
     *
     * @param parameters
     */
    public void setParameters(com.norbevia.developer.schemas.bibus._3.ParameterValueArrayProp parameters) {
        // Replaces the whole parameter property at once; the previous value is not merged with the
        // new one.
        this.parameters = parameters;
    }


    /**
     * Gets the postalAddress value for this Account.
     *
     * @return postalAddress
     */
    public com.norbevia.developer.schemas.bibus._3.StringProp getPostalAddress() {
        return postalAddress;
    }


    /**
     * Sets the postalAddress value for this Account.
     *
     * @param postalAddress
     */
    public void setPostalAddress(com.norbevia.developer.schemas.bibus._3.StringProp postalAddress) {
        this.postalAddress = postalAddress;
    }


    /**
     * Gets the surname value for this Account.
     *
     * @return surname
     */
    public com.norbevia.developer.schemas.bibus._3.StringProp getSurname() {
        return surname;
    }


    /**
     * Sets the surname value for this Account.
     *
     * @param surname
     */
    public void setSurname(com.norbevia.developer.schemas.bibus._3.StringProp surname) {
        this.surname = surname;
    }


    /**
     * Gets the timeZoneID value for this Account.
     *
     * @return timeZoneID
     */
    public com.norbevia.developer.schemas.bibus._3.StringProp getTimeZoneID() {
        // The time zone id is kept as a string property like the other text fields, with no
        // parsing or checking here.
        return timeZoneID;
    }


    /**
     * Sets the timeZoneID value for this Account.
     *
     * @param timeZoneID
     */
    public void setTimeZoneID(com.norbevia.developer.schemas.bibus._3.StringProp timeZoneID) {
        this.timeZoneID = timeZoneID;
    }


    /**
     * Gets the userName value for this Account.
     *
     * @return userName
     */
    public com.norbevia.developer.schemas.bibus._3.StringProp getUserName() {
        return userName;
    }


    /**
     * Sets the userName value for this Account.
     *
     * @param userName
     */
    public void setUserName(com.norbevia.developer.schemas.bibus._3.StringProp userName) {
        // Last setter; like the others it does no validation and takes any value, null included.
        this.userName = userName;
    }

    /**
     * Holds the object this account is being compared with, or null when no comparison is running;
     * equals reads and clears it.
     */
    private java.lang.Object __equalsCalc = null;
    /**
     * Synchronized because the comparison marker is state on the object; two threads comparing the
     * same account at once would otherwise see each other's marker.
     */
    public synchronized boolean equals(java.lang.Object obj) {
        // Null and objects of unrelated classes return false before the identity check. An
        // instance of a subclass of Account passes this test.
        if (!(obj instanceof Account)) return false;
        Account other = (Account) obj;
        if (this == obj) return true;
        // A nested call made while this object is being compared returns true only for the
        // object currently being compared, so cycles between objects terminate.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        // Set before super.equals and the field comparisons run, because the guard above only
        // works while the marker is in place.
        __equalsCalc = obj;
        boolean _equals;
        // The parent's fields are compared first, and && stops at the first mismatch. A field
        // matches when both sides are null or when this side's value equals the other's. For
        // example, a null email here and a set email on the other side make the whole result
        // false.
        _equals = super.equals(obj) &&
            ((this.businessPhone==null && other.getBusinessPhone()==null) || 
             (this.businessPhone!=null &&
              this.businessPhone.equals(other.getBusinessPhone()))) &&
            ((this.email==null && other.getEmail()==null) || 
             (this.email!=null &&
              this.email.equals(other.getEmail()))) &&
            ((this.faxPhone==null && other.getFaxPhone()==null) || 
             (this.faxPhone!=null &&
              this.faxPhone.equals(other.getFaxPhone()))) &&
            ((this.givenName==null && other.getGivenName()==null) || 
             (this.givenName!=null &&
              this.givenName.equals(other.getGivenName()))) &&
            ((this.homePhone==null && other.getHomePhone()==null) || 
             (this.homePhone!=null &&
              this.homePhone.equals(other.getHomePhone()))) &&
            ((this.mobilePhone==null && other.getMobilePhone()==null) || 
             (this.mobilePhone!=null &&
              this.mobilePhone.equals(other.getMobilePhone()))) &&
            ((this.pagerPhone==null && other.getPagerPhone()==null) || 
             (this.pagerPhone!=null &&
              this.pagerPhone.equals(other.getPagerPhone()))) &&
            ((this.parameters==null && other.getParameters()==null) || 
             (this.parameters!=null &&
              this.parameters.equals(other.getParameters()))) &&
            ((this.postalAddress==null && other.getPostalAddress()==null) || 
             (this.postalAddress!=null &&
              this.postalAddress.equals(other.getPostalAddress()))) &&
            ((this.surname==null && other.getSurname()==null) || 
             (this.surname!=null &&
              this.surname.equals(other.getSurname()))) &&
            ((this.timeZoneID==null && other.getTimeZoneID()==null) || 
             (this.timeZoneID!=null &&
              this.timeZoneID.equals(other.getTimeZoneID()))) &&
            ((this.userName==null && other.getUserName()==null) || 
             (this.userName!=null &&
              this.userName.equals(other.getUserName())));
        // Clearing the marker lets the next comparison of this account start fresh and not hit the
        // guard.
        __equalsCalc = null;
        return _equals;
    }

    /**
     * True only while this account's hash is being computed; it stops a cycle back to this object
     * from recursing.
     */
    private boolean __hashCodeCalc = false;
    /**
     * Synchronized for the same reason as equals: the re-entry flag is state on the object.
     */
    public synchronized int hashCode() {
        // A nested call made while this hash is being computed, as happens when a field leads back
        // to this account, adds 0 instead of recursing.
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // Starts from the parent's hash and adds the hash of each non-null field. For example, a
        // parent hash of 7 with only email set, hashing to 5, gives 12. The int sum wraps silently
        // on overflow.
        int _hashCode = super.hashCode();
        // Fields are read through the getters, so a subclass that overrides a getter also changes
        // the hash.
        if (getBusinessPhone() != null) {
            _hashCode += getBusinessPhone().hashCode();
        }
        if (getEmail() != null) {
            _hashCode += getEmail().hashCode();
        }
        if (getFaxPhone() != null) {
            _hashCode += getFaxPhone().hashCode();
        }
        if (getGivenName() != null) {
            _hashCode += getGivenName().hashCode();
        }
        if (getHomePhone() != null) {
            _hashCode += getHomePhone().hashCode();
        }
        if (getMobilePhone() != null) {
            _hashCode += getMobilePhone().hashCode();
        }
        if (getPagerPhone() != null) {
            _hashCode += getPagerPhone().hashCode();
        }
        // The parameter property adds its own hash the same way as the string properties around
        // it.
        if (getParameters() != null) {
            _hashCode += getParameters().hashCode();
        }
        if (getPostalAddress() != null) {
            _hashCode += getPostalAddress().hashCode();
        }
        if (getSurname() != null) {
            _hashCode += getSurname().hashCode();
        }
        if (getTimeZoneID() != null) {
            _hashCode += getTimeZoneID().hashCode();
        }
        if (getUserName() != null) {
            _hashCode += getUserName().hashCode();
        }
        // Resetting the flag lets later calls compute the full hash again; without it every later
        // call would return 0.
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(Account.class, true);

    static {
        // The XML type this bean maps to: account in the bus schema namespace, the same namespace
        // the field types below use.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "account"));
        // One element description per field, reusing one variable. The field name ties the
        // description to the bean property, and the XML name has an empty namespace, so the
        // element is unqualified. The XML type names the schema type of the value.
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("businessPhone");
        elemField.setXmlName(new javax.xml.namespace.QName("", "businessPhone"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "stringProp"));
        // Min-occurs 0 lets the element be left out of a message, which matches a property that is
        // null.
        elemField.setMinOccurs(0);
        // Nillable lets the element also appear explicitly as nil.
        elemField.setNillable(true);
        // Adds the finished description to the type. A new ElementDesc is created before each
        // following field, so no description is changed after it is added.
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("email");
        elemField.setXmlName(new javax.xml.namespace.QName("", "email"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "stringProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("faxPhone");
        elemField.setXmlName(new javax.xml.namespace.QName("", "faxPhone"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "stringProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("givenName");
        elemField.setXmlName(new javax.xml.namespace.QName("", "givenName"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "stringProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("homePhone");
        elemField.setXmlName(new javax.xml.namespace.QName("", "homePhone"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "stringProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("mobilePhone");
        elemField.setXmlName(new javax.xml.namespace.QName("", "mobilePhone"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "stringProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("pagerPhone");
        elemField.setXmlName(new javax.xml.namespace.QName("", "pagerPhone"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "stringProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("parameters");
        elemField.setXmlName(new javax.xml.namespace.QName("", "parameters"));
        // The one field whose XML type is not stringProp, to match its parameter array property.
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "parameterValueArrayProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("postalAddress");
        elemField.setXmlName(new javax.xml.namespace.QName("", "postalAddress"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "stringProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("surname");
        elemField.setXmlName(new javax.xml.namespace.QName("", "surname"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "stringProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("timeZoneID");
        elemField.setXmlName(new javax.xml.namespace.QName("", "timeZoneID"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "stringProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("userName");
        elemField.setXmlName(new javax.xml.namespace.QName("", "userName"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "stringProp"));
        elemField.setMinOccurs(0);
        elemField.setNillable(true);
        // The twelfth description, matching the twelve fields declared above.
        typeDesc.addFieldDesc(elemField);
    }

    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        // The one shared instance, filled once by the static block above; the serializer and
        // deserializer below are built around this same object.
        return typeDesc;
    }

    /**
     * Get Custom Serializer
     */
    public static org.apache.axis.encoding.Serializer getSerializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // Axis calls this hook for a serializer. Each call builds a new BeanSerializer around the
        // shared type description, which reads the fields through the getters; mechType is not
        // used.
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
        // Each call builds a new BeanDeserializer with the same type description, so XML elements
        // are matched to fields by the names registered in the static block.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
