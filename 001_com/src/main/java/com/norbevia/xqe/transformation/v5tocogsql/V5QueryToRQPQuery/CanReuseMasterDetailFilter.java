/*
 * Marks the master-detail filters of a detail query so that their comparisons use query reuse, but
 * only after passesNodeCondition has cleared a chain of checks on a detail filter list. The checks
 * run in this order: the query reuse switches, the query's parent being an RQPSql with no
 * relationalSubquery property, local cache, the master-detail optimization governor, at least one
 * flagged filter, and every flagged filter being projected. Each failed check writes a trace
 * message, and most also write an MDO log entry. apply then sets useQueryReuse on each filter's
 * comparison. Both methods rebuild the filter list through getMasterDetailFilters rather than
 * sharing state.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDetailFilterList;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPProjectionList;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSql;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.util.MDOLogger;
import com.norbevia.xqe.util.Governors;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

/**
 * Decides whether the master-detail filters of a detail query can use query reuse.
 * The filters are marked for reuse when query reuse and local cache are enabled,
 * master-detail optimization is not disabled, the query is referenced by a QRD
 * and every master-detail filter is projected.
 */
public class CanReuseMasterDetailFilter extends  RQPTransformation
{

    public CanReuseMasterDetailFilter()
    {
        this.mName = "Can detail query from a master-detail query be optimize?";
        // Runs in pass 15 and only on detail filter lists, so the cast in apply and
        // passesNodeCondition relies on this type setting.
        this.mPassNumbers       = new int[] {15};
        this.mTypes              = new int[] {RQPNodeTypeEnum.RQPDETAILFILTERLIST};
    }

    /**
     * Sets the "useQueryReuse" property on the comparison of each master-detail filter.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        RQPDetailFilterList filterList            = (RQPDetailFilterList)node;
        List<IXQEQueryNode> masterDetailFilters = getMasterDetailFilters(filterList);

        for (IXQEQueryNode filter : masterDetailFilters)
        {
            // The result is dereferenced without a null check, so each flagged filter must have a
            // comparison child; isMasterDetailFilterProjected makes the same assumption.
            IXQEQueryNode comparisonNode = filter.getFirstChildByType(V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP);
            comparisonNode.setPropertyValue("useQueryReuse", Boolean.TRUE);
        }
        // Logs the whole flagged list at once, after every comparison has been marked.
        MDOLogger.logMDOWillBeApplied(environment, masterDetailFilters );
    }


    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        RequestEnvironment requestEnv = environment.getRequestEnvironment();
        // Checked first, so no tree walking or governor lookup happens while the reuse switches
        // are off.
        if (!requestEnv.getQueryReuseManager().isQueryReuseEnabled())
        {
            traceQueryCondition(false, "Query reuse config switches are disabled.", trace );
            MDOLogger.logMDODisabledQueryReuseSwitchFalse(environment);
            return false;
        }

        RQPDetailFilterList filterList      = (RQPDetailFilterList)node;
        RQPQuery query                      = RQPNode.getRQPQuery(filterList);

        // The detail query sits directly under an RQPSql node; any other parent, or none, rejects
        // the list.
        IXQEQueryNode parent                = query.getParent();

        // master detail query will have sql as parent
        if (parent == null || parent.getType() != RQPNodeTypeEnum.RQPSQL)
        {
            traceQueryCondition(false,  "Applicable to only query referenced by QRD.", trace);
            return false;
        }

        RQPSql rqpSQL = (RQPSql)parent;
        // Any non-null relationalSubquery value rejects the query, whatever the value is.
        if (rqpSQL.getPropertyValue("relationalSubquery") != null)
        {
            traceQueryCondition(false,  "Applicable to only relational queries.", trace);
            return false;
        }
        if (!rqpSQL.getGovernors().isLocalCacheEnabled(environment))
        {
            traceQueryCondition(false,  "Applicable when localCache is ON.", trace);
            MDOLogger.logMDODisabledLocalCacheNo(environment,rqpSQL);
            return false;
        }

        if(rqpSQL.getGovernors().getMasterDetailOptimization().equals(Governors.MasterDetailOptimization.DISABLED))
        {
            traceQueryCondition(false,"masterDetailOptimization is DISABLED.",trace);
            return false;
        }

        List<IXQEQueryNode> masterDetailFilters = getMasterDetailFilters(filterList);
        // A list with no flagged filters is rejected, so apply is never reached with an empty
        // list.
        if (masterDetailFilters.size() == 0)
        {
            traceQueryCondition(false, "No master-detail filters to processed.", trace);
            MDOLogger.logMDODisabledNoDataItemToDataItemLink(environment, filterList);
            return false;
        }

        RQPProjectionList projectionList                    = query.getProjectionList();
        List<IXQEQueryNode> projectedMasterDetailFilters  = new ArrayList<IXQEQueryNode>();

        for (IXQEQueryNode filter : masterDetailFilters)
        {
            if (isMasterDetailFilterProjected(environment, projectionList, filter))
            {
                projectedMasterDetailFilters.add(filter);
            }
        }

        // Compares counts, so a single unprojected filter is enough to reject. For example, 3
        // flagged filters with 2 projected gives 3 > 2, which returns false.
        if (masterDetailFilters.size() > projectedMasterDetailFilters.size() )
        {
            traceQueryCondition(false,  "All master-detail filters must be projected.", trace);
            MDOLogger.logMDODisabledAllDataItemMustBeProjected(environment, masterDetailFilters);
            return false;
        }
        return true; // All conditions are met.
    }


    private List<IXQEQueryNode>  getMasterDetailFilters(RQPDetailFilterList rqpDetailFilterList)
    {
        List<IXQEQueryNode> filters     = new ArrayList<IXQEQueryNode>();
        List<IXQEQueryNode> children    = Arrays.asList(rqpDetailFilterList.getChildren());
        for (IXQEQueryNode child : children)
        {
            // Children without this flag, or with it null or false, are left out.
            if (child.getPropertyValue("masterDetailDFilter") == Boolean.TRUE)
            {
                filters.add (child);
            }
        }
        return filters;
    }

    private boolean isMasterDetailFilterProjected(PlanningEnvironment   environment,
                                                  RQPProjectionList     projectionList,
                                                  IXQEQueryNode         filter)
    {
        IXQEQueryNode comparisonNode            = filter.getFirstChildByType(V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP);
        // The bound parameter is the operand that comes from the master query; the other operand
        // is the detail item that must appear in the projection.
        IXQEQueryNode comparisonFirstChild      = comparisonNode.getFirstChildByType(V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER);
        int filterProjectedItemIndex            = 0;
        int comparisonFirstChildIndex           = comparisonNode.getPositionOfChild(comparisonFirstChild);
        // If the parameter is at position 0, the detail item is child 1; otherwise it is child 0.
        // For example, [param, item] gives index 1 and [item, param] gives index 0.
        if (comparisonFirstChildIndex == 0)
        {
            filterProjectedItemIndex = 1;
        }
        IXQEQueryNode filterProjectedItem       = comparisonNode.getChild(filterProjectedItemIndex);
        for (IXQEQueryNode projectionItem : projectionList.getChildren())
        {
            // Each projection item holds its expression as its first child, and that child is what
            // is matched against the detail operand.
            IXQEQueryNode expression = projectionItem.getChild(0);

            if (expression.isSameExpression(filterProjectedItem, false))
            {
                return true;
            }
        }
        // Reached only when no projection item matches, and it is logged once per unprojected
        // filter.
        MDOLogger.logDetailDataItemNotProjected(environment, comparisonNode);
        return false;
    }
}
