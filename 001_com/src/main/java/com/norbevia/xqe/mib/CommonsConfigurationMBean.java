package com.norbevia.xqe.mib;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.ArrayList;
import java.util.Iterator;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.ReflectionException;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.ConversionException;

/**
 * XQE Configuration MIB.  This class is a wrapper class that publishes a Commons Configuration object as an MBean
 * This class is NOT threadsafe!  The caller must externally synchronize around calls against this class.
 */
public class CommonsConfigurationMBean implements DynamicMBean
{
	/** System logging mechanism for catching exceptions. */
	private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception",
			LogLevel.ERROR);

	/**
	 * Read by every accessor and replaceable through setConfig, so attributes always reflect
	 * whichever configuration is current.
	 */
	private AbstractConfiguration config;

	/**
	 * Sets the config.
	 * 
	 * @param cfg The config to set.
	 */
	public void setConfig(final AbstractConfiguration cfg)
	{
		// Does not clear cachedInfo, so getMBeanInfo keeps describing the keys of the previous
		// configuration once info has been built.
		this.config = cfg;
	}

	/**
	 * Constructor.
	 * 
	 * @param configuration The default configuration.
	 */
	public CommonsConfigurationMBean(final AbstractConfiguration configuration)
	{
		this.config = configuration;
	}

	/**
	 * Returns the value of a specified attribute.
	 * 
	 * @param attribute String containing the name of the attribute to be returned.
	 * 
	 * @return The value returned by this method depends on the type of the attribute.
	 * 
	 * @throws AttributeNotFoundException if the requested attribute is not found.
	 * @throws MBeanException on an error.
	 * @throws ReflectionException if an error occurs invoking the getter on the bean.
	 * 
	 * @see javax.management.DynamicMBean#getAttribute(java.lang.String)
	 */
	public Object getAttribute(final String attribute) throws AttributeNotFoundException, MBeanException,
			ReflectionException
	{
		try
		{
			return getProperty(attribute);
		}
		catch (Exception ex)
		{
			// Every failure in the lookup, including runtime errors from the configuration, is
			// reported as an unknown attribute named by the request.
			throw new AttributeNotFoundException(attribute);
		}
	}

	/**
	 * Returns the values of several attributes of the Dynamic MBean.
	 * 
	 * @param attributes The list of the attributes to be retrieved
	 * 
	 * @return The list of the retrieved attributes. The order is not necessarily the same as the one in which the
	 *         attributes are listed in the argument, and not all attributes listed in the argument may be returned
	 * 
	 * @see javax.management.DynamicMBean#getAttributes(java.lang.String[])
	 */
	public AttributeList getAttributes(final String[] attributes)
	{
		try
		{
			final AttributeList attribs = new AttributeList();

			// A null attributes array throws NullPointerException here, which is not caught below.
			for (int i = 0; i < attributes.length; i++)
			{
				// A missing attribute is logged and left out; the remaining attributes are still
				// returned.
				try
				{
					final Object obj = this.getAttribute(attributes[i]);
					attribs.add(new Attribute(attributes[i], obj));
				}
				catch (AttributeNotFoundException e)
				{
					CommonsConfigurationMBean.mErrorLogger.log(e);
				}
			}

			return attribs;
		}
		catch (MBeanException e)
		{
			CommonsConfigurationMBean.mErrorLogger.log(e);
			return null;
		}
		catch (ReflectionException e)
		{
			CommonsConfigurationMBean.mErrorLogger.log(e);
			return null;
		}
	}

	/**
	 * Cache the configuration information. Access to this is controlled by the class the extends this class in order to
	 * provide locking around the cached resultset.
	 */
	private MBeanInfo cachedInfo = null;
	
	/**
	 * Provides the exposed attributes and actions of the Dynamic MBean using an MBeanInfo object.
	 * 
	 * @return An instance of MBeanInfo allowing all attributes and actions exposed by this Dynamic MBean MBeans to be
	 *         retrieved.
	 * 
	 * @see javax.management.DynamicMBean#getMBeanInfo()
	 */
	public synchronized MBeanInfo getMBeanInfo()
	{
		/*
		 * Access to this method must be synchronized!
		 */
		
		/*
		 * If we have already cached the information, then return it.
		 */
		if (cachedInfo != null)
		{
			// Once built, the info is never rebuilt, so keys added to or removed from the
			// configuration afterwards are not published.
			return cachedInfo;
		}

		// actions are not supported in this bean.
		// constructors are not supported in this bean.
		// notifications are not supported in this bean.

		final String className = "ConfigurationMBean";
		final String description = "This MBean provides configuration for the v5 server.";

		final ArrayList<MBeanAttributeInfo> attribs = new ArrayList<MBeanAttributeInfo>();

		// Process each config element
		final Iterator<String> keys = config.getKeys();

		while (keys.hasNext())
		{
			final String key = keys.next();

			// The published type is the runtime class of whatever getProperty resolves, e.g.
			// "java.lang.Boolean" for a key holding "true".
			final Object property = getProperty(key);
			MBeanAttributeInfo attrib = null;

			try
			{
				// A key whose value resolves to null makes getClass throw here; that is caught, so
				// the whole info becomes null and nothing is cached, and the next call retries.
				attrib = new MBeanAttributeInfo(key, property.getClass().getName(),
						"Access configuration element " + key, true, true, false);
			}
			catch (Exception ex)
			{
				CommonsConfigurationMBean.mErrorLogger.log(ex);
				return null;
			}

			attribs.add(attrib);
		}

		MBeanInfo info = null;

		// Construct the MBean from the attributes we've found.
		final MBeanAttributeInfo[] mbeanAttribs = new MBeanAttributeInfo[attribs.size()];
		attribs.toArray(mbeanAttribs);

		try
		{
			// Operations, constructors and notifications are passed as null, so the bean exposes
			// attributes only.
			info = new MBeanInfo(className, description, mbeanAttribs, null, null, null);
		}
		catch (Exception ex)
		{
			throw new XQERuntimeException(ex);
		}
		
		/*
		 * Cache the MBeanInfo so that we don't need to get it again.
		 */
		cachedInfo = info;

		return cachedInfo;
	}

	/**
	 * Invokes an operation on the Dynamic MBean.
	 * <p>
	 * This class does not support any operations so null is returned.
	 * 
	 * @param actionName The name of the action to be invoked.
	 * @param params An array containing the parameters to be set when the operation is invoked
	 * @param signature An array containing the signature of the operation. The class objects will be loaded using the
	 *            same class loader as the one used for loading the MBean on which the operation was invoked.
	 * 
	 * @exception MBeanException Wraps a <CODE>java.lang.Exception</CODE> thrown by the MBean's invoked method.
	 * @exception ReflectionException Wraps a <CODE>java.lang.Exception</CODE> thrown while trying to invoke the method.
	 * 
	 * @return Always null.
	 * 
	 * @see javax.management.DynamicMBean#invoke(java.lang.String, java.lang.Object[], java.lang.String[])
	 */
	public Object invoke(final String actionName, final Object[] params, final String[] signature)
			throws MBeanException, ReflectionException
	{
		return null;
	}

	/**
	 * Sets the value of a specific attribute of the Dynamic MBean.
	 * 
	 * @param attribute The identification of the attribute to be set and the new value
	 * 
	 * @exception AttributeNotFoundException thrown if the attribute is not found.
	 * @exception InvalidAttributeValueException thrown if the value for the attribute does not match the type of the
	 *                attribute.
	 * @exception MBeanException Wraps a <CODE>java.lang.Exception</CODE> thrown by the MBean's setter.
	 * @exception ReflectionException Wraps a <CODE>java.lang.Exception</CODE> thrown while trying to invoke the setter.
	 * 
	 * @see #getAttribute
	 * 
	 * @see javax.management.DynamicMBean#setAttribute(javax.management.Attribute)
	 */
	public void setAttribute(final Attribute attribute) throws AttributeNotFoundException,
			InvalidAttributeValueException, MBeanException, ReflectionException
	{
		try
		{
			// Values are always stored as their string form, so a Long written here is read back
			// through the type probing in getProperty, not as the Long that was sent; a null value
			// throws NullPointerException and becomes an MBeanException.
			config.setProperty(attribute.getName(), attribute.getValue().toString());
		}
		catch (ClassCastException ex)
		{
			throw new InvalidAttributeValueException(ex.getMessage());
		}
		catch (Exception ex)
		{
			// something bad happened
			throw new MBeanException(ex);
		}
	}

	/**
	 * Sets the values of several attributes of the Dynamic MBean, and returns the list of attributes that have been set.
	 * 
	 * @param attributes A list of attributes: The identification of the attributes to be set and the new values
	 * 
	 * @return The list of attributes that were set, with their new values
	 * 
	 * @see javax.management.DynamicMBean#setAttributes(javax.management.AttributeList)
	 */
	public AttributeList setAttributes(final AttributeList attributes)
	{
		// AttributeList is a raw list of Object, hence the double cast; a non-Attribute element
		// fails at next() with ClassCastException, which is not caught.
		final Iterator<Attribute> it = (Iterator<Attribute>) (Iterator) attributes.iterator();

		while (it.hasNext())
		{
			final Attribute attrib = it.next();

			try
			{
				// Writes are applied in list order and not rolled back, so a failure leaves
				// earlier attributes changed while the caller receives null.
				this.setAttribute(attrib);
			}
			catch (Exception ex)
			{
				CommonsConfigurationMBean.mErrorLogger.log(ex);
				return null;
			}
		}

		// Returns the input list itself, so on success every requested attribute is reported as
		// set.
		return attributes;
	}

	/**
	 * Gets a property from the configuration.
	 * 
	 * @param key The key to find.
	 * @return The property.
	 */
	private Object getProperty(final String key)
	{
		Object propObj = null;

		try
		{
			// Multi-valued keys are returned as the whole list; a single value falls through to
			// the scalar probes below.
			if (config.getList(key).size() > 1)
			{
				return config.getList(key); // return a list of properties
			}
		}
		catch (ConversionException ex)
		{
			propObj = null;
		}

		// check Boolean
		try
		{
			// Boolean is probed first, so a value such as "true" is never reported as a String.
			propObj = new Boolean(config.getBoolean(key));
		}
		catch (ConversionException ex)
		{
			propObj = null;
		}

		if (propObj == null)
		{
			try
			{
				// Long is tried before Integer, so any integral value resolves to Long and the
				// Integer branch only runs if Long conversion fails while Integer succeeds.
				propObj = new Long(config.getLong(key));
			}
			catch (ConversionException ex)
			{
				propObj = null;
			}
		}

		if (propObj == null)
		{
			try
			{
				propObj = new Integer(config.getInt(key));
			}
			catch (ConversionException ex)
			{
				propObj = null;
			}
		}

		if (propObj == null)
		{
			try
			{
				// A missing key yields null from getString, and the String constructor then throws
				// NullPointerException, which escapes to the caller.
				propObj = new String(config.getString(key));
			}
			catch (ConversionException ex)
			{
				propObj = null;
			}
		}

		// if we couldn't find anything then just return it as a generic object.
		if (propObj == null)
		{
			// Reached only when every typed conversion failed, returning the raw stored object.
			propObj = config.getProperty(key);
		}

		return propObj;
	}
}
