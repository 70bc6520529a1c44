/*
 * getInstance and releaseInstance delegate to a SingletonHelper whose hooks create the instance,
 * bind it to the platform server and, on release, stop it. One configuration check, read when the
 * class loads, decides both whether an RMI connector starts and whether release stops it and
 * cleans up. Only registerMBean and unregisterMBean add behaviour, keeping a synchronized set of
 * names in step with the platform server. Every other method forwards unchanged, so MBeans created
 * through createMBean are not tracked.
 */
package com.norbevia.xqe.management;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.SingletonHelper;

import java.io.ObjectInputStream;
import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.OperationsException;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.loading.ClassLoaderRepository;

/**
 * Singleton wrapper around the platform MBeanServer. It delegates all calls to that server,
 * keeps track of the MBeans registered through it, and, when configured to, starts an RMI
 * connector on startup. On release it stops the connector and unregisters any MBeans that
 * are still registered.
 */
@SuppressWarnings("nls")
public final class XqeMBeanServer implements MBeanServer {

  /**
   * Prefix shared by the shutdown log messages.
   */
  private static final String THE_MBEAN = "The MBean ";

  /**
   * Read once at class initialization; a null configuration counts as enabling the XQE MBean
   * server, at start-up and at release alike.
   */
  private static XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);

  private MBeanServer mBeanServer;
  /**
   * Collections.synchronizedSet makes single adds and removes atomic; stopServer also holds the
   * set's lock while iterating, as that wrapper requires.
   */
  private Set<ObjectName> registeredMBeanObjectNames = Collections.synchronizedSet(new HashSet<ObjectName>());
  /**
   * Set only when the connector is started, and cleared again after it stops.
   */
  private XqeRMIConnector connection = null;

  private static SingletonHelper<XqeMBeanServer> singletonHelper = new SingletonHelper<XqeMBeanServer>() {

    @Override
    protected XqeMBeanServer newInstance() {
      return new XqeMBeanServer();
    }

    @Override
    protected void initializeImpl(XqeMBeanServer theInstance) {
      // Binds the platform server and starts the connector if configured; any failure surfaces as
      // XQERuntimeException.
      theInstance.createMBeanServer();
    }

    @Override
    protected void releaseImpl(XqeMBeanServer theInstance) {
      // Same condition as in createMBeanServer. When it is false, nothing is stopped and tracked
      // MBeans are left registered.
      if(null == config || config.isXQEMBeanServer()) {
        theInstance.stopServer();
      }
    }
  };

  public static XqeMBeanServer getInstance() {
    return singletonHelper.getInstance();
  }

  public static void releaseInstance() {
    singletonHelper.releaseInstance();
  }

  /**
   * The wrapped server stays null until initializeImpl calls createMBeanServer.
   */
  private XqeMBeanServer() {
  }

  private void createMBeanServer() {
    try {
      // The JVM's shared platform server is used instead of a new one, so MBeans registered here
      // are visible to every other user of that server.
      mBeanServer = ManagementFactory.getPlatformMBeanServer();
      if(null == config || config.isXQEMBeanServer()) {
        startRMIConnector();
      }
    } catch(Exception e) {
      throw XQERuntimeException.wrap(XQEMessageKeys.GEN_UnexpectedException, e);
    }
  }

  private void startRMIConnector() {
    // Failures are wrapped here and, since createMBeanServer catches Exception too, wrapped once
    // more there.
    try {
      connection = new XqeRMIConnector(mBeanServer);
      connection.startConnector();
    } catch(Exception e) {
      throw XQERuntimeException.wrap(XQEMessageKeys.GEN_UnexpectedException, e);
    }
  }

  private void stopServer() {
    // The connector is stopped first; whether that succeeds or throws, the finally block still
    // unregisters every tracked MBean and empties the set, and a stop failure is rethrown wrapped
    // after that cleanup.
    try {
      connection.stopConnector();
      connection = null;
    } catch(Exception e) {
      throw XQERuntimeException.wrap(XQEMessageKeys.GEN_UnexpectedException, e);
    } finally {
      // Logger created at WARN level. The WARN and INFO messages below are each guarded by isOn;
      // errors from unregistering are logged unguarded.
      final XQELogger initTermLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "InitTerm", LogLevel.WARN);
      
      // Unregister whatever is still tracked. An MBean may already have been unregistered
      // outside of this class, in which case it is only logged and dropped from the set.
      synchronized(registeredMBeanObjectNames) {
        for(Iterator<ObjectName> nameItr = registeredMBeanObjectNames.iterator(); nameItr.hasNext(); ) {
          ObjectName name = nameItr.next();
          // Example: with A still registered and B removed directly on the platform server, A is
          // unregistered with a WARN entry, B only gets an INFO entry, and both leave the set.
          if(mBeanServer.isRegistered(name)) {
            if(initTermLogger.isOn(LogLevel.WARN))
              initTermLogger.log(LogLevel.WARN, THE_MBEAN + name.toString() + " is still registered. Unregistering as part of the XQE service shutdown.");
            try {
              // A failure for one name is logged and the loop goes on, so the remaining names are
              // still unregistered.
              mBeanServer.unregisterMBean(name);
            } catch(InstanceNotFoundException e) {
              initTermLogger.log(LogLevel.ERROR, e);
            } catch(MBeanRegistrationException e) {
              initTermLogger.log(LogLevel.ERROR, e);
            }
          } else {
            if(initTermLogger.isOn(LogLevel.INFO)) {
              StringBuffer sb = new StringBuffer();
              sb.append(THE_MBEAN).append(name.toString())
                .append(" is still registered according to the ").append(this.getClass().getSimpleName())
                .append(" singleton, but not according to the ")
                .append("MBeanServer. The MBean was likely unregistered outside of ")
                .append(this.getClass().getSimpleName()).append('.');
              initTermLogger.log(LogLevel.INFO, sb.toString());
            }
          }
          // Removing through the iterator empties the set while walking it; calling remove on the
          // set itself here would break the iteration.
          nameItr.remove();
        }
      }
    }
  }

  /** {@inheritDoc} */
  @Override
  public void addNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback) throws InstanceNotFoundException {
    mBeanServer.addNotificationListener(name, listener, filter, handback);
  }

  /** {@inheritDoc} */
  @Override
  public void addNotificationListener(ObjectName name, ObjectName listener, NotificationFilter filter, Object handback) throws InstanceNotFoundException {
    mBeanServer.addNotificationListener(name, listener, filter, handback);
  }

  /** {@inheritDoc} */
  @Override
  public ObjectInstance createMBean(String className, ObjectName name) throws ReflectionException, InstanceAlreadyExistsException, MBeanException, NotCompliantMBeanException {
    // The MBean is created and registered on the platform server but not added to the tracked set,
    // so stopServer will not unregister it; the same holds for the other createMBean overloads.
    return mBeanServer.createMBean(className, name);
  }

  /** {@inheritDoc} */
  @Override
  public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName) throws ReflectionException, InstanceAlreadyExistsException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException {
    return mBeanServer.createMBean(className, name, loaderName);
  }

  /** {@inheritDoc} */
  @Override
  public ObjectInstance createMBean(String className, ObjectName name, Object[] params, String[] signature) throws ReflectionException, InstanceAlreadyExistsException, MBeanException, NotCompliantMBeanException {
    return mBeanServer.createMBean(className, name, params, signature);
  }

  /** {@inheritDoc} */
  @Override
  public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName, Object[] params, String[] signature) throws ReflectionException, InstanceAlreadyExistsException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException {
    return mBeanServer.createMBean(className, name, loaderName, params, signature);
  }

  /**
   * @see MBeanServer#deserialize(ObjectName, byte[])
   */
  @Override
  @Deprecated
  public ObjectInputStream deserialize(ObjectName name, byte[] data) throws OperationsException {
    // Deprecated in the MBeanServer interface; forwarded so the wrapper still implements the whole
    // interface.
    return mBeanServer.deserialize(name, data);
  }

  /**
   * @see MBeanServer#deserialize(String, byte[])
   */
  @Override
  @Deprecated
  public ObjectInputStream deserialize(String className, byte[] data) throws OperationsException, ReflectionException {
    return mBeanServer.deserialize(className, data);
  }

  /**
   * @see MBeanServer#deserialize(String, ObjectName, byte[])
   */
  @Override
  @Deprecated
  public ObjectInputStream deserialize(String className, ObjectName loaderName, byte[] data) throws OperationsException, ReflectionException {
    return mBeanServer.deserialize(className, loaderName, data);
  }

  /** {@inheritDoc} */
  @Override
  public Object getAttribute(ObjectName name, String attribute) throws MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException {
    return mBeanServer.getAttribute(name, attribute);
  }

  /** {@inheritDoc} */
  @Override
  public AttributeList getAttributes(ObjectName name, String[] attributes) throws InstanceNotFoundException, ReflectionException {
    return mBeanServer.getAttributes(name, attributes);
  }

  /** {@inheritDoc} */
  @Override
  public ClassLoader getClassLoader(ObjectName loaderName) throws InstanceNotFoundException {
    return mBeanServer.getClassLoader(loaderName);
  }

  /** {@inheritDoc} */
  @Override
  public ClassLoader getClassLoaderFor(ObjectName mbeanName) throws InstanceNotFoundException {
    return mBeanServer.getClassLoaderFor(mbeanName);
  }

  /** {@inheritDoc} */
  @Override
  public ClassLoaderRepository getClassLoaderRepository() {
    return mBeanServer.getClassLoaderRepository();
  }

  /** {@inheritDoc} */
  @Override
  public String getDefaultDomain() {
    return mBeanServer.getDefaultDomain();
  }

  /** {@inheritDoc} */
  @Override
  public String[] getDomains() {
    return mBeanServer.getDomains();
  }

  /** {@inheritDoc} */
  @Override
  public Integer getMBeanCount() {
    // Counts every MBean on the platform server, including the JVM's own, not only tracked ones.
    return mBeanServer.getMBeanCount();
  }

  /** {@inheritDoc} */
  @Override
  public MBeanInfo getMBeanInfo(ObjectName name) throws InstanceNotFoundException, IntrospectionException, ReflectionException {
    return mBeanServer.getMBeanInfo(name);
  }

  /** {@inheritDoc} */
  @Override
  public ObjectInstance getObjectInstance(ObjectName name) throws InstanceNotFoundException {
    return mBeanServer.getObjectInstance(name);
  }

  /** {@inheritDoc} */
  @Override
  public Object instantiate(String className) throws ReflectionException, MBeanException {
    return mBeanServer.instantiate(className);
  }

  /** {@inheritDoc} */
  @Override
  public Object instantiate(String className, ObjectName loaderName) throws ReflectionException, MBeanException, InstanceNotFoundException {
    return mBeanServer.instantiate(className, loaderName);
  }

  /** {@inheritDoc} */
  @Override
  public Object instantiate(String className, Object[] params, String[] signature) throws ReflectionException, MBeanException {
    return mBeanServer.instantiate(className, params, signature);
  }

  /** {@inheritDoc} */
  @Override
  public Object instantiate(String className, ObjectName loaderName, Object[] params, String[] signature) throws ReflectionException, MBeanException, InstanceNotFoundException {
    return mBeanServer.instantiate(className, loaderName, params, signature);
  }

  /** {@inheritDoc} */
  @Override
  public Object invoke(ObjectName name, String operationName, Object[] params, String[] signature) throws InstanceNotFoundException, MBeanException, ReflectionException {
    return mBeanServer.invoke(name, operationName, params, signature);
  }

  /** {@inheritDoc} */
  @Override
  public boolean isInstanceOf(ObjectName name, String className) throws InstanceNotFoundException {
    return mBeanServer.isInstanceOf(name, className);
  }

  /** {@inheritDoc} */
  @Override
  public boolean isRegistered(ObjectName name) {
    // Answers for the whole platform server, not only for names registered through this wrapper.
    return mBeanServer.isRegistered(name);
  }

  /** {@inheritDoc} */
  @Override
  public Set<ObjectInstance> queryMBeans(ObjectName name, QueryExp query) {
    // Queries span the whole platform server, not the tracked set.
    return mBeanServer.queryMBeans(name, query);
  }

  /** {@inheritDoc} */
  @Override
  public Set<ObjectName> queryNames(ObjectName name, QueryExp query) {
    return mBeanServer.queryNames(name, query);
  }

  /** {@inheritDoc} */
  @Override
  public ObjectInstance registerMBean(Object object, ObjectName name) throws InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException {
    // The name is tracked only after registration succeeds, so a failed registration leaves the
    // set unchanged. The name as passed is stored, not the one in the returned instance.
    ObjectInstance instance = mBeanServer.registerMBean(object, name);
    registeredMBeanObjectNames.add(name);
    return instance;
  }

  /** {@inheritDoc} */
  @Override
  public void removeNotificationListener(ObjectName name, ObjectName listener) throws InstanceNotFoundException, ListenerNotFoundException {
    mBeanServer.removeNotificationListener(name, listener);
  }

  /** {@inheritDoc} */
  @Override
  public void removeNotificationListener(ObjectName name, NotificationListener listener) throws InstanceNotFoundException, ListenerNotFoundException {
    mBeanServer.removeNotificationListener(name, listener);
  }

  /** {@inheritDoc} */
  @Override
  public void removeNotificationListener(ObjectName name, ObjectName listener, NotificationFilter filter, Object handback) throws InstanceNotFoundException, ListenerNotFoundException {
    mBeanServer.removeNotificationListener(name, listener, filter, handback);
  }

  /** {@inheritDoc} */
  @Override
  public void removeNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback) throws InstanceNotFoundException, ListenerNotFoundException {
    mBeanServer.removeNotificationListener(name, listener, filter, handback);
  }

  /** {@inheritDoc} */
  @Override
  public void setAttribute(ObjectName name, Attribute attribute) throws InstanceNotFoundException, AttributeNotFoundException, InvalidAttributeValueException, MBeanException,
      ReflectionException {
    mBeanServer.setAttribute(name, attribute);
  }

  /** {@inheritDoc} */
  @Override
  public AttributeList setAttributes(ObjectName name, AttributeList attributes) throws InstanceNotFoundException, ReflectionException {
    return mBeanServer.setAttributes(name, attributes);
  }

  /** {@inheritDoc} */
  @Override
  public void unregisterMBean(ObjectName name) throws InstanceNotFoundException, MBeanRegistrationException {
    mBeanServer.unregisterMBean(name);
    // Runs only if the platform server call succeeded. If it throws, the name stays tracked, and
    // stopServer later either unregisters it or just logs and drops it.
    registeredMBeanObjectNames.remove(name);
  }
}
