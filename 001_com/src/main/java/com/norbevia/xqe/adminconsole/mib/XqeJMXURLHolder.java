/*
 * Holds a list of connection URL strings and one credential string, and exposes both to management
 * clients as a JMX dynamic MBean. Clients reach the state through the case-insensitive attributes
 * "Url" and "Credentials", or through invoke, which picks a public method by operation name. Every
 * write first clears the list and then adds one entry, so the list holds at most one URL. A single
 * read-write lock guards both fields. getMBeanInfo publishes the two attributes and six
 * operations.
 */
package com.norbevia.xqe.adminconsole.mib;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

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
import javax.management.ReflectionException;

public class XqeJMXURLHolder implements DynamicMBean {
	/**
	 * getAttributes uses this logger to record failed attribute lookups, at INFO level.
	 */
	XQELogger errorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception",LogLevel.ERROR);

		/**
		 * Each writer clears the list before adding, so it holds zero or one entry, and that entry
		 * may be null.
		 */
		private List<String> jmxUrl = null;
		private String credentials = "";
		public static final String BOOLEAN = "java.lang.Boolean";
		/**
		 * The operation names below are matched exactly in invoke and also published in
		 * getMBeanInfo, so renaming one means changing both places.
		 */
		public static final String CHECKURL_AND_PWD = "checkUrlAndPassword";
		private static final String GETALL_INSTANCES_JMXURL = "getAllQSInstancesJMXURL";
		private static final String GETCRED_METHOD = "getCredentials";
		private static final String GETURL_METHOD = "getXqeJMXURL";
		private static final String ADD_METHOD = "addXqeJMXURL";
		private static final String REMOVE_METHOD = "removeXqeJMXURL";
		private static final String VOID = "void";
		private static final String STRING = "java.lang.String";
		private static final String STRING_ARRAY = "java.lang.String[]";
		/**
		 * The attribute names are compared case-insensitively in getAttribute and setAttribute, so
		 * "url" and "URL" also match.
		 */
		public static final String URL = "Url";
		public static final String CREDENTIALS = "Credentials";
		/**
		 * Writers take the write lock and readers the read lock; because the lock is reentrant,
		 * getAttribute can call the getters while it already holds the read lock.
		 */
		private ReadWriteLock holderLock = new ReentrantReadWriteLock();

		public XqeJMXURLHolder() {
			// The field starts as null, so the list is always created here.
			if(jmxUrl==null){
				jmxUrl = new ArrayList<String>();
			}
		}

		public Boolean addXqeJMXURL(String url, String pwd){
			holderLock.writeLock().lock();
			try {
				// The new URL replaces the previous one; it is not appended.
				jmxUrl.clear();
				jmxUrl.add(url);
				// Both values are stored even when the result is false; the return value only
				// reports whether both were non-null and non-empty, so add("x", null) stores both
				// and returns false.
				this.credentials = pwd;
				if(url!=null&&url.length()>0&&pwd!=null&&pwd.length()>0)
					return true;
				else
					return false;
			} finally {
				holderLock.writeLock().unlock();
			}
		}

		// True only if URLs are held, every held URL equals the given one and the password matches.
		public Boolean checkUrlAndPassword(String url, String pwd) {
			holderLock.writeLock().lock();
			try {
				// An empty list gives false whatever password is passed.
				if (jmxUrl != null && jmxUrl.size()!=0) {
					for (String urls : jmxUrl) {
						if (!urls.equals(url)){
							   return false;
						}
					}
					if(credentials.equals(pwd)){
						return true;						
					}
					else   return false;
				}
				else return false;
			} finally {
				holderLock.writeLock().unlock();
			}
		
		}

		public String[] getAllQSInstancesJMXURL() {
			holderLock.readLock().lock();
			try {
				// toArray returns a new array, so callers can change it without touching the held
				// list.
				return jmxUrl.toArray(new String[] { });
			} finally {
				holderLock.readLock().unlock();
			}
		}
		public String getXqeJMXURL(){
	     holderLock.readLock().lock();
		try{
			String[] array = new String[jmxUrl.size()];
			array = jmxUrl.toArray(new String[]{ });
			// Returns the single held URL, or null when the list is empty.
			return array.length > 0 ? array[0] : null;
		}
		  finally {
				holderLock.readLock().unlock();
			}
	}

		/**
		 * The url argument is not consulted, so the same credential string comes back for any
		 * value, including the null that getAttribute passes.
		 */
		public String getCredentials(String url) {
			holderLock.readLock().lock();
			try {
			return credentials;
		} finally {
			holderLock.readLock().unlock();
		}
		}

		public void removeXqeJMXURL(String url) {
			holderLock.writeLock().lock();
			try {
			if (jmxUrl != null) {
				// List.remove(Object) drops the first equal entry and does nothing if no entry
				// matches; the credentials are kept.
				jmxUrl.remove(url);
			}
			} finally {
				holderLock.writeLock().unlock();
			}
 
		}

		@Override
		public Object getAttribute(String attribute)throws AttributeNotFoundException, MBeanException, ReflectionException {
			holderLock.readLock().lock();
			try {
				if (attribute.toLowerCase().equals(URL.toLowerCase())) {
					String[] arr =  getAllQSInstancesJMXURL();
					return arr;
				} else if (attribute.toLowerCase().equals(
						CREDENTIALS.toLowerCase())) {
					return getCredentials(null);
				}
			} finally {
				holderLock.readLock().unlock();
			}
			// This is reached only when the name matched neither attribute, after the lock has
			// been released.
			throw new AttributeNotFoundException(attribute);

		}

