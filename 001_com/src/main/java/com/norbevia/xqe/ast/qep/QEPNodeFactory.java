package com.norbevia.xqe.ast.qep;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;

public class QEPNodeFactory extends XQENodeFactory
{

    @Override
    public IXQEQueryNode componentCreateNode(int type)
    {
        switch (type)
        {
            case 901009:
                return new QEPSort();
            case 901010:
                return new QEPStore();
            case 901011:
                return new QEPScan();
            case 901012:
                return new QEPCrossJoin();
            case 901013:
                return new QEPNestedLoopsJoin();
            case 901014:
                return new QEPMergeJoin();
            case 901015:
                return new QEPHashJoin();
            case 901016:
                return new QEPCollect();
            case 901017:
                return new QEPDistribute();
            case 901018:
                return new QEPOrdering();
            case 901019:
                return new QEPOrderItem();
            case 901020:
                return new QEPGroupBy();
            case 901021:
                return new QEPHashGroupBy();
            case 901022:
                return new QEPStitchJoin();
            case 901023:
                return new QEPParameterMapper();
        }
        // Type ids that are not handled, including those inside the low-high range, produce null.
        return null;
    }

    @Override
    public int getLowNodeID()
    {
        // This is the lowest type id this factory serves; the high bound is far above the highest
        // id it can create.
        return 901009;
    }

    @Override
    public int getHighNodeID()
    {
        return 1001009;
    }

    @Override
    public IXQEQueryNode createNodeByName(String name)
    {
        IXQEQueryNode xNode = null;
        Integer type = QEPNodeTypeEnum.getTypeByName(name);
        if (type != null)
        {
            // Auto-unboxing requires a non-null type, which the check above ensures.
            xNode = componentCreateNode(type);
            if (xNode != null)
            {
                // An id, the environment and the node type are only set when the factory actually
                // created a node; otherwise null is returned.
                xNode.setNodeId(mIdGenerator.getNextID());
                xNode.setPlanningEnvironment(environment);
                xNode.saveNodeType(xNode.getType());
            }
        }
        return xNode;
    }
}
