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
import com.norbevia.xqe.util.CollectionCast;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * Per-package cache of the capabilities the current user has on one package, loaded lazily from CM
 * on first request.
 */
public class CMPackage
{
    private final String packageName;

    private volatile boolean initialized = false;

    private volatile Set<String> globalCapabilities;

    private volatile Set<String> packageCapabilities;

    private volatile Set<String> supportedCapabilities;

    private static final String CAN_USE_USER_DEFINED_SQL = "canUseUserDefinedSQL";

    CMPackage(String thePackageName)
    {
        this.packageName = thePackageName;

        // if the package is the model package, use all of the capabilities
        if (packageName.endsWith("model.xml"))
        {
            globalCapabilities = new HashSet<String>();
            packageCapabilities = new HashSet<String>();

            // this is the only capability we really care about
            globalCapabilities.add(CAN_USE_USER_DEFINED_SQL);
            packageCapabilities.add(CAN_USE_USER_DEFINED_SQL);

            initialized = true;
        }
        else
        {
            // set the list of supported capabilities for this version.
            // this is a subset of all of the cm capabilities. If new capabilities
            // are added the caller may need to modify its behaviour based on the
            // capability so this may be modified before adding a new capability.
            supportedCapabilities = new HashSet<String>();
            // Only capabilities in this set are ever copied into globalCapabilities, so any other
            // capability returned by CM is ignored.
            supportedCapabilities.add(CAN_USE_USER_DEFINED_SQL);
        }
    }

    public String getPackageName()
    {
        return this.packageName;
    }

    /**
     * Double-checked locking on the volatile initialized flag. The capability sets are assigned
     * before the flag is set, so a thread that sees true also sees filled sets. If the query
     * throws, the flag stays false and the next call retries.
     */
    private void init(Element biBusHeader)
    {
        if (initialized)
        {
            return;
        }

        // all of this work helps us determine what capabilities we have in the current package
        synchronized (this)
        {
            if (initialized)
            {
                return;
            }

            // these sets contain the capabilities we are interested in
            globalCapabilities = new HashSet<String>();
            packageCapabilities = new HashSet<String>();

            // find out the capabilities related to this package
            ContentManagerQueryCommand queryCapabilities = CMEntityPool.instance().createCMQuery();
            queryCapabilities.setQueryObject(packageName);

            // we detach the BIBus header because we only care about the authentication stuff which
            // will still work outside of the current transaction.
            queryCapabilities.setBIBusHeader((Element) ((Element) (biBusHeader.clone())).detach());
            queryCapabilities.addQueryPropertyName(PropEnum.effectiveUserCapabilities.getValue());

            List<CMClass> resultList = null;
            try
            {
                queryCapabilities.execute();
                resultList = CollectionCast.uncheckedCast(queryCapabilities.getResultList());
            }
            catch (SoapFaultException sfe)
            {
                BIBusEnvelope faultEnvelope = queryCapabilities.getResponseEnvelope();
                throw new XQESOAPFaultException(faultEnvelope, sfe);
            }
            catch (CommandExecutionException e)
            {
                // Any non-fault failure is reported as an invalid package, with the package name
                // as the message parameter.
                throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidPackage, e, packageName);
            }

            BIBusEnvelope responseEnvelope = queryCapabilities.getResponseEnvelope();

            // do we have a capability cache?
            // NOTE: if bus returns nothing, it is because the user does not have any system
            // wide capabilities. this is different than if we did not ask for a capability cache
            // because we'd get a NULL back.

            Element capabilityCache = responseEnvelope.getOptionalUserCapabilitiesCache();
            // With no cache, globalCapabilities stays empty and therefore packageCapabilities also
            // stays empty.
            if (capabilityCache != null)
            {
                // populate the globalCapabilities set with all of the capabilities we support
                // that also are included in the users capabilities cache.
                Iterator<Element> capabilityGroups = CollectionCast.uncheckedCast(capabilityCache.elementIterator(PropEnum.userCapabilities.getValue()));
                while (capabilityGroups.hasNext())
                {
                    Element group = (Element) capabilityGroups.next();
                    Iterator<Element> capabilityIterator = CollectionCast.uncheckedCast(group.elementIterator());
                    while (capabilityIterator.hasNext())
                    {
                        Element capabilityElement = (Element) capabilityIterator.next();
                        String capability = capabilityElement.getText();
                        if (supportedCapabilities.contains(capability))
                        {
                            globalCapabilities.add(capability);
                        }
                    }
                }
            }

            // populate the packageCapabilities list with the capabilities we support as well as those
            // we've populated in the globalCapabilities set.
            if (resultList != null && !resultList.isEmpty())
            {
                for (CMClass cmResult : resultList)
                {
                    Iterator<Element> itr = CollectionCast.uncheckedCast(cmResult.getItemElement().elementIterator());
                    while (itr.hasNext())
                    {
                        Element e = (Element) itr.next();
                        Element valueElement = e.element("value"); //$NON-NLS-1$
                        if (valueElement == null)
                            continue;

                        // Only array-typed values are read; scalar properties in the result are
                        // ignored.
                        String arrayType = valueElement.attributeValue(new QName("arrayType", new Namespace("SOAP-ENC", "http://schemas.xmlsoap.org/soap/encoding/"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        if (arrayType != null)
                        {
                            Iterator<Element> itr1 = CollectionCast.uncheckedCast(valueElement.elementIterator());
                            while (itr1.hasNext())
                            {
                                Element capabilityElement = (Element) itr1.next();
                                String capability = capabilityElement.getText();

                                // if we downloaded the capability from the global capabilities cache, then
                                // we should add this capability to the package capabilities for the specific package
                                if (globalCapabilities.contains(capability))
                                {
                                    packageCapabilities.add(capability);
                                }
                            }
                        }
                    }
                }
            }
            initialized = true;
        }
    }

    /**
     * Return the capabilities supported by this package. This method may generate
     * an exception if the user does not have permissions to access this package.
     * <p>
     * This method will initialize the package the first time it is called.
     *
     * @param biBusHeader Must be a non-null pointer to the bibus header which
     *            contains information used for authentication for this user.
     */
    public Set<String> getPackageCapabilities(Element biBusHeader)
    {
        init(biBusHeader);
        return this.packageCapabilities;
    }
}
