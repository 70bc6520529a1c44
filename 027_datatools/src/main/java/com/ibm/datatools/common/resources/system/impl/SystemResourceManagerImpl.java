/*
 * Stores system resources as ConfigComponent records in a repository manager and maps them to and
 * from SystemResourceImpl objects, whose named fields sit in the component's string property map
 * beside any extension properties. Setters supply the bundle getter, logger service and
 * DBResourceManager, and initIt must run after them to build the repository manager and hand the
 * tracker list to the OSGi listener. Reads go through mapConfigCompToSystemResource and writes
 * through mapSystemResourceToConfigComp, with the password encrypted on write and decrypted on
 * read. Delete first asks every tracker for references and refuses while any exist. Failures are
 * logged and rethrown as ResourcesException.
 */
package com.ibm.datatools.common.resources.system.impl;

import com.ibm.datatools.common.proprepos.config.RepositoryManager;
import com.ibm.datatools.common.proprepos.config.RepositoryUtils;
import com.ibm.datatools.common.proprepos.propertyStore.ConfigComponent;
import com.ibm.datatools.common.resources.core.ResourceMessages;
import com.ibm.datatools.common.resources.core.exception.ResourcesException;
import com.ibm.datatools.common.resources.database.DBResourceManager;
import com.ibm.datatools.common.resources.system.ISystemResourcesMgmtTracker;
import com.ibm.datatools.common.resources.system.SystemResource;
import com.ibm.datatools.common.resources.system.SystemResourceManager;
import com.ibm.datatools.common.services.util.OSGiServicesUtil;
import com.ibm.datatools.common.services.util.OSGiUtil;
import com.ibm.cubeservices.mdx.common.CryptUtils;
import com.ibm.datatools.common.validator.IValidator;
import com.ibm.datatools.corehttpservices.util.HttpServicesSystem;
import com.ibm.datatools.corehttpservices.util.HttpServicesSystem.ROLE;
import com.ibm.datatools.dwe.emf.util.CommonTypesUtil;
import com.ibm.datatools.services.log.DSLogger;
import com.ibm.datatools.services.log.DSLoggerManager;
import com.ibm.datatools.services.log.ILoggerManagerService;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.osgi.framework.BundleContext;

public class SystemResourceManagerImpl implements SystemResourceManager {

	/**
	 * Set only by initIt, and every add, read, update, delete and listing call dereferences it.
	 */
	private RepositoryManager sysRepositoryManager = null;

	private DBResourceManager dbResourceManager = null;

	ILoggerManagerService loggerManagerService = null;
	
	/*--------------------------------------------------------*
	 * Bundle getter
	 *--------------------------------------------------------*/
	private BundleGetter bundleGetter = null;

	/**
	 * @return the bundle getter
	 */
	public BundleGetter getBundleGetter() {
		return bundleGetter;
	}

	/**
	 * @param bundleGetter
	 *            the bundle getter to set
	 */
	public void setBundleGetter(BundleGetter bundleGetter) {
		this.bundleGetter = bundleGetter;
	}



	/*--------------------------------------------------------*
	 * Tracker
	 *--------------------------------------------------------*/
	//hold the list of all SystemResourcesMgmtTracker
	private List<ISystemResourcesMgmtTracker> trackers = new Vector<ISystemResourcesMgmtTracker>();

	public List<ISystemResourcesMgmtTracker> getTrackers() {
		return trackers;
	}


	//keep the tracker list updated from the OSGi context.
	private void setTrackers() {
		// bundleGetter must be injected before initIt; because BundleGetter keeps its context in a
		// static field, this is the context most recently set on any BundleGetter.
		BundleContext bc = bundleGetter.getBundleContext();
		OSGiServicesUtil.listenForServices(bc,
				ISystemResourcesMgmtTracker.class, trackers);
	}

	/*--------------------------------------------------------*
	 * Logger
	 *--------------------------------------------------------*/
	DSLoggerManager loggerManager = null;
	DSLogger sysLogger = null;

	
	public ILoggerManagerService getLoggerManagerService() {
		return loggerManagerService;
	}

