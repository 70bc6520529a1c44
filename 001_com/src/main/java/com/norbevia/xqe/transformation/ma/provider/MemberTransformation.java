/*
 * Narrows provider transformations to MA member queries that a native Java OLAP provider should
 * answer with a member metadata query. passesNodeCondition first applies the data source interface
 * filter from ProviderTransformation. It then requires an MA query flagged for V5 generation or
 * tied to SAP variables. TM1 is settled by its capabilities; other types must be OLAP providers
 * that are not the MDDS provider. The two helpers pick the member collection for a node and
 * resolve the execution data source type that subclasses test against.
 */
package com.norbevia.xqe.transformation.ma.provider;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MAMetadataQuery;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ast.maExp.MACollection;
import com.norbevia.xqe.ast.maExp.MASimpleNode;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.providers.ProviderCategoryEnum;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.olap.IOLAPDataProvider;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

public abstract class MemberTransformation extends ProviderTransformation {

    public MemberTransformation() {
        // Only data sources whose interface equals one of these five codes exactly pass the
        // inherited check.
        super(new String[] {"BW","DO","EB","TM","TMR"});
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env) {

        XQETrace trace = env.getTrace();
        if (!super.passesNodeCondition(node, env))
            return false;

        MAMetadataQuery maQuery = ((MASimpleNode) node).getMAMetadataQuery();
        if (maQuery == null) {
         
            traceNodeCondition(false, "MAMetadataQuery is null so not a member query.", trace);
            return false;
        }

        // The query continues if any one of the three flags holds; only when all are false is it
        // rejected.
        if (!maQuery.getGenerateV5() && !maQuery.isSAPVariableMAQuery() && !maQuery.isSAPVariableMemberOperator()) {
            traceNodeCondition(false, "GenerateV5 is false.", trace);
            return false;
        }

        // This type comes from the execution environment's data source for the model, not from the
        // model interface the base class compared.
        String type = getMADatasourceType(env);


        // For TM1 use a member query unless local OLAP is supported and the query
        // is not a member search; in that case MDX is used to get the members.
        if(DataSourceTypeEnum.isTM1(type))
        {
        	IDataSourceCapabilities capabilities = env.getCapabilities(type);
        	if(!capabilities.isSupported("v5.useLocalOLAP"))
        	{ return true;}
        	if(maQuery.isMemberSearchMAQuery())
        	{
        		return true;
        	}
        	traceNodeCondition(false, "Use MDX for this TM1 Metadata query.", trace);
        	return false;
        }
        ProviderManager.ProviderInfo providerInfo = ProviderManager.getInstance().getProviderInfo(type);

        // Non-OLAP provider categories are rejected outright; OLAP providers are then screened by
        // implementation class.
        if (providerInfo.getProviderCategory() == ProviderCategoryEnum.OLAP) {

            IOLAPDataProvider provider = ProviderManager.getInstance().getOLAPProvider(type);
            // Matched by class-name suffix, so any provider class whose name ends in
            // MDDSDataProvider is excluded.
            if (provider.getClass().getName().endsWith("MDDSDataProvider")) {
                traceNodeCondition(false, "The provider type is MDDS using the C++ OPTSDK this transformation only applies to native Java providers.", trace);
                return false;
            }
        } else {

            traceNodeCondition(false, "The provider type is not OLAP type.", trace);
            return false;
        }

        return true;
    }

    /**
     * Return the MACollection used in member query.
     * 
     * @return
     */
    public MACollection getMAMemberCollection(IXQEQueryNode node, MAMetadataQuery maMetadataQuery) {

        // A collection node is its own member collection; for other nodes, such as constraints,
        // the query's collection is used.
        MACollection memberCollection = null;
        if (node.getType() == MANodeTypeEnum.MA_COLLECTION)
            memberCollection = (MACollection) node;
        else
            memberCollection = maMetadataQuery.getMemberCollection();
        return memberCollection;
    }

    public String getMADatasourceType(PlanningEnvironment env) {

        // Requires a bound MA data source and an execution data source registered under that model
        // data source's name.
        ExecutionEnvironment execEnv = env.getExecutionEnvironment();
        IModelDataSource modelDS = env.getMADataSource();
        String name = modelDS.getName();
        return execEnv.getDataSourceByModelName(name).getType();
    }

}
