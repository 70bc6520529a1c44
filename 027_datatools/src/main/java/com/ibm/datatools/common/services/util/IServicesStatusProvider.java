package com.ibm.datatools.common.services.util;

import java.util.Collection;

/**
 * Reports whether the services of the server are running.
 */
public interface IServicesStatusProvider {

	/**
	 * Running state of a service.
	 */
	public enum ServiceStatus {
		UP, DOWN
	}

	/**
	 * Status of one service, identified by <code>id</code>.
	 */
	public static class ServiceInfo {
		/**
		 * Plain mutable fields; toString gives "id=status", for example "svc=UP".
		 */
		public String id;
		public ServiceStatus status;

		public String toString() {
			return id + "=" + status; //$NON-NLS-1$
		}
	}

	/**
	 * @return the status of each monitored service
	 */
	public Collection<ServiceInfo> getServicesStatus();
}
