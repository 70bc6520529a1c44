/*
 * Wraps a TM1 connection around a PMTA application. Both the Server and the API come from the
 * IPMTAApplication rather than the provider. A spec matches only when the PMTA parameters agree,
 * and closing the connection disposes the application.
 */
package com.ibm.cognos.aurora.qls.query.provider.olap.tm1;

import com.ibm.cognos.aurora.api.model.IConnectionSpec;
import com.ibm.cognos.aurora.api.pmta_bridge.IPMTAApplication;
import com.ibm.norbevia.tm1.API;
import com.ibm.norbevia.tm1.Server;

public class PMTAConnection extends TM1Connection
{
    /**
     * Public constructor.
     */
    public PMTAConnection(
            TM1DataProvider provider,
            IConnectionSpec connSpec,
            IPMTAApplication app)
    {
        // The server is taken from the application before mApp is set, because the superclass
        // constructor has to run first. After that, getAPI and closeImpl both rely on mApp.
        super(provider, connSpec, app.getTM1Server(Server.class));
        mApp = app;
    }
    public final static String USE_PMTA = "usePMTA";
    public final static String IN_PROCESS = "inProcess";
    public final static String SESSION_ID = "sessionID";
    public final static String URL = "url";
    public final static String DATA_DIR = "dataDir";

    /**
     * @see com.ibm.cognos.aurora.qls.query.provider.olap.tm1.TM1Connection#getAPI()
     */
    public API getAPI()
    {
        return mApp.getTM1API(API.class);
    }

    /**
     * @see com.ibm.cognos.aurora.qls.query.provider.olap.tm1.TM1Connection#matches(com.ibm.cognos.aurora.api.model.IConnectionSpec)
     */
    public boolean matches(IConnectionSpec connSpec)
    {
        IConnectionSpec thisConnSpec = getConnectionSpec();
        if (!matchString(thisConnSpec, connSpec, USE_PMTA))
        {
            return false;
        }

        if (!matchString(thisConnSpec, connSpec, IN_PROCESS))
        {
            return false;
        }

        if (!matchString(thisConnSpec, connSpec, SESSION_ID))
        {
            return false;
        }

        if (!matchString(thisConnSpec, connSpec, URL))
        {
            return false;
        }

        // Here the locale is compared exactly and always. The base class compares it with
        // matchLocale, and only when the incoming spec has one.
        if (!matchString(thisConnSpec, connSpec, "locale"))
        {
            return false;
        }

        // The data directory is compared only for in-process specs, because only the factory's
        // in-process branch passes it to openPrivateClientModel. For out-of-process specs, two
        // different dataDir values still match.
        if (thisConnSpec.getParameterBooleanValue(IN_PROCESS))
        {
            if (!matchString(thisConnSpec, connSpec, DATA_DIR))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * @see com.ibm.cognos.aurora.qls.query.provider.connection.AbstractProviderConnection#closeImpl()
     */
    protected void closeImpl()
    {
        mApp.dispose();
    }

    /** PMTA application */
    private final IPMTAApplication mApp;
}
