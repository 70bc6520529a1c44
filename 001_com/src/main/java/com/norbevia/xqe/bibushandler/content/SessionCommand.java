/*
 * Queries the content manager once per instance for the identities in the current session and
 * caches them, answering several lookups from that one query. init requests session objects whose
 * identity references are expanded with search path, name, class, ancestors and parameters. It
 * builds a flat list, plus a map from each namespace ancestor's search path to the identities
 * under it. The getters call init first and then return the cached list, filter it by excluding
 * object classes, or join identities into a semicolon-delimited string; the Series 7 form joins
 * each identity's userClassID parameter instead. init is synchronized, and on failure it resets
 * both caches to null so a later call retries.
 */
package com.norbevia.xqe.bibushandler.content;

import com.norbevia.developer.schemas.bibus._3.Account;
import com.norbevia.developer.schemas.bibus._3.AncestorInfo;
import com.norbevia.developer.schemas.bibus._3.AncestorInfoArrayProp;
import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.BaseClassArrayProp;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.ClassEnum;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.norbevia.developer.schemas.bibus._3.OrderEnum;
import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.developer.schemas.bibus._3.ParmValueItem;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.QueryOptions;
import com.norbevia.developer.schemas.bibus._3.RefProp;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.developer.schemas.bibus._3.Session;
import com.norbevia.developer.schemas.bibus._3.SimpleParmValueItem;
import com.norbevia.developer.schemas.bibus._3.Sort;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.CMSessionIdentity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Queries against the ContentManager for relevant properties of identities present in the current BiBus session.
 */
public class SessionCommand extends BaseCMCommand
{
	/**
	 * Appended after every entry, so joined strings end with a semicolon before any namespace
	 * suffix.
	 */
	private static final String SEMI_COLON = ";";
	private static final String STR_NAMESPACE = "namespace";

	/**
	 * Search path used to obtain session identities.
	 */
	private static final String SEARCH_PATH_SESSION = "~~";

	/**
	 * Null until init succeeds; identities are added in the query's ascending identity order.
	 */
	private ArrayList<CMSessionIdentity> allIdentities;
	/**
	 * An identity with several namespace ancestors appears in the list of each one.
	 */
	private Map<String, ArrayList<CMSessionIdentity>> filteredIdentities = null; // namespace

	//------------------------------------------------------------------
	// The following 4 get methods return all session identities, either
	// filtered by namespace or not.
	//
	public ArrayList<CMSessionIdentity> getIdentities(BiBusHeader biBusHeader)
	{
		init(biBusHeader);

		// Returns the cached list itself, so every caller shares the same list instance.
		return allIdentities;
	}

	public ArrayList<CMSessionIdentity> getIdentities(BiBusHeader biBusHeader, List<String> objectClassFilter)
	{
		init(biBusHeader);
		// filterIdentities hands back this same cached list when the filter is null or empty.
		return filterIdentities(allIdentities, objectClassFilter);
	}

	public ArrayList<CMSessionIdentity> getIdentities(BiBusHeader biBusHeader, String namespace)
	{
		init(biBusHeader);
		// The namespace must equal an ancestor search path exactly; an unknown one yields a new
		// empty list.
		ArrayList<CMSessionIdentity> ids = filteredIdentities.get(namespace);
		if (ids == null)
		{
			ids = new ArrayList<CMSessionIdentity>();
		}
		return ids;
	}

	public ArrayList<CMSessionIdentity> getIdentities(BiBusHeader biBusHeader, String namespace,
			List<String> objectClassFilter)
	{
		init(biBusHeader);
		ArrayList<CMSessionIdentity> ids = filteredIdentities.get(namespace);
		if (ids == null)
		{
			ids = new ArrayList<CMSessionIdentity>();
		}
		return filterIdentities(ids, objectClassFilter);
	}

	//------------------------------------------------------------------
	// The following 4 get methods return a delimited string
	//
	public String getUserClassIDs(BiBusHeader biBusHeader, boolean useSeries7Security)
	{
		init(biBusHeader);

		if (useSeries7Security)
		{
			// The Series 7 string ignores namespaces and contains only userClassID parameter
			// values.
			return generateS7UserClassIDs(allIdentities);
		}
		else
		{
			return generateUserClassIDs(allIdentities);
		}
	}

