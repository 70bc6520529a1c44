package com.ibm.datatools.dwe.emf.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.BasicEMap;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

public class EMFUtil {

	// Make a URI from an absolute file name
	public static URI createURIFromAbsoluteFileName(String fileName) {
		String fname = null;
		fname = new StringBuilder("file://").append(new File(fileName).getAbsolutePath().toString()).toString();
		return URI.createURI(fname);
	}

	// Make a URI from a workspace file name
	public static URI createURIFromWorkSpaceFileName(String xmiFileName) {
		return URI.createPlatformResourceURI(xmiFileName);
	}

	/**
	 * Loads an EObject (a root object of the resource) from a workspace-relative
	 * managed EMF XMI file, using the given resource set.
	 * 
	 * @param resourceSet
	 *            The resource set
	 * @param xmiFileName
	 *            The XMI file to load
	 * @param options
	 *            Any options for the load. May be null
	 * @return The loaded (root) EObject
	 */
	public static EObject loadEObjectFromXMIFile(ResourceSet resourceSet, String xmiFileName, Map options) {
		URI uri = URI.createPlatformResourceURI(xmiFileName);
		return loadEObjectFromXMIFile(resourceSet, uri, options);
	}

	/**
	 * Loads an EObject (a root object of the resource) from a workspace-relative
	 * managed EMF XMI file, using the standard resource set returned by
	 * {@link #getResourceSet()}.
	 * 
	 * @param xmiFileName
	 *            the workspace-relative (project-relative) name of the XMI file to
	 *            load
	 * @param options
	 *            options to configure the load
	 * @return The loaded (root) EObject
	 */
	public static EObject loadEObjectFromXMIFile(String xmiFileName, Map options) {
		URI uri = URI.createPlatformResourceURI(xmiFileName);
		return loadEObjectFromXMIFile(uri, options);
	}

	/**
	 * Loads an EObject (a root object of the resource) from an EMF XMI file,
	 * using the standard resource set returned by {@link #getResourceSet()}.
	 * 
	 * @param xmiFile
	 *            the XMI file
	 * @param options
	 *            options to configure the load
	 * @return The loaded (root) EObject
	 */
	public static EObject loadEObjectFromXMIFile(File xmiFile, Map options) {
		return loadEObjectFromXMIFile(URI.createURI(xmiFile.toURI().toString()), options);
	}

	// Resource set used for XMI resources updated by this plug-in
	private static ResourceSet xmiOnlyResourceSet = null;

	private static Hashtable resourceFileMap = null;

	// An option recognized by loadEObjectFromXMIFile
	public static final String useFreshResultSetOption = "UseFreshResultSet";

	public static final String xmiPlatformResourceURIPrefix = "platform:/resource/";

	public static final String xmiFileURIPrefix = "file:";

	/**
	 * This static field controls whether we, by default, demand-load the contents
	 * of XMI files.
	 */
	public static final boolean DEFAULT_XMI_DEMAND_LOAD = true;

	/**
	 * Lazily creates the shared XMI resource set together with its file-time cache. Methods that
	 * touch resourceFileMap depend on this having been called first.
	 */
	public static ResourceSet getResourceSet() {
		if (xmiOnlyResourceSet == null) {
			xmiOnlyResourceSet = makeXMIResourceSet();
			resourceFileMap = new Hashtable();
		}
		return xmiOnlyResourceSet;
	}

	public static ResourceSet makeXMIResourceSet() {
		ResourceSet freshResourceSet = new ResourceSetImpl();
		Resource.Factory.Registry resourceReg = freshResourceSet.getResourceFactoryRegistry();
		Map resourceSetMap = resourceReg.getExtensionToFactoryMap();
		// The "*" key makes every file extension use the same XMI factory.
		resourceSetMap.put("*", new EMFUtilXMIResourceFactoryImpl());
		return freshResourceSet;
	}

	public static EObject loadEObjectFromXMIFile(URI xmiFileURI, Map options) {
		ResourceSet resourceSet = getResourceSet();

		if (options != null) {
			Object freshResultSetValue = options.get(useFreshResultSetOption);

			// Only Boolean.TRUE selects a fresh resource set. Any other value, or no value, uses
			// the shared cached set.
			if (freshResultSetValue instanceof Boolean) {
				// Identity comparison with Boolean.TRUE is used here, so an equal but separate
				// Boolean instance still uses the shared set.
				if (Boolean.TRUE == (Boolean) freshResultSetValue) {
					resourceSet = makeXMIResourceSet();
				}
			}
		}
		return loadEObjectFromXMIFile(resourceSet, xmiFileURI, options);
	}

	public static EObject loadPersistedEObject(String xmiFileName, Map options) {
		URI uri = URI.createPlatformResourceURI(xmiFileName);
		return loadPersistedEObject(uri, options);
	}

	public static EObject loadPersistedEObject(URI xmiFileURI, Map options) {
		return loadEObjectFromXMIFile(makeXMIResourceSet(), xmiFileURI, options);
	}

	/**
	 * Loads an EObject (a root object of the resource) from a workspace-relative
	 * managed EMF XMI file or from an absolute file name.
	 * 
	 * @param xmiFileName
	 *            The XMI file name
	 * @param options
	 *            Any options for the load. May be null
	 * @param isAbsolutePathName
	 *            Whether we're using absolute path file names
	 * @return The loaded (root) EObject
	 */
	public static EObject loadReadOnlyPersistedEObjectFromXMIFile(String xmiFileName, Map options,
			boolean isAbsolutePathName) {
		URI xmiFileURI = null;

		if (isAbsolutePathName) {
			xmiFileURI = createURIFromAbsoluteFileName(xmiFileName);
		} else {
			xmiFileURI = URI.createPlatformResourceURI(xmiFileName);
		}

		// A private resource set is used on each call, so the result is detached from the shared
		// cache and is never tracked there.
		ResourceSet resourceSet = makeXMIResourceSet();
		if (options == null) {
			options = new HashMap();
		}

		// UTF-8 encoding is forced, overriding any caller value. The caller's map is modified, and
		// a map must be writable.
		options.put("ENCODING", "UTF-8");
		Resource resource = resourceSet.createResource(xmiFileURI);
		try {
			resource.load(options);
		} catch (IOException ex) {
			System.err
					.println(new StringBuilder("ASSERT:: loadReadOnlyPersistedEObjectFromXMIFile: ").append(xmiFileName)
							.toString());
			ex.printStackTrace();
			IllegalStateException exc = new IllegalStateException(
					new StringBuilder(String.valueOf(xmiFileURI.toString())).append(ex.getLocalizedMessage())
							.toString());
			exc.initCause(ex);
			throw exc;
		}
		// Assumes the file has a root object. Empty contents throw IndexOutOfBoundsException.
		EObject obj = resource.getContents().get(0);
		return obj;
	}

	public static void unloadEObjectFromXMIFile(String xmiFileName) {
		ResourceSet resourceSet = getResourceSet();
		URI uri = URI.createPlatformResourceURI(xmiFileName);
		unloadEObjectFromXMIFile(resourceSet, xmiFileName);
	}

	public static void unloadEObjectFromXMIFile(ResourceSet resourceSet, URI xmiFileURI) {
		// Unload the Resource, also removing it from the map
		String xmiFileName = getFileNameFromURI(xmiFileURI);
		unloadEObjectFromXMIFile(resourceSet, xmiFileName);
	}

	/**
	 * Unloads an EObject (a root object of the resource) from a workspace-relative
	 * managed EMF XMI file, unloading the contained Resource from the given
	 * ResourceSet, as well. If the Resource has already been unloaded from the
	 * given ResourceSet, then no attempt to unload the resource will be made.
	 * 
	 * @param resourceSet
	 *            A ResourceSet: may or may not be one of the well-known resource
	 *            sets returned by {@link #getResourceSet()}
	 * @param xmiFileName
	 *            The XMI file to be unloaded
	 */
	public static void unloadEObjectFromXMIFile(ResourceSet resourceSet, String xmiFileName) {
		updateCacheFor(resourceSet, xmiFileName, true);
	}

	/**
	 * Finds a resource already in the set without creating or loading one. The URI map is tried
	 * first. When there is no map, or the map has no entry, the set is scanned by comparing URI
	 * strings. Returns null when nothing matches.
	 */
	public static Resource getExistingResource(ResourceSet resourceSet, URI xmiFileUri) {
		Resource retRes = null;

		boolean useList = false;

		if (resourceSet instanceof ResourceSetImpl) {
			ResourceSetImpl resourceSetImpl = (ResourceSetImpl) resourceSet;

			Map uriResMap = resourceSetImpl.getURIResourceMap();

			if (uriResMap != null) {
				Object objInMap = uriResMap.get(xmiFileUri);

				if (objInMap != null) {
					if (objInMap instanceof Resource) {
						retRes = (Resource) objInMap;
					}
				} else {
					useList = true;
				}
			} else {
				useList = true;
			}
		}

		if (useList) {
			String uriString = xmiFileUri.toString();
			List resList = resourceSet.getResources();
			for (Iterator resourcesIter = resList.iterator(); resourcesIter.hasNext();) {
				Resource currRes = (Resource) resourcesIter.next();
				// The comparison uses strings, so URIs that differ in their objects but print the
				// same still match.
				if (uriString.equals(currRes.getURI().toString())) {
					retRes = currRes;
					break;
				}
			}
		}

		return retRes;
	}