	/**
	 * The logger manager and system logger are derived here at once, so a null service throws
	 * NullPointerException, and initIt, which logs through sysLogger, must run after this setter.
	 */
	public void setLoggerManagerService(
			ILoggerManagerService loggerManagerService) {
		this.loggerManagerService = loggerManagerService;
		loggerManager = this.loggerManagerService.getDefaultLoggerManager();
		sysLogger = loggerManager.getSystemLogger();
	}

	/*--------------------------------------------------------*
	 * DBResourceManager
	 *--------------------------------------------------------*/
	public DBResourceManager getDbResourceManager() {
		return dbResourceManager;
	}

	public void setDbResourceManager(DBResourceManager dbResourceManager) {
		this.dbResourceManager = dbResourceManager;
	}

	/*--------------------------------------------------------*
	 * Initial method after setting Logger and DBResourceManager
	 *--------------------------------------------------------*/
	//logger and dbresourcemanager must be set before this is called.
	public void initIt() {
		// sysLogger must already come from setLoggerManagerService and dbResourceManager must be
		// set, or this fails before the repository manager exists.
		sysLogger.logTrace("SystemResourceManagerImpl: Start init()");
		sysRepositoryManager = RepositoryUtils.getSysResRepositoryManager(this.dbResourceManager);
		//set possible tracker.
		setTrackers();
		sysLogger.logTrace("SystemResourceManagerImpl: End init()");
	}

	
	/*--------------------------------------------------------*
	 * delete resource
	 *--------------------------------------------------------*/
	
	public void deleteResource(String sysResId) throws ResourcesException {

		// Separates a refusal caused by references from other failures, so the catch block can log
		// the refusal without a stack trace.
		boolean dueToReferences = false;
		
		try {
			// first get the system resource
			SystemResource sysRes = getResource(sysResId);
			
			// A missing resource is not an error: getResource returns null for an unknown id, and
			// delete then returns quietly.
			if (sysRes == null) {
				return;
			}

			//any resource exists, check for dependent reference from all
			//optional eventing listeners for an ISystemResourcesMgmtTracker
			List<ISystemResourcesMgmtTracker> sysResMgmtTrackers = getTrackers();

			List<String> refList = new Vector<String>();

			// Gathers references from every tracker in list order; a tracker returning null or an
			// empty list adds nothing.
			for (int trackerIdx = 0; trackerIdx < sysResMgmtTrackers.size(); trackerIdx++) {
				ISystemResourcesMgmtTracker sysResTracker = sysResMgmtTrackers
				.get(trackerIdx);
				//each tracker will call back one by one and get all the reference.
				List<String> thisSysResRefList = sysResTracker
						.getSystemResourceReferences(sysRes);
				if (thisSysResRefList != null && thisSysResRefList.size() > 0)
					refList.addAll(thisSysResRefList);
			}

			// throw exception if any found, so users know where the
			// reference is from.
			if (refList.size() > 0) {

				String exMsg = "";
				boolean inComplete = false;

				// Builds a comma-separated list in which the first reference skips the length
				// check, so the limit is tested only after a later one is appended. Example: two
				// references of 150 characters give 150, then 302 characters, which is over 200,
				// so the loop stops and " ..." is added; the message can therefore run past 200
				// characters, and a single reference is never marked incomplete.
				Iterator itr = refList.iterator();
				while (itr.hasNext()) {

					String ref = (String) itr.next();
					if (exMsg.equals("")) {
						exMsg = ref;
						continue;
					} else {
						exMsg += ", " + ref;
					}

					// show only 200 characters in message
					if (exMsg.length() > 200) {
						inComplete = true;
						break;
					}
				}

				if (inComplete)
					exMsg = exMsg + " ...";

				dueToReferences = true;	
				// This plain Exception is caught just below, so the caller receives it wrapped as
				// a ResourcesException.
				throw new Exception(
						"References exist in: " + exMsg);
			}

			// delete is ok, no references anymore, then delete
			sysRepositoryManager.deleteConfigComponent(sysResId);
		} catch (Exception e) {

			// Any failure, including a ResourcesException already logged inside getResource, is
			// formatted as ERROR.DELETE_SYS_RESOURCE with the id and the cause's message, logged
			// and rethrown, so a lookup failure is logged twice.
			String[] args = new String[2];
			args[0] = sysResId;
			args[1] = e.getLocalizedMessage();
			String errMsg = ResourceMessages.getFormattedMessage(
					"ERROR.DELETE_SYS_RESOURCE", args);

			if (dueToReferences){				
				sysLogger.logError(errMsg);
			} else {
				sysLogger.logError(errMsg, e);
			}

			throw new ResourcesException(errMsg, e);
		}
	}