	public String getUserClassIDs(BiBusHeader biBusHeader, List<String> objectClassFilter,
			boolean useSeries7Security)
	{
		init(biBusHeader);
		if (useSeries7Security)
		{
			// We'll do no filtering here since it's the series 7 objectSecurityToken model
			// which typically will just include the userClassID.
			return generateS7UserClassIDs(allIdentities);
		}
		else
		{
			// Identities whose type is in the filter are removed before joining.
			ArrayList<CMSessionIdentity> ids = filterIdentities(allIdentities, objectClassFilter);
			return generateUserClassIDs(ids);
		}
	}

	public String getUserClassIDs(BiBusHeader biBusHeader, String namespace, boolean useSeries7Security)
	{
		init(biBusHeader);
		// ids is null for an unknown namespace; both generators return "" in that case.
		ArrayList<CMSessionIdentity> ids = filteredIdentities.get(namespace);
		if (useSeries7Security)
		{
			return generateS7UserClassIDs(ids);
		}
		else
		{
			return generateUserClassIDs(namespace, ids);
		}
	}

	public String getUserClassIDs(BiBusHeader biBusHeader, String namespace, List<String> objectClassFilter,
			boolean useSeries7Security)
	{
		init(biBusHeader);
		ArrayList<CMSessionIdentity> ids = filteredIdentities.get(namespace);
		if (useSeries7Security)
		{
			return generateS7UserClassIDs(ids);
		}
		else
		{
			// filterIdentities turns a null list into an empty one, so an unknown namespace still
			// yields "".
			return generateUserClassIDs(namespace, filterIdentities(ids, objectClassFilter));
		}
	}

	//------------------------------------------------------------------
	// Convert an ArrayList to a delimited String.
	//
	private static String generateUserClassIDs(ArrayList<CMSessionIdentity> ids)
	{
		// With an empty namespace nothing follows the final semicolon.
		return generateUserClassIDs("", ids);
	}

	private static String generateUserClassIDs(String namespace, ArrayList<CMSessionIdentity> ids)
	{
		if ( (ids == null) || (ids.size() == 0))
		{
			return "";
		}

		StringBuffer buffer = new StringBuffer();
		for (CMSessionIdentity id : ids)
		{
			// Example: identities A and B with namespace N give "A;B;N"; with no namespace they
			// give "A;B;".
			buffer.append(id.getIdentity());
			buffer.append(SEMI_COLON);
		}
		buffer.append(namespace);
		return buffer.toString();
	}

	private static String generateS7UserClassIDs(ArrayList<CMSessionIdentity> ids)
	{
		if ( (ids == null) || (ids.size() == 0))
		{
			return "";
		}

		StringBuffer buffer = new StringBuffer();
		for (CMSessionIdentity id : ids)
		{
			// Identities lacking the parameter are skipped, so the result can be "" even when ids
			// is not empty; two identities with u1 and u2 give "u1;u2;".
			String userClassID = id.getParameterValue("userClassID");
			if (userClassID != null)
			{
				buffer.append(userClassID);
				buffer.append(SEMI_COLON);
			}
		}
		return buffer.toString();
	}

	/**
	 * Returns the identities whose object class is not contained in the given filter.
	 * 
	 * @param identities the identities to filter; null yields an empty list
	 * @param objectClassFilter object classes to exclude; null or empty excludes nothing
	 * @return the remaining identities
	 */
	private static ArrayList<CMSessionIdentity> filterIdentities(ArrayList<CMSessionIdentity> identities,
			List<String> objectClassFilter)
	{
		if (identities == null)
		{
			return new ArrayList<CMSessionIdentity>();
		}
		if ( (objectClassFilter == null) || (objectClassFilter.size() == 0))
		{
			return identities;
		}
		ArrayList<CMSessionIdentity> ans = new ArrayList<CMSessionIdentity>();
		for (CMSessionIdentity id : identities)
		{
			// This is an exclusion filter: an identity is kept only when its type is absent from
			// the list.
			if (!objectClassFilter.contains(id.getType()))
			{
				ans.add(id);
			}
		}
		return ans;
	}

	/**
	 * Properties to fetch for each referenced session identity.
	 */
	private PropEnum[] createReferenceProperty()
	{
		// These are exactly the fields init and its helpers read from each identity object.
		return new PropEnum[] { PropEnum.searchPath, PropEnum.defaultName, PropEnum.objectClass, PropEnum.ancestors,
				PropEnum.parameters };
	}

