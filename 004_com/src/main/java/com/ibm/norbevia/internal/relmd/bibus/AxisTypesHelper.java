package com.ibm.norbevia.internal.relmd.bibus;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import javax.xml.namespace.QName;

import org.apache.axis.description.FieldDesc;
import org.apache.axis.description.TypeDesc;
import org.dom4j.Element;

/**
 * This class is strictly a helper that helps classes which
 * deal with Axis stubs, work with data types defined by the Axis getXmlType() method,
 * and add typed response elements to dom4j elements.
 *
 */
public class AxisTypesHelper
{
    public static String getBIBusObjectTypeName(String objectTypeName)
    {
        // Adds the bus namespace prefix, e.g. "asynchReply" becomes "<prefix>:asynchReply".
        return (BIBusEnvelope.NS_BUS.getPrefix() + ":" + objectTypeName);
    }

    /**
     * Get the BIBus Property Value type name of a BIBusProp object from 
     * TypeDesc.getTypeDescForClass().
     * 
     */
    public static String getBIBusPropValueTypeName(Class<? extends Object> axisClientBaseProp)
    {
    	
        // Obtain the XML_TYPE of the value field of the class using TypeDesc.getTypeDescForClass().
        TypeDesc propTypeDesc = TypeDesc.getTypeDescForClass(axisClientBaseProp);
        // Only for classes whose Axis type description has a "value" field; otherwise
        // getFieldByName returns null and the next line throws.
        FieldDesc propValueTypeDesc = propTypeDesc.getFieldByName("value");
        return (BIBusEnvelope.NS_BUS.getPrefix() + ":"  + propValueTypeDesc.getXmlType().getLocalPart()); 
        
    
    }

    /**
     * Get the XSD Property Value type name of a BIBus Prop object from 
     * TypeDesc.getTypeDescForClass().
     * 
     */
    public static String getXsdPropValueTypeName(Class<? extends Object> axisClientBaseProp)
    {
    	
        // Obtain the XML_TYPE of the value field of the class using TypeDesc.getTypeDescForClass().
        TypeDesc propTypeDesc = TypeDesc.getTypeDescForClass(axisClientBaseProp);
        FieldDesc propValueTypeDesc = propTypeDesc.getFieldByName("value");
        // The xsd prefix is written literally, so the envelope must bind "xsd" to the XML Schema
        // namespace.
        return ("xsd:"  + propValueTypeDesc.getXmlType().getLocalPart()); 
        
    
    }

    /**
     * Get the QName of a class from TypeDesc.getTypeDescForClass().
     * 
     */
    public static QName getOMClassType(Class<? extends Object> axisClientClass)
    {
        
        // Obtain the XML_TYPE of the class using TypeDesc.
        TypeDesc typeDesc = TypeDesc.getTypeDescForClass(axisClientClass);
        return (typeDesc.getXmlType());
    }

    /**
     * Get the local name of the QName of a class from TypeDesc.getTypeDescForClass().
     * 
     */
    public static String getOMClassTypeName(Class<? extends Object> axisClientClass)
    {
        TypeDesc typeDesc = TypeDesc.getTypeDescForClass(axisClientClass);
        return (typeDesc.getXmlType().getLocalPart());
    }

    /**
     * Add a specific BIBus response element to an element set.
     * 
     */
    public static Element addBIBusResponseElem(Element parentElem, QName elemName, String type)
    {
        // Only the local part of the QName is used; its namespace is dropped.
        Element elem = parentElem.addElement(elemName.getLocalPart());
        elem.addAttribute(SOAPEnvelope.XSI_TYPE, getBIBusObjectTypeName(type));
        return (elem);
    }

    public static Element addBIBusResponseElem(Element parentElem, org.dom4j.QName elemName, String type)
    {
        Element elem = parentElem.addElement(elemName);
        elem.addAttribute(SOAPEnvelope.XSI_TYPE, getBIBusObjectTypeName(type));
        return (elem);
    }

    /**
     * Add a specific BIBus response element to an element set.
     * 
     */
    public static Element addBIBusResponseElem(Element parentElem, String elemName, String type)
    {
        Element elem = parentElem.addElement(elemName);
        elem.addAttribute(SOAPEnvelope.XSI_TYPE, getBIBusObjectTypeName(type));
        return (elem);
    }

    /**
     * Add a specific <xsd/> response element to an element set.
     * 
     */
    public static Element addResponseElem(Element parentElem, QName elemName, String type)
    {
        Element elem = parentElem.addElement(elemName.getLocalPart());
        elem.addAttribute(SOAPEnvelope.XSI_TYPE, type);
        return (elem);
    }

    /**
     * Add a specific <xsd/> response element to an element set.
     * 
     */
    public static Element addResponseElem(Element parentElem, String elemName, String type)
    {
        Element elem = parentElem.addElement(elemName);
        elem.addAttribute(SOAPEnvelope.XSI_TYPE, type);
        return (elem);
    }
    public static Element addBIBusResponseElem(Element parentElem, Class<? extends Object> axisClientClassBaseType, Class<? extends Object> axisClientClass)
    {
      // The type is passed unprefixed, since addBIBusResponseElem adds the bus prefix to the
      // name.
      return( addBIBusResponseElem(parentElem, getOMClassTypeName(axisClientClassBaseType), getOMClassTypeName(axisClientClass)));
    }
    
}