	@Override
	public SystemResource getNewResource() {
		SystemResourceImpl sysRes = new SystemResourceImpl();
		return sysRes;
	}

	@Override
	public SystemResource getResource(String resourceId)
			throws ResourcesException {
		SystemResourceImpl sysRes = new SystemResourceImpl();
		try {
			ConfigComponent sysResConfigComp = sysRepositoryManager
					.getConfigComponent(resourceId);
			// Returns null rather than throwing when no component has this id; deleteResource
			// relies on that to treat the resource as already gone.
			if (sysResConfigComp == null)
				return null;
			mapConfigCompToSystemResource(sysResConfigComp, sysRes);
			return sysRes;
		} catch (Exception e) {
			// A non-numeric stored port or usage type reaches this block as a
			// NumberFormatException from the mapping and is wrapped as
			// ERROR.RETRIEVING_SYS_RESOURCE.
			e.printStackTrace();
			String[] args = new String[2];
			args[0] = resourceId;
			args[1] = e.getLocalizedMessage();
			String errMsg = ResourceMessages.getFormattedMessage(
					"ERROR.RETRIEVING_SYS_RESOURCE", args);
			sysLogger.logError(errMsg, e);
			throw new ResourcesException(errMsg, e);
		}
	}

	/**
	 * Copies the component's metadata and named properties into the resource, then stores the
	 * entire property map, named keys included, as the resource's Properties; a null argument
	 * makes it do nothing.
	 */
	private void mapConfigCompToSystemResource(ConfigComponent sysResConfigComp,
			SystemResourceImpl sysRes) {
		if (sysRes == null || sysResConfigComp == null)
			return;
		sysRes.setResourceId(sysResConfigComp.getCompId());
		sysRes.setEnabled(sysResConfigComp.isConfigured());
		sysRes.setCreatedByUser(sysResConfigComp.getConfigUser());
		sysRes.setCreatedTime(sysResConfigComp.getConfigTime());
		sysRes.setLastUpdatedUser(sysResConfigComp.getUpdateUser());
		sysRes.setLastUpdatedTime(sysResConfigComp.getUpdateTime());

		Map<String, String> propertyMap = sysResConfigComp.getPropertyMap();

		sysRes.setHostName(propertyMap.get("SYSRES_HOSTNAME_PROP_ID"));

		String portNoStr = propertyMap.get("SYSRES_PORTNO_PROP_ID");
		// Port and usage type are stored as decimal strings; a missing key keeps the resource's
		// default, while a non-numeric value throws NumberFormatException to the caller.
		if (portNoStr != null) {
			int portNo = Integer.parseInt(portNoStr);
			sysRes.setPortNo(portNo);
		}
		
		String resTypeStr = propertyMap.get("SYSRES_USAGE_TYPE_PROP_ID");
		if (resTypeStr != null) {
			int resType = Integer.parseInt(resTypeStr);
			sysRes.setUsageType(resType);
		}

		sysRes.setDisplayName(propertyMap.get("SYSRES_DISPLAY_PROP_ID"));
		sysRes.setDescription(propertyMap.get("SYSRES_DESCREPTION_PROP_ID"));
		
		// retrieve Validator Class and Bundle Name
		sysRes.setValidatorBundleName(propertyMap.get("SYSRES_VALIDATOR_BUNDLE_NAME_ID"));
		sysRes.setValidatorClassName(propertyMap.get("SYSRES_VALIDATOR_CLASS_NAME_ID"));
		
		sysRes.setUser(propertyMap.get("SYSRES_USERNAME_PROP_ID"));
		
		// get the password id and decrypt it.
		String decryptedPassword = "";
		// On IOException the password stays the empty string and the map keeps its stored value;
		// otherwise the decrypted text replaces that value in the map, so the Properties built
		// below carry the plain password.
		try {
			decryptedPassword = CryptUtils.decryptString(propertyMap.get("SYSRES_PASSWORD_PROP_ID"));
			propertyMap.put("SYSRES_PASSWORD_PROP_ID", decryptedPassword);
		} catch (IOException e) {
			sysLogger.logTrace("SystemResourceManagerImpl: Error decrypting password for " + sysRes.getResourceId());
			e.printStackTrace();
		}
		sysRes.setPassword(decryptedPassword);
		
		sysRes.setProperties(CommonTypesUtil.convertMapToProperties(propertyMap));
	}
	
