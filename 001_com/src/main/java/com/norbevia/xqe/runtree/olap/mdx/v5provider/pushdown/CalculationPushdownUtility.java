package com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown;

import com.norbevia.xqe.bibushandler.datasource.ProviderCapabilites;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.util.AggregationUtils;

import java.util.HashSet;

public class CalculationPushdownUtility{

    //In Filter pushdown context, measure aggregation may be done at a level
    public static final String PARAM_AGGREGATELEVEL = "AggregateLevel" ; //$NON-NLS-1$ 
    
    //Size of the aggregated set
    public static final String PARAM_AGGREGATESETSIZE = "AggregateSetSize" ; //$NON-NLS-1$ 

    /*
    * Configure the pushdown manager with function and parameters needed to push  a  calculation context
     */
    static public boolean configurePushdown(final InterpreterContext interpreterContext, final Set aggregateSet,
        final int aggregateType)
        
    {
        // A null manager means query pushdown is off; the method then returns false without
        // cancelling anything.
        final PushdownManager pushdownManager = PushdownManager.getPushdownManager(interpreterContext);
        
        if (pushdownManager != null) //check if the query pushdown mechanism is enabled
        {
            //check if the datasource supports calculation in query pushdown
            if (isPushdownSupportedByDatasource(interpreterContext)) {
            
                //Check if the sets contain calculated members or null members
                if ( ! (aggregateSet.getTupleList().containsNullMembers() || 
                        aggregateSet.getTupleList().containsCalculatedMembers())) {
                    
                    // Cancel pushdown if the aggregate type of the measure is not supported
                    if (aggregateType != 0) {
                        pushdownManager.cancel(interpreterContext, "Aggregate type of the measure in context is not supported by filter pushdown."); //$NON-NLS-1$
                        return false;
                    }
                
                    HashSet<ILevel> aggregateLevel = AggregationUtils.getAggregateLevels(aggregateSet);
                    // Passed on as a long so large sets keep their size through the parameter map.
                    long aggregateSetSize = aggregateSet.size();
                
                    //Add the required pushdown function and parameters
                    pushdownManager.addPushdownFunction("Aggregate");
                    // Both parameters are keyed under the "Aggregate" function registered just
                    // above, so names must stay in step.
                    pushdownManager.setParameter("Aggregate", PARAM_AGGREGATELEVEL, aggregateLevel);
                    pushdownManager.setParameter("Aggregate", PARAM_AGGREGATESETSIZE, aggregateSetSize);                
                    return true;
                } else {
                    pushdownManager.cancel(interpreterContext, "Calculated Members in context are not supported by filter pushdown."); //$NON-NLS-1$
                    return false;
                }
            } else {
                // Reached when the data source does not allow calculations in filter pushdown.
                pushdownManager.cancel(interpreterContext, "Calculated Members in filte pushdown context are not supported."); //$NON-NLS-1$
                return false;
            }
        } else {
            return false;
        }
    }


    public static boolean isPushdownSupportedByDatasource(InterpreterContext interpreterContext)
    {
        IDataSource dataSource = interpreterContext.getXDataContext().getEnvironment().getDataSource();
        
        // Without a data source, pushdown is never allowed.
        if (dataSource == null)
        {
            return false;
        }
        
        boolean allowPushdown = false;
        
        String key = null;
        // ROLAP is tested before relational, so a source reporting both uses the "RO" provider
        // capabilities.
        if (dataSource.isROLAP())
        {
            key = "RO";
        } else if (dataSource.isRelational()) {
            key = "DMR";
        }

        if (key != null)
        {
            final IDataSourceCapabilities capabilities = ProviderCapabilites.getInstance().getOrAddProviderCapabilities(key);
            allowPushdown = capabilities.isSupported("pushdownCalculationsInFilterPushdownToRelational");
        }
        else
        {
            // Other sources read the flag from their own capabilities; a missing value defaults to
            // "false", and any case of "true" enables it.
            allowPushdown = dataSource.getCapabilities().getStringValue(
                "pushdownCalculationsInFilterPushdownToRelational", "false").equalsIgnoreCase("true");      //$NON-NLS-1$ $NON-NLS-2$
        }

        return allowPushdown;
    }
}
