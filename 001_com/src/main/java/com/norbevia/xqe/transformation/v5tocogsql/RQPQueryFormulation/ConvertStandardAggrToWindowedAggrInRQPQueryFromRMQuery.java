package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPGroupByList;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPProjectionList;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.sql.SQLAggregate;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLPartition;
import com.norbevia.xqe.ast.sql.SQLWindow;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

import java.util.ArrayList;
import java.util.List;

/**
 * This transformation convert standard aggregates to windowed aggregates under an RQPQuery
 * which is created from a RMQuery node. And the RQPQuery contains a group by list node.
 */
public class ConvertStandardAggrToWindowedAggrInRQPQueryFromRMQuery extends RQPTransformation {

	public ConvertStandardAggrToWindowedAggrInRQPQueryFromRMQuery() {
		mName = "Convert standard aggregates to windowed aggregates in RQPQuery from RMQuery";
		mPassNumbers = new int[] { 20 };
		mTypes = new int[] { RQPNodeTypeEnum.RQPQUERY };
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	public void apply(IXQEQueryNode n, PlanningEnvironment env) {
		// Only called after passesNodeCondition accepted the node, so the node is an RQPQuery
		// built from an RMQuery that has a group by list.
		RQPQuery queryNode = (RQPQuery) n;
		RQPProjectionList projList = queryNode.getProjectionList();
		// The aggregates are gathered again here rather than reused from validation, so this list
		// can include aggregates nested inside other aggregates.
		List<IXQEQueryNode> aggrs = projList.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLAGGREGATE, false);
		List<IXQEQueryNode> windowedAggrs = new ArrayList<IXQEQueryNode>();
		List<IXQEQueryNode> standardAggrs = new ArrayList<IXQEQueryNode>();
		for (IXQEQueryNode aggr : aggrs) {
			if (((SQLAggregate) aggr).isWindowedAggregate())
				windowedAggrs.add(aggr);
			else {
				if (isStandardAggregate(((SQLAggregate)aggr).getSubType()))
					standardAggrs.add(aggr);
			}
		}
		IXQEQueryNode[] groupingItems = queryNode.getGroupingItems();
		IXQENodeFactory nodeFactory = env.getNodeFactory();
		for (IXQEQueryNode standardAggr : standardAggrs) {
			SQLAggregate sa = (SQLAggregate) standardAggr;
			// An aggregate that has another aggregate above it stays a standard aggregate, and
			// only the outermost ones get a window.
			IXQEQueryNode parent = sa.getAncestorOfType(SQLNodeTypeEnum.SQLAGGREGATE);
			if (parent != null) { // only top level aggregate need to be converted
				continue;
			} else {
				// With no grouping items the window gets no partition, so the windowed aggregate
				// covers all rows, like an ungrouped aggregate.
				SQLWindow window = sa.createOrGetWindow(nodeFactory);				
				if (groupingItems.length > 0) {
					SQLPartition partition = window.createOrGetPartition(nodeFactory);
					for (int m = 0; m < groupingItems.length; m++) {
						// Each grouping item is deep copied so that the partition never shares
						// nodes with the group by list.
						partition.addChild(nodeFactory.deepCopyNode(groupingItems[m]));
					}		
				}
			}
		}		
	}

    /**
     * Returns true if the aggregate operator type is a standard aggregate operator as in SQL
     * @param aggregateSubtype
     * @return <code>true</code> if the aggregate is a standard aggregate
     */
    public boolean isStandardAggregate(SQLAggregate.SubType aggregateSubtype) {
        // Any subtype not listed here is left as it is by this transformation, even when it is not
        // windowed.
        switch (aggregateSubtype) {
            case SUM:
            case COUNT:
            case AVG:
            case MIN:
            case MAX:
            case STDDEV_SAMP:
            case VAR_SAMP:
                return true;
            default:
                return false;
        }
    }
	