	/**
	 * Check whether the cache contains a map containing a record for a given URI
	 * File field
	 * 
	 * @param xmiFileUri
	 */
	public static boolean isExistsUriInMap(URI xmiFileUri) {
		// A URI whose workspace member is missing counts as not cached, instead of throwing.
		String xmiFileName = null;
		try {
			xmiFileName = getFileNameFromURI(xmiFileUri);
		} catch (RuntimeException e) {
			xmiFileName = null;
		}
		if (xmiFileName == null) {
			return false;
		} else {
			// Needs getResourceSet() to have run first, because the map starts as null.
			return resourceFileMap.containsKey(xmiFileName);
		}
	}

	protected static Map getDefaultOptions() {
		Map options = new HashMap();
		options.put("DISABLE_NOTIFY", Boolean.TRUE);
		options.put("ENCODING", "UTF-8");
		options.put("PROCESS_DANGLING_HREF", "THROW");
		options.put("DEFER_IDREF_RESOLUTION", Boolean.TRUE);
		return options;
	}

	public static EObject loadEObjectFromXMIFile(ResourceSet resourceSet, URI xmiFileURI, Map options) {
		boolean createResource = false;
		boolean reloadResource = false;
		Resource resource = null;

		// Look up an existing resource first. A resource that fails to resolve is removed from the
		// set so that a fresh one is created below instead of reusing a broken one.
		Resource existingResource = getExistingResource(resourceSet, xmiFileURI);

		if (existingResource != null) {
			// drop the existing resource if it cannot be resolved
			try {
				resource = resourceSet.getResource(xmiFileURI, true);
			} catch (RuntimeException e) {
				resource = null;
				resourceSet.getResources().remove(existingResource);
			}
		}

		if (resource == null) {
			createResource = true;
		} else {
			// A cached resource is reloaded when the file on disk changed since it was last
			// recorded, when the file cannot be read, or when its contents are empty.
			if (isResFileChanged(xmiFileURI)) {
				reloadResource = true;
			}

			// Reload the resource if its contents are empty
			if (resource.getContents().isEmpty()) {
				reloadResource = true;
			}
		}

		if (createResource) {
			resource = resourceSet.createResource(xmiFileURI);
		}

		// Unloading clears the loaded state so that the load call below reads the file again.
		// Without it, load on an already loaded resource would do nothing.
		if (reloadResource) {
			resource.unload();
		}

		// Modification tracking must be on before loading, so that edits made after the load mark
		// the resource as modified.
		resource.setTrackingModification(true);

		try {
			// The caller's options override the defaults key by key. The default map is new on
			// each call, so the defaults are never changed.
			Map ldOptions = getDefaultOptions();
			if (options != null) {
				ldOptions.putAll(options);
			}
			resource.load(ldOptions);
		} catch (IOException exception) {
			Exception realExc = exception;

			// EMF wraps the underlying cause. Unwrap it so that a missing model class can be told
			// apart from other load failures.
			if (exception instanceof Resource.IOWrappedException) {
				Resource.IOWrappedException wrappedExc = (Resource.IOWrappedException) exception;
				realExc = wrappedExc.getWrappedException();
			}
			// A missing class is only logged. The load carries on and may return whatever contents
			// were read.
			if (realExc instanceof ClassNotFoundException) {
				System.err.println(new StringBuilder("ASSERT: EMF Load of ").append(xmiFileURI).append(" : ")
						.append(((ClassNotFoundException) realExc).getMessage()).toString());
			} else {
				exception.printStackTrace();
				IllegalStateException exc = new IllegalStateException(
						new StringBuilder(String.valueOf(xmiFileURI.toString()))
								.append(exception.getLocalizedMessage()).toString());
				exc.initCause(exception);
				throw exc;
			}
		}

		List resContents = (List) resource.getContents();
		if (!resContents.isEmpty()) {
			EObject obj = (EObject) resContents.get(0);
			// File times are recorded only for the shared resource set. Fresh sets are not tracked
			// by resourceFileMap.
			if (resourceSet == getResourceSet()) {
				updateResFileMap(xmiFileURI);
			}
			return obj;
		}
		// Null means the resource loaded but had no root object.
		return null;
	}

	/**
	 * Returns the file name associated with the URI
	 * 
	 * @param xmiFileUri
	 */
	public static String getFileNameFromURI(URI xmiFileUri) {
		String fileName = xmiFileUri.toString();
		return getFileNameFromURIString(fileName);
	}

	public static String getFileNameFromURIString(String fileName) {
		String xmiFileName = fileName;
		if (fileName.startsWith(xmiPlatformResourceURIPrefix)) {
			xmiFileName = fileName.substring(xmiPlatformResourceURIPrefix.length());

			if (xmiFileName.startsWith("/")) {
				xmiFileName = xmiFileName.substring(1);
			}

			IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();

			String loc = root.getLocation().toString();

			IResource res = root.findMember(xmiFileName);
			if (res == null) {
				throw new IllegalArgumentException(new StringBuilder("Missing: ").append(xmiFileName).toString());
			}

			xmiFileName = res.getLocation().toString();
		} else if (fileName.startsWith(xmiFileURIPrefix)) {
			xmiFileName = fileName.substring(xmiFileURIPrefix.length());
		}
		return xmiFileName;
	}

	public static IResource getResource(String xmiFileName) {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		root.getLocation().toString();
		IResource res = root.findMember(xmiFileName);

		return res;
	}

	public static boolean isAccessible(String xmiFileName) {
		if (xmiFileName != null) {
			IResource res = getResource(xmiFileName);
			if (res == null) {
				return false;
			}
			if (res.isAccessible()) {
				return true;
			}
		}

		return false;
	}

	public static void unloadXMIFile(String xmiFileName) {
		updateCacheFor(xmiFileName, true);
	}

	/**
	 * Update the cache of loaded Resources from the standard resource set
	 * (returned by {@link #getResourceSet()}) for a given workspace-relative XMI
	 * file. If markModified is true, the Resource is cleared and unloaded;
	 * otherwise its file time is recorded.
	 */
	public static void updateCacheFor(String xmiFileName, boolean markModified) {
		updateCacheFor(getResourceSet(), xmiFileName, markModified);
	}

	/**
	 * With markModified set, the resource is emptied and unloaded, and its file time is forgotten,
	 * so the next load reads it again. Otherwise the current file time is recorded. A resource
	 * that is absent, or cannot be resolved, only has its entry dropped.
	 */
	public static void updateCacheFor(ResourceSet resourceSet, String xmiFileName, boolean markModified) {
		URI xmiFileURI = URI.createPlatformResourceURI(xmiFileName);
		Resource resource = null;

		Resource existingResource = getExistingResource(resourceSet, xmiFileURI);

		if (existingResource != null) {
			// drop the existing resource if it cannot be resolved
			try {
				resource = resourceSet.getResource(xmiFileURI, true);
			} catch (RuntimeException e) {
				resource = null;
				resourceSet.getResources().remove(existingResource);
			}
		}

		if (resource != null) {
			if (markModified == true) {
				// Use resource.unload() instead of resource.delete(), as the delete removes
				// the resource from the resourceSet
				resource.getContents().clear();
				resource.unload();
				resourceFileMap.remove(xmiFileName);
			} else {
				updateResFileMap(xmiFileURI);
			}
		} else {
			resourceFileMap.remove(xmiFileName);
		}
	}

	/**
	 * Stores the file's last-modified time under its absolute path. A missing or unreadable file
	 * removes the entry, so isResFileChanged then reports it as changed.
	 */
	public static void updateResFileMap(URI xmiFileUri) {
		String xmiFileName = getFileNameFromURI(xmiFileUri);

		File fnew = new File(xmiFileName);
		if ((fnew.exists()) && (fnew.canRead())) {
			long newFileTime = fnew.lastModified();
			Long newFileTimeObj = new Long(newFileTime);
			resourceFileMap.put(xmiFileName, newFileTimeObj);
		} else {
			resourceFileMap.remove(xmiFileName);
		}
	}

	public static String getAbsoluteFileNameForEclipseResource(String eclipseResFileName) {
		IResource res = getResource(eclipseResFileName);
		if (res != null) {
			return getAbsoluteFileName(res);
		}
		return null;
	}

	public static String getAbsoluteFileName(IResource res) {
		if (res != null) {
			return res.getLocation().toString();
		}
		return null;
	}

	public static long getLastModifiedResourceTime(String eclipseResFileName) {
		String xmiAbsoluteFileName = getAbsoluteFileNameForEclipseResource(eclipseResFileName);

		if (xmiAbsoluteFileName != null) {
			return getLastModified(xmiAbsoluteFileName);
		}
		return 0;
	}

	/**
	 * Returns 0 for a missing or unreadable file. Callers treat 0 as meaning no file.
	 */
	public static long getLastModified(String xmiAbsoluteFileName) {
		long lastFileTime = 0;
		File f = new File(xmiAbsoluteFileName);
		if ((f.exists()) && (f.canRead())) {
			lastFileTime = f.lastModified();
		}
		return lastFileTime;
	}

