package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.qep.QEPCollect;
import com.norbevia.xqe.ast.qep.QEPDistribute;
import com.norbevia.xqe.ast.qep.QEPGroupBy;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLGroupByList;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.relational.XDistribute;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.optimization.util.Planner;

/**
 * Parallel group by plans are implemented by inserting DISTRIBUTE
 * operators under a GROUP BY operator. Rows from all producers are collected
 * by a COLLECT operator.
 */
public class CreateParallelGroupByPlan extends RQETransformation {
    /**
     * Constructor.
     */
    public CreateParallelGroupByPlan() {
        mName        = "Create a parallel group by plan.";
        // Runs in pass 8, the same pass as the parallel join plan.
        mPassNumbers = new int[] {8};
        mTypes       = new int[] {QEPNodeTypeEnum.QEPGROUPBY};
    }
    
    
    /**
     * Inserts a COLLECT operator above the group by node and a range
     * partitioning DISTRIBUTE operator, keyed by a copy of the group by list,
     * above its input.
     * 
     * @param aNode         the node to transform
     * @param aContext      transformation context
     */
    @Override
    public void apply(IXQEQueryNode aNode, IPlanningEnvironment aContext) {
        XQENodeFactory    nFactory    = aContext.getNodeFactory();
        Planner           planner     = new Planner(aContext);
        SQLGroupByList    aggList     = ((QEPGroupBy) aNode).getGroupByList();
        XQEConfiguration  config      = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        // The maximum degree of parallelism from the configuration sets both the number of
        // producers and the number of consumers.
        int               dop         = config.getMaxDop();
        QEPCollect        collect     = (QEPCollect) planner.createPlan(QEPNodeTypeEnum.QEPCOLLECT);
        
        
        collect.setDop(dop);
        // The collect goes above the group by so it gathers the rows from all partitions.
        aNode.insertParent(collect);
        
        QEPDistribute       dist      = (QEPDistribute) planner.createPlan(QEPNodeTypeEnum.QEPDISTRIBUTE);
        
        dist.setDop(dop);
        dist.setPartitioningType(XDistribute.PartitioningType.RANGE);
        // The distribute goes between the group by and its input, so each partition groups only
        // its own rows.
        aNode.getChild(0).insertParent(dist);
        // Range partitioning is keyed by the group by columns, so rows with equal keys reach the
        // same partition. A copy is used because the group by list stays under the group by node.
        dist.addChild(nFactory.deepCopyNode(aggList));
    }

    /**
     * Process the node constraints.
     *
     * @param aNode the candidate node
     * @param aContext transformation environment
     * @return the eligibility status of the node under investigation
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode           aNode, 
                                       IPlanningEnvironment    aContext) {
        boolean           status;
        XQETrace          trace   = aContext.getTrace();
        XQEConfiguration  config  = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
       
        // A node whose parent is already a collect has been rewritten before; this check keeps the
        // transformation from applying twice.
        status = (aNode.getParent().getType() != QEPNodeTypeEnum.QEPCOLLECT);
        
        if (status) {
            SQLGroupByList   aggList    = ((QEPGroupBy) aNode).getGroupByList();

            // An empty or absent group by list has no key to partition on; parallelism also needs
            // a degree above 1.
            status = (aggList != null) && (aggList.getNumberChildren() > 0) &&
                      config.isParallelismEnabled() && (config.getMaxDop() > 1);
        }
        
        if (status) {
            traceQueryCondition(status, "A parallel group by plan can be created.", trace);
        } else {
            traceQueryCondition(status, "A parallel group by plan cannot be created.", trace);
        }
        
        return status;
    }    
}