	/**
	 * Writes the version as "1" and empties the configurer URL on every call; stale keys are
	 * removed only when the caller clears the map first, as updateResource does.
	 */
	private void mapSystemResourceToConfigComp(SystemResource sysRes,
			ConfigComponent sysResConfigComp) {
		if (sysRes == null || sysResConfigComp == null)
			return;
		sysResConfigComp.setCompId(sysRes.getResourceId());
		sysResConfigComp.setConfigTime(sysRes.getCreatedTime());
		sysResConfigComp.setConfigUser(sysRes.getCreatedByUser());
		sysResConfigComp.setUpdateTime(sysRes.getLastUpdatedTime());
		sysResConfigComp.setUpdateUser(sysRes.getLastUpdatedUser());
		sysResConfigComp.setVersion("1");
		
		sysResConfigComp.setConfigured(sysRes.isEnabled());
		sysResConfigComp.setConfigurerURL("");
		
		Map<String, String> propertyMap = new HashMap<String, String>();
		
		propertyMap.put("SYSRES_HOSTNAME_PROP_ID", sysRes.getHostName());
		// Numbers become decimal strings, for example port 50000 is stored as "50000" and parsed
		// back with Integer.parseInt on read.
		propertyMap.put("SYSRES_PORTNO_PROP_ID", sysRes.getPortNo() + "");
		propertyMap.put("SYSRES_USAGE_TYPE_PROP_ID", sysRes.getUsageType() + "");
		propertyMap.put("SYSRES_DISPLAY_PROP_ID", sysRes.getDisplayName());
		propertyMap.put("SYSRES_DESCREPTION_PROP_ID", sysRes.getDescription());

		// persist Validator Class and Bundle Name
		if (sysRes.getValidatorBundleName() != null) {
			propertyMap.put("SYSRES_VALIDATOR_BUNDLE_NAME_ID", sysRes.getValidatorBundleName());
		}
		
		if (sysRes.getValidatorClassName() != null) {
			propertyMap.put("SYSRES_VALIDATOR_CLASS_NAME_ID", sysRes.getValidatorClassName());
		}
		
		// user and password
		propertyMap.put("SYSRES_USERNAME_PROP_ID", sysRes.getUser());
		String encryptedPassword = CryptUtils.encryptString(sysRes
				.getPassword());
		
		propertyMap.put("SYSRES_PASSWORD_PROP_ID", encryptedPassword);
		
		// Extension Properties go in first and the named entries after, so a named entry wins on
		// any shared key. Properties read back through getResource hold the decrypted password
		// under the password key, and putting the encrypted value last keeps that plain value out
		// of the stored map.
		Properties extProps = sysRes.getProperties();
		sysResConfigComp.getPropertyMap().putAll(CommonTypesUtil.convertPropertiesToMap(extProps));
	
		sysResConfigComp.getPropertyMap().putAll(propertyMap);
	
	}
	
