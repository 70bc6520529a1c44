package com.ibm.datatools.dwe.jndiprovider.api;

import com.zalnenex.util.PropertyMap;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * This class consists of a series of helper functions that perform specific
 * management tasks on the JNDI tree.
 * 
 * 
 */
@SuppressWarnings("rawtypes")
public abstract class JNDIProvider {
	/**
	 * Trace output goes to standard out and is off by default.
	 */
	private boolean traceIt = false;

	public boolean traceEnabled() {
		return traceIt;
	}

	public void enableTrace() {
		traceIt = true;
	}

	public void disableTrace() {
		traceIt = false;
	}

	/**
	 * Raw table filled by setupEnvironment and passed unchanged to InitialContext in start().
	 */
	protected Hashtable mEnvironment = new Hashtable();

	Context mRootContext = null;

	boolean mContextIsEnabled = false;

	public static final String PROP_SUFFIX = ".properties";

	public Context getContext() {
		return mRootContext;
	}

	public boolean isContextEnabled() {
		return mContextIsEnabled;
	}

	/**
	 * Configures the environment for the JNDI provider so that it can access
	 * the underlying repository.
	 * 
	 * @throws Exception
	 *             if any error occurs.
	 * 
	 */
	public abstract void setupEnvironment() throws Exception;

	/**
	 * This method starts the JNDI service provider.
	 */
	public void start() throws Exception {
		try {
			// The environment must be filled before the InitialContext is built from it.
			setupEnvironment();
			mRootContext = new InitialContext(mEnvironment);
			mContextIsEnabled = true;
		} catch (Exception e) {
			// On any failure the flag is cleared and the exception rethrown, so isContextEnabled
			// is true only after a successful start.
			mContextIsEnabled = false;
			if (traceEnabled()) {
				e.printStackTrace();
			}
			throw e;
		}
	}

	/**
	 * Walks each component of the key, looking it up and creating it when the lookup fails, e.g.
	 * "a/b/c" makes any of a, b, c that are missing. An empty key returns null.
	 */
	public Context checkAndCreateContext(String contextKey)
			throws NamingException {
		CompositeName compositeName = new CompositeName(contextKey);
		Enumeration<String> subcontextNames = compositeName.getAll();
		Context parentContext = mRootContext;
		Context childContext = null;
		while (subcontextNames.hasMoreElements()) {
			String ctxname = subcontextNames.nextElement();
			try {
				childContext = (Context) parentContext.lookup(ctxname);
				parentContext = childContext;
			} catch (NamingException e) {
				// Any NamingException on lookup, not only a missing name, leads to a create
				// attempt.
				childContext = parentContext.createSubcontext(ctxname);
				parentContext = childContext;
			}
		}

		if (traceEnabled()) {
			if (childContext != null) {
				System.out.println("Created context for: " + contextKey);
			} else {
				System.out.println("Unable to create context for: "
						+ contextKey);
			}
		}
		return childContext;
	}

	/**
	 * Get the the context
	 * 
	 * @param contextKey
	 * @return the context
	 * @throws NamingException
	 */
	public Context getContext(String contextKey) throws NamingException {
		Context childContext = (Context) mRootContext.lookup(contextKey);
		return childContext;
	}

	/**
	 * Get the parent of a certain context
	 * 
	 * @param contextKey
	 * @return the parent context
	 * @throws NamingException
	 */
	public Context getParentContext(String contextKey) throws NamingException {
		CompositeName childName = new CompositeName(contextKey);

		// Keeps all but the last component, e.g. "a/b/c" gives "a/b" and "a" gives an empty
		// name, i.e. the root context.
		int index = (childName.size() < 1 ? 0 : childName.size() - 1);
		Name parentName = childName.getPrefix(index);

		return (Context) mRootContext.lookup(parentName);
	}

	/**
	 * Get the name of the parent of a certain context
	 * 
	 * @param contextKey
	 * @return the parent context name
	 * @throws NamingException
	 */
	public String getParentContextName(String contextKey)
			throws NamingException {
		CompositeName childName = new CompositeName(contextKey);

		int index = (childName.size() < 1 ? 0 : childName.size() - 1);
		Name parentName = childName.getPrefix(index);

		return parentName.toString();
	}

