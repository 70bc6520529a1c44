/*
 * Lists the identities attached to the current content manager session and turns them into
 * identity lists or semicolon-separated ID strings. Every public method first calls init. On its
 * first successful run, init queries the session with the caller's header, records each identity
 * that has a default name, and also files each one under the search path of every namespace among
 * its ancestors. Later calls reuse these cached results and ignore the header they are given.
 * Callers can narrow the results to one namespace search path and drop identities whose type
 * appears in an object class filter.
 */
package com.norbevia.xqebifw.bibushandler.content;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SessionCommand extends BaseCMCommand
{
    private static final String SEMI_COLON = ";";
    private static final String STR_NAMESPACE = "namespace";
    /**
     * Searched by init, which reads the identity property of each Session object the query
     * returns.
     */
    private static final String SEARCH_PATH_SESSION= "~~";
    /**
     * allIdentities holds every recorded identity in the order the query returns them;
     * filteredIdentities maps a namespace search path to the identities under it, and one identity
     * can sit in several lists.
     */
    private ArrayList<CMSessionIdentity> allIdentities;
    private Map<String, ArrayList<CMSessionIdentity>> filteredIdentities = null;

    public ArrayList<CMSessionIdentity> getIdentities(BiBusHeader biBusHeader)
    {
        init(biBusHeader);
        // Returns the cached list itself, not a copy, so changes made by the caller show up in
        // later results.
        return allIdentities;
    }

    public ArrayList<CMSessionIdentity> getIdentities(BiBusHeader biBusHeader, List<String> objectClassFilter)
    {
        init(biBusHeader);
        return filterIdentities(allIdentities, objectClassFilter);
    }

    public ArrayList<CMSessionIdentity> getIdentities(BiBusHeader biBusHeader, String namespace)
    {
        init(biBusHeader);
        // The key must be a namespace search path in the form reported in the ancestors; an
        // unknown key gives a new empty list, which is not stored.
        ArrayList<CMSessionIdentity> ids = filteredIdentities.get(namespace);
        if (ids == null)
            ids = new ArrayList<CMSessionIdentity>();
        return ids;
    }

    public ArrayList<CMSessionIdentity> getIdentities(BiBusHeader biBusHeader, String namespace, List<String> objectClassFilter)
    {
        init(biBusHeader);

        ArrayList<CMSessionIdentity> ids = filteredIdentities.get(namespace);
        if (ids == null)
            ids = new ArrayList<CMSessionIdentity>();
        return filterIdentities(ids, objectClassFilter);
    }

    public String getUserClassIDs(BiBusHeader biBusHeader, boolean useSeries7Security)
    {
        init(biBusHeader);
        // When useSeries7Security is set, the string is built from userClassID parameters instead
        // of identity names.
        if (useSeries7Security)
            return generateS7UserClassIDs(allIdentities);
        else
            return generateUserClassIDs(allIdentities);
    }

    public String getUserClassIDs(BiBusHeader biBusHeader, List<String> objectClassFilter, boolean useSeries7Security)
    {
        init(biBusHeader);
        // The object class filter is applied only when useSeries7Security is false; otherwise the
        // userClassID of every identity is used.
        if (useSeries7Security)
            return generateS7UserClassIDs(allIdentities);
        else
        {
            ArrayList<CMSessionIdentity> ids = filterIdentities(allIdentities, objectClassFilter);
            return generateUserClassIDs(ids);
        }
    }

    public String getUserClassIDs(BiBusHeader biBusHeader, String namespace, boolean useSeries7Security)
    {
        init(biBusHeader);
        // Unlike getIdentities, an unknown namespace passes null on, and both generators turn null
        // into an empty string.
        ArrayList<CMSessionIdentity> ids = filteredIdentities.get(namespace);
        if (useSeries7Security)
            return generateS7UserClassIDs(ids);
        else
            return generateUserClassIDs(namespace, ids);
    }

    public String getUserClassIDs(BiBusHeader biBusHeader, String namespace, List<String> objectClassFilter, boolean useSeries7Security)
    {
        init(biBusHeader);
        ArrayList<CMSessionIdentity> ids = filteredIdentities.get(namespace);
        if (useSeries7Security)
            return generateS7UserClassIDs(ids);
        else
            return generateUserClassIDs(namespace, filterIdentities(ids, objectClassFilter));
    }
    private static String generateUserClassIDs(ArrayList<CMSessionIdentity> ids)
    {
         // With an empty namespace the result ends with the last separator, for example "A;B;".
         return generateUserClassIDs("", ids);
    }

    /**
     * Each identity is followed by a semicolon and the namespace comes last, so identities A and B
     * under namespace N give "A;B;N"; a null or empty list gives "" without the namespace.
     */
    private static String generateUserClassIDs(String namespace, ArrayList<CMSessionIdentity> ids)
    {
        if (ids == null || ids.isEmpty())
            return "";
        StringBuilder buffer = new StringBuilder();
        for (CMSessionIdentity id : ids)
        {
            buffer.append(id.getIdentity());
            buffer.append(SEMI_COLON);
        }
        buffer.append(namespace);
        return buffer.toString();

    }

    /**
     * Identities without a userClassID parameter are skipped, so two identities where only one has
     * the value U give "U;", with the trailing semicolon kept.
     */
    private static String generateS7UserClassIDs(ArrayList<CMSessionIdentity> ids)
    {
        if (ids == null || ids.isEmpty())
            return "";

        StringBuilder buffer = new StringBuilder();
        for (CMSessionIdentity id : ids)
        {
            String userClassID = id.getParameterValue("userClassID");
            if (userClassID != null)
            {
                buffer.append(userClassID);
                buffer.append(SEMI_COLON);
            }
        }
        return buffer.toString();
    }

    private static ArrayList<CMSessionIdentity> filterIdentities(ArrayList<CMSessionIdentity> identities, List<String> objectClassFilter)
    {
        if (identities == null)
            return new ArrayList<CMSessionIdentity>();
        // A null or empty filter returns the input list itself; otherwise a new list keeps only
        // identities whose type is not in the filter, so a filter holding X drops every identity
        // of type X.
        if (objectClassFilter == null || objectClassFilter.isEmpty())
            return identities;
        ArrayList<CMSessionIdentity> ans = new ArrayList<CMSessionIdentity>();
        for (CMSessionIdentity id : identities)
        {
            if (!objectClassFilter.contains(id.getType()))
                ans.add(id);
        }
        return ans;
    }

    /**
     * The properties requested on each referenced identity: init reads the search path, default
     * name and object class, processAncestors reads the ancestors, and processAccountParameters
     * reads the parameters.
     */
    private PropEnum[] createReferenceProperty()
    {
        return new PropEnum[] { PropEnum.searchPath, PropEnum.defaultName, PropEnum.objectClass,
                                PropEnum.ancestors, PropEnum.parameters };

    }

    /**
     * Query cm for everybody who is logged into the session
     */
    @SuppressWarnings("boxing")
    private synchronized void init(BiBusHeader biBusHeader)
    {
        // Both fields are set before the query; a failed query resets them, so later calls retry.
        if ((allIdentities == null) || (filteredIdentities == null))
        {
            allIdentities = new ArrayList<CMSessionIdentity>() ;
            filteredIdentities = new HashMap<String, ArrayList<CMSessionIdentity>>();

            ContentManagerService_PortType port = null;
            try
            {
                port = BaseCMCommand.getContentManagerServicePort(biBusHeader);
                SearchPathMultipleObject smo = new SearchPathMultipleObject(SEARCH_PATH_SESSION);
                PropEnum[] props = new PropEnum[] { PropEnum.identity};
                PropEnum[] referenceProps = createReferenceProperty();
                Sort[] sortOrder = new Sort[] {new Sort(OrderEnum.ascending, PropEnum.identity)};
                // Expands the identity references of each session with the properties above, so
                // the returned objects carry names, classes, ancestors and parameters; sessions
                // come back sorted ascending by identity.
                RefProp[] refPropArray = new RefProp[] { new RefProp(referenceProps, PropEnum.identity)};
                QueryOptions options = new QueryOptions();
                options.setRefProps(refPropArray);
                BaseClass res[] = port.query(smo, props, sortOrder, options);

                for (int i = 0; i < res.length; i++)
                {
                    BaseClass baseClass = res[i];
                    // Results that are not Session objects are skipped.
                    if (baseClass instanceof Session)
                    {
                        Session session = (Session)baseClass;

                        BaseClassArrayProp identity = session.getIdentity();
                        BaseClass values[] = identity.getValue();
                        for (BaseClass bclass : values)
                        {
                            String defaultName = null;
                            String searchPath = null;
                            String objectClass = null;

                            if (null != bclass.getDefaultName())
                            {
                                defaultName = bclass.getDefaultName().getValue();
                            }

                            if (null != bclass.getSearchPath())
                            {
                                searchPath = bclass.getSearchPath().getValue();
                            }

                            // objectClass stays null when either the property or its value is
                            // missing.
                            if (null != bclass.getObjectClass() && null != bclass.getObjectClass().getValue())
                            {
                                objectClass = bclass.getObjectClass().getValue().getValue();
                            }

                            // Identities without a default name are left out of both the full list
                            // and the namespace lists.
                            if (null != defaultName)
                            {
                                CMSessionIdentity id = new CMSessionIdentity(defaultName, searchPath, objectClass);
                                allIdentities.add(id);
                                if (bclass instanceof Account )
                                {
                                    //extract the parameter value pairs
                                   processAccountParameters(bclass, id);
                                }

                                processAncestors(bclass, id);
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                allIdentities = null;
                filteredIdentities = null;
                throw XQERuntimeException.wrap(e);
            }
            finally
            {
                returnContentManagerServicePort(port);
            }

        }
    }

    private void processAccountParameters(BaseClass baseClass, CMSessionIdentity identity)
    {
        Account account = (Account)baseClass;
        // Only Account identities reach here; missing parameters, or parameters without a value,
        // add nothing.
        if (account.getParameters() != null  && account.getParameters().getValue() != null)
        {
            ParameterValue []parameters = account.getParameters().getValue();

            for (ParameterValue param : parameters)
            {
                ParmValueItem []values = param.getValue();
                String parameterName = param.getName();
                // Only simple items are recorded, each by its use value under the parameter name;
                // other item kinds are ignored, and a parameter with several simple items passes
                // each one to addParameter in turn.
                for (ParmValueItem value : values)
                {
                    if (value instanceof SimpleParmValueItem )
                    {
                        SimpleParmValueItem simpleValue = (SimpleParmValueItem)value;
                        String parameterValue = simpleValue.getUse();
                        identity.addParameter(parameterName, parameterValue);
                    }
                }
            }
        }
    }

    /**
     * Adds the identity to the list of each namespace among its ancestors.
     *
     * @param bclass the identity object returned by CM
     * @param id the identity to register
     */
    private void processAncestors(BaseClass bclass, CMSessionIdentity id)
    {
        AncestorInfoArrayProp ancestorInfoArray = bclass.getAncestors();

        for ( AncestorInfo info : ancestorInfoArray.getValue())
        {
            // Only ancestors whose object class is namespace count; the identity is added to the
            // list of each one, and the list is created on first use, so an identity under nested
            // namespaces appears under each of their search paths.
            if ( info.getObjectClass().equals( ClassEnum.fromString( STR_NAMESPACE )  ) )
            {
                String nsSearchPath = info.getSearchPath();
                ArrayList<CMSessionIdentity> ids = filteredIdentities.get(nsSearchPath);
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