	/**
	 * Check whether the resource is newer than the cached copy
	 * 
	 * @param xmiFileUri
	 */
	public static boolean isResFileChanged(URI xmiFileUri) {
		boolean changed = false;
		long lastFileTime = 0;
		long lastModified = 0;

		String xmiFileName = getFileNameFromURI(xmiFileUri);

		lastFileTime = getLastModified(xmiFileName);

		if (0 == lastFileTime) // no readable file exists on the disk
		{
			changed = true;
		}
		Long lastTimeObj = (Long) resourceFileMap.get(xmiFileName);
		if (lastTimeObj != null) // file is in the cache
		{
			lastModified = lastTimeObj.longValue();
		}
		if ((0 == lastModified) || (lastFileTime != lastModified)) // different times
		{
			changed = true;
		}
		return changed;
	}

	/**
	 * Saves a given EObject in the specified XMI file.
	 * 
	 * @param xmiFileName
	 *            The XMI file name
	 * @param eObj
	 *            The EObject to be saved
	 * @param options
	 *            Any options for the save. May be null
	 */
	public static void saveEObjectToXMIFile(String xmiFileName, EObject eObj, Map options) {
		URI uri = URI.createPlatformResourceURI(xmiFileName);
		saveEObjectToXMIFile(uri, eObj, options);
	}

	/**
	 * Saves a given EObject in the specified XMI file.
	 * 
	 * @param xmiFileURI
	 *            The XMI file URI
	 * @param eObj
	 *            The EObject to be saved
	 * @param options
	 *            Any options for the save. May be null
	 */
	public static void saveEObjectToXMIFile(URI xmiFileURI, EObject eObj, Map options) {
		ResourceSet resourceSet = getResourceSet();

		if (options != null) {
			Object freshResultSetValue = options.get(useFreshResultSetOption);
			if (freshResultSetValue instanceof Boolean) {
				if (Boolean.TRUE == (Boolean) freshResultSetValue) {
					resourceSet = makeXMIResourceSet();
				}
			}
		}
		saveEObjectToXMIFile(resourceSet, xmiFileURI, eObj, options);
	}

	/**
	 * Saves a given EObject in the specified XMI file using the specified
	 * ResourceSet.
	 * 
	 * @param resourceSet
	 *            The resource set
	 * @param xmiFileURI
	 *            The XMI file URI
	 * @param eObj
	 *            The EObject to be saved
	 * @param options
	 *            Any options for the save. May be null
	 */
	public static void saveEObjectToXMIFile(ResourceSet resourceSet, URI xmiFileURI, EObject eObj, Map options) {

		String pathname = xmiFileURI.toString();
		Resource resource = null;

		Resource existingResource = getExistingResource(resourceSet, xmiFileURI);

		if (existingResource != null) {
			// drop the existing resource if it cannot be resolved
			try {
				resource = resourceSet.getResource(xmiFileURI, true);
			} catch (RuntimeException e) {
				resource = null;
				resourceSet.getResources().remove(existingResource);
			}
		}

		// The existing root objects are cleared so that the saved file holds only eObj. Adding
		// eObj moves it out of any resource or container it was in before.
		if (resource == null) {
			resource = resourceSet.createResource(xmiFileURI);
		} else {
			// The resource isn't already unloaded
			resource.getContents().clear();
		}

		resource.getContents().add(eObj);

		try {
			Map ldOptions = getDefaultOptions();
			if (options != null) {
				ldOptions.putAll(options);
			}
			resource.save(ldOptions);
		} catch (IOException exception) {
			exception.printStackTrace();
			IllegalStateException exc = new IllegalStateException(
					new StringBuilder(String.valueOf(xmiFileURI.toString())).append(exception.getLocalizedMessage())
							.toString());
			exc.initCause(exception);
			throw exc;
		}
		// The saved file's time is recorded so that the next load from the shared set does not
		// treat the file as changed and reload it.
		if (resourceSet == getResourceSet()) {
			updateResFileMap(xmiFileURI);
		}
	}

	public static void saveEObjectToAbsoluteFileLocation(String xmiFileName, EObject eObj, Map options) {
		URI uri = createURIFromAbsoluteFileName(xmiFileName);
		saveEObjectToXMIFile(uri, eObj, options);
	}

	/**
	 * Loads an EObject (a root object of the resource) from an absolute file
	 * location.
	 * 
	 * @param xmiFileName
	 *            The XMI file name
	 * @param options
	 *            Any options for the load. May be null
	 * @return The loaded (root) EObject
	 */
	public static EObject loadEObjectFromAbsoluteFileLocation(String xmiFileName, Map options) {
		URI uri = createURIFromAbsoluteFileName(xmiFileName);
		return loadEObjectFromXMIFile(uri, options);
	}