	/**
	 * Get the trailing context name given the context key as:
	 * <code>servlet/CSSQueryPlansServlet.properties</code> return
	 * <code>CSSQueryPlansServlet.properties</code>
	 */
	public static String getTrailingContextName(String contextKey)
			throws NamingException {
		CompositeName fullName = new CompositeName(contextKey);
		// Asserts only run with -ea; without them an empty key fails in get with an index error.
		assert (fullName.size() > 0);
		String trailingContextName = fullName.get(fullName.size() - 1);
		return trailingContextName;
	}

	/**
	 * Bind a property group to a context in a JNDI tree
	 * 
	 * @param contextKey
	 * @param propGroupName
	 * @param map
	 * @throws NamingException
	 */
	public void bindPropertyGroup(String contextKey, String propGroupName,
			Map map) throws NamingException {
		// Missing intermediate contexts are created; bind fails if the group name is already
		// bound.
		Context thisContext = checkAndCreateContext(contextKey);
		PropertyMap propMap = new PropertyMap(map);
		thisContext.bind(propGroupName, propMap);
	}

	/**
	 * Bind the provided context container into JNDI tree
	 * 
	 * @param cntnr
	 * @return boolean indicating success or failure
	 */
	public boolean unloadContainer(ContextContainer cntnr) {
		boolean success = false;
		Context cntnrCtx = null;
		try {
			cntnrCtx = (Context) mRootContext.lookup(cntnr.getContextKey());
		} catch (Exception e) {
			if (traceEnabled()) {
				System.out.println("unloadContainer: lookup: "
						+ cntnr.getContextKey());
			}
			try {
				// Created directly under the root with the full key, so all parent contexts must
				// already exist.
				cntnrCtx = mRootContext
						.createSubcontext(cntnr.getContextKey());
			} catch (Exception e1) {
				if (traceEnabled()) {
					System.out.println("unloadContainer: createSubcontext: "
							+ cntnr.getContextKey());
					e.printStackTrace();
					e1.printStackTrace();
				}
				return success;
			}
		}
		Map<String, Map<String, String>> cntnrMap = cntnr
				.getAllPropertyGroupMaps();

		for (String propGroupName : cntnrMap.keySet()) {
			Map<String, String> propGroupMap = cntnrMap.get(propGroupName);
			assert (propGroupMap != null);
			PropertyMap propMap = new PropertyMap(propGroupMap);
			try {
				cntnrCtx.rebind(propGroupName, propMap);
			} catch (Exception e) {
				if (traceEnabled()) {
					System.out.println("unloadContainer: rebind: "
							+ propGroupName + ", context: "
							+ cntnr.getContextKey());
					e.printStackTrace();
				}
				return success;
			}

		}// end for..
		success = true;
		return success;
	}

	/**
	 * Extract the context container from JNDI tree and initialize the provided
	 * container
	 * 
	 * @param cntnr
	 * @return boolean indicating success or failure
	 */
	public boolean loadContainer(ContextContainer cntnr) {
		boolean success = false;

		try {
			// Done only to check that the context exists; the result is not used.
			Context context = (Context) mRootContext.lookup(cntnr
					.getContextKey());
		} catch (Exception e) {
			if (traceEnabled()) {
				System.out.println("loadContainer: lookup: "
						+ cntnr.getContextKey());
				e.printStackTrace();
			}
			return success;
		}

		Map<String, Map<String, String>> cntnrMap = cntnr
				.getAllPropertyGroupMaps();

		for (String propGroupName : cntnrMap.keySet()) {

			String propGroupKey = cntnr.getContextKey() + "/" + propGroupName;
			Map propMap = null;
			try {
				propMap = (Map) mRootContext.lookup(propGroupKey);
			} catch (Exception e) {
				if (traceEnabled()) {
					System.out.println("loadContainer: lookup: " + propGroupKey);
					e.printStackTrace();
				}
				return success;
			}
			assert (propMap != null && propMap.size() > 0);

			// Puts into the map being iterated, but only for keys already present, so the key set
			// does not change and iteration stays valid.
			cntnr.addPropertyGroup(propGroupName, propMap);
		}// end for
		success = true;
		return success;
	}

