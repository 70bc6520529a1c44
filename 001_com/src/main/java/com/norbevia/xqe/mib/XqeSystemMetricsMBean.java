package com.norbevia.xqe.mib;

import com.norbevia.pogo.monitoring.jmx.MetricNotificationSupport;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.management.Attribute;
import javax.management.AttributeChangeNotification;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.OperationsException;
import javax.management.ReflectionException;

/**
 * Dynamic MBean exporting the XQE system metrics via JMX. Metrics are kept in a
 * name-keyed map and exposed as read-only attributes; attribute change
 * notifications are sent when counters change.
 */

public class XqeSystemMetricsMBean extends MetricNotificationSupport implements
        DynamicMBean
{
    private static final String TIME = "Time";
    
    private static final String XQE_METRICS_RESET = "reset";

    public static final String LAST_UPDATE_TIME = "LastUpdateTime";
    
    public static final String LAST_RESET_TIME = "LastResetTime";
    
    public static final String XQE_METRICS_LAST_RESET = "LastXqeQueriesResetTime";
    
    /**
     * Key is the attribute name seen by JMX; it is guarded by rwLock for lookups and for
     * structural changes made through the create methods.
     */
    Map<String, XqeSystemMetric> metricsMap = new HashMap<String, XqeSystemMetric>();
    
    /** Read/write lock responsible for ensuring synchronization during attribute lookups. */
    private ReadWriteLock rwLock = new ReentrantReadWriteLock(true);
    

    /* start of dispatcher metric names */
    protected static final String[] DISPATCHER_ATTRIBUTE_NAMES =
    { 
        /* 0 */ "AllRequestsLastUpdateTime", 
        /* 1 */ "FailedRequestsLastUpdateTime",
        /* 2 */ "LastRequestResetTime", 
        /* 3 */ "OperationalStatusLastUpdateTime",
        /* 4 */ "ReceivedRequestsLastUpdateTime",
        /* 5 */ "SuccessfulRequestsLastUpdateTime"
    };

    /**
     * Literal MIB names from the XQE Performance MIB. Each entry is mapped by
     * index to the entry of DISPATCHER_ATTRIBUTE_NAMES at the same position.
     */
    private static final String[] XQE_ATTRIBUTE_NAMES =
    {
        /* 0 */ "NumberOfReceivedRequestsLastUpdateTime", 
        /* 1 */ "NumberOfFailedRequestsLastUpdateTime",
        /* 2 */ "NumberOfReceivedRequestsLastResetTime", 
        /* 3 */ "OperationalStatusLastUpdateTime",
        /* 4 */ "NumberOfReceivedRequestsLastUpdateTime",
        /* 5 */ "NumberOfSuccessfulRequestsLastUpdateTime"
    };


    /**
     * Static and filled by the first constructor call; the null check is not synchronized, so
     * concurrent first constructions may each fill it with the same entries.
     */
    private static Map<String, String> attributeNameMap = null;
    

    /**
     * Logging for the class.
     */
    private static XQELogger mErrorLogger = XQELog.getLogger(
            ServiceEnumeration.XQE, "XQE", "MIB", LogLevel.ERROR);

    public XqeSystemMetricsMBean()
    {
        if ( attributeNameMap == null )
        {
            attributeNameMap = new HashMap<String, String>();
            for ( int i = 0; i < DISPATCHER_ATTRIBUTE_NAMES.length; i++ )
            {
                // The two arrays are paired by index and must stay the same length, or this loop
                // throws.
                attributeNameMap.put(DISPATCHER_ATTRIBUTE_NAMES[i], XQE_ATTRIBUTE_NAMES[i]);
            }
        }
        
        // Basic metrics that are always present.
        metricsMap.put(XqeSystemMetricsMBean.XQE_METRICS_LAST_RESET, 
            new XqeSystemMetricTimestamp(XQE_METRICS_LAST_RESET));
        
        metricsMap.put( "CurrentTime", new XqeSystemMetricsCurrentTime("CurrentTime"));
        metricsMap.put( "OperationalStatus",
                new XqeSystemMetricsStatus("OperationalStatus"));
        metricsMap.put( "OperationalStatusLastUpdateTime", 
                new XqeSystemMetricsCurrentTime("OperationalStatusLastUpdateTime"));
        
        // Last response time, its update timestamp and a composite of both.
        XqeSystemMetricsCounter lastResponseTime = new XqeSystemMetricsCounter("LastResponseTime");
        XqeSystemMetricTimestamp lastResponseTimeUpdate = new XqeSystemMetricTimestamp("LastResponseTimeLastUpdateTime");
        
        // Member order is fixed by the composite's item types: the long counter first, then the
        // timestamp.
        XqeSystemMetricsCompositeMetric composite = new 
            XqeSystemMetricsCompositeMetric("ConsolidatedLastResponseTime", 
                new XqeSystemMetric[] { lastResponseTime, lastResponseTimeUpdate });
        metricsMap.put( "LastResponseTime", lastResponseTime);
        metricsMap.put( "LastResponseTimeLastUpdateTime", lastResponseTimeUpdate);
        metricsMap.put("ConsolidatedLastResponseTime", composite);
    }

    /**
     * This is the MIB interface method for a single metric. The metric name
     * must exist in this MBean, either directly or through its dispatcher
     * alias, in order to be returned here.
     * 
     * @param attribute
     *            the name of the metric.
     * 
     * @return the metric value.
     */
    public Object getAttribute(String attribute)
            throws AttributeNotFoundException, MBeanException,
            ReflectionException
    {
        // Look up the metric, falling back to the dispatcher attribute alias.
        XqeSystemMetric metric = null;
        rwLock.readLock().lock();
        try
        {
            // A direct name wins; the dispatcher alias is tried only when no metric has that exact
            // name.
            metric = metricsMap.get( attribute );
            if ( metric == null )
            {
            	String name = XqeSystemMetricsMBean.attributeNameMap.get(attribute);
            	if ( name != null )
            	{
            		metric = metricsMap.get( name );
            	}
            }
        }
        finally
        {
            rwLock.readLock().unlock();
        }

        if (metric == null)
        {
            throw new AttributeNotFoundException(attribute);
        }

        // The value is read outside the lock; a metric removed or replaced meanwhile can still be
        // read once.
        return metric.getValue();
    }

    /**
     * This is the MIB interface method for retrieving a set of metrics. The
     * metric names must exist in this MBean in order to be returned here.
     * 
     * @param attributes
     *            the names of the metrics.
     * 
     * @return the metric values using the attribute list wrapper class, or
     *         null if a metric could not be read.
     * 
     * @see javax.management.AttributeList
     */
    public AttributeList getAttributes(String[] attributes)
    {
        try
        {
            AttributeList attribs = new AttributeList();

            // A single unknown name drops the whole list and returns null rather than a partial
            // result.
            for (int i = 0; i < attributes.length; i++)
            {
                Object obj = this.getAttribute(attributes[i]);
                attribs.add(new Attribute(attributes[i], obj));
            }
            return attribs;
        }
        catch (AttributeNotFoundException e)
        {
            mErrorLogger.log(e);
        }
        catch (MBeanException e)
        {
            mErrorLogger.log(e);

        }
        catch (ReflectionException e)
        {
            mErrorLogger.log(e);
        }
        return null;
    }

    private MBeanInfo cachedInfo = null;
    private static final String VOID = "void";
    
    public MBeanInfo getMBeanInfo()
    {
        // The cache is cleared by the create methods, so attributes added after the first call
        // still appear once it is rebuilt.
        if (cachedInfo != null)
        {
            return cachedInfo;
        }
        String className = this.getClass().getName();
        String description = "This MBean provides system metrics for the XQE service.";
        
        ArrayList<MBeanAttributeInfo> attribs = new ArrayList<MBeanAttributeInfo>();
        
        rwLock.readLock().lock();
        try
        {
            // Create the MBeanAttributeInfo for all the metrics
            for ( String key : metricsMap.keySet() )
            {
                String attribClass = null;
                
                // The attribute type is guessed from the name suffix: names ending in "Time" are
                // reported as Date, all others as Long, including the composite and the status.
                if ( key.endsWith( "Time" ) )
                {
                    attribClass = Date.class.getName();
                }
                else
                {
                    attribClass = Long.class.getName();
                }
                MBeanAttributeInfo attrib = null;
                try
                {
                    attrib = new MBeanAttributeInfo(key,
                            attribClass,
                            "Access metric " + key,
                            true, // isRead
                            false, // isWrite
                            false); // is...
                }
                catch ( Exception ex )
                {                
                    // shouldn't happen
                    mErrorLogger.log(ex);
                    // Returning null here leaves the cache empty, so the next call tries again.
                    return null;
                }
                attribs.add( attrib );
            }
        }
        finally
        {
            rwLock.readLock().unlock();
        }
        
        MBeanAttributeInfo[] mbeanAttribs = new MBeanAttributeInfo[attribs.size()];
        attribs.toArray(mbeanAttribs);
        
        // Create the operations that are available via reflection
        MBeanOperationInfo[] operationInfo = { 
            new MBeanOperationInfo(
                    XQE_METRICS_RESET, // operation name
                    "Resets MBean counters", // description
                    null, // parameters
                    VOID, // type of return value
                    1), // impact code
            new MBeanOperationInfo(
                    XQE_METRICS_RESET, // operation name
                    "Resets a particular MBean counter", // description
                    new MBeanParameterInfo[]
                    {
                        new MBeanParameterInfo("counterName", "java.lang.String", "Counter Name")
                    }, // parameters
                    VOID, // type of return value
                    1) // impact code
        };
        
        MBeanNotificationInfo[] notifInfo = { 
                new MBeanNotificationInfo(
                new String[] { javax.management.AttributeChangeNotification.ATTRIBUTE_CHANGE }, // notification
                                                                                                 // type(s).
                AttributeChangeNotification.class.getName(), // Class describing the notification.
                "A metric in this MBean has changed." // Description.
                ) };
        
        MBeanInfo info = null;
        try
        {
            info = new MBeanInfo(className, description, mbeanAttribs, // attributes
                    null, // constructors
                    operationInfo, // operations
                    notifInfo); // notifications
        }
        catch ( Exception ex )
        {
            // Throw to ensure non-null is always returned here.
            throw new XQERuntimeException(ex);
        }
        cachedInfo = info;
        return cachedInfo;
    }

    /**
     * Invokes an operation on this MBean. Only "reset" is supported, with an
     * optional counter name as first parameter.
     */
    public Object invoke(String actionName, Object[] params, String[] signature)
            throws MBeanException, ReflectionException
    {
        if (actionName.equals(XQE_METRICS_RESET))
        {
            String counterType = null;
            // A missing, null or non-String first parameter falls back to resetting everything.
            if ( params != null && params.length > 0 && params[0] != null &&
                 params[0] instanceof String )
            {
                counterType = (String)params[0];
            }
            
            if ( counterType == null )
            {
                reset();
            }
            else
            {
                resetCounter(counterType);
            }
            return null;
        }
        // Any operation other than reset is rejected, wrapped so it fits the MBeanException
        // contract.
        OperationsException ex = new OperationsException(actionName);
        throw new MBeanException(ex);
    }

    public void setAttribute(Attribute attribute)
            throws AttributeNotFoundException, InvalidAttributeValueException,
            MBeanException, ReflectionException
    {
        throw new InvalidAttributeValueException(); // all attributes are read-only

    }

    public javax.management.AttributeList setAttributes(AttributeList attributes)
    {
        // Writes are not supported; null is returned, not an empty list.
        return null;
    }
    
    // Resets all metrics of this MBean.
    protected void reset()
    {
        // The read lock is enough because the map structure is not changed; it only keeps create
        // calls from adding entries during the walk.
        rwLock.readLock().lock();
        try
        {
            Object oldValue = null;
            for ( XqeSystemMetric metric : metricsMap.values() )
            {
                try
                {
                    // The old value is captured before reset so the notification can report the
                    // change.
                    oldValue = metric.getValue();
                    metric.reset();
                    if ( oldValue instanceof Long )
                    {
                        // Only numeric metrics produce a change notification.
                        this.sendAttributeChangedNotification(metric.getMetricName(), 
                            ((Long)oldValue).longValue(), 
                            new Long(0).longValue() );
                    }
                }
                catch ( Exception e )
                {
                    // If the value or name is null, an NPE will be thrown.
                    mErrorLogger.log(e.getMessage());
                }
            }
        }
        finally
        {
            rwLock.readLock().unlock();
        }
    }
    
    /** 
     * Resets a counter in this MBean.
     * 
     * @param counterType The name of the counter.
     */
    protected void resetCounter(String counterType)
    {
        XqeSystemMetric metric = null;
        rwLock.readLock().lock();
        try
        {
            metric = metricsMap.get( counterType );
            if ( metric == null )
            {
                // Thrown inside the try, so the lock is still released by the finally block.
                throw new XQESystemMetricsCounterDoesNotExist(counterType);
            }
            Object oldValue = metric.getValue();
            metric.reset();
            if ( oldValue instanceof Long )
            {
                this.sendAttributeChangedNotification(metric.getMetricName(), 
                    ((Long)oldValue).longValue(), 
                    0 );
            }
        }
        finally
        {
            rwLock.readLock().unlock();
        }
        
    }
    
    
    public static class XQESystemMetricsCounterAlreadyExists
        extends XQERuntimeException
    {
        private static final long serialVersionUID = 1L;

        public XQESystemMetricsCounterAlreadyExists(String counterName)
        {
            super(XQEMessageKeys.DAT_CounterAlreadyExists, counterName);
        }
    }
    
    /**
     * Creates a counter together with its update and reset timestamps.
     * Existing metrics with the same names are replaced.
     * 
     * @param name The name of the counter, should follow MIB specifications. 
     * @return The counter that was registered with the MBean.
     */
    public XqeSystemMetric createCounter(String name)
        throws XQESystemMetricsCounterAlreadyExists
    {
        // Clearing the cache first makes the next getMBeanInfo list the new attributes.
        cachedInfo = null;
        
        XqeSystemMetricsCounter counter = new XqeSystemMetricsCounter(name);
        XqeSystemMetricTimestamp updateTimestamp = counter.getUpdateTimeStamp();
        XqeSystemMetricTimestamp resetTimestamp = counter.getResetTimeStamp();
        rwLock.writeLock().lock();
        
        try
        {
            // put replaces any metric of the same name; the declared already-exists exception is
            // never thrown here.
            metricsMap.put(name, counter);
            metricsMap.put(updateTimestamp.getMetricName(), updateTimestamp);
            metricsMap.put(resetTimestamp.getMetricName(), resetTimestamp);
        }
        finally
        {
            rwLock.writeLock().unlock();
        }
        
        // Sent after the lock is released, so listeners cannot block the map.
        this.sendAttributeChangedNotification(name, 0, 0);
        return counter;
    }
    
    private List<XqeSystemMetricsIntervalCounter> intervalCounters =       
            new LinkedList<XqeSystemMetricsIntervalCounter>();
    
    /**
     * Roll the collection of XqeSystemMetricsIntervalCounter registered with this MBean,
     * shifting each bucket's value into the next one.
     */
    public void rollIntervalCounters()
    {
        // The read lock keeps the list from changing while it is walked, because additions to it
        // take the write lock.
        rwLock.readLock().lock();
        try
        {
        
            for ( XqeSystemMetricsIntervalCounter counter : intervalCounters )
            {
                counter.rollMetrics();
            }
        }
        finally
        {
            rwLock.readLock().unlock();
        }
        
    }
    
    /**
     * Creates a predefined interval counter which is capable of roll-over through time.
     * 
     * @param name The name of the predefined interval counter, should follow MIB specifications.
     * @param intervals The number of interval buckets.
     * @return The predefined interval counter instance that was registered with the MBean.
     */
    public XqeSystemMetric createIntervalCounter(String name, int intervals)
    {
        cachedInfo = null;
        
        XqeSystemMetricsIntervalCounter counter = 
                new XqeSystemMetricsIntervalCounter(name, intervals);
        rwLock.writeLock().lock();
        
        try
        {                
            // Only the update timestamps are registered, not the reset timestamps of the buckets.
            for (XqeSystemMetricsCounter metric : counter.getMetrics())
            {
                metricsMap.put(metric.getMetricName(), metric);
                metricsMap.put(metric.getUpdateTimeStamp().getMetricName(), 
                        metric.getUpdateTimeStamp());
            }
            // Registered so that rollIntervalCounters includes it.
            intervalCounters.add(counter);
        }
        finally
        {
            rwLock.writeLock().unlock();
        }
        
        this.sendAttributeChangedNotification(name, 0, 0);
        return counter;
    }
    
    public static class XQESystemMetricsCounterDoesNotExist
        extends XQERuntimeException
    {
        private static final long serialVersionUID = 1L;

        public XQESystemMetricsCounterDoesNotExist(String counterName)
        {
            super(XQEMessageKeys.DAT_CounterDoesNotExist, counterName);
        }
    }
    
    public long incrementCounter(String name,long num)
        throws XQESystemMetricsCounterDoesNotExist
    {
        XqeSystemMetric metric = null;
        rwLock.readLock().lock();
        try
        {
            // Only the lookup is locked; the counter guards its own value atomically.
            metric = metricsMap.get(name);
        }
        finally
        {
            rwLock.readLock().unlock();
        }
        
        if ( metric == null )
        {
            throw new XQESystemMetricsCounterDoesNotExist(name);
        }
        // The old and new values are read separately, so a concurrent update can land between them
        // and show up in the notification.
        long oldValue = metric.increment(num);
        long newValue = metric.getLongValue();
        this.sendAttributeChangedNotification(name, oldValue, newValue);
        
        // Returns the value before the increment.
        return oldValue;
    }
    
    public long decrementCounter(String name,long num)
        throws XQESystemMetricsCounterDoesNotExist
    {
        XqeSystemMetric metric = null;
        
        rwLock.readLock().lock();
        try
        {
            metric = metricsMap.get(name);
        }
        finally
        {
            rwLock.readLock().unlock();
        }
        
        if ( metric == null )
        {
            throw new XQESystemMetricsCounterDoesNotExist(name);
        }
        // Returns the value before the decrement.
        long oldValue = metric.decrement(num);
        long newValue = metric.getLongValue();
        this.sendAttributeChangedNotification(name, oldValue, newValue);
        
        return oldValue;
    }
    
    public long getCounterLongValue(String name)
        throws XQESystemMetricsCounterDoesNotExist
    {
        XqeSystemMetric metric = null;
        rwLock.readLock().lock();
        try
        {
            metric = metricsMap.get(name);
        }
        finally
        {
            rwLock.readLock().unlock();
        }
        
        if ( metric == null )
        {
            throw new XQESystemMetricsCounterDoesNotExist(name);
        }
        long counterValue = metric.getLongValue();
        return counterValue;
    }
    
    public void setOperationalStatus(String status)
    {
        // Takes the read lock even though it calls put, so it can run alongside other readers and
        // with a concurrent create call.
        rwLock.readLock().lock();
        try
        {
            // Null if the entry were missing, which would throw on getLongValue below; the
            // constructor always adds it.
            XqeSystemMetric oldTimeStamp = metricsMap.get( 
                "OperationalStatusLastUpdateTime" );
            // The time for this attribute will always be the current time.
            XqeSystemMetricsCurrentTime newTimestamp = new XqeSystemMetricsCurrentTime(
                    "OperationalStatusLastUpdateTime");
            metricsMap.put("OperationalStatusLastUpdateTime", 
                newTimestamp);
            
            // Both entries are replaced with new objects, not updated in place, so references held
            // elsewhere keep the old status.
            XqeSystemMetricsStatus stat = new XqeSystemMetricsStatus(
                    "OperationalStatus");
            stat.setValue(status);
            
            this.metricsMap.put( 
                "OperationalStatus",
                stat);        
            sendAttributeChangedNotification( "OperationalStatusLastUpdateTime", 
                    oldTimeStamp.getLongValue(),
                    newTimestamp.getLongValue() );
        }
        finally
        {
            rwLock.readLock().unlock();
        }
        
    }
    
    
}