	private void setTimes(SystemResource sysRes) {
		
		long currTime = System.currentTimeMillis();
		//if the create time is not set, then set this to right now
		if (sysRes.getCreatedTime()<1) {
			sysRes.setCreatedTime(currTime);
		}
		
		//if the update time is not set, then set this to right now as well
		if (sysRes.getLastUpdatedTime()<1) {
			sysRes.setLastUpdatedTime(currTime);
		}
	}
	
	/**
	 * Leaves the created time alone and fills only a last-updated time below 1; a positive
	 * last-updated time from the caller is stored unchanged.
	 */
	private void updateTimes(SystemResource sysRes) {
		
		long currTime = System.currentTimeMillis();
		//if the update time is not set, then set this to right now as well
		if (sysRes.getLastUpdatedTime()<1) {
			sysRes.setLastUpdatedTime(currTime);
		}
	}

	@Override
	public void updateResource(SystemResource sysRes)
			throws ResourcesException {
		try {
			ConfigComponent sysResConfigComp = sysRepositoryManager.getConfigComponent(sysRes.getResourceId());
			
			// Updating an id that has no stored component does nothing and raises no error; it
			// never inserts.
			if (sysResConfigComp == null)
				return;
		
			updateTimes(sysRes);	
			//clear the old property map
			sysResConfigComp.getPropertyMap().clear();
			// The map was emptied just before, so keys missing from the resource's Properties and
			// named fields are dropped from storage instead of carried over.
			mapSystemResourceToConfigComp(sysRes, sysResConfigComp);
			
			sysRepositoryManager.updateConfigComponent(sysResConfigComp);
		} catch (Exception e) {
			e.printStackTrace();
			String[] args = new String[2];
			args[0] = sysRes.getResourceId();
			args[1] = e.getLocalizedMessage();
			String errMsg = ResourceMessages.getFormattedMessage(
					"ERROR.UPDATING_SYS_RESOURCE", args);
			sysLogger.logError(errMsg, e);
			throw new ResourcesException(errMsg, e);
		}
	}

	@Override
	public void addResource(SystemResource sysResource)
			throws ResourcesException {
		
		if (sysResource == null)
			return;
		
		// This lookup runs outside the try block, so anything it throws propagates unwrapped; a
		// duplicate id is logged with the id appended but thrown with only the generic duplicate
		// message.
		ConfigComponent sysResConfigCompExisting = sysRepositoryManager
			.getConfigComponent(sysResource.getResourceId());
		if (sysResConfigCompExisting != null)
		{
			String errMsg = ResourceMessages.getFormattedMessage(
			"ERROR.DUPLICATE_SYS_RESOURCE");
			sysLogger.logError(errMsg
					+ ":" + sysResource.getResourceId());
			throw new ResourcesException(errMsg, new Exception());
		}
		
		
		try {			
			ConfigComponent sysResConfigComp = sysRepositoryManager
					.getNewConfigComponent();
			// Copying the created time into the last-updated time makes both equal after setTimes:
			// a created time of 0 turns both into the current time, and a created time of 5000
			// leaves both at 5000.
			sysResource.setLastUpdatedTime(sysResource.getCreatedTime());
			sysResource.setLastUpdatedUser(sysResource.getLastUpdatedUser());	
			
			setTimes(sysResource);
			mapSystemResourceToConfigComp(sysResource, sysResConfigComp);
			sysRepositoryManager.insertConfigComponent(sysResConfigComp);
		} catch (Exception e) {
			e.printStackTrace();
			String[] args = new String[2];
			args[0] = sysResource.getResourceId();
			args[1] = e.getLocalizedMessage();
			String errMsg = ResourceMessages.getFormattedMessage(
					"ERROR.ADDING_SYS_RESOURCE", args);
			sysLogger.logError(errMsg, e);
			throw new ResourcesException(errMsg, e);
		}
	}

