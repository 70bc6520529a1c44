package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RMSqlAsView;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.provider.IMetadataConnection;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.MetadataConnectionContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.util.IParameterMaps;
import com.norbevia.xqe.util.QueryReuseManager;
import com.norbevia.xqemoser.MoserMetadataConnection;
import com.norbevia.xqemoser.MoserModule;
import com.norbevia.xqemoser.MoserQuerySubject;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * This transformation is used to evaluate the whether localCache is enabled or not for a particular module.
 * 
 */
public class EvaluateModuleLocalCache extends RQPTransformation
{
    private static final String TRUE = "true";
    private static final String FALSE = "false";

    public EvaluateModuleLocalCache()
    {
        // Define the node to process
        mName = "EvaluateModuleLocalCache";
        // Transformation will be triggered in this pass
        mPassNumbers = new int[] { 106 };
        // Transformation is triggered by these nodes
        mTypes = new int[] { RQPNodeTypeEnum.RQPQUERY };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment pEnvironment)
    {
        // The marker is set before any early return, so this top query is never evaluated twice,
        // and the parent's check of a subquery's status sees it as done.
        node.setPropertyValue("evaluateModuleLocalCache", TRUE);
        // passesNodeCondition returns false unless the metadata connection is a
        // MoserMetadataConnection, which makes this cast valid.
        MoserMetadataConnection moserConnection = (MoserMetadataConnection)pEnvironment.getMetadataConnection();

        HashSet<String> l_localCacheValues = new HashSet<String>();
        boolean isMoser = false;
        boolean isPARQUET = false;
        boolean isFM = false;

        // List of dataCacheExpirys which includes the Datasource and Package level
        ArrayList<String> dataCacheExpirys = new ArrayList<String>();

        // List of query subject dataCacheExpirys
        ArrayList<String> qsDataCacheExpirys = new ArrayList<String>();

        // Check if SqlAsView exists. If SqlAsView doesn't exist,
        // the query drills through
        // the query subject. If it is case, take the local cache
        // of that sub-query.
        IXQEQueryNode[] sqlAsViews = node.getDescendantsOfType(RQPNodeTypeEnum.RMSQLASVIEW, false);
        // A query without SqlAsView nodes gets its setting from the subquery it refers to. If
        // there is no such subquery, nothing is set at all.
        if (sqlAsViews.length == 0)
        {
            RQPQuery rqpQuery = (RQPQuery)node;
            RQPQuery subquery = getRQPSubquery(rqpQuery, pEnvironment);
            if (subquery != null)
            {
                String localCache = subquery.getGovernors().getLocalCache().toString();
                node.getGovernors().setLocalCache(localCache);
            }
            return;
        }

        for (IXQEQueryNode current : sqlAsViews)
        {
            // For each SqlAsView, collect the data cache expiry values of its
            // query subject and of its module or package.

            RMSqlAsView view = (RMSqlAsView)current;
            // check if it is moser package
            boolean isPARQUET_DS = false;
            IQuerySubject qs = view.getQuerySubject();
            if (qs instanceof MoserQuerySubject)
            {

                MoserQuerySubject qsImpl = (MoserQuerySubject)qs;

                IModelDataSource ds = qsImpl.getParentDataSource();
                if (ds != null)
                {
                    String dsInterface = ds.getInterface();

                    // Any other interface of the parent data source, or no data source at all,
                    // counts as a Moser source instead of PARQUET.
                    isPARQUET_DS = dsInterface.equals("PARQUET") || dsInterface.equals("FLINT");
                }

                // Note if either we have a Moser JDBC package to consider,
                // or one or more data sources are of type PARQUET
                if (isPARQUET_DS)
                {
                    isPARQUET = true;
                }
                else
                {
                    isMoser = true;
                }
                // check if query subject kind of query
                String qsDataCacheExpiry = qs.getQuerySubjectDataCacheExpiry();

                // An "automatic" expiry, in any letter case, is not recorded as a query subject
                // expiry.
                if ((qsDataCacheExpiry != null) && (!qsDataCacheExpiry.equalsIgnoreCase("automatic")))
                {
                    qsDataCacheExpirys.add(qsDataCacheExpiry);
                }

                MoserModule moserModule = qsImpl.getParentModule();
                String daataCacheModuleExpiry = moserModule.getDataCacheExpiry();
                if (daataCacheModuleExpiry != null)
                {
                    dataCacheExpirys.add(daataCacheModuleExpiry);

                }
            }
            else
            {
                isFM = true;
                MetadataConnection connection = qs.getConnection();
                String packageDataCacheExpiry = moserConnection.getPackageDataCacheExpiry(connection);

                // If there is no dataCacheExpiry defined, we need to check the Advance
                // setting in package if localcache is enabled or not.
                if (packageDataCacheExpiry == null)
                {
                    // Read localCache from the "_governor" parameter map;
                    // if it is not specified, local cache counts as enabled.
                    IParameterMaps pMaps = connection.getParameterMapsModel();
                    // A missing localCache entry counts as enabled, and values are lower-cased, so
                    // "FALSE" in the parameter map still matches FALSE.
                    String modelLocalCache = pMaps.get("_governor", "localCache");
                    if (modelLocalCache == null)
                    {
                        l_localCacheValues.add(TRUE);
                    }
                    else
                    {
                        l_localCacheValues.add(modelLocalCache.toLowerCase());
                    }

                }
                else
                {
                    dataCacheExpirys.add(packageDataCacheExpiry);
                }
            }
        }

        boolean dashboard_context = node.getGovernors().isDashboardContext().booleanValue();
        boolean customer_specified_in_queryhint = node.getGovernors().isLocalCacheSpecifiedInQueryHint().booleanValue();

        // The name is misleading: it is true when only non-Moser (FM) query subjects were found.
        boolean isPARQUET_only = isPARQUET && !isMoser && !isFM;
        // Despite its name, this flag is true when only FM query subjects were found.
        boolean isMoser_only = isFM && !isMoser && !isPARQUET;

        // If data cache expiries were found, use them as module expiries
        // unless an FM package has local cache disabled.
        if (!dataCacheExpirys.isEmpty())
        {

            // An explicit disable in one FM package overrides every expiry found, and the expiries
            // are then not set as module expiries.
            if (l_localCacheValues.contains(FALSE))
            {
                String message =
                    "LocalCache is disabled in one of the FM packages included in the module. ";
                addQRMTraceLog(
                    pEnvironment,
                    XQEMessageKeys.RUS_ReuseDisabledModel,
                    ((RQPQuery)node).getName(),
                    message);
                node.getGovernors().setLocalCache(FALSE);
            }
            else
            {
                node.getGovernors().setModuleExpiries(dataCacheExpirys);
            }

        }
        else
        {

            // For PARQUET case, we have to disable local cache
            IMessageKey.Param1 key = null;
            String message = null;
            String localCache = null;
            if (isPARQUET_only)
            {
                localCache = FALSE;
                key = XQEMessageKeys.RUS_ReuseDisabledLocal;
                message =
                    "LocalCache is disabled when consuming local data. ";
            }
            else
            {
                // Local cache is enabled by default. Unless the query hint specifies it,
                // it is disabled if an FM package disables it or, when not only FM
                // packages are used, for a dashboard.
                localCache = TRUE;
                key = XQEMessageKeys.RUS_ReuseEnabled;

                // A localCache setting given in the query hint keeps local cache enabled here. The
                // checks for an FM-only model, dashboard use and an FM package that disables it
                // then do not apply.
                if (!customer_specified_in_queryhint)
                {
                    if (isMoser_only)
                    {
                        if (l_localCacheValues.contains(FALSE))
                        {
                            localCache = FALSE;
                            key = XQEMessageKeys.RUS_ReuseDisabledModel;
                            message = "LocalCache is disabled in the model.";
                        }
                    }
                    else if (dashboard_context)
                    {
                        localCache = FALSE;
                        key = XQEMessageKeys.RUS_ReuseDisabledDashboard;
                        message = "LocalCache is disabled when executing a dashboard.";
                    }
                    else if (l_localCacheValues.contains(FALSE))
                    {
                        localCache = FALSE;
                        key = XQEMessageKeys.RUS_ReuseDisabledModel;
                        message = "LocalCache is disabled in one of the FM packages included in the module.";
                    }
                }
            }

            String queryName = ((RQPQuery)node).getName();
            // When message is null only the reuse message is added; the trace log line is skipped.
            addQRMTraceLog(pEnvironment, key, queryName, message);
            node.getGovernors().setLocalCache(localCache);
        }

        // Query subject expiries are set in every branch that reaches here, even when local cache
        // was just disabled.
        if (!qsDataCacheExpirys.isEmpty())
        {
            node.getGovernors().setQuerySubjectExpiries(qsDataCacheExpirys);
        }

    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode pNode, PlanningEnvironment pPlanningEnvironment)
    {
        if (!super.passesNodeCondition(pNode, pPlanningEnvironment))
            return false;

        // Should be for Top query.
        RQPQuery query = (RQPQuery)pNode;
        // Only the root query is evaluated; subqueries take their setting through it.
        if (query.getRootRQPQuery() != query)
            return false;

        // Check the status block, only applies once
        if (query.getPropertyValue("evaluateModuleLocalCache") != null)
            return false;

        // If dataCacheExpiry governor is specified, we respect the values specified
        // there and further processing is not required.
        if (pNode.getGovernors().isDataCacheExpiryEnabled())
        {
            return false;
        }

        // Go down one level and see if we have to do this transformation
        RQPQuery rqpParent = getRQPSubquery(query, pPlanningEnvironment);

        // Processing waits until the referenced subquery has been evaluated, which the bottom-up
        // order of the passes depends on.
        if (rqpParent != null)
        {
            Object status = rqpParent.getPropertyValue("evaluateModuleLocalCache");
            if (status == null)
                return false;
        }

        // Push the metadata connection context of the query if needed
        MetadataConnectionContext fed_context_ref = null;
        V5Query query_ref = query.getRefV5Query();

        try
        {
            if (pPlanningEnvironment.isMultiModelForQueryEnabled())
            {
                // The pushed context is closed in the finally block, so every early return
                // restores the previous context.
                fed_context_ref = pPlanningEnvironment.pushMetadataConnectionContext(query_ref);
            }

            // Check if Moser package. If not, then early exit.
            IMetadataConnection connection = pPlanningEnvironment.getMetadataConnection();
            if (!(connection instanceof MoserMetadataConnection))
                return false;

            
            // If the localCache governor is a query hint, it takes first preference
            // so early exit.
            if (query.getGovernors().isLocalCacheSpecifiedInQueryHint().booleanValue() )
            {

                // With a query hint, the transformation runs only when the hint leaves local cache
                // enabled.
                boolean localCacheEnabled = pNode.getGovernors().isLocalCacheEnabled(pPlanningEnvironment);
                return localCacheEnabled;
            }

            return true;
        }
        finally
        {
            if (fed_context_ref != null)
            {
                fed_context_ref.close();
            }

        }
    }

