package com.ibm.datatools.common.services.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

/**
 * Default implementation of the servicesStatus provider. Based on looking up
 * service instances and determining if they are running or not.
 * 
 *  
 */
public class DefaultServicesStatusProvider implements IServicesStatusProvider {

	/**
	 * how long to wait for any given service to be determined up or down in
	 * getServicesStatus
	 */
	public int defaultServiceWaitTime = 1000;

	/**
	 * Mapping of monitorServiceInterfaces
	 */
	protected Properties monitorServiceInterfaces = new Properties();

	/**
	 * Constructor
	 */
	public DefaultServicesStatusProvider() {
	}

	/**
	 * @return Returns the map of service interfaces to be monitored keyed by
	 *         "ID"
	 */
	public Properties getMonitorServiceInterfaces() {
		return monitorServiceInterfaces;
	}

	/**
	 * Set the "ID" -> "serviceInterfaceClassName" map the service status
	 * provider uses to determine the status of these services. Each service
	 * interface className is checked for by waiting for it to be found for no
	 * longer than @see defaultServiceWaitTime
	 * 
	 * @param monitorServiceInterfaces
	 *            (<ID,serviceInterfaceClassName>) to be mapped.
	 */
	public void setMonitorServiceInterfaces(Properties monitorServiceInterfaces) {
		this.monitorServiceInterfaces = monitorServiceInterfaces;
	}

	/**
	 * @return Collection ( Collection<ServiceInfo>) List of service info
	 *         structs filled with information about this service.
	 * @see ServiceStatus
	 * @see ServiceInfo
	 */
	public Collection<ServiceInfo> getServicesStatus() {
		// One entry per monitored ID, so an empty map yields an empty list rather than null.
		ArrayList<ServiceInfo> serviceInfos = new ArrayList<ServiceInfo>();
		Set serviceIDs = monitorServiceInterfaces.keySet();
		Iterator sIDsIterator = serviceIDs.iterator();
		while (sIDsIterator.hasNext()) {
			String currSID = (String) sIDsIterator.next();
			ServiceInfo currSInfo = new ServiceInfo();
			currSInfo.id = currSID;
			String serviceInterface = monitorServiceInterfaces
					.getProperty(currSID);
			// Assumed UP and downgraded only when no instance appears within
			// defaultServiceWaitTime milliseconds, so each DOWN service can cost up to that wait
			// and the total is roughly the wait times the number of down services.
			currSInfo.status = ServiceStatus.UP;
			// Looked up by interface class name only, with no property filter, so any registered
			// instance of that interface counts as UP.
			Object serInstance = OSGiServicesUtil.waitAndGetService(null,
					serviceInterface, null, this.defaultServiceWaitTime);
			if (serInstance == null) {
				currSInfo.status = ServiceStatus.DOWN;
			}
			serviceInfos.add(currSInfo);
		}
		return serviceInfos;
	}
}
