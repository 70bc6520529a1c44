/*
 * Exposes request metrics as a standard MBean. Most values are read by attribute name through
 * helpers inherited from AbstractAdminConsoleMBeanProxy, which get the server and proxy name from
 * the constructor. Operational status and its update time come instead from static calls on
 * CubingServicesConnectionFactory, and the inherited attributeMap keeps the last values seen. The
 * last response time and its update time are also combined into one open-type CompositeData, whose
 * type the constructor builds into a static field. reset forwards to the proxied MBean and then
 * empties attributeMap.
 */
package com.norbevia.xqebifw.management.cogadmin;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqebifw.cubingservices.CubingServicesConnectionFactory;

import java.util.Date;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

public class AdminConsoleRequestMetrics extends AbstractAdminConsoleMBeanProxy implements
    AdminConsoleRequestMetricsMBean
{

    private static final String ATTR_ALL_REQ_LAST_UPDATE_TIME = "AllRequestsLastUpdateTime"; //$NON-NLS-1$
    private static final String ATTR_SUCCESSFUL_REQUESTS_LASTUPDATE_TIME = "SuccessfulRequestsLastUpdateTime"; //$NON-NLS-1$
    private static final String ATTR_SERVICE_TIME_SUCCESSFUL_REQUESTS = "ServiceTimeSuccessfulRequests"; //$NON-NLS-1$
    private static final String ATTR_SERVICE_TIME_FAILED_REQUESTS = "ServiceTimeFailedRequests"; //$NON-NLS-1$
    private static final String ATTR_SERVICE_TIME_ALL_REQUESTS = "ServiceTimeAllRequests"; //$NON-NLS-1$
    private static final String ATTR_RESPONSE_TIME_LOW_WATERMARK_LASTUPDATE_TIME = "ResponseTimeLowWaterMarkLastUpdateTime"; //$NON-NLS-1$
    private static final String ATTR_RESPONSE_TIME_LOW_WATERMARK = "ResponseTimeLowWaterMark"; //$NON-NLS-1$
    private static final String ATTR_RESPONSE_TIME_HIGH_WATERMARK_LASTUPDATE_TIME = "ResponseTimeHighWaterMarkLastUpdateTime"; //$NON-NLS-1$
    private static final String ATTR_RESPONSE_TIME_HIGH_WATERMARK = "ResponseTimeHighWaterMark"; //$NON-NLS-1$
    private static final String ATTR_RECEIVED_REQUESTS_LASTUPDATE_TIME = "ReceivedRequestsLastUpdateTime"; //$NON-NLS-1$
    private static final String ATTR_OPERATIONAL_STATUS_LASTUPDATE_TIME = "OperationalStatusLastUpdateTime"; //$NON-NLS-1$
    private static final String ATTR_OPERATIONAL_STATUS = "OperationalStatus"; //$NON-NLS-1$
    private static final String ATTR_NUMBER_OF_SUCCESSFUL_REQUESTS = "NumberOfSuccessfulRequests"; //$NON-NLS-1$
    private static final String ATTR_NUMBER_OF_RECEIVED_REQUESTS = "NumberOfReceivedRequests"; //$NON-NLS-1$
    private static final String ATTR_NUMBER_OF_FAILED_REQUESTS = "NumberOfFailedRequests"; //$NON-NLS-1$
    private static final String ATTR_LAST_REQUEST_RESET_TIME = "LastRequestResetTime"; //$NON-NLS-1$
    private static final String ATTR_FAILED_REQUESTS_LASTUPDATE_TIME = "FailedRequestsLastUpdateTime"; //$NON-NLS-1$
    private static final String RESET = "reset";

    /**
     * Builds the CompositeType used by getConsolidatedLastResponseTime. It pairs COMPOSITE_NAMES
     * with itemTypes by position: LastResponseTime is LONG and LastResponseTimeLastUpdateTime is
     * DATE, and the names double as item descriptions. Reordering one array without the other
     * would mismatch names and types. An OpenDataException from an invalid type is rethrown as an
     * unchecked XQERuntimeException.
     */
    public AdminConsoleRequestMetrics(MBeanServer server, String proxy)
    {
        super(server, proxy);
        OpenType<?>[] itemTypes = { SimpleType.LONG, SimpleType.DATE };
        try
        {
            compositeType = new CompositeType(ATTR_CONSOLIDATED_LAST_RESPONSE_TIME,
                ATTR_CONSOLIDATED_LAST_RESPONSE_TIME, COMPOSITE_NAMES, COMPOSITE_NAMES, itemTypes);
        }
        catch (OpenDataException e)
        {
            throw new XQERuntimeException(e);
        }
    }

    /**
     * Like the other Date and long getters here, this passes a name constant to an inherited
     * helper, so editing a constant's text changes which attribute is requested.
     */
    public Date getAllRequestsLastUpdateTime()
    {
        return getDateAttribute(ATTR_ALL_REQ_LAST_UPDATE_TIME);
    }

    /**
     * Because the field is static, every instance uses the type assigned by the most recently run
     * constructor.
     */
    private static CompositeType compositeType;
    private static final String ATTR_LAST_REPSONSE_TIME= "LastResponseTime"; //$NON-NLS-1$
    private static final String ATTR_LAST_RESPONSE_TIME_UPDATE_TIME = "LastResponseTimeLastUpdateTime"; //$NON-NLS-1$
    private static final String ATTR_CONSOLIDATED_LAST_RESPONSE_TIME = "ConsolidatedLastResponseTime"; //$NON-NLS-1$
    /**
     * Item names of the composite. Their order matches the values array filled in
     * getConsolidatedLastResponseTime and the item types in the constructor.
     */
    private static final String[] COMPOSITE_NAMES = { ATTR_LAST_REPSONSE_TIME, ATTR_LAST_RESPONSE_TIME_UPDATE_TIME };
    

    /**
     * Reads both values through the two getters below and wraps them against compositeType.
     * values[0] holds the response time boxed to Long and values[1] holds the Date, matching
     * COMPOSITE_NAMES. Any failure, including values the type rejects, is rethrown through
     * XQERuntimeException.wrap.
     */
    public CompositeData getConsolidatedLastResponseTime()
    {
        try
        {
            Object[] values = new Object[2];
            values[0] = getLastResponseTime();
            values[1] = getLastResponseTimeLastUpdateTime();
            return new CompositeDataSupport(compositeType, COMPOSITE_NAMES, values);
        }
        catch(Exception e)
        {
            throw XQERuntimeException.wrap(e);
        }
    }

    /**
     * Returns this JVM's clock at the moment of the call rather than a value read from the proxied
     * MBean.
     */
    public Date getCurrentTime()
    {
        Date currTime = null;
        try
        {
            currTime = new Date(System.currentTimeMillis());
        }
        catch (Exception e)
        {
            currTime = null;
        }
        return currTime;
    }

    public Date getFailedRequestsLastUpdateTime()
    {
        return getDateAttribute(ATTR_FAILED_REQUESTS_LASTUPDATE_TIME);
    }

    public Date getLastRequestResetTime()
    {
        return getDateAttribute(ATTR_LAST_REQUEST_RESET_TIME);
    }

    public long getLastResponseTime()
    {
        return getLongAttribute(ATTR_LAST_REPSONSE_TIME);
    }

    public Date getLastResponseTimeLastUpdateTime()
    {
        return getDateAttribute(ATTR_LAST_RESPONSE_TIME_UPDATE_TIME);
    }

    public long getNumberOfFailedRequests()
    {
        return getLongAttribute(ATTR_NUMBER_OF_FAILED_REQUESTS);
    }

    public long getNumberOfReceivedRequests()
    {
        return getLongAttribute(ATTR_NUMBER_OF_RECEIVED_REQUESTS);
    }

    public long getNumberOfSuccessfulRequests()
    {
        return getLongAttribute(ATTR_NUMBER_OF_SUCCESSFUL_REQUESTS);
    }

    /**
     * Status comes from CubingServicesConnectionFactory, not from the proxied MBean. Any exception
     * is swallowed, so the caller gets null, and that null is still written into attributeMap
     * under the OperationalStatus key.
     */
    public String getOperationalStatus()
    {
        String operationalStatus = null;
        try
        {
            operationalStatus = CubingServicesConnectionFactory.getOperationalStatus();
        }
        catch (Exception e)
        {
        }
        attributeMap.put(ATTR_OPERATIONAL_STATUS, operationalStatus);
        return operationalStatus;
    }

    /**
     * Falls back to the time cached in attributeMap when the factory throws or returns null, and
     * caches each non-null time it receives. A passing failure therefore still reports the
     * previous update time. After reset has cleared the map, the fallback has nothing cached to
     * return.
     */
    public Date getOperationalStatusLastUpdateTime()
    {
        Date opStatusLastUpdTime = null;
        try
        {
            opStatusLastUpdTime = CubingServicesConnectionFactory.getOperationalStatusLastUpdateTime();
        }
        catch (Exception e)
        {
            opStatusLastUpdTime = null;
        }
        if (opStatusLastUpdTime == null)
        {
            opStatusLastUpdTime = (Date) attributeMap.get(ATTR_OPERATIONAL_STATUS_LASTUPDATE_TIME);
        }
        else
        {
            attributeMap.put(ATTR_OPERATIONAL_STATUS_LASTUPDATE_TIME, opStatusLastUpdTime);
        }
        return opStatusLastUpdTime;
    }

    public Date getReceivedRequestsLastUpdateTime()
    {
        return getDateAttribute(ATTR_RECEIVED_REQUESTS_LASTUPDATE_TIME);
    }

    public long getResponseTimeHighWaterMark()
    {
        return getLongAttribute(ATTR_RESPONSE_TIME_HIGH_WATERMARK);
    }

    public Date getResponseTimeHighWaterMarkLastUpdateTime()
    {
        return getDateAttribute(ATTR_RESPONSE_TIME_HIGH_WATERMARK_LASTUPDATE_TIME);
    }

    public long getResponseTimeLowWaterMark()
    {
        return getLongAttribute(ATTR_RESPONSE_TIME_LOW_WATERMARK);
    }

    public Date getResponseTimeLowWaterMarkLastUpdateTime()
    {
        return getDateAttribute(ATTR_RESPONSE_TIME_LOW_WATERMARK_LASTUPDATE_TIME);
    }

    public long getServiceTimeAllRequests()
    {
        return getLongAttribute(ATTR_SERVICE_TIME_ALL_REQUESTS);
    }

    public long getServiceTimeFailedRequests()
    {
        return getLongAttribute(ATTR_SERVICE_TIME_FAILED_REQUESTS);
    }

    public long getServiceTimeSuccessfulRequests()
    {
        return getLongAttribute(ATTR_SERVICE_TIME_SUCCESSFUL_REQUESTS);
    }

    public Date getSuccessfulRequestsLastUpdateTime()
    {
        return getDateAttribute(ATTR_SUCCESSFUL_REQUESTS_LASTUPDATE_TIME);
    }

    /**
     * Invokes the reset operation on the proxied MBean with null params and signature, meaning no
     * arguments, then clears attributeMap. The clear runs only after the invoke succeeds. On any
     * of the three JMX exceptions the cache is left as it was and the exception is rethrown
     * wrapped in XQERuntimeException.
     */
    public void reset()
    {
        try
        {
            mbeanServer.invoke(proxyObjName, RESET, null, null);
            attributeMap.clear();
        }
        catch (InstanceNotFoundException e)
        {
            throw new XQERuntimeException(e);
        }
        catch (MBeanException e)
        {
            throw new XQERuntimeException(e);
        }
        catch (ReflectionException e)
        {
            throw new XQERuntimeException(e);
        }

    }

    /**
     * Returns the string form of the inherited object name this instance proxies.
     */
    public String getProxyMBeanName()
    {
        return proxyObjName.toString();
    }

}
