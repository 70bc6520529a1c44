package com.ibm.norbevia.internal.relmd.bibus;

/**
 *
 * Marker interface for service requests.
 *
 */
public interface I_ServiceRequest {

}
