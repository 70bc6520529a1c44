/*
 * A JMX dynamic MBean that holds a single JMX URL and a credential string in two volatile fields.
 * It exposes them as the attributes "Url" and "Credentials", whose names match case-insensitively,
 * and as named operations that invoke dispatches to the public methods. Reading the Url attribute
 * returns an array with zero or one element rather than the plain string. The MBeanInfo describing
 * two attributes and six operations is built on first request and reused after that.
 */
package com.norbevia.xqebifw.management;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.CollectionCast;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.OperationsException;
import javax.management.ReflectionException;

public class XqeJMXURLHolder implements DynamicMBean
{
    /**
     * Records per-attribute failures from getAttributes at INFO level and from setAttributes
     * through log(ex), so bulk calls can continue past one bad attribute.
     */
    XQELogger errorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);
    
    public static final  String BOOLEAN = "java.lang.Boolean";
    public static final  String CHECKURL_AND_PWD = "checkUrlAndPassword";
    private final static String GETALL_INSTANCES_JMXURL = "getAllQSInstancesJMXURL";
    private final static String GETCRED_METHOD = "getCredentials";
    private final static String GETURL_METHOD = "getXqeJMXURL";
    private final static String ADD_METHOD = "addXqeJMXURL";
    private final static String REMOVE_METHOD = "removeXqeJMXURL";
    private final static String VOID = "void";
    private final static String STRING = "java.lang.String";
    private final static String STRING_ARRAY = "java.lang.String[]";
    public static final  String URL = "Url";
    /**
     * The lowercase forms let getAttribute and setAttribute accept "URL", "url" or "Url" alike.
     */
    public static final  String URL_LOWERCASE = URL.toLowerCase();
    public static final  String CREDENTIALS = "Credentials";
    public static final  String CREDENTIALS_LOWERCASE = CREDENTIALS.toLowerCase();

    /**
     * Used as the exception message when an attribute, or its name, is null.
     */
    public static final String NULL = "null";
    private volatile String jmxUrl = null;
    private volatile String credentials = null;

    public Boolean addXqeJMXURL(String url, String pwd) 
    {	
        // Both values are stored even when invalid. For example, ("someUrl", "") is kept but the
        // method returns false.
        jmxUrl = url;
        credentials = pwd;
        return validUrlPassword();
    }

    private Boolean validUrlPassword()
    {
        // Valid only when both the URL and the credentials are non-null and non-empty.
        return (jmxUrl != null && jmxUrl.length() > 0 && 
                credentials != null && credentials.length() > 0);
    }

    public Boolean checkUrlAndPassword(String url, String pwd)
    {
        // Requires a valid stored pair and an exact, case-sensitive match of both arguments; a
        // null argument yields false because equals(null) is false.
        return (validUrlPassword() && jmxUrl.equals(url) && credentials.equals(pwd));
    }

    public String[] getAllQSInstancesJMXURL() {
    	// An empty array, not null, is returned when no URL is stored; otherwise the array holds
    	// exactly the one stored URL.
    	if(jmxUrl == null || jmxUrl.length() == 0){
    		return new String[]{ };
    	}    	
        return new String[]{ jmxUrl };
    }

    public String getXqeJMXURL() {
        return jmxUrl;
    }

    public String getCredentials() {
        return credentials;
    }

    public void removeXqeJMXURL() 
    {
        // Only the URL is cleared. Afterwards validUrlPassword is false, so checkUrlAndPassword
        // returns false and the Url attribute reads as an empty array, while getCredentials still
        // returns the stored value.
        jmxUrl = null;
    }

    @Override
    public Object getAttribute(String attribute)
            throws AttributeNotFoundException, MBeanException,
            ReflectionException {
        if (attribute == null) {
            throw new AttributeNotFoundException(NULL);
        }

        if (URL_LOWERCASE.equals(attribute.toLowerCase())) {
            // Returns String[], matching the STRING_ARRAY type declared for this attribute in
            // buildMBeanInfo.
            return getAllQSInstancesJMXURL();
        } else if (CREDENTIALS_LOWERCASE.equals(attribute.toLowerCase())) {
            return getCredentials();
        }
        throw new AttributeNotFoundException(attribute);
    }

    @Override
    public AttributeList getAttributes(String[] attributes) {
        AttributeList attribs = new AttributeList();
        // A null request yields an empty list instead of an exception.
        if (attributes == null) {
            return attribs;
        }

        for (String attrib : attributes) {
            try {
                // Unknown names are logged and omitted, so the result can be shorter than the
                // request. For example, {"Url", "foo"} returns one entry.
                attribs.add(new Attribute(attrib, getAttribute(attrib)));
            } catch (Exception e) {
                errorLogger.log(LogLevel.INFO, e);
            }
        }
        return attribs;
    }

    @Override
    public Object invoke(String actionName, Object[] params, String[] signature)
            throws MBeanException, ReflectionException {
        // Action names match exactly and case-sensitively; the signature argument is never
        // consulted.
        if (ADD_METHOD.equals(actionName)) {
            // check runs before indexing so a short or null array fails as MBeanException. A
            // non-String parameter still fails at the cast.
            check(params, 2);
            return addXqeJMXURL( (String)params[0], (String)params[1]);
        } else if (REMOVE_METHOD.equals(actionName)) {
            removeXqeJMXURL();
            return null;
        } else if (GETURL_METHOD.equals(actionName)) {
            return getXqeJMXURL();
        } else if (GETCRED_METHOD.equals(actionName)) {
            return getCredentials();
        } else if (GETALL_INSTANCES_JMXURL.equals(actionName)) {
            return getAllQSInstancesJMXURL();
        } else if (CHECKURL_AND_PWD.equals(actionName)) {
            check(params, 2);
            return checkUrlAndPassword( (String)params[0], (String)params[1]);
        }
        // Any action name not listed above ends here.
        throw new ReflectionException(new OperationsException(actionName));
    }

    private void check(Object[] params, int expectedLength) throws MBeanException {
        // Extra parameters beyond expectedLength are tolerated; only null or too few are rejected.
        if (params == null || params.length < expectedLength) {
            throw new MBeanException(new IllegalArgumentException());
        }
    }

    @Override
    public void setAttribute(Attribute attribute)
            throws InvalidAttributeValueException, MBeanException,
            AttributeNotFoundException, ReflectionException {
        if (attribute == null) {
            throw new AttributeNotFoundException(NULL);
        }
        // The catch also wraps the AttributeNotFoundException thrown below. As a result, an
        // unknown name surfaces as MBeanException, and only a null attribute raises
        // AttributeNotFoundException directly.
        try {
            if (URL_LOWERCASE.equals(attribute.getName().toLowerCase())) {
                // A null value is accepted and clears the field; a non-String value fails the cast
                // and is wrapped in MBeanException.
                jmxUrl =  (String)attribute.getValue();
            } else if (CREDENTIALS_LOWERCASE.equals(attribute.getName().toLowerCase())) {
                credentials = (String)attribute.getValue();
            } else {
                throw new AttributeNotFoundException(attribute.getName());
            }
        }
        catch (Exception ex) {
            throw new MBeanException(ex);
        }
    }

    @Override
    public AttributeList setAttributes(AttributeList attributes) {
        AttributeList resultList = new AttributeList();
        if (attributes == null) {
            return resultList;
        }
        
        for (Attribute attrib : CollectionCast.downcast(attributes, Object.class, Attribute.class))
        {
            try
            {
                // Setting happens before adding, so the result lists only attributes that were
                // applied; failures are logged and skipped.
                setAttribute(attrib);
                resultList.add(attrib);
            }
            catch (Exception ex) {                
                errorLogger.log(ex);
            }
        }
        return resultList;
    }

    private MBeanInfo buildMBeanInfo() {
        MBeanAttributeInfo[] attrs;
        attrs = new MBeanAttributeInfo[2];
        // Both attributes are declared readable and writable; the Url type is a String array
        // because getAttribute returns the array form.
        attrs[0] = new MBeanAttributeInfo(URL, STRING_ARRAY, "XQE JMX RMI URL", true, true, false);
        attrs[1] = new MBeanAttributeInfo(CREDENTIALS, STRING, "Credentials for XQE JMX RMI Connection", true, true, false);

        MBeanOperationInfo[] operationInfo = new MBeanOperationInfo[] {
        new MBeanOperationInfo(ADD_METHOD,
                               "add jmx url and details to mbean", 
                               new MBeanParameterInfo[]{
                                new MBeanParameterInfo(URL, STRING, URL),
                                new MBeanParameterInfo(CREDENTIALS, STRING, CREDENTIALS)                                
                               }, BOOLEAN, MBeanOperationInfo.ACTION),
        new MBeanOperationInfo(CHECKURL_AND_PWD,
                               "checks if jmx url and password are already present", 
                               new MBeanParameterInfo[]{
                                new MBeanParameterInfo(URL, STRING, URL),
                                new MBeanParameterInfo(CREDENTIALS, STRING, CREDENTIALS)                                
                               }, BOOLEAN, MBeanOperationInfo.ACTION),
        new MBeanOperationInfo(REMOVE_METHOD, 
                               "removes jmx url and details from mbean", 
                               new MBeanParameterInfo[]{
                                new MBeanParameterInfo(URL, STRING, URL)
                               }, VOID, MBeanOperationInfo.ACTION),
        new MBeanOperationInfo(GETURL_METHOD, "gets xqe jmx url", 
                               new MBeanParameterInfo[0], STRING, MBeanOperationInfo.ACTION),
        new MBeanOperationInfo(GETALL_INSTANCES_JMXURL, "gets all instances xqe jmx url", 
                new MBeanParameterInfo[0], STRING_ARRAY, MBeanOperationInfo.ACTION),
        new MBeanOperationInfo(GETCRED_METHOD, "gets xqe jmx credentials", 
                               new MBeanParameterInfo[]{
                                new MBeanParameterInfo(URL, STRING, URL)
                               }, STRING, MBeanOperationInfo.ACTION)
        };

        return new MBeanInfo(getClass().getName(), "XqeJMXURLHolder Bean",
                             attrs, null, operationInfo, null);
    }

    /**
     * Filled on the first getMBeanInfo call and returned unchanged afterwards.
     */
    private MBeanInfo mbeanInfo = null;
    @Override
    public MBeanInfo getMBeanInfo () {
        if (mbeanInfo == null) {
            mbeanInfo = buildMBeanInfo();
        }
        return mbeanInfo;
    }
}