	/**
	 * Loads a root EObject from the given (in-memory) XMI document, read as UTF-8
	 * bytes of the string.
	 * 
	 * @param xmiString
	 *            A (in memory) XMI document
	 * @return The root EObject from the document
	 */
	public static EObject loadEObjectFromString(String xmiString, Map options) {
		ByteArrayInputStream ins = null;

		try {
			// UTF-8 is always supported by the Java platform, so this exception branch is never
			// taken.
			ins = new ByteArrayInputStream(xmiString.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return loadEObjectFromStream(ins, options);
	}

	/**
	 * Loads a root EObject from an XMI document found as a resource of the given
	 * class loader.
	 * 
	 * @param cl
	 *            The class loader to look up the resource with
	 * @param resourcePath
	 *            The path of the XMI resource
	 * @return The root EObject from the document
	 */
	public static EObject loadEObjectFromResource(ClassLoader cl, String resourcePath, Map options) {
		InputStream resourceStream = cl.getResourceAsStream(resourcePath);

		if (resourceStream == null) {
			throw new IllegalArgumentException(new StringBuilder("cannot find resource: ").append(resourcePath)
					.toString());
		}
		return loadEObjectFromStream(resourceStream, options);
	}

	public static EObject loadEObjectFromStream(InputStream stream, Map options) {
		XMIResourceImpl resource = new XMIResourceImpl();

		try {
			// Any load failure is printed and yields null. A document with no root object throws
			// instead.
			resource.load(stream, options);
		} catch (Exception e1) {
			e1.printStackTrace();
			return null;
		}
		return resource.getContents().get(0);
	}

	public static String saveEObjectToXMIString(EObject eObj, Map options) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		saveEObjectToStream(eObj, baos, options);
		try {
			// The stream was written as UTF-8 by default, so it is decoded the same way.
			return baos.toString("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Adding eObj to this temporary resource moves it out of any resource it belonged to before.
	 * Save failures are only printed.
	 */
	public static void saveEObjectToStream(EObject eObj, OutputStream stream, Map options) {
		Resource resource = new XMIResourceImpl();

		resource.getContents().add(eObj);

		try {
			resource.save(stream, options);

		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	public static EList copyEObjectsFromXMIFiles(List xmiFileNames, Map serOpts) {
		ResourceSet resourceSet = makeXMIResourceSet();

		EList dupes = copyEObjectsFromXMIFiles(resourceSet, xmiFileNames, serOpts);

		// All cross-references are resolved while the private set still exists, so the returned
		// objects do not hold unresolved proxies into a set that is gone.
		EcoreUtil.resolveAll(resourceSet);

		resourceSet = null;

		return dupes;
	}

	public static EList copyEObjectsFromXMIFiles(ResourceSet resourceSet, List xmiFileNames, Map serOpts) {
		EList eObjList = new BasicEList();
		for (int i = 0; i < xmiFileNames.size(); i++) {

			String currOldFileName = (String) xmiFileNames.get(i);

			// Names with no workspace member are skipped, so the result can be shorter than the
			// input. A member that loads with no contents adds a null entry.
			IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(currOldFileName);
			if (resource != null) {
				EObject eObj = loadEObjectFromXMIFile(resourceSet, currOldFileName, serOpts);
				eObjList.add(eObj);
			}
		}

		return eObjList;
	}

	/**
	 * This utility method clones the given object.
	 * 
	 * @param propValue
	 *            The EObject to be cloned.
	 * @return the EObject clone.
	 */
	public static Object cloneObject(Object propValue) {
		Object dupe = null;

		if (propValue instanceof CustomizedCloneable) {
			/**
			 * Property values that implement CustomizedCloneable clone themselves.
			 */
			CustomizedCloneable cloneable = (CustomizedCloneable) propValue;
			dupe = cloneable.makeClone();
		} else if (propValue instanceof EMap) {
			EMap origMap = (EMap) propValue;
			EMap dupeMap = null;
			// Passing null makes copyEMap create a new BasicEMap, and both keys and values are
			// cloned.
			dupe = copyEMap(origMap, dupeMap, false);
		} else if (propValue instanceof EList) {
			EList dupeList = new BasicEList();
			dupeList.addAll(EcoreUtil.copyAll((EList) propValue));
			dupe = dupeList;
		} else if (propValue instanceof EObject) {
			EObject eObj = (EObject) propValue;
			EcoreUtil.Copier copier = new EObjectCopier();
			dupe = copier.copy(eObj);
			// copyReferences must run after copy, so that references inside the copied tree point
			// to the copies instead of the originals.
			copier.copyReferences();
		} else {
			/**
			 * Primitive types can share the same (immutable) objects among many EObjects.
			 * Any objects that correspond to primitive types (String, Integer, etc) cannot
			 * be modified, so no need to deep copy them.
			 */
			dupe = propValue;
		}

		return dupe;
	}

	public static EMap copyEMap(EMap fromMap, EMap intoMap, boolean contentsAreReferenced) {
		if (intoMap == null) {
			intoMap = new BasicEMap();
		}

		for (Iterator iter = fromMap.keySet().iterator(); iter.hasNext();) {
			Object currKey = iter.next();
			Object currVal = fromMap.get(currKey);

			Object newKey = currKey;
			Object newVal = currVal;

			if (!contentsAreReferenced) {
				newKey = cloneObject(currKey);
				newVal = cloneObject(currVal);
			}

			// With contentsAreReferenced, the same key and value objects are shared with the
			// source map.
			intoMap.put(newKey, newVal);
		}

		return intoMap;
	}

	/**
	 * Add all objects in a list to another list, using a straight iteration. This
	 * differs from the EcoreUtil.copyAll() because this method doesn't require the
	 * fromList contents to be part of a resourceSet.
	 * 
	 * @param origFromList
	 * @param toList
	 * @param contentsAreReferenced
	 * @return the target list
	 */
	public static List copyEList(EList origFromList, EList toList, boolean contentsAreReferenced) {
		if (toList == null) {
			toList = new BasicEList();
		}

		// The source is snapshotted first, so adding to toList is safe even when toList is the
		// same list as origFromList.
		EList fromList = new BasicEList();
		fromList.addAll(origFromList);

		for (Iterator iter = fromList.iterator(); iter.hasNext();) {
			Object currVal = iter.next();
			Object dupeVal = currVal;

			if (!contentsAreReferenced) {
				dupeVal = cloneObject(currVal);
			}

			toList.add(dupeVal);
		}

		return toList;
	}

	public static void unsetAllEObjectFeatures(EObject eObject) {
		List featureList = eObject.eClass().getEAllStructuralFeatures();
		for (Iterator iter = featureList.iterator(); iter.hasNext();) {
			EStructuralFeature element = (EStructuralFeature) iter.next();
			eObject.eUnset(element);
		}
	}

	/**
	 * Copy properties from one object to a (possibly new, incompletely filled) type
	 * of object. This operation will basically do a cast-- but without requiring
	 * conversion logic.
	 * 
	 * @param fromEObject
	 * @param toEObject
	 * @param copyAttributes
	 * @param copyNonContainmentReferences
	 * @param copyContainmentReferences
	 * @param cloneContainedReferences
	 */
	public static void copyEObjectFeatures(EObject fromEObject, EObject toEObject, boolean copyAttributes,
			boolean copyNonContainmentReferences, boolean copyContainmentReferences,
			boolean cloneContainedReferences) {
		copyEObjectFeatures(fromEObject, toEObject, copyAttributes, copyNonContainmentReferences,
				copyContainmentReferences, cloneContainedReferences, false);
	}

	/**
	 * Copy properties from one object to a (possibly new, incompletely filled) type
	 * of object. This operation will basically do a cast-- but without requiring
	 * conversion logic.
	 * 
	 * @param fromEObject
	 * @param toEObject
	 * @param copyAttributes
	 * @param copyNonContainmentReferences
	 * @param copyContainmentReferences
	 * @param cloneContainedReferences
	 * @param retainOriginalToAttributesIfNotNull
	 */
	public static void copyEObjectFeatures(EObject fromEObject, EObject toEObject, boolean copyAttributes,
			boolean copyNonContainmentReferences, boolean copyContainmentReferences, boolean cloneContainedReferences,
			boolean retainOriginalToAttributesIfNotNull) {
		List featureList = fromEObject.eClass().getEAllStructuralFeatures();

		for (Iterator featIter = featureList.iterator(); featIter.hasNext();) {
			EStructuralFeature currFeat = (EStructuralFeature) featIter.next();

			Object val = fromEObject.eGet(currFeat);
			Object dupe = null;
			// Features are matched by name only. Source features with no same-named feature on the
			// target are skipped, and so are features whose values cannot be cast to the target
			// type.
			EStructuralFeature toFeat = toEObject.eClass().getEStructuralFeature(currFeat.getName());

			if (toFeat == null) {
				continue;
			}

			Object currToVal = toEObject.eGet(toFeat);

			/**
			 * skip the kinds of references that are not to be copied
			 */
			if (currFeat instanceof EReference) {
				EReference currRef = (EReference) currFeat;

				if ((currRef.isContainment() && !copyContainmentReferences)
						|| (!currRef.isContainment() && !copyNonContainmentReferences)) {
					continue;
				}
			}

			if (!copyAttributes && currFeat instanceof EAttribute) {
				continue;
			}

			/**
			 * if this is a multi-valued feature, copy onto the list (or map, for maps).
			 */
			if (currFeat.isMany()) {
				// Containment lists are cloned only when cloneContainedReferences is set.
				// Non-containment references are always shared, and attribute list values are
				// always cloned.
				boolean contentsAreReferenced = false;

				if (currFeat instanceof EReference) {
					contentsAreReferenced = !((EReference) currFeat).isContainment();
					if (!cloneContainedReferences) {
						contentsAreReferenced = true;
					}
				}

				EList fromList = (EList) val;
				EList toList = (EList) currToVal;

				if (val instanceof EMap) {
					copyEMap((EMap) fromList, (EMap) toList, contentsAreReferenced);
				} else {
					copyEList(fromList, toList, contentsAreReferenced);
				}

				// Multi-valued features are merged into the target's live list or map, so existing
				// target entries are kept.
				dupe = currToVal;
			} else {
				/**
				 * otherwise, just dupe the value and set it in the toObject;
				 */
				if (currFeat instanceof EAttribute) {
					boolean doClone = true;

					// With retainOriginalToAttributesIfNotNull, a target attribute that is already
					// non-null is written back unchanged.
					if (retainOriginalToAttributesIfNotNull) {
						if (currToVal != null) {
							doClone = false;
						}
					}

					if (doClone) {
						dupe = cloneObject(val);
					} else {
						dupe = currToVal;
					}
				} else if (((EReference) currFeat).isContainment() && cloneContainedReferences) {
					dupe = cloneObject(val);
				} else {
					dupe = val;
				}

				toEObject.eSet(toFeat, dupe);
			}
		}
	}

	/**
	 * Convert an object to another type: copy supported references and attributes
	 * on the typed object.
	 * 
	 * @param fromEObject
	 * @param createEObjectOfType
	 * @param copyAttributes
	 * @param copyAllReferences
	 * @param cloneContainedReferences
	 */
	public static EObject castCreateEObject(EObject fromEObject, EClass createEObjectOfType, boolean copyAttributes,
			boolean copyAllReferences, boolean cloneContainedReferences) {
		return castCreateEObject(fromEObject, createEObjectOfType, copyAttributes, copyAllReferences,
				copyAllReferences, cloneContainedReferences);
	}

	/**
	 * Convert an object to another type: copy supported references and attributes
	 * on the typed object.
	 * 
	 * @param fromEObject
	 * @param createEObjectOfType
	 * @param copyAttributes
	 * @param copyNonContainmentReferences
	 * @param copyContainmentReferences
	 * @param cloneContainedReferences
	 */
	public static EObject castCreateEObject(EObject fromEObject, EClass createEObjectOfType, boolean copyAttributes,
			boolean copyNonContainmentReferences, boolean copyContainmentReferences,
			boolean cloneContainedReferences) {
		// The target is created through its package factory, so the EClass must be concrete.
		EObject toEObject = (EObject) instantiateEObject(createEObjectOfType);

		copyEObjectFeatures(fromEObject, toEObject, copyAttributes, copyNonContainmentReferences,
				copyContainmentReferences, cloneContainedReferences);

		return toEObject;
	}

	protected static HashMap closestAncestorMap = new HashMap();

	protected static HashMap descendentClassMap = new HashMap();

	public static final String GENERATED_UNIQUE_ID_SUFFIX = "_";

	public static final String EPKG_CLASS_DELIMITER = "::";

	public static EClass getSuperEClassFromPackage(EClass emfClass, String superParentEPackageNSURI) {

		EClass matchingClass = null;
		String key = new StringBuilder(String.valueOf(getEClassID(emfClass))).append(EPKG_CLASS_DELIMITER)
				.append(superParentEPackageNSURI).toString();

		matchingClass = (EClass) closestAncestorMap.get(key);

		if (matchingClass == null) {
			EPackage ePkg = EPackage.Registry.INSTANCE.getEPackage(superParentEPackageNSURI);
			if (ePkg != null) {
				List orderedSearch = new Vector();
				orderedSearch.addAll(emfClass.getESuperTypes());

				List eSupList = emfClass.getEAllSuperTypes();

				orderedSearch.addAll(eSupList);

				List allSubPkgs = new Vector();
				allSubPkgs.add(ePkg);

				// Only direct subpackages count, not deeper nesting.
				allSubPkgs.addAll(ePkg.getESubpackages());

				/**
				 * find which (if any) of the super types belong to the supplied package; the
				 * last match in the search order wins.
				 */
				int numSups = orderedSearch.size();

				for (int i = 0; i < numSups; i++) {
					EClass currSup = (EClass) orderedSearch.get(i);

					org.eclipse.emf.ecore.EPackage currPkg = currSup.getEPackage();

					if (allSubPkgs.contains(currPkg)) {
						matchingClass = currSup;
						closestAncestorMap.put(key, matchingClass);
					}
				}
			}
		}

		return matchingClass;
	}

	public static EClass getSubEClassFromPackage(EClass emfClass, String subParentEPackageNSURI,
			boolean skipAbstract) {
		EClass matchingClass = null;
		String key = new StringBuilder(String.valueOf(getEClassID(emfClass))).append(EPKG_CLASS_DELIMITER)
				.append(subParentEPackageNSURI).toString();

		matchingClass = (EClass) descendentClassMap.get(key);

		if (matchingClass == null) {
			EPackage ePkg = EPackage.Registry.INSTANCE.getEPackage(subParentEPackageNSURI);
			if (ePkg != null) {
				List orderedSearch = new Vector();
				orderedSearch.addAll(ePkg.getEClassifiers());

				List allSubPkgs = new Vector();
				allSubPkgs.add(ePkg);

				for (Iterator allSubPkgsIter = allSubPkgs.iterator(); allSubPkgsIter.hasNext();) {
					org.eclipse.emf.ecore.EPackage currSubPkg = (org.eclipse.emf.ecore.EPackage) allSubPkgsIter.next();
					orderedSearch.addAll(currSubPkg.getEClassifiers());
				}

				/**
				 * find the first class in the package (optionally skipping abstract ones) that
				 * extends the given class.
				 */
				int numPotentialSubs = orderedSearch.size();

				for (int i = 0; i < numPotentialSubs; i++) {
					EClassifier currEClass = (EClassifier) orderedSearch.get(i);

					if (!(currEClass instanceof EClass)) {
						continue;
					}

					EClass currPotMatch = (EClass) currEClass;

					// Only strict subclasses match. The class itself is never returned.
					if (currPotMatch.getEAllSuperTypes().contains(emfClass)) {
						boolean found = true;

						if (skipAbstract && currPotMatch.isAbstract()) {
							found = false;
						}

						if (found) {
							matchingClass = currPotMatch;
							break;
						}
					}
				}
			}

			if (matchingClass != null) {
				descendentClassMap.put(emfClass, matchingClass);
			}
		}

		return matchingClass;
	}

	public static boolean isEClassExtendingOther(EClass emfClass, String parentEClassNSURI, String parentEClassName) {
		EClassifier parentEClass = getEClassfier(parentEClassNSURI, parentEClassName);
		return isEClassExtendingOther(emfClass, parentEClass);
	}

	public static boolean isEClassExtendingOther(EClass emfClass, EClassifier parentEClass) {
		// Any classifier that is not an EClass, including null, is never an ancestor. A class
		// counts as extending itself.
		if (parentEClass instanceof EClass) {
			if (parentEClass == emfClass) {
				return true;
			}
		} else {
			return false;
		}

		List eSupList = emfClass.getEAllSuperTypes();
		int numSups = eSupList.size();

		for (int i = 0; i < numSups; i++) {
			EClass currSup = (EClass) eSupList.get(i);

			if (currSup.equals(parentEClass)) {
				return true;
			}
		}
		return false;
	}

	public static String replaceStr(String str, String pattern, String replace) {
		// Replaces every non-overlapping occurrence from left to right. An empty pattern would
		// never advance, so callers pass a pattern of at least one character.
		int s = 0;
		int e = 0;
		StringBuffer result = new StringBuffer();

		while ((e = str.indexOf(pattern, s)) >= 0) {
			result.append(str.substring(s, e));
			result.append(replace);
			s = e + pattern.length();
		}
		result.append(str.substring(s));
		return result.toString();
	}

	public static BigDecimal parseStringToNumber(String numericValString) {
		BigDecimal bigDecimal = null;

		numericValString = numericValString.trim();
		numericValString = numericValString.toUpperCase();

		if (numericValString.indexOf("E+") >= 0) {
			// remove positive exponent sign
			numericValString = numericValString.replaceAll("E\\+", "E");// E+2 -> E2
		}

		if (numericValString.startsWith("+")) {
			// remove leading plus sign
			numericValString = numericValString.replaceFirst("\\+", "");
		}

		NumberFormat nf = NumberFormat.getNumberInstance();
		DecimalFormat df = (DecimalFormat) nf;

		DecimalFormatSymbols df_sym = df.getDecimalFormatSymbols();

		char decimal_sep = df_sym.getDecimalSeparator();
		String group_sep = new StringBuilder(String.valueOf(df_sym.getGroupingSeparator())).toString();

		// remove all grouping separators
		numericValString = replaceStr(numericValString, group_sep, "");

		// With a '.' separator the string is already in BigDecimal syntax after the grouping
		// characters are removed.
		if (decimal_sep == '.') {// same as Locale.ENGLISH like
			bigDecimal = new BigDecimal(numericValString);
			return bigDecimal;
		}

		String tempString = numericValString.replace(decimal_sep, '.');

		bigDecimal = new BigDecimal(tempString);
		return bigDecimal;
	}

	public static Double parseStringToDouble(String numericValString) {
		Double doubleNum = null;

		numericValString = numericValString.trim();
		numericValString = numericValString.toUpperCase();

		if (numericValString.indexOf("E+") >= 0) {
			// remove positive exponent sign
			numericValString = numericValString.replaceAll("E\\+", "E");// E+2 -> E2
		}

		if (numericValString.startsWith("+")) {
			// remove leading plus sign
			numericValString = numericValString.replaceFirst("\\+", "");
		}

		NumberFormat nf = NumberFormat.getNumberInstance();
		DecimalFormat df = (DecimalFormat) nf;

		DecimalFormatSymbols df_sym = df.getDecimalFormatSymbols();

		char decimal_sep = df_sym.getDecimalSeparator();
		String group_sep = new StringBuilder(String.valueOf(df_sym.getGroupingSeparator())).toString();

		// remove all grouping separators
		numericValString = replaceStr(numericValString, group_sep, "");

		if (decimal_sep == '.') {// same as Locale.ENGLISH like
			doubleNum = new Double(numericValString);
			return doubleNum;
		}

		String tempString = numericValString.replace(decimal_sep, '.');

		doubleNum = new Double(tempString);
		return doubleNum;
	}

	public static String removeGroupingSeparator(String numericStr) {
		NumberFormat nf = NumberFormat.getNumberInstance();
		DecimalFormat df = (DecimalFormat) nf;

		DecimalFormatSymbols df_sym = df.getDecimalFormatSymbols();

		String group_sep = new StringBuilder(String.valueOf(df_sym.getGroupingSeparator())).toString();

		// remove all grouping separators
		String numericValString = replaceStr(numericStr, group_sep, "");

		return numericValString;
	}

	public static String getI18nStringRepFromNumbericType(Object numberObj) {
		NumberFormat nf = NumberFormat.getNumberInstance();
		DecimalFormat df = (DecimalFormat) nf;

		DecimalFormatSymbols df_sym = df.getDecimalFormatSymbols();

		char decimal_sep = df_sym.getDecimalSeparator();

		// toString is not locale-aware, so the decimal point is always '.' here, and exponents
		// such as "1.0E10" are kept.
		String stringRep = numberObj.toString(); // no locale (always uses '.' for decimal)

		String tmpi18nStr = stringRep;

		if (decimal_sep != '.') {
			tmpi18nStr = stringRep.replace('.', decimal_sep);
		}

		// Grouping characters are removed after the decimal point is swapped. This removal would
		// also strip a swapped separator wherever the locale uses the same character for both.
		String i18nStr = removeGroupingSeparator(tmpi18nStr);

		return i18nStr;
	}

	public static String convertByteArrayToString(byte[] bytes) {
		StringBuffer out = new StringBuffer();

		for (int i = 0; i < bytes.length; i++) {
			short s = bytes[i];
			// A negative byte is mapped to 128..255, which already has two hex digits and needs no
			// padding.
			if (s < 0) {// negative number
				s = (short) (256 + s); // positive number
			} else if (s < 16) {// no leading 0
				out.append("0");
			}
			out.append(Integer.toHexString(s));
		}
		String stringRep = out.toString();

		return stringRep;
	}

	public static byte[] convertStringToByteArray(String str) {
		// Reverses convertByteArrayToString. An odd length, or a character that is not a hex
		// digit, raises NumberFormatException.
		str = str.trim();
		int len = str.length();
		if ((len % 2) != 0) {
			throw new NumberFormatException();
		}

		byte[] bytes = new byte[len / 2];

		for (int i = 0; i < str.length() / 2; i++) {
			// parse two hex digits
			short b = Short.parseShort(str.substring(2 * i, 2 * i + 2), 16);
			// The narrowing cast maps 128..255 back to the negative byte range, so "ff" gives -1.
			byte thisByte = (byte) b;
			bytes[i] = thisByte;
		}
		return bytes;
	}

	/**
	 * This utility method retrieves the EStructuralFeature for an EObject using the
	 * String qualifier.
	 * 
	 * @param op
	 *            The EObject.
	 * @param propName
	 *            The EStructural feature name.
	 * @return the EStructuralFeature.
	 */

	public static EStructuralFeature getFeature(EObject op, String propName) {
		EClass opClass;
		if (op instanceof EClass) {
			// Rejected because getFeature must look at the object's own class. On an EClass that
			// would find metamodel features, not the modelled ones.
			throw new IllegalArgumentException(
					"DEV-ASSERT: do NOT call this method with an EClass --- you are looking at the EFeatures in EClass EObject");
		} else {
			opClass = op.eClass();
		}
		EStructuralFeature feature = opClass.getEStructuralFeature(propName);
		return feature;
	}

	/**
	 * This utility method retrieves the value for an EObject's EStructuralFeature
	 * using the String qualifier.
	 * 
	 * @param eObjRef
	 *            The EObject.
	 * @param featureName
	 *            The EStructural feature name (commas delimit retrieving chain).
	 * @return the EStructuralFeature value.
	 */
	public static Object getEFeatureValue(EObject eObjRef, String featureName) {
		return getEFeatureValue(eObjRef, featureName, true);
	}

	/**
	 * This utility method retrieves the value for an EObject's EStructuralFeature
	 * using the String qualifier.
	 * 
	 * @param eObjRef
	 *            The EObject.
	 * @param featureName
	 *            The EStructural feature name (commas delimit retrieving chain).
	 * @return the EStructuralFeature value.
	 */
	public static Object getEFeatureValue(EObject eObjRef, String featureName, boolean checkForNullFeat) {

		// A comma-separated name walks a chain, for example "schema,name" reads schema and then
		// that object's name. When a step's value is not an EObject, the later steps leave it
		// unchanged.
		String[] orderedFeatName = splitStringToArray(featureName);
		Object objRef = eObjRef;

		for (int i = 0; i < orderedFeatName.length; i++) {
			String featName = orderedFeatName[i];
			if (objRef instanceof EObject) {
				EStructuralFeature feature = getFeature((EObject) objRef, featName);
				if (feature == null && (feature != null || checkForNullFeat)) {
					objRef = null;
					break;
				}
				objRef = getEFeatureValue((EObject) objRef, feature);
			}
		}
		return objRef;
	}

	public static String[] splitStringToArray(String stringValue) {
		final String stringDelimiter = ",";
		String[] stringArray;

		int commaIdx = stringValue.indexOf(',');
		if (commaIdx > -1) {

			// split drops trailing empty strings, so "a,b," gives two names.
			stringArray = stringValue.split(stringDelimiter);
		} else {
			stringArray = new String[1];
			stringArray[0] = stringValue;
		}

		return stringArray;
	}

	/**
	 * This utility method retrieves the value for an EObject using the
	 * EStructuralFeature.
	 * 
	 * @param eObjRef
	 *            The EObject whose property is to be retrieved.
	 * @param feature
	 *            The EStructuralFeature to be retrieved.
	 * @return the associated EObject value.
	 */
	public static Object getEFeatureValue(EObject eObjRef, EStructuralFeature feature) {
		Object objRef = eObjRef.eGet(feature);
		return objRef;
	}

	/**
	 * This utility method generates a Map with key values for all object IDs within
	 * a List.
	 * 
	 * @param contList
	 *            The List to be analyzed.
	 * @return the Map containing all IDs with their associated Objects.
	 */
	public static Map makeIDToObjectReferencesMap(List contList) {
		// The list must not be empty, because its first element decides the id attribute for all
		// of them.
		EObject newObject = (EObject) contList.get(0);
		EClass newObjectType = newObject.eClass();
		EAttribute idAttr = newObjectType.getEIDAttribute();
		return EMFUtil.makeIDToObjectReferencesMap(contList, idAttr);
	}

	/**
	 * This utility method generates a Map with key values for all object IDs within
	 * a List.
	 * 
	 * @param contList
	 *            The List to be analyzed.
	 * @param idAttribute
	 *            The ID EAttribute of the objects in the List.
	 * @return the Map containing all IDs with their associated Objects.
	 */
	public static Map makeIDToObjectReferencesMap(List contList, EAttribute idAttribute) {
		Map currIDObjRefMap = new HashMap();
		for (Iterator contListIter = contList.iterator(); contListIter.hasNext();) {
			EObject currExistingEObj = (EObject) contListIter.next();
			String currExistingIDValue = EMFUtil.getEFeatureValue(currExistingEObj, idAttribute) + "";
			currIDObjRefMap.put(currExistingIDValue, currExistingEObj);
		}
		return currIDObjRefMap;
	}

	public static void setEFeatureValue(EObject eObjRef, String featureName, Object newValue) {
		setEFeatureValue(eObjRef, featureName, newValue, false, null);
	}

	public static void setEFeatureValue(EObject eObjRef, String featureName, Object newValue, boolean makeUniqueID,
			String idFeatureName) {
		EStructuralFeature feature = getFeature(eObjRef, featureName);
		setEFeatureValue(eObjRef, feature, newValue, makeUniqueID, idFeatureName, null);
	}

	/**
	 * Sets an EStructuralFeature on the speicifed EObject to a specific value.
	 */
	public static void setEFeatureValue(EObject eObjRef, EStructuralFeature feature, Object newValue,
			boolean makeUniqueID, String idFeatureName, String defIDPrefix) {

		EClassifier cl = feature.getEType();

		// if this is a simple type and the newVal is a string, we assume that
		// a string representation was given for this value.
		if ((cl instanceof EDataType)) {
			if (newValue instanceof String) {
				String newValueStr = (String) newValue;
				newValue = instantiateEObject(cl, newValueStr);
			}
		}

		if (feature.isMany()) {
			Object listObj = eObjRef.eGet(feature);

			if (listObj instanceof List) {
				List contList = (List) listObj;
				boolean addObj = true;
				List addValuesList = null;
				if (newValue instanceof List) {
					contList.clear();
					addValuesList = (List) newValue;
				} else {
					addValuesList = new Vector();
					if (newValue != null) {
						addValuesList.add(newValue);
					}

					/**
					 * if the feature is unique, only add the object if it is not already there.
					 */
					if (feature.isUnique() && contList.contains(newValue)) {
						addObj = false;
					}
				}

				if (addObj) {
					boolean addAll = true;

					// An empty list argument, or a null single value, unsets the feature instead
					// of leaving it as an empty set.
					if (addValuesList.isEmpty()) {
						addAll = false;
						eObjRef.eUnset(feature);
					} else if (makeUniqueID) {
						EObject newObject = (EObject) addValuesList.get(0);
						EClass newObjectType = newObject.eClass();
						EAttribute idAttr = newObjectType.getEIDAttribute();

						if (idAttr == null) {
							idAttr = ((EAttribute) getFeature(newObject, idFeatureName));
						}

						// Once a usable id attribute exists, objects are added one by one below
						// with their final ids. addAll is switched off so that none is added
						// twice.
						if (idAttr != null) {
							addAll = false;

							// This map is built from the current list contents, keyed by the id's
							// string form, so a null id is keyed as "null".
							Map currIDObjRefMap = makeIDToObjectReferencesMap(contList, idAttr);

							for (Iterator addValuesIter = addValuesList.iterator(); addValuesIter.hasNext();) {
								EObject currNewObject = (EObject) addValuesIter.next();
								Object idVal = getEFeatureValue(currNewObject, idAttr);
								String currNewID = "";

								// An id that is missing or only whitespace falls back to the
								// prefix, which is the class name when no prefix is given. Several
								// such objects in one batch therefore collide and get suffixed.
								if (idVal == null || idVal.toString().trim().length() == 0) {
									if (defIDPrefix == null) {
										defIDPrefix = newObjectType.getName();
									}
									currNewID = defIDPrefix;
								} else {
									currNewID = idVal.toString();
								}

								if (currIDObjRefMap.containsKey(currNewID)) {
									// The suffix is the map size plus one, not a counter of
									// clashes, so a list holding 3 entries turns a clashing "Col"
									// into "Col_4". The new id is stored back in the map below, so
									// a later object in the same batch sees it.
									int suffixIdx = currIDObjRefMap.size() + 1;
									String appendSuffix = new StringBuilder(GENERATED_UNIQUE_ID_SUFFIX)
											.append(suffixIdx).toString();
									currNewID = new StringBuilder(String.valueOf(currNewID)).append(appendSuffix)
											.toString();
								}

								setEFeatureValue(currNewObject, idAttr, currNewID, false, null, null);
								contList.add(currNewObject);

								currIDObjRefMap.put(currNewID, currNewObject);
							}
						} else {
							addAll = true;
						}
					}

					if (addAll) {
						contList.addAll(addValuesList);
					}
				}
			}
		} else {
			// For a single-valued feature, null unsets it rather than storing null, so the feature
			// reads back as unset and not as explicitly null.
			if (newValue == null) {
				eObjRef.eUnset(feature);
			} else {
				eObjRef.eSet(feature, newValue);
			}
		}
	}

	/**
	 * Creates a new child EObject for a containment reference feature in the
	 * specified parent EObject using the specified identifier.
	 * 
	 * @param parentEObjectRef
	 *            The parent EObject.
	 * @param featureReferenceName
	 *            The EReference feature name.
	 * @param identifier
	 *            The identifier for the new EObject.
	 * @param makeIDUnique
	 *            Whether a unique ID is to be generated for the EObject.
	 * @param idFeatureName
	 *            The name of the ID EAttribute to be used.
	 * @param childType
	 *            The class of the new EObject to be created.
	 * @return the new EObject.
	 */
	public static EObject createNewChildEObject(EObject parentEObjectRef, String featureReferenceName,
			String identifier, boolean makeIDUnique, String idFeatureName, EClass childType) {
		EReference eReferenceFeature = (EReference) getFeature(parentEObjectRef, featureReferenceName);
		return createNewChildEObject(parentEObjectRef, eReferenceFeature, identifier, makeIDUnique, idFeatureName,
				childType);
	}

	/**
	 * Creates a new child EObject for a containment reference feature in the
	 * specified parent EObject using the specified identifier.
	 * 
	 * @param parentEObjectRef
	 *            The parent EObject.
	 * @param eReferenceFeature
	 *            The EReference feature.
	 * @param identifier
	 *            The identifier for the new EObject.
	 * @param makeIDUnique
	 *            Whether a unique ID is to be generated for the EObject.
	 * @param idFeatureName
	 *            The name of the ID EAttribute to be used.
	 * @param childType
	 *            The class of the new EObject to be created.
	 * @return the new EObject.
	 */
	public static EObject createNewChildEObject(EObject parentEObjectRef, EReference eReferenceFeature,
			String identifier, boolean makeIDUnique, String idFeatureName, EClass childType) {
		EObject newChildObject = null;

		// The value of ec is never used.
		EClass ec = (EClass) eReferenceFeature.eContainer();

		EClass newChildType = childType;

		if (newChildType == null) {
			newChildType = eReferenceFeature.getEReferenceType();
		}

		newChildObject = (EObject) instantiateEObject(newChildType);

		setEFeatureValue(parentEObjectRef, eReferenceFeature, newChildObject, makeIDUnique, idFeatureName, identifier);
		return newChildObject;
	}

	public static String getEClassID(EObject obj) {
		EClass ec = obj.eClass();
		return getEClassID(ec);
	}

	public static String getEClassID(EClassifier ec) {
		String cName = ec.getName();
		String pkgUri = ec.getEPackage().getNsURI();
		return getEClassID(pkgUri, cName);
	}

	public static String getEClassID(String pkgUri, String cName) {
		return new StringBuilder(String.valueOf(pkgUri)).append(EPKG_CLASS_DELIMITER).append(cName).toString();
	}

	public static EClassifier getEClassifier(String ecID) {
		// The id must have the form "nsURI::Name". A missing delimiter throws
		// ArrayIndexOutOfBoundsException. An NS URI that itself contains "::" splits at the wrong
		// place.
		String[] sts = ecID.split(EPKG_CLASS_DELIMITER);
		return getEClassfier(sts[0], sts[1]);
	}

	public static EClassifier getEClassfier(String parentEClassNSURI, String parentEClassName) {
		org.eclipse.emf.ecore.EPackage ePkg = org.eclipse.emf.ecore.EPackage.Registry.INSTANCE
				.getEPackage(parentEClassNSURI);
		if (ePkg == null) {
			return null;
		}

		EClassifier parentEClass = ePkg.getEClassifier(parentEClassName);
		if (parentEClass == null) {
			return null;
		}

		return parentEClass;
	}

	/**
	 * Returns a List of EClass (non-abstract, unless boolean turned on) that extend
	 * the given EClass in the specified EPackage.
	 * 
	 * @param forClass
	 *            The EClass for which we need to find the subclasses
	 * @param fromPackageNSURI
	 *            The package in which to look for these classes
	 * @param includeAbstracts
	 *            Whether to include abstract subclasses
	 * @return List of subclasses of forClass
	 */
	public static List getExtendingEClasses(EClass forClass, String fromPackageNSURI, boolean includeAbstracts) {
		List classList = new Vector();

		// The package must be registered, otherwise this throws NullPointerException.
		EPackage ePkg = org.eclipse.emf.ecore.EPackage.Registry.INSTANCE.getEPackage(fromPackageNSURI);

		List allClasses = ePkg.getEClassifiers();
		for (Iterator allPkgClassesiter = allClasses.iterator(); allPkgClassesiter.hasNext();) {
			EClassifier currClassifier = (EClassifier) allPkgClassesiter.next();

			if (!(currClassifier instanceof EClass)) {
				continue;
			}
			EClass currClass = (EClass) currClassifier;

			// isSuperTypeOf also matches forClass itself when it belongs to this package.
			boolean matches = forClass.isSuperTypeOf(currClass);

			if (matches) {

				if (currClass.isAbstract()) {
					if (includeAbstracts) {
						classList.add(currClass);
					}
				} else {
					classList.add(currClass);
				}
			}
		}

		return classList;
	}

	public static EClass generateDynamicEClass(String pkgUri, String className, EClass baseClass) {
		EClass dynEClass = EcoreFactory.eINSTANCE.createEClass();
		dynEClass.setName(className);

		if (baseClass != null) {
			dynEClass.getESuperTypes().add(baseClass);
		}

		EPackage dynPackage = org.eclipse.emf.ecore.EPackage.Registry.INSTANCE.getEPackage(pkgUri);

		// An existing classifier with the same name wins, and the new class together with its base
		// type is discarded. A non-class classifier with that name throws ClassCastException.
		EClassifier oldClass = dynPackage.getEClassifier(dynEClass.getName());

		if (oldClass == null) {
			dynPackage.getEClassifiers().add(dynEClass);
		} else {
			dynEClass = (EClass) oldClass;
		}

		return dynEClass;
	}

	public static EStructuralFeature genFeatureForEMFClass(EClass dynClass, String featName, String eType,
			String eTypePkg, String defValLiteral, boolean isMultiple, boolean isContainment, boolean isTransient,
			int upperBound, int lowerBound) {

		// An existing feature of that name is returned unchanged, even when its type or bounds
		// differ.
		EStructuralFeature existingFeat = dynClass.getEStructuralFeature(featName);

		if (existingFeat != null) {
			// already exists!
			return existingFeat;
		}

		EClassifier emfClass = getEClassfier(eTypePkg, eType);

		if (emfClass == null) {
			System.err.println(new StringBuilder("DEV-ASSERT: for dyn eclass: ").append(dynClass.getName())
					.append(" no type: ").append(eType).append(" found in pkg: ").append(eTypePkg).toString());
			return null;
		}

		EStructuralFeature feature = null;

		// A data type gives an attribute, so isContainment is ignored. A class gives a reference.
		if (emfClass instanceof EDataType) {
			feature = EcoreFactory.eINSTANCE.createEAttribute();
		} else {
			feature = EcoreFactory.eINSTANCE.createEReference();

			((EReference) feature).setContainment(isContainment);
		}

		feature.setEType(emfClass);
		feature.setDefaultValueLiteral(defValLiteral);
		feature.setVolatile(false);
		feature.setChangeable(true);
		feature.setLowerBound(lowerBound);
		feature.setUpperBound(upperBound);

		dynClass.getEStructuralFeatures().add(feature);

		feature.setName(featName);
		feature.setTransient(isTransient);

		return feature;
	}

	public static void commitGeneratedDynamicEClass(EClass dynClass) {
		// Calling getEAllStructuralFeatures forces the class to compute its full feature list, so
		// features added earlier become visible.
		dynClass.getEAllStructuralFeatures();
	}

	public static Object instantiateEObject(EClassifier emfClass) {
		return instantiateEObject(emfClass, null);
	}

	public static Object instantiateEObject(EClassifier emfClass, String stringRepDefaultValue) {
		// emfClass is either a EDataType or a EClass
		// but in case the default value is needed to be assigned, only set it for the
		// EDataType.

		Object val = null;

		EPackage ePkg = emfClass.getEPackage();

		if (emfClass instanceof EDataType) {
			// When no literal is given, the type's default value is put through toString and
			// createFromString. With neither a literal nor a default, the factory receives null.
			if (stringRepDefaultValue == null) {
				Object defValue = emfClass.getDefaultValue();

				if (defValue != null) {
					stringRepDefaultValue = defValue.toString();
				}
			}
			val = ePkg.getEFactoryInstance().createFromString((EDataType) emfClass, stringRepDefaultValue);
		} else {
			val = ePkg.getEFactoryInstance().create((EClass) emfClass);
		}

		return val;
	}

	public static String getStringRep(Object obj) {
		String rep = null;

		if (obj != null) {
			if (obj instanceof Enumerator) {
				rep = ((Enumerator) obj).getName();
			} else {
				rep = obj.toString();
			}
		}
		return rep;
	}

	public static List getEnumLiterals(EObject obj, String featName) {
		List enList = null;

		EStructuralFeature feat = EMFUtil.getFeature(obj, featName);

		EClassifier cl = feat.getEType();

		if (cl instanceof EEnum) {
			enList = ((EEnum) cl).getELiterals();
		}

		return enList;
	}

	public static EObject findRootEObject(EObject child) {
		EObject currentParent = child;
		EObject lastParent = currentParent;
		while (currentParent != null) {
			lastParent = currentParent;
			currentParent = currentParent.eContainer();
		}
		return lastParent;
	}

	public static boolean isEObjectContainedByOther(EObject child, EObject parent) {
		EObject currentParent = child;
		// An object counts as contained by itself. A null parent means contained by nothing, so
		// the result is false.
		while (currentParent != null && currentParent != parent) {
			currentParent = currentParent.eContainer();
		}
		if (currentParent == null) {
			return false;
		}
		return true;
	}

	public static void removeThisEObject(EObject eObjectToRemove, EObject rootEObj) {
		// The object and everything it contains are collected, so that references between them are
		// kept and only outside references are cut.
		List eObjects = new Vector();
		eObjects.add(eObjectToRemove);
		Iterator j = eObjectToRemove.eAllContents();
		while (j.hasNext()) {
			eObjects.add((EObject) j.next());
		}

		for (Iterator i = EcoreUtil.UsageCrossReferencer.findAll(eObjects, rootEObj)
				.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			EObject eObject = (EObject) entry.getKey();
			Collection settings = (Collection) entry.getValue();
			for (Iterator j1 = settings.iterator(); j1.hasNext();) {
				EStructuralFeature.Setting setting = (EStructuralFeature.Setting) j1.next();
				EObject referencingEObject = setting.getEObject();
				// Only references from outside the removed subtree are cleared, and features that
				// cannot be changed are left alone.
				if (!eObjects.contains(referencingEObject)) {
					EStructuralFeature eStructuralFeature = setting.getEStructuralFeature();
					if (eStructuralFeature.isChangeable()) {
						if (eStructuralFeature.isMany()) {
							Object listObj = referencingEObject.eGet(eStructuralFeature);

							if (listObj instanceof List) {
								((List) listObj).remove(eObject);
							}
						} else {
							referencingEObject.eUnset(eStructuralFeature);
						}
					}
				}
			}
		}

		NotificationChain msgs = null;
		((EObjectImpl) eObjectToRemove).eBasicRemoveFromContainer(msgs);
	}

	public static void guaranteeUniqueName(EObject ctxObject, String idFeatureName) {
		// The object must be contained. A single-valued containment yields no List, so nothing is
		// done.
		Object list = getEFeatureValue(ctxObject.eContainer(), ctxObject.eContainmentFeature());
		if (list != null && list instanceof List) {
			guaranteeUniqueName(ctxObject, (List) list, idFeatureName);
		}
	}

	/**
	 * Renames ctxObj when its String id is also used by another element of ctxObjList. Every
	 * element must have the named id feature.
	 */
	public static void guaranteeUniqueName(EObject ctxObj, List ctxObjList, String idFeatureName) {
		EAttribute ctxIDAttr = (EAttribute) getFeature(ctxObj, idFeatureName);
		Object ctxEObjIdVal = getEFeatureValue(ctxObj, ctxIDAttr);

		// Only String ids take part. Any other id type leaves the object unchanged.
		if (!(ctxEObjIdVal instanceof String)) {
			return;
		}

		List allValues = new java.util.Vector();

		for (Iterator iter = ctxObjList.iterator(); iter.hasNext();) {
			EObject element = (EObject) iter.next();
			EAttribute idAttr = (EAttribute) getFeature(element, idFeatureName);
			Object idVal = getEFeatureValue(element, idAttr);
			allValues.add(idVal);
		}

		int foundCtr = 0;
		for (Iterator iterator = allValues.iterator(); iterator.hasNext();) {
			Object idVal = iterator.next();
			if (((String) ctxEObjIdVal).equals((String) idVal)) {
				foundCtr++;

				// Work starts only at the second match, meaning the object's own entry plus one
				// more. Candidates start at the list size, so in a list of 5 the first try for "A"
				// is "A_5".
				if (foundCtr == 2) {
					boolean duplicated = true;
					int i = allValues.size();
					String newName = (String) ctxEObjIdVal;

					// Increase the suffix until the name matches no current id. The loop always
					// ends because the list is finite.
					while (duplicated) {
						newName = new StringBuilder(String.valueOf(ctxEObjIdVal)).append("_").append(i).toString();
						duplicated = allValues.contains(newName);

						i++;
					}

					setEFeatureValue(ctxObj, idFeatureName, newName);
					break;
				}
			}
		}
	}

	/**
	 * 
	 * @param numericString
	 *            This string has the current i18n representation
	 * @return the string with grouping separators removed and '.' as decimal
	 *         separator
	 */
	public static String convertI18nNumericStringToInternalStr(String numericString) {
		String numericValString = numericString.trim();
		numericValString = numericValString.toUpperCase();

		if (numericValString.indexOf("E+") >= 0) {
			// remove positive exponent sign
			numericValString = numericValString.replaceAll("E\\+", "E");// E+2 -> E2
		}

		if (numericValString.startsWith("+")) {
			// remove leading plus sign
			numericValString = numericValString.replaceFirst("\\+", "");
		}

		DecimalFormatSymbols df_sym = getDecimalFormatSymbolsOfCurrentLocale();

		String group_sep = new StringBuilder(String.valueOf(df_sym.getGroupingSeparator())).toString();

		// need to remove all thousands grouping separator
		numericValString = replaceStr(numericValString, group_sep, "");

		char decimal_sep = df_sym.getDecimalSeparator();
		if (decimal_sep != '.') {
			// replace the locale's decimal separator with '.'
			numericValString = numericValString.replace(decimal_sep, '.');
		}

		return numericValString;
	}

	private static DecimalFormatSymbols getDecimalFormatSymbolsOfCurrentLocale() {
		NumberFormat nf = NumberFormat.getNumberInstance(); // also can use Locale.getDefault()

		DecimalFormat df = (DecimalFormat) nf;

		DecimalFormatSymbols df_sym = df.getDecimalFormatSymbols();
		return df_sym;
	}

	public static String getBaseName(String fileName, boolean removeExtension) {
		String bName = null;
		if (fileName != null) {
			// Only '/' counts as a separator. A name without one is returned whole.
			int lastSlashIdx = fileName.lastIndexOf("/");

			bName = fileName.substring(lastSlashIdx + 1);

			if (removeExtension) {
				int lastDotIdx = bName.lastIndexOf('.');
				if (lastDotIdx >= 0) {
					bName = bName.substring(0, lastDotIdx);
				}
			}
		}

		return bName;
	}

	public static String getDirName(String fileName) {
		String dName = null;
		if (fileName != null) {
			int lastSlashIdx = fileName.lastIndexOf("/");

			// A name without a slash gives an empty directory. The trailing slash is never
			// included.
			if (lastSlashIdx < 0) {
				lastSlashIdx = 0;
			}
			dName = fileName.substring(0, lastSlashIdx);
		}

		return dName;
	}

	/**
	 * Record the current value of every structural feature of the object in the
	 * saveMap, keyed by feature. Multi-valued features are stored as copies of
	 * their list (or map) contents.
	 * 
	 * @param object
	 *            The object whose state we are to save
	 * @param saveMap
	 *            The map receiving the saved state
	 */
	public static void saveObjectState(EObject object, Map saveMap) {
		// An EMap target is refused. Keys are features, and multi-valued values are snapshot
		// copies that stay stable when the object changes later.
		if (saveMap instanceof EMap) {
			throw new UnsupportedOperationException("saveObjectState() should not be used for containment maps");
		}

		List featureList = object.eClass().getEAllStructuralFeatures();
		for (int i = 0; i < featureList.size(); i++) {
			EStructuralFeature eFeature = (EStructuralFeature) featureList.get(i);
			Object value = object.eGet(eFeature);

			if (eFeature.isMany()) {
				if (value instanceof EMap) {
					Map valueMap = ((EMap) value).map();
					// Copying into a HashMap means the saved value is no longer an EMap.
					Map valueCopyMap = new HashMap(valueMap);
					saveMap.put(eFeature, valueCopyMap);
				} else {
					List valueList = (List) value;
					List valueCopyList = new ArrayList();
					valueCopyList.addAll(valueList);
					saveMap.put(eFeature, valueCopyList);
				}
			} else {
				saveMap.put(eFeature, value);
			}
		}
	}

	/**
	 * Apply the state saved in the restoreMap to the object. Single-valued
	 * features are set; the saved contents of multi-valued features are added to
	 * the object's current list (or map).
	 * 
	 * @param object
	 *            The object whose state needs to be restored
	 * @param restoreMap
	 *            The saved state, keyed by feature
	 */
	public static void restoreObjectState(EObject object, Map restoreMap) {
		// Multi-valued contents are appended to the current values, not put in place of them.
		// Restoring onto an object that was not cleared first duplicates the entries.
		if (restoreMap instanceof EMap) {
			throw new UnsupportedOperationException("restoreObjectState() should not be used for containment maps");
		}
		Set entrySet = restoreMap.entrySet();
		Iterator entryIterator = entrySet.iterator();
		while (entryIterator.hasNext()) {
			Map.Entry restoreEntry = (Map.Entry) entryIterator.next();
			EStructuralFeature eFeature = (EStructuralFeature) restoreEntry.getKey();
			Object value = restoreEntry.getValue();

			if (eFeature.isMany()) {
				if (value instanceof Map) {
					Map valueMap = (Map) value;
					EMap objectMap = (EMap) object.eGet(eFeature);
					Iterator iterator = valueMap.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry entry = (Map.Entry) iterator.next();
						objectMap.put(entry.getKey(), entry.getValue());
					}
				} else {
					List valueList = (List) value;
					List objectList = (List) object.eGet(eFeature);
					for (int j = 0; j < valueList.size(); j++) {
						objectList.add(valueList.get(j));
					}
				}
			} else {
				object.eSet(eFeature, value);
			}
		}
	}
}
