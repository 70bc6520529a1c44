package com.norbevia.xqe.transformation.ma;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MAMetadataQuery;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Base for conversions to a V5 query set that apply only to startAt operators not nested in
 * another startAt.
 */
abstract public class WithSingleStartAt extends ConvertMAQuerytoV5Query {

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // do not proceed if the node is nested inside a startAt node;
        // only non-nested startAt operators pass this condition
        XQETrace mXQETrace = environment.getTrace();
        // Any startAt ancestor blocks the conversion, so only the outermost startAt is converted.
        IXQEQueryNode startAt[] = node.getAncestorsOfType(MANodeTypeEnum.MA_START_AT);
        if( startAt != null && startAt.length > 0 )
        {
            traceNodeCondition(false, "Multiple startAt nodes exist", mXQETrace);
            return false;
        }

        // The inherited conditions are checked only after the nesting test has passed.
        if( !super.passesNodeCondition(node, environment) ) {
            return false;
        }

        MAMetadataQuery maMetadataQuery =
            getMAMetadataQuery(node);

        // we only want to look at non-measure dimensions for MA v5 QuerySet
        MAMetadataItem mdi = maMetadataQuery.getReferencedMetaItem();
        // A missing referenced item, or the measures dimension, falls through to the failing trace
        // below.
        if (null != mdi && !mdi.isMeasuresDimension())
        {
            // not done for Essbase and SAP BW because they use a metadata
            // query to get to their members
            IModelDataSource queryDataSource = environment.getMADataSource();
            // Without an MA data source the provider check is skipped and the condition passes.
            if (queryDataSource != null)
            {
                if (DataSourceTypeEnum.isSAPBW(queryDataSource.getInterface())
                    || DataSourceTypeEnum.isEssbase(queryDataSource.getInterface()))
                {
                    traceNodeCondition(false, "The data provider uses a metadata query rather than MDX to get members.", mXQETrace);
                    return false;
                }
            }

            traceNodeCondition(true, "The MAMetadataQuery needs to be converted to a V5QuerySet.", mXQETrace);
            return true;
        }

        traceNodeCondition(false, "Not a member query.", mXQETrace);
        return false;
    }

}
