package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.qep.QEPCollect;
import com.norbevia.xqe.ast.qep.QEPDistribute;
import com.norbevia.xqe.ast.qep.QEPJoin;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLPartition;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.resultsets.tabular.Join;
import com.norbevia.xqe.resultsets.tabular.Relation;
import com.norbevia.xqe.runtree.relational.XDistribute;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.optimization.util.Planner;

import java.util.List;

/**
 * Rewrite a binary join into a pair of QEPDistribute -> QEPCollect operators.
 * Each QEPDistribute operator hash partitions one join input on its join keys. 
 */
public class CreateParallelJoinPlan extends RQETransformation {
    
    /**
     * Constructor.
     */
    public CreateParallelJoinPlan() {
        mName        = "Create parallel join plan.";
        mPassNumbers = new int[] {8};
        // Applies only to merge joins (901014).
        mTypes       = new int[] {QEPNodeTypeEnum.QEPMERGEJOIN};
    }

    /**
     * Inserts a COLLECT operator above the join and a hash partitioning
     * DISTRIBUTE operator above each of its two inputs. The left input is
     * partitioned on the left join columns, the right input on the right
     * join columns.
     * 
     * @param aNode         the node to transform
     * @param aContext      transformation context
     */
    @Override
    public void apply(IXQEQueryNode           aNode, 
                      IPlanningEnvironment    aContext) {
        XQENodeFactory    nFactory    = aContext.getNodeFactory();
        Planner           planner     = new Planner(aContext);
        XQEConfiguration  config      = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        int               dop         = config.getMaxDop();
        QEPCollect        collect     = (QEPCollect) planner.createPlan(QEPNodeTypeEnum.QEPCOLLECT);
        
        // The collect sits above the join and merges the output of all partitions.
        aNode.insertParent(collect);
        collect.setDop(dop);
        
        // Index 0 holds the keys of the left input and index 1 those of the right, matching child
        // positions 0 and 1 of the join.
        SQLPartition [] part  = new SQLPartition[2];
        
        for (int i = 0; i < 2; i++) {
            part[i] = (SQLPartition) nFactory.createNode(SQLNodeTypeEnum.SQLPARTITION);
        }
        
        List<Join>  list  = ((QEPJoin) aNode).getJoins();
        
        // The key lists keep the order of the join relations, so key k on the left pairs with key
        // k on the right, and both sides hash alike.
        for (Join j : list) {
            Relation  lRel  = j.getLeftJoin();
            Relation  rRel  = j.getRightJoin();
            SQLFid    fid   = (SQLFid) nFactory.createNode(SQLNodeTypeEnum.SQLFID);

            fid.setVirtualColumnNo(lRel.getColumnNo());
            part[0].addChild(fid);
            fid = (SQLFid) nFactory.createNode(SQLNodeTypeEnum.SQLFID);
            fid.setVirtualColumnNo(rRel.getColumnNo());
            part[1].addChild(fid);
        }
        for (int i = 0; i < 2; i++) {
            QEPDistribute dist = (QEPDistribute) planner.createPlan(QEPNodeTypeEnum.QEPDISTRIBUTE);
            
            dist.setDop(dop);
            dist.setPartitioningType(XDistribute.PartitioningType.HASH);
            aNode.getChild(i).insertParent(dist);
            // Each distribute receives its own copy of the key list.
            dist.addChild(nFactory.deepCopyNode(part[i]));
        }
    }

    /**
     * Process the node constraints.
     *
     * @param aNode the candidate node
     * @param aContext transformation environment
     * @return the eligibility status of the node under investigation
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode        aNode, 
                                       IPlanningEnvironment aContext) {
        XQETrace          trace   = aContext.getTrace();
        XQEConfiguration  config  = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        
        // A join already under a collect is not rewritten again.
        boolean status = (aNode.getParent().getType() != QEPNodeTypeEnum.QEPCOLLECT) &&
                         config.isParallelismEnabled() && (config.getMaxDop() > 1);

        if (status) {
            traceQueryCondition(status, "A parallel join plan can be created.", trace);
        } else {
            traceQueryCondition(status, "A parallel join plan cannot be created.", trace);
        }

        return status;
    }

}
