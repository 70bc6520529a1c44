/*
 * Fetches the current user's session identities from the content manager once per instance and
 * serves them filtered or joined. The private init method queries the object path ~~ for the
 * defaultName, searchPath and identity properties, and records each identity item's search path
 * and type. Double-checked locking on the volatile initialized flag keeps concurrent callers from
 * querying twice. Identities are loaded by whichever getter runs first, so that call must pass a
 * usable bibus header.
 */
package com.norbevia.xqe.bibushandler.content;

import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.bibus.SoapFaultException;
import com.norbevia.pogo.contentmanager.CMClass;
import com.norbevia.pogo.contentmanager.ContentManagerQueryCommand;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.exception.XQESOAPFaultException;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.util.CMSessionIdentity;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Element;

public class CMSession
{
    private static final String ITEM_PROPERTY = "item";

    protected static final String VALUE_PROPERTY = "value";

    private volatile boolean initialized = false;

    private volatile List<CMSessionIdentity> identities = null;

    private volatile String userClassIds = null;

    CMSession()
    {

    }

    /**
     * @deprecated Please use getIdentities(Element)
     */
    @Deprecated
    public ArrayList<CMSessionIdentity> getIdentities()
    {
        // The header comes from the execution environment bound to the current thread, and with
        // none bound the call fails instead of querying.
        ExecutionEnvironment execEnv = ExecutionEnvironmentContext.getExecutionEnvironment();

        if (null == execEnv)
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
        }

        // Copies into a new ArrayList, so this caller gets a modifiable list, unlike the
        // unfiltered result of the header-taking overloads.
        return new ArrayList<CMSessionIdentity>(getIdentities(execEnv.getRequestEnvironment().getBibusHeader()));
    }

    /**
     * Returns a list of the session identifiers for the user.
     *
     * @param biBusHeader the bibus header to run the query against
     * @param filters a list of the identity types to ignore
     *
     * @throws XQERuntimeException when any exception is thrown by CM
     */
    public List<CMSessionIdentity> getIdentities(Element biBusHeader, List<String> filters)
    {
        init(biBusHeader);

        // Without filters the caller gets a read-only view of the cached list, and with filters a
        // new list. Example: identities of types A and B with filters [B] return only the A entry.
        List<CMSessionIdentity> ans = Collections.unmodifiableList(identities);

        if (filters!=null && filters.size()>0)
        {
            ans = new ArrayList<CMSessionIdentity>();

            for (CMSessionIdentity id : identities)
            {
                if (!filters.contains(id.getType()))
                {
                    ans.add(id);
                }
            }
        }

        return ans;
    }

    /**
     * Returns a list of the session identifiers for the user.
     *
     * @param biBusHeader the bibus header to run the query against
     *
     * @throws XQERuntimeException when any exception is thrown by CM
     */
    public List<CMSessionIdentity> getIdentities(Element biBusHeader)
    {
        return getIdentities(biBusHeader, null);
    }

    public String getUserClassIDs(Element biBusHeader)
    {
        return getUserClassIDs(biBusHeader, null);
    }

    public String getUserClassIDs(Element biBusHeader, List<String> filters)
    {
        // The joined string is computed once and kept, and later calls return it as is, whatever
        // filters they pass. Example: search paths P1 and P2 give P1;P2; with a trailing
        // separator.
        if (userClassIds == null)
        {
            List<CMSessionIdentity> identities = getIdentities(biBusHeader, filters);
            if (identities != null)
            {
                // we need to parse the identities
                StringBuffer buffer = new StringBuffer();
                for (CMSessionIdentity obj : identities)
                {
                    buffer.append(obj.getIdentity());
                    buffer.append(";"); //$NON-NLS-1$
                }
                userClassIds = buffer.toString();
            }
        }
        return userClassIds;
    }

    /**
     * Loads the session identities of the user from CM.
     */
    private void init(Element biBusHeader)
    {
        // Lock-free fast path: the volatile flag is written only after the list is filled, so a
        // true value means the list is ready.
        if (initialized)
        {
            return;
        }

        synchronized (this)
        {
            if (initialized)
            {
                return;
            }

            // A fresh list on every attempt: if the query fails, initialized stays false and the
            // next call discards this list and queries again.
            identities = new ArrayList<CMSessionIdentity>();

            // Query the system for this users session identity.
            ContentManagerQueryCommand queryCommand = CMEntityPool.instance().createCMQuery();

            queryCommand.setQueryObject("~~"); //$NON-NLS-1$
            // A detached copy is passed, so the caller's header element stays in its own document
            // and is not shared with the query.
            queryCommand.setBIBusHeader((Element) ((Element) (biBusHeader.clone())).detach());
            queryCommand.addQueryPropertyName(PropEnum.defaultName.getValue());
            queryCommand.addQueryPropertyName(PropEnum.searchPath.getValue());

            // get the session identities on the system object.
            queryCommand.addQueryPropertyName(PropEnum.identity.getValue());

            List<CMClass> resultList = null;

            try
            {
                queryCommand.execute();

                resultList = CollectionCast.uncheckedCast(queryCommand.getResultList());

                for (CMClass aClass : resultList)
                {
                    Element anElement = aClass.getPropertyAsElement(PropEnum.identity.getValue());

                    Element value = anElement.element(VALUE_PROPERTY);

                    List<Element> items = CollectionCast.uncheckedCast(value.elements(ITEM_PROPERTY));

                    for (Element anItem : items)
                    {
                        // Each item yields one identity: its searchPath value text paired with its
                        // type attribute.
                        identities.add(new CMSessionIdentity(anItem.element("searchPath").element(VALUE_PROPERTY).getText(), anItem.attributeValue("type")));
                    }
                }
            }
            catch (SoapFaultException sfe)
            {
                BIBusEnvelope faultEnvelope = queryCommand.getResponseEnvelope();
                // SOAP faults keep the response envelope so the fault details reach the caller,
                // while other command failures map to the session-identities message.
                throw new XQESOAPFaultException(faultEnvelope,sfe);
            }
            catch (CommandExecutionException e)
            {
                throw new XQERuntimeException(XQEMessageKeys.CM_UnableToRetrieveSessionIdentities, e);
            }

            if (resultList == null || resultList.isEmpty())
            {
                // An empty result counts as a failure and leaves initialized false, so the next
                // call retries.
                throw new XQERuntimeException(XQEMessageKeys.CM_UnableToRetrieveSessionIdentities);
            }

            initialized = true;
        }
    }
}
