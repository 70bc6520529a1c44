/*
 * Wraps one JMX MBean, named by a string, behind local getters. The constructor stores the server,
 * then setProxy parses the name and subscribes this object to the target's notifications, which
 * handleNotification rebroadcasts unchanged. Subclasses read values through getDateAttribute and
 * getLongAttribute, which keep the last usable value per attribute in attributeMap and return it
 * when a fresh read fails. getAttribute and invokeMethod pass straight through and turn checked
 * JMX exceptions into XQERuntimeException.
 */
package com.norbevia.xqebifw.management.cogadmin;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.management.XqeMetricNotificationSupport;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeData;

public abstract class AbstractAdminConsoleMBeanProxy extends XqeMetricNotificationSupport implements NotificationListener {

    /**
     * Holds the last good value per attribute name; only non-null values are stored, as
     * ConcurrentHashMap rejects null values.
     */
    protected Map<String, Object> attributeMap = new ConcurrentHashMap<String, Object>();
    protected MBeanServer mbeanServer;
    protected ObjectName proxyObjName;

    public AbstractAdminConsoleMBeanProxy(MBeanServer server, String proxy) {
        // The server is assigned before setProxy because setProxy registers the listener on it.
        this.mbeanServer = server;
        setProxy(proxy);
    }

    protected Date getDateAttribute(String attributeName) {
        Date date = null;
        // This call could throw an exception. If this is the case, then the
        // returned date is null, and we keep the previous date.
        try {
            // The cast sits inside the try, so a value that is not a Date is also caught and
            // treated like a failed read.
            date = (Date) this.mbeanServer.getAttribute(this.proxyObjName, attributeName);
        } catch (Exception e) {}

        if (date == null) {
            date = (Date) attributeMap.get(attributeName);
        } else {
            attributeMap.put(attributeName, date);
        }
        return date;
    }

    protected long getLongAttribute(String attributeName) {
        Long num = null;
        try {
            num = (Long) this.mbeanServer.getAttribute(this.proxyObjName, attributeName);
        } catch (Exception e) {}

        // Zero counts as no reading: if the target returned 512 before and now returns 0 or fails,
        // 512 is returned; with nothing cached the result is 0.
        if (num == null || num.longValue() == 0L) {
            num = (Long) attributeMap.get(attributeName);
            num = num != null ? num : new Long(0L);
        } else {
            attributeMap.put(attributeName, num);
        }
        return num.longValue();
    }

    /**
     * Unlike the typed helpers, this neither caches nor falls back, and every checked JMX failure
     * surfaces as an XQERuntimeException.
     */
    public Object getAttribute(String attributeName) {
        try {
            return this.mbeanServer.getAttribute(this.proxyObjName, attributeName);
        } catch (AttributeNotFoundException e) {
            throw new XQERuntimeException(e);
        } catch (InstanceNotFoundException e) {
            throw new XQERuntimeException(e);
        } catch (MBeanException e) {
            throw new XQERuntimeException(e);
        } catch (ReflectionException e) {
            throw new XQERuntimeException(e);
        }
    }

    public CompositeData getCompositeAttribute(String attributeName) {
        // A value that is not CompositeData fails the cast with ClassCastException.
        return (CompositeData) getAttribute(attributeName);
    }

    protected void setProxy(String proxyName) {
        try {
            this.proxyObjName = new ObjectName(proxyName);
            // If the target is not yet registered, the InstanceNotFoundException is dropped: the
            // name is kept for later reads, but no notifications will arrive from it.
            this.mbeanServer.addNotificationListener(this.proxyObjName, this, null, null);
        } catch (MalformedObjectNameException e) {
            throw new XQERuntimeException(e);
        } catch (InstanceNotFoundException e) {}
    }

    protected void invokeMethod(String methodName, Object[] params, String[] signature) {
        try {
            // The operation's return value is discarded.
            this.mbeanServer.invoke(this.proxyObjName, methodName, params, signature);
        } catch (InstanceNotFoundException e) {
            throw new XQERuntimeException(e);
        } catch (MBeanException e) {
            throw new XQERuntimeException(e);
        } catch (ReflectionException e) {
            throw new XQERuntimeException(e);
        }
    }

    public void handleNotification(Notification notification, Object handback) {
        // Forwards each notification from the target to this object's own listeners.
        sendNotification(notification);
    }
}
