/*
 * A summary-function node of the aggregate kind that also keeps a set of intersecting measures and
 * the rollup aggregate to use for them. Both are stored in the node's property map.
 * isValidPlannedQuery does no checks and always returns the node id.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.v5Exp.V5RollupAggregateEnum;

import java.util.HashSet;
import java.util.Set;

public final class CogMDXAggregate extends MDXSummaryFunction
{

    public static final String PROP_INTERSECTING_MEASURES = "intersectingMeasures";
    public static final String PROP_INTERSECTING_MEASURE_ROLLUP_AGGREGATE =
        "intersectingMeasureRollupAggregate";

    @Override
    public int getType()
    {
        return OLAPNodeTypeEnum.COGMDX_AGGREGATE;
    }

    @Override
    public boolean isOfCategory(int category)
    {
        if (category == OLAPNodeTypeEnum.COGMDX_AGGREGATE)
        {
            return true;
        }
        return super.isOfCategory(category);
    }

    @Override
    public int isValidPlannedQuery()
    {
        int status = getId();

        return status;
    }

    @Override
    public void setIntersectingMeasures(Set<AbstractMDXMember> intersectingMeasures)
    {
        setPropertyValue(PROP_INTERSECTING_MEASURES, intersectingMeasures);
    }

    public void setIntersectingMeasureRollupAggregate(V5RollupAggregateEnum rollupAggregate)
    {
        setPropertyValue(PROP_INTERSECTING_MEASURE_ROLLUP_AGGREGATE, rollupAggregate);
    }

    public V5RollupAggregateEnum getIntersectingMeasureRollupAggregate()
    {
        return (V5RollupAggregateEnum) getPropertyValue(PROP_INTERSECTING_MEASURE_ROLLUP_AGGREGATE);
    }

    @Override
    public Set<AbstractMDXMember> getIntersectingMeasures()
    {
        // When no set was stored, this returns a fresh empty HashSet that is not stored. Items
        // added to it are lost unless it is passed back through setIntersectingMeasures.
        Set<AbstractMDXMember> intersectingMeasures =
            (Set<AbstractMDXMember>) getPropertyValue(PROP_INTERSECTING_MEASURES);
        if (intersectingMeasures == null)
        {
            intersectingMeasures = new HashSet<AbstractMDXMember>();
        }
        return intersectingMeasures;
    }

}