	/**
	 * Function: validate node to decide 
	 * 1: if the node needs to be converted
	 * 2: if the node can be converted (no nested aggregates). 
	 * @param n IXQEQueryNode
	 * @return false: node can not be converted, or does not need to be converted; true needs to be converted
	 */
	private boolean validateConvertStandardAggrToWindowedAggr(IXQEQueryNode n) {
		RQPQuery queryNode = (RQPQuery) n;
		RQPProjectionList projList = queryNode.getProjectionList();
		RQPGroupByList groupByList = queryNode.getGroupByList();
		List<IXQEQueryNode> aggrs = projList.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLAGGREGATE, false);
		List<IXQEQueryNode> windowedAggrs = new ArrayList<IXQEQueryNode>();
		List<IXQEQueryNode> standardAggrs = new ArrayList<IXQEQueryNode>();
		for (IXQEQueryNode aggr : aggrs) {
			if (((SQLAggregate) aggr).isWindowedAggregate())
				windowedAggrs.add(aggr);
			else {
				if (isStandardAggregate(((SQLAggregate)aggr).getSubType()))
					standardAggrs.add(aggr);
			}
		}
		// Conversion needs both kinds present, because a query with only standard or only windowed
		// aggregates is left unchanged.
		if (standardAggrs.size() != 0 && windowedAggrs.size() != 0) {
			boolean windowedAggrInGroupBy = false;
			// check whether every windowed aggregate is in the group by list
			for (IXQEQueryNode windowedAggr : windowedAggrs) {
				windowedAggrInGroupBy = false;
				SQLAggregate wa = (SQLAggregate)windowedAggr;
				// The windowed aggregate is matched to the group by list through its enclosing
				// data item, not the aggregate itself.
				RQPDataItem rqpDataItem = (RQPDataItem) wa.getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);
				for (IXQEQueryNode groupby : groupByList.getChildren()) {
					if (groupby.isSameExpression(rqpDataItem, false)) {
						windowedAggrInGroupBy = true;
						break;
					}
				}
				if (!windowedAggrInGroupBy)
					break; // windowed aggregate not in group by, break outside loop	
			}
			// When every windowed aggregate has a matching group by entry, the grouping already
			// holds them and the query is not converted.
			if (windowedAggrInGroupBy)
				return false; //can not be converted
			
			//check nested aggr in windowed aggr
			boolean stdAggrUnderWindowedAggr = false;
			for (IXQEQueryNode windowedAggr : windowedAggrs) {
				stdAggrUnderWindowedAggr = false;
				SQLAggregate wa = (SQLAggregate) windowedAggr;
				// A windowed aggregate whose first operand is one of the standard aggregates
				// depends on that grouped result, so converting it would change the meaning.
				IXQEQueryNode waFirstChild = wa.getChild(0);
				if (waFirstChild instanceof SQLAggregate) {
					for (IXQEQueryNode standardAggr : standardAggrs) {
						SQLAggregate sa = (SQLAggregate) standardAggr;
						if (waFirstChild != null && waFirstChild.isSameExpression(sa, false)) {
							stdAggrUnderWindowedAggr = true;
							break;
						}
					}
					if (stdAggrUnderWindowedAggr == true)
						return false; // aggr used in windowed aggr, can not be converted
					if (stdAggrUnderWindowedAggr == false) {
						break; // nested aggr matches no standard aggr, break outside loop		
					}
				}
			}
			if (stdAggrUnderWindowedAggr == true)
				return false; // aggr used in windowed aggr, can not be converted
			
			return true;
		} else {
			return false; // no windowed or no standard aggr, no need to convert
		}
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	public boolean passesNodeCondition(IXQEQueryNode n, PlanningEnvironment env) {
		XQETrace xqeTrace = env.getTrace();
		RQPQuery q = (RQPQuery)n;
		if (!q.isAsViewModelQuery()) {
			traceNodeCondition(false, "This RQPQuery is not created from RMQuery", xqeTrace);
			return false; // Only the RQPQuery that created from RMQuery need be transformed
		}
		// The check uses n's direct children only, so a group by list nested deeper does not
		// count.
		IXQEQueryNode groupByList = n.getFirstChildByType(RQPNodeTypeEnum.RQPGROUPBYLIST);
		if (groupByList == null) {   
			return false; // no group by list, do not convert, no trace, the reason is obvious.
		}
		
		// validate (can it be converted or it need to be converted)
		if (validateConvertStandardAggrToWindowedAggr(n) == false) {
			traceNodeCondition(true, "This RQPQuery created from RMQuery does not need to convert starndard aggregate to windowed aggregate", xqeTrace);
			return false;
		} else {
			traceNodeCondition(true, "This RQPQuery created from RMQuery needs to convert starndard aggregate to windowed aggregate", xqeTrace);
			return true; //Need to convert	
		}
	}

}
