/*
 * Serves package cache state to the admin console as a management bean, and registers or
 * unregisters itself on the XQE MBean server under the fixed object name NAME. The state it
 * reports is built from constant sample values on each call rather than read from any cache, and
 * clearing does nothing. Register and unregister first build the ObjectName, turning a malformed
 * name into an unchecked XQERuntimeException. They then log any server failure as a warning
 * instead of throwing, so agent start-up and shutdown carry on.
 */
package com.norbevia.xqebifw.management;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.management.XqeMBeanServer;
import com.norbevia.xqe.management.XqeMetricNotificationSupport;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqebifw.management.beans.DataCacheMetricsBean;
import com.norbevia.xqebifw.management.beans.MemberCacheMetricsBean;
import com.norbevia.xqebifw.management.beans.PackageCacheStateBean;
import com.norbevia.xqebifw.management.beans.PackageCachesStateBean;
import com.norbevia.xqebifw.management.beans.ResultSetCacheMetricsBean;
import com.norbevia.xqebifw.management.cogadmin.AdminConsolePackageCacheMetricsMXBean;

import java.util.ArrayList;
import java.util.List;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * A class to thread out the metrics from XQE and provide a calling method into the MXBean.
 */
public class PackageCacheMetrics
	extends XqeMetricNotificationSupport
	implements AdminConsolePackageCacheMetricsMXBean {
	private static final double FIFTY_PERCENT = .5;
	private static final int PROTOTYPE_8192 = 8192;
	private static final int PROTOTYPE_4096 = 4096;
	private static final int PROTOTYPE_1000 = 1000;

	/**
	 * Used by the static register and unregister methods, which have no instance to hold a logger.
	 */
	private static XQELogger mLogger =
        XQELog
	            .getLogger(ServiceEnumeration.XQE, "XQE", "MIB", LogLevel.ERROR);
	/**
	 * The name of this mbean.
	 */
	public static final String NAME =
	        "com.norbevia.xqe:type=packageMetrics,service=queryService";

	/*
	 *	Returns fixed prototype data for a few sample packages.
	 */
	@Override
	public PackageCachesStateBean getPackageCacheState() {
		// These three beans are built anew on each call, and all four entries below share them, so
		// the entries differ only in their names.
		MemberCacheMetricsBean protoType1 =
		        new MemberCacheMetricsBean(PROTOTYPE_1000, PROTOTYPE_4096, 1, 2, 2, FIFTY_PERCENT, FIFTY_PERCENT,
								PROTOTYPE_1000);
		DataCacheMetricsBean dataCacheMetricsBean =
								new DataCacheMetricsBean(8192, 1, 2, 2, FIFTY_PERCENT, FIFTY_PERCENT, PROTOTYPE_1000);
		ResultSetCacheMetricsBean resultSetMetricsBean =
								new ResultSetCacheMetricsBean(PROTOTYPE_4096, 1, 2, 2, FIFTY_PERCENT, FIFTY_PERCENT);

		List<PackageCacheStateBean> l = new ArrayList<PackageCacheStateBean>();
		l.add(new PackageCacheStateBean("test 1", protoType1, dataCacheMetricsBean, resultSetMetricsBean));
		l.add(new PackageCacheStateBean("test 2", protoType1, dataCacheMetricsBean, resultSetMetricsBean));
		l.add(new PackageCacheStateBean("test 3", protoType1, dataCacheMetricsBean, resultSetMetricsBean));
		l.add(new PackageCacheStateBean("test 4", protoType1, dataCacheMetricsBean, resultSetMetricsBean));
		// The zero-length array only fixes the element type; toArray allocates a new array of the
		// list's size, here four.
		return new PackageCachesStateBean(l.toArray(new PackageCacheStateBean[0]));
	}

	/**
	 * Does nothing.
	 *
	 * @param packageName The names of the caches to clear
	 */
	@Override
	public void clearCache(String[] packageName) {
	}


	/**
	 * @param url The url of the dispatcher this mbean resides on.
	 * @return the fully constructed name.
	 */
	public static String getName(String url) {
		// The url goes inside double quotes as a quoted ObjectName value; for example "host:9300"
		// yields ...,service=queryService,server="host:9300".
		return "com.norbevia.xqe:type=packageMetrics,service=queryService,server=\"" + url + "\"";
	}

	/**
	 * Register this mbean.
	 */
	public static void registerMBean() {
		PackageCacheMetrics mbean =
			new PackageCacheMetrics();

		// register in MBeanServer
		ObjectName name = null;
		try {
			name =
				new ObjectName(NAME);
		} catch (MalformedObjectNameException e) {
			throw new XQERuntimeException(e);
		}

		// A second registration fails because NAME is already taken, and is only logged here.
		try {
			XqeMBeanServer.getInstance().registerMBean(mbean, name);

		} catch (Exception e) {
			mLogger.log(LogLevel.WARN, e);
		}
	}

	/**
	 * Unregister this mbean.
	 */
	public static void unregisterMBean() {
		ObjectName name = null;
		try {
			name =
				new ObjectName(NAME);
		} catch (MalformedObjectNameException e) {
			throw new XQERuntimeException(e);
		}

		// Unregistering when nothing is registered under NAME fails here and is likewise only
		// logged.
		try {
			XqeMBeanServer.getInstance().unregisterMBean(name);

		} catch (Exception e) {
			mLogger.log(LogLevel.WARN, e);
		}
	}
}
