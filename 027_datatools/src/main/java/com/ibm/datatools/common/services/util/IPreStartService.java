package com.ibm.datatools.common.services.util;

/**
 * Services offered for which we need to explicitly force the start OF the bundles that offer this service if and only if they are required by applications that need it.
 * 
 * @see OSGiServicesUtil#preStart
 */
public interface IPreStartService {

	/**
	 * Service just needs to hang around as a sentinel... therefore no API 
	 */

}