	/**
	 * Tree modification operation.
	 * 
	 * @param contextKey
	 * @param propGroupName
	 * @param map
	 * @throws NamingException
	 */
	public void rebindPropertyGroup(String contextKey, String propGroupName,
			Map map) throws NamingException {
		Context thisContext = null;

		if (traceEnabled()) {
			System.out
					.println("Attempting to rebind property group: "
							+ propGroupName + " to the context: " + contextKey
							+ ", Size of property map is: " + map.size());
		}
		// Any lookup failure falls back to creating the context path.
		try {
			// get context
			thisContext = getContext(contextKey);
		} catch (NamingException e) {
			// if context did not exist, create it
			thisContext = checkAndCreateContext(contextKey);
		}
		PropertyMap propMap = new PropertyMap(map);
		thisContext.rebind(propGroupName, propMap);
	}

	/**
	 * Return a property map to the caller. The property map is bound as
	 * property group with unique name for each specific context key. The
	 * caller, however, gets a <code>java.util.map</code> instance that is
	 * a copy of the property map
	 * 
	 * @param contextKey
	 * @param propGroupName
	 * @return Map (java.util.Map) representing a copy of the stored PropertyMap
	 *         instance
	 * @throws NamingException
	 */
	public Map<String, String> getPropertyGroup(String contextKey,
			String propGroupName) throws NamingException {
		// A missing context throws; only a missing group yields an empty map.
		Context thisContext = getContext(contextKey);
		String propKey = propGroupName;
		Map propmap = null;
		HashMap<String, String> newPropMap = new HashMap<String, String>();
		try {
			propmap = (Map) thisContext.lookup(propKey);
		} catch (NamingException e) {
			if (traceEnabled()) {
				System.out
						.println("Warning! property map does not exist yet; returning an empty map..");
			}
			return newPropMap;
		}

		// A copy, so changes by the caller do not touch the bound PropertyMap.
		newPropMap.putAll(propmap);

		return newPropMap;
	}

	/**
	 * Remove the specific property group from JNDI tree.
	 * 
	 * @param contextKey
	 * @param propGroupName
	 * @throws NamingException
	 */
	public void removePropertyGroup(String contextKey, String propGroupName)
			throws NamingException {
		Context thisContext = getContext(contextKey);
		thisContext.unbind(propGroupName);
	}

	/**
	 * Unbinds all objects from this context and destroys this context. <i>Not
	 * all service providers can destroy a given context.</i> If this context is
	 * still referred to or is in use in the service provider, this method may
	 * fail.
	 * 
	 * @param contextKey
	 * @throws NamingException
	 */
	public void removeContext(String contextKey) throws NamingException {
		Context thisContext = getContext(contextKey);

		getParentContext(contextKey);

		getTrailingContextName(contextKey);

		// Every binding is unbound before destroySubcontext, since destroying a context that still
		// has bindings may fail.
		NamingEnumeration items = mRootContext.list(contextKey);
		while (items.hasMore()) {
			NameClassPair pair = (NameClassPair) items.next();
			thisContext.unbind(pair.getName());
		}

		mRootContext.destroySubcontext(contextKey);

		if (traceEnabled()) {
			try {
				mRootContext.lookup(contextKey);
			} catch (NamingException e) {
				System.out
						.println("Verified.. context has been removed for context key: "
								+ contextKey);
			}
		}
	}