	@Override
	public Collection<SystemResource> getAllResources()
			throws ResourcesException {
		
		Collection<SystemResource> sysResColl = new Vector<SystemResource>();
		
		try {
			
			Collection sysConfigColl = sysRepositoryManager
					.getAllConfigComponents();
			
			Iterator sysConfigCollItr = sysConfigColl.iterator();
			
			// Each stored component becomes a new SystemResourceImpl in the repository's iteration
			// order; an empty repository gives an empty Vector, and one component that fails to
			// map aborts the whole listing.
			while (sysConfigCollItr.hasNext()) {
				
				ConfigComponent sysResConfigComp = (ConfigComponent) sysConfigCollItr.next();
				
				SystemResourceImpl sysRes = new SystemResourceImpl();
				
				mapConfigCompToSystemResource(sysResConfigComp, sysRes);
				sysResColl.add(sysRes);
			}
			
			return sysResColl;
		} catch (Exception e) {
			e.printStackTrace();
			String[] args = new String[1];
			args[0] = e.getLocalizedMessage();
			String errMsg = ResourceMessages.getFormattedMessage(
					"ERROR.RETRIEVEING_ALL_SYS_RESOURCES", args);
			sysLogger.logError(errMsg, e);
			throw new ResourcesException(errMsg, e);
		}
	}

	@Override
	public void validateResource(SystemResource resource)
			throws ResourcesException {
		String bundleName = null;
		String className = null;

		// The resource's own validator is used only when both bundle and class names are set; with
		// only one set, both fall back to the defaults. Example: bundle set, class null, usage
		// type 2 gives the default bundle with DataStageResourceValidator.
		if ((resource.getValidatorBundleName() != null)
				&& (resource.getValidatorClassName() != null)) {
			bundleName = resource.getValidatorBundleName();
			className = resource.getValidatorClassName();
		} else {
			// default
			bundleName = "com.ibm.datatools.common.core.validators";
			className = "com.ibm.datatools.common.core.validators.FTPResourceValidator";
			// usage type 2 is validated by the DataStage validator
			if (resource.getUsageType() == 2) {
				className = "com.ibm.datatools.common.core.validators.DataStageResourceValidator";
			}
		}

		if (bundleName != null && className != null) {
			try {
				// Any exception from loading the class from the bundle, the cast to IValidator or
				// validate itself is reported as ERROR.VALIDATING_SYS_RESOURCE.
				IValidator validator = (IValidator) OSGiUtil
						.instantiateObjectFromBundle(bundleName, className);
				validator.validate(resource);
			} catch (Exception ex) {
				String[] args = new String[2];
				args[0] = resource.getResourceId();
				args[1] = ex.getLocalizedMessage();
				String errMsg = ResourceMessages.getFormattedMessage(
						"ERROR.VALIDATING_SYS_RESOURCE",
						args);
				sysLogger.logError(errMsg, ex);
				throw new ResourcesException(errMsg, ex);
			}
		} else {
			throw new ResourcesException(
					"Insufficient validator data to validate resource "
							+ resource.getResourceId(), new Exception());
		}

	}

	@Override
	public Collection<SystemResource> getMatchedSystemResources(
			Collection<ROLE> roles, String userID) throws ResourcesException {
		// Loads and decrypts every resource, then keeps those whose Properties, which hold the
		// whole stored property map, pass isUserOrRoleMatch for this user and roles; order follows
		// getAllResources, and its errors propagate unchanged.
		Collection<SystemResource> allResources = getAllResources();
		Collection<SystemResource> matchedResource = new Vector<SystemResource>();

		Iterator iter = allResources.iterator();

		while (iter.hasNext()) {
			SystemResource sysRes = (SystemResource) iter.next();
			Properties props = sysRes.getProperties();

			boolean match = HttpServicesSystem.isUserOrRoleMatch(props, userID,
					roles);

			if (match) {
				matchedResource.add(sysRes);
			}
		}
		return matchedResource;
	}
}
