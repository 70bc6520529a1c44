package com.ibm.datatools.common.resources.core;

/**
 * Common type of the resource managers (database resources, system resources); each declares
 * its own operations for its kind of resource.
 */
public interface IResourceManager
{
}