	/**
	 * Retrieve a listing of all context containers from JNDI tree.
	 * 
	 * @param contextKey
	 *            - The JNDI namespace. Typically you would specify the key to
	 *            the zalnenex sub-context here
	 *            <code>/com/zalnenex/servlet/services/jndi/components/alphabloxconfig/</code>
	 *            [wsadmin users]
	 *            <code>/cell/alphabloxclusters/alphabox/alphabloxconfig/</code>
	 * 
	 * @return ArrayList of ContextContainers
	 * @throws NamingException
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<ContextContainer> getContextContainerList(String contextKey)
			throws NamingException {
		ArrayList<ContextContainer> ctxContainerList = new ArrayList<ContextContainer>();
		ArrayList<String> contextKeyList = new ArrayList<String>();
		try {
			// Done only so a missing key ends here with an empty list; the context itself is not
			// used.
			Context context = (Context) mRootContext.lookup(contextKey);
			traverseChildContext(contextKey, contextKeyList);
		} catch (NamingException e) {
			if (traceEnabled()) {
				System.out.println("Context key = " + contextKey);
				System.out
						.println("Encounted exception: "
								+ e
								+ " "
								+ "(May not be an error if the initial context is not yet created");
				e.printStackTrace();
			}
			return ctxContainerList;
		}
		Iterator items = contextKeyList.iterator();
		while (items.hasNext()) {
			String subContextKey = (String) items.next();
			Map<String, Map<String, String>> propGroupMap = getAllPropertyGroups(subContextKey);
			ContextContainer ctxContainer = new ContextContainer(
					subContextKey, propGroupMap);
			ctxContainerList.add(ctxContainer);
		}
		return ctxContainerList;
	}

	/**
	 * Recursively returns the children's children nodes and arranges sub
	 * contexts in a collection that is provided by the caller.
	 * 
	 * @param currentContextKey
	 * @param contextKeyList
	 * @throws NamingException
	 */
	@SuppressWarnings("unchecked")
	protected void traverseChildContext(String currentContextKey,
			ArrayList<String> contextKeyList) throws NamingException {
		NamingEnumeration<NameClassPair> items = null;
		try {
			items = mRootContext.list(currentContextKey);
		} catch (NamingException e) {
			if (traceEnabled()) {
				e.printStackTrace();
			}
		}
		if (items == null) {
			return;
		}
		int numSubContexts = 0;
		while (items.hasMore()) {
			NameClassPair pair = items.next();
			// The count covers every listed item; a context is added as a leaf only when it has
			// no subcontexts.
			// Matches on the class name string reported by the listing, not on the type of the
			// bound object.
			if (pair.getClassName().equals("javax.naming.Context")) {
				numSubContexts++;
				String subContextName = pair.getName();
				String subContextKey = currentContextKey + "/"
						+ subContextName;
				traverseChildContext(subContextKey, contextKeyList);
			}
		}
		if (numSubContexts == 0) {
			contextKeyList.add(currentContextKey);
		}
	}

	/**
	 * Get all the property groups held-by a given JNDI context. Each property
	 * group is held as a <code>java.util.map</code> instance.
	 * 
	 * @param subContextKey
	 *            - This should be a "leaf" in the JNDI namespace for which you
	 *            need to retrieve the property groups.
	 * @return A Map of name, property-group pairs mapping property group names
	 *         to Map instances that capture the value of properties.
	 * @throws NamingException
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Map<String, String>> getAllPropertyGroups(
			String subContextKey) throws NamingException {
		NamingEnumeration items = null;
		HashMap<String, Map<String, String>> propGroupMap = null;
		try {
			items = mRootContext.list(subContextKey);
		} catch (NamingException e) {
			if (traceEnabled()) {
				System.out.println("SubContext key = " + subContextKey);
				System.out
						.println("Encounted exception: "
								+ e
								+ " "
								+ "(May not be an error if the initial context is not yet created");
				e.printStackTrace();
			}
			// A missing context gives an empty map; any other naming error is rethrown.
			if (e instanceof NameNotFoundException) {
				return new HashMap<String, Map<String, String>>();
				
			} else {
				throw e;
			}
		}
		assert (items != null);
		propGroupMap = new HashMap<String, Map<String, String>>();

		while (items.hasMore()) {
			NameClassPair pair = (NameClassPair) items.next();
			// Only entries listed as java.util.Map count as property groups; subcontexts and other
			// objects are skipped.
			if (pair.getClassName().equals("java.util.Map")) {
				String propKey = subContextKey + "/" + pair.getName();
				Map propmap = (Map) mRootContext.lookup((propKey));
				propGroupMap.put(pair.getName(), propmap);
			}
		}
		return propGroupMap;
	}

	/**
	 * Prints the class name and name of a bound object, indented by the given
	 * level, when tracing is enabled.
	 * 
	 * @param ncp
	 *            - The object to describe
	 * @param level
	 *            - Number of spaces to indent the output with
	 */
	public void showJNDIObject(NameClassPair ncp, int level) {
		String indent = "";
		for (int i = 0; i < level; i++) {
			indent += " ";
		}

		String className = ncp.getClassName();
		String name = ncp.getName();
		if (traceEnabled()) {
			System.out.println(indent + "className: " + className + "; name: "
					+ name);
		}
	}

	/**
	 * Closes the IntialContext().
	 */
	public void close() {
		if (mRootContext != null) {
			try {
				mRootContext.close();
				mRootContext = null;
				mContextIsEnabled = false;
			} catch (NamingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Closing here is a last resort; callers should call close themselves, since finalization
	 * timing is not guaranteed.
	 */
	@Override
	protected void finalize() {
		close();
	}
}
