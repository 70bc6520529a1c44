/*
 * Declares operations on system resources keyed by a string id: make a new blank instance, add,
 * read, update, delete and validate a resource, list them all, and list those matching a user id
 * and a set of roles. Every operation except getNewResource reports failure as a
 * ResourcesException.
 */
package com.ibm.datatools.common.resources.system;

import com.ibm.datatools.common.resources.core.IResourceManager;
import com.ibm.datatools.common.resources.core.exception.ResourcesException;
import com.ibm.datatools.corehttpservices.util.HttpServicesSystem.ROLE;

import java.util.Collection;

/**
 * 
 * SystemResourceManager defines interface for Resource management,
 * including creation, read, update,, delete and validation
 * of system resources.
 */
public interface SystemResourceManager extends IResourceManager {

	public SystemResource getNewResource();

	public SystemResource getResource(String id) throws ResourcesException;

	public void addResource(SystemResource resource) throws ResourcesException;

	public void validateResource(SystemResource resource) throws ResourcesException;

	public void updateResource(SystemResource resource) throws ResourcesException;

	public void deleteResource(String id) throws ResourcesException;

	public Collection<SystemResource> getAllResources() throws ResourcesException;

	public Collection<SystemResource> getMatchedSystemResources(Collection<ROLE> roles, String userId)  throws ResourcesException;
}