    private void addQRMTraceLog(PlanningEnvironment pEnvironment,IMessageKey.Param1 key,String queryName,String reason)
    {
        // Set up to get messages for nags and/or traces
        QueryReuseManager qrm = (QueryReuseManager)pEnvironment.getRequestEnvironment().getQueryReuseManager();

        // Messages are checked only when a reason is given, and only the reason is written to the
        // log. The message is added only at a maximum severity level of 2 or more.
        if (reason != null && qrm.loggingEnabled())
        {
            qrm.logToXQELog(
                LogLevel.TRACE,
                "REPORT="
                    + pEnvironment.getRequestEnvironment().getReportName()
                    + " QUERY= "
                    + queryName
                    + " is not reused due to "
                    + reason);
        }

        // add nag
        if (pEnvironment.getRequestEnvironment().getMaxSeverityLevel() >= ResponseMessage.SEVERITY_KEY_TRANSF_INT)
        {
            String msg = XQEMessages.getMessage(key, XQEMessages.getCurrProductLocale(), queryName);
            pEnvironment.getExecutionEnvironment().addReuseNag(msg);
        }
    }

    private RQPQuery getRQPSubquery(RQPQuery rqpParent, PlanningEnvironment pPlanningEnvironment)
    {
        // Only a query without SqlAsView refers to a subquery
        IXQEQueryNode sqlAsViews = rqpParent.getFirstDescendantOfTypeOrdered(RQPNodeTypeEnum.RMSQLASVIEW, false);

        // A query containing an SqlAsView is never treated as referring to a subquery, so null is
        // returned.
        if (sqlAsViews == null)
        {
            V5Query v5query = rqpParent.getRefV5Query();
            String subquery = v5query.getV5Source().getQueryRef();

            if (subquery != null)
            {
                return RQPUtilities.getRQPQueryForV5Query(subquery, pPlanningEnvironment);
            }

        }
        return null;
    }

}
