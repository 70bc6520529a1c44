package com.norbevia.xqe.mib;

import com.norbevia.xqe.exception.XQERuntimeException;

import java.util.concurrent.locks.ReadWriteLock;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.ReflectionException;

import org.apache.commons.configuration.AbstractConfiguration;

/**
 * Subclass for XQE Configuration MIB.  This class wraps the CommonsConfigurationMBean with
 * read and write locks.
 */
public class LockingCommonsConfigurationMBean extends CommonsConfigurationMBean
{

	/**
	 * Shared with other holders of the same configuration so MBean reads and writes coordinate
	 * with them.
	 */
	private ReadWriteLock rwLock;

	/**
	 * Constructor.
	 * 
	 * @param configuration The default configuration.
	 * @param configLock read and write lock for coordinating access to the configuration
	 */
	public LockingCommonsConfigurationMBean(final AbstractConfiguration configuration, final ReadWriteLock configLock)
	{
		super(configuration);
		this.rwLock = configLock;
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
	@Override
	public Object getAttribute(final String attribute) throws AttributeNotFoundException, MBeanException,
			ReflectionException
	{
		try 
		{
			// Interruptible so a thread waiting behind a long write can be cancelled; the
			// interrupt surfaces as an MBeanException.
			rwLock.readLock().lockInterruptibly();
			try
			{
				return super.getAttribute(attribute);
			}
			finally {
				rwLock.readLock().unlock();				
			}
		}
		catch (InterruptedException ie) {
			throw new MBeanException(ie);
		}
	}
	
	/**
	 * Provides the exposed attributes and actions of the Dynamic MBean using an MBeanInfo object.
	 * 
	 * @return An instance of MBeanInfo allowing all attributes and actions exposed by this Dynamic MBean MBeans to be
	 *         retrieved.
	 * 
	 * @see javax.management.DynamicMBean#getMBeanInfo()
	 */
	@Override
	public MBeanInfo getMBeanInfo()
	{
		try 
		{
			// A read lock suffices for the configuration; the superclass method is itself
			// synchronized, which serialises building and caching cachedInfo.
			rwLock.readLock().lockInterruptibly();
			try 
			{
				// Access to this method must be synchronized between multiple threads.    
				return super.getMBeanInfo();
			}
			finally {
				rwLock.readLock().unlock();
			}
		}
		catch (InterruptedException ie) {
			// getMBeanInfo declares no checked exceptions, so an interrupt is wrapped in an
			// unchecked exception.
			throw new XQERuntimeException(ie);
		}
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
	@Override
	public void setAttribute(final Attribute attribute) throws AttributeNotFoundException,
			InvalidAttributeValueException, MBeanException, ReflectionException
	{
		try 
		{
			// The exclusive write lock keeps readers from seeing the configuration mid-update.
			rwLock.writeLock().lockInterruptibly();
			try
			{
				// setAttributes is not overridden but calls this method, so each attribute in a
				// batch takes and releases the write lock separately.
				super.setAttribute(attribute);
			}
			finally {
				rwLock.writeLock().unlock();
			}
		}
		catch (InterruptedException ie) {
			// something bad happened
			throw new MBeanException(ie);
		}
	}
}
