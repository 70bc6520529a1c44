/*
 * Decides whether an MA metadata query node is converted to a V5 query set, so that members are
 * fetched with MDX rather than a member metadata query. The node is rejected if it has any startAt
 * ancestor, if the inherited condition fails, or if its referenced meta item is missing or is the
 * measures dimension. It is then rejected if the bound data source's interface fetches members
 * through metadata queries. Each rejection records its reason with traceNodeCondition before
 * returning false.
 */
package com.norbevia.xqe.transformation.ma.convertMAQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MAMetadataQuery;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.ma.MAMetadataItem;

public abstract class WithSingleStartAt extends MAQuerytoV5Query {
    

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env) {

        XQETrace trace = env.getTrace();
        // A null or empty array means no startAt ancestor, and any ancestor of that type at all
        // rejects the node.
        IXQEQueryNode[] startAts = node.getAncestorsOfType(MANodeTypeEnum.MA_START_AT);
        if (startAts != null && startAts.length > 0) {
            traceNodeCondition(false, "Multiple startAt nodes exist", trace);
            return false;
        }

        // The inherited check runs only after the startAt check, so a node already rejected above
        // never reaches its tracing.
        if (!super.passesNodeCondition(node, env))
            return false;

        MAMetadataQuery maQuery = getMAMetadataQuery(node);
        MAMetadataItem metaItem = maQuery.getReferencedMetaItem();
        // A null meta item and a measures-dimension item are both treated as not being a member
        // query.
        if (null == metaItem || metaItem.isMeasuresDimension()) {

            traceNodeCondition(false, "Not a member query.", trace);
            return false;
        }

        IModelDataSource dataSource = env.getMADataSource();

        // With no MA data source bound, the provider checks are skipped and the node passes.
        if (null != dataSource) {
            String type = dataSource.getInterface();
            // SAP BW, Essbase and TMR use a member query
            if (DataSourceTypeEnum.isSAPBW(type) || DataSourceTypeEnum.isEssbase(type)
                    || DataSourceTypeEnum.isTMR(type)) {
                traceNodeCondition(false, "The data provider uses a metadata query rather than MDX to get members.",
                        trace);
                return false;
            }
            // TM1 passes only when the "v5.useLocalOLAP" capability is supported and the query is
            // not a member search.
            if (DataSourceTypeEnum.isTM1(type)) {
                // if TM1 and local olap is not supported, we have to use member query
                IDataSourceCapabilities capabilities = env.getCapabilities(type);
                if (!capabilities.isSupported("v5.useLocalOLAP")) {
                    traceNodeCondition(false, "LOLAP is not supported send Member Metadata queries to NGTM1.", trace);
                    return false;
                }
                if(maQuery.isMemberSearchMAQuery())
                {
                	traceNodeCondition(false, "TM1 member search uses a metadata query rather than MDX to get members.", trace);
                	return false;                	
                }
            }
        }

        traceNodeCondition(true, "The MAMetadataQuery needs to be converted to a V5QuerySet.", trace);
        return true;
    }
}