	/**
	 * Queries the session identities once and caches them, also grouped by namespace.
	 */
	private synchronized void init(BiBusHeader biBusHeader)
	{
		// Either cache being null triggers a full query; the failure path nulls both, so the pair
		// is rebuilt together.
		if ( (allIdentities == null) || (filteredIdentities == null))
		{
			allIdentities = new ArrayList<CMSessionIdentity>();
			filteredIdentities = new HashMap<String, ArrayList<CMSessionIdentity>>(); // namespace searchpath

			ContentManagerService_PortType port = null;
			try
			{
				port = getContentManagerServicePort(biBusHeader);

				SearchPathMultipleObject smo = new SearchPathMultipleObject(SEARCH_PATH_SESSION);
				// Only the identity property is requested on the session itself; the RefProp below
				// expands those identity references with referenceProps.
				PropEnum[] props = { PropEnum.identity };
				PropEnum[] referenceProps = createReferenceProperty();

				// Sorting by identity makes the cached list order, and so the joined strings,
				// follow that order.
				Sort[] sortOrder = new Sort[] { new Sort(OrderEnum.ascending, PropEnum.identity) };
				RefProp[] refPropArray = new RefProp[] { new RefProp(referenceProps, PropEnum.identity) };
				QueryOptions options = new QueryOptions();
				options.setRefProps(refPropArray);

				BaseClass[] res = port.query(smo, props, sortOrder, options);
				for (int i = 0; i < res.length; i++)
				{
					BaseClass baseClass = res[i];
					// Results that are not Session objects are ignored.
					if (baseClass instanceof Session)
					{
						Session session = (Session) baseClass;
						BaseClassArrayProp identity = session.getIdentity();
						BaseClass[] values = identity.getValue();
						for (BaseClass bclass : values)
						{
							String defaultName = bclass.getDefaultName().getValue();
							String searchPath = bclass.getSearchPath().getValue();
							String objectClass = bclass.getObjectClass().getValue().getValue();
							CMSessionIdentity id = new CMSessionIdentity(defaultName, searchPath, objectClass);
							allIdentities.add(id);
							// Only Account identities have their parameters read; every identity
							// still goes through processAncestors.
							if (bclass instanceof Account)
							{
								processAccountParameters(bclass, id);
							}
							processAncestors(bclass, id);
						}
					}
				}
			}
			catch (Throwable e)
			{
				// Clears the partly built caches so the next call queries again instead of
				// returning partial data.
				allIdentities = null;
				filteredIdentities = null;
				throw new XQERuntimeException(e);
			}
			finally
			{
				// The port is handed back whether the query succeeds or fails.
				returnContentManagerServicePort(port);
			}
		}
	}

	/**
	 * Process parameter values on Account identities.
	 * 
	 * @param baseClass
	 * @param identity
	 */
	private void processAccountParameters(BaseClass baseClass, CMSessionIdentity identity)
	{
		Account account = (Account) baseClass;
		if ( (account.getParameters() != null) && (account.getParameters().getValue() != null))
		{
			ParameterValue[] parameters = account.getParameters().getValue();
			for (ParameterValue param : parameters)
			{
				ParmValueItem[] values = param.getValue();
				String parameterName = param.getName();
				for (ParmValueItem value : values)
				{
					// Only simple parameter values are recorded; a parameter with several simple
					// values calls addParameter once for each one.
					if (value instanceof SimpleParmValueItem)
					{
						SimpleParmValueItem simpleValue = (SimpleParmValueItem) value;
						String parameterValue = simpleValue.getUse();
						identity.addParameter(parameterName, parameterValue);
					}
				}
			}
		}
	}

	/**
	 * Registers the identity under each of its namespace ancestors.
	 * 
	 * @param bclass
	 * @param id
	 */
	private void processAncestors(BaseClass bclass, CMSessionIdentity id)
	{
		AncestorInfoArrayProp ancestorInfoArray = bclass.getAncestors();
		for (AncestorInfo info : ancestorInfoArray.getValue())
		{
			// Only ancestors whose object class is namespace are used as keys; other ancestor
			// classes are skipped.
			if (info.getObjectClass().equals(ClassEnum.fromString(STR_NAMESPACE)))
			{
				String nsSearchPath = info.getSearchPath();
				ArrayList<CMSessionIdentity> ids = filteredIdentities.get(nsSearchPath);
				// The list for a namespace is created when its first identity is found and added
				// to the map.
				if (ids == null)
				{
					ids = new ArrayList<CMSessionIdentity>();
					filteredIdentities.put(nsSearchPath, ids);
				}
				ids.add(id);
			}
		}
	}
}