		@Override
		public AttributeList getAttributes(String[] attributes) {
			AttributeList attribs = new AttributeList();
			// Names that fail lookup are logged and left out, so the returned list can be shorter
			// than the input array.
			for (int i = 0; i < attributes.length; i++) {
				try {
					Object obj = getAttribute(attributes[i]);
					attribs.add(new Attribute(attributes[i], obj));
				} catch (javax.management.AttributeNotFoundException e) {
					errorLogger.log(LogLevel.INFO, e);
				} catch (MBeanException e) {
					errorLogger.log(LogLevel.INFO, e);
				} catch (ReflectionException e) {
					errorLogger.log(LogLevel.INFO, e);
				}
			}
			return attribs;
		}

		@Override
		public Object invoke(String actionName, Object[] params, String[] signature)
				throws MBeanException, ReflectionException {
			// Operations are matched by exact name, and params are cast by position without
			// checking signature; the remove operation and unknown names both return null.
			if (actionName.equals(ADD_METHOD)) {
				return addXqeJMXURL((String) params[0], (String) params[1]);
			} else if (actionName.equals(REMOVE_METHOD)) {
				removeXqeJMXURL((String) params[0]);
			} else if (actionName.equals(GETURL_METHOD)) {
				return getXqeJMXURL();
			} else if (actionName.equals(GETCRED_METHOD)) {
				return getCredentials((String) params[0]);
			} else if (actionName.equals(GETALL_INSTANCES_JMXURL)) {
				return getAllQSInstancesJMXURL();
			} else if (actionName.equals(CHECKURL_AND_PWD)) {
				return checkUrlAndPassword((String) params[0],(String) params[1]);
			}
			return null;
		}

		@Override
		public void setAttribute(Attribute attribute)throws InvalidAttributeValueException, MBeanException,
				AttributeNotFoundException, ReflectionException {
			holderLock.writeLock().lock();
			try {
				if (attribute.getName().toLowerCase()
						.equals(URL.toLowerCase())) {
					// The value must be a single String, and it replaces the whole list.
					String arr =  (String)attribute.getValue();
					jmxUrl.clear();
					jmxUrl.add(arr);
					} else if (attribute.getName().toLowerCase()
						.equals(CREDENTIALS.toLowerCase())) {
					credentials = (String) attribute.getValue();
				}
				
			} finally {
				holderLock.writeLock().unlock();
			}
		}

		@Override
		public AttributeList setAttributes(AttributeList attributes) {
			return null;
		}

		@Override
		public synchronized MBeanInfo getMBeanInfo() {

			// Both attributes are declared readable and writable, and neither is an "is" getter.
			MBeanAttributeInfo[] attrs = new MBeanAttributeInfo[2];
			attrs[0] = new MBeanAttributeInfo(URL, STRING_ARRAY,
					"XQE JMX RMI URL", true, true, false);
			attrs[1] = new MBeanAttributeInfo(CREDENTIALS, STRING,
					"Credentials for XQE JMX RMI Connection", true, true, false);

			MBeanOperationInfo[] operationInfo = {
					new MBeanOperationInfo(ADD_METHOD, "add jmx url and details to mbean",
							new MBeanParameterInfo[] {
									new MBeanParameterInfo(URL, STRING,URL),							
									new MBeanParameterInfo(CREDENTIALS, STRING, CREDENTIALS) }, 
									BOOLEAN,
									javax.management.MBeanOperationInfo.ACTION),
					new MBeanOperationInfo(CHECKURL_AND_PWD, "checks if jmx url and password are already present",
							new MBeanParameterInfo[] {
									new MBeanParameterInfo(URL, STRING, URL),							
									new MBeanParameterInfo(CREDENTIALS, STRING, CREDENTIALS) }, 
									BOOLEAN, 
									javax.management.MBeanOperationInfo.ACTION),
					new MBeanOperationInfo(REMOVE_METHOD,"removes jmx url and details from mbean",
							new MBeanParameterInfo[] {
									new MBeanParameterInfo(URL, STRING,URL) }, 
									VOID,
									javax.management.MBeanOperationInfo.ACTION),
					new MBeanOperationInfo(GETURL_METHOD,"gets xqe jmx url", 
							new MBeanParameterInfo[] {

							}, STRING, javax.management.MBeanOperationInfo.ACTION),
					new MBeanOperationInfo(GETALL_INSTANCES_JMXURL,"gets all instances xqe jmx url",new MBeanParameterInfo[]{}, 
						STRING_ARRAY,javax.management.MBeanOperationInfo.ACTION),
					new MBeanOperationInfo(GETCRED_METHOD,"gets xqe jmx credentials",
							new MBeanParameterInfo[] {
									new MBeanParameterInfo(URL, STRING,URL) }, 
									STRING,
									javax.management.MBeanOperationInfo.ACTION)};
					
					// No constructors or notifications are described, so those arguments are null.
					return new MBeanInfo(getClass().getName(),"XqeJMXURLHolder Bean",attrs, null, operationInfo, null);
				}

}
