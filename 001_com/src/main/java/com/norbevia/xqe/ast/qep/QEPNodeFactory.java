/*
 * Creates execution plan nodes. componentCreateNode maps each plan type code to a new instance of
 * its class and returns null for any other code. createNodeByName resolves a name to a type code,
 * creates the node, then gives it a fresh node ID, the factory's planning environment and its
 * saved type. The low and high node ID bounds are fixed values.
 */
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
            case QEPNodeTypeEnum.QEPSORT:
                return new QEPSort();
            case QEPNodeTypeEnum.QEPSTORE:
                return new QEPStore();
            case QEPNodeTypeEnum.QEPSCAN:
                return new QEPScan();
            case QEPNodeTypeEnum.QEPCROSSJOIN:
                return new QEPCrossJoin();
            case QEPNodeTypeEnum.QEPNESTEDLOOPSJOIN:
                return new QEPNestedLoopsJoin();
            case QEPNodeTypeEnum.QEPMERGEJOIN:
                return new QEPMergeJoin();
            case QEPNodeTypeEnum.QEPHASHJOIN:
                return new QEPHashJoin();
            case QEPNodeTypeEnum.QEPCOLLECT:
                return new QEPCollect();
            case QEPNodeTypeEnum.QEPDISTRIBUTE:
                return new QEPDistribute();
            case QEPNodeTypeEnum.QEPORDERING:
                return new QEPOrdering();
            case QEPNodeTypeEnum.QEPORDERITEM:
                return new QEPOrderItem();
            case QEPNodeTypeEnum.QEPGROUPBY:
                return new QEPGroupBy();
            case QEPNodeTypeEnum.QEPHASHGROUPBY:
                return new QEPHashGroupBy();
            case QEPNodeTypeEnum.QEPSTITCHJOIN:
                return new QEPStitchJoin();
            case QEPNodeTypeEnum.QEPPARAMETERMAPPER:
                return new QEPParameterMapper();
        }
        // Null marks an unknown type code instead of an exception; createNodeByName checks for it.
        return null;
    }

    @Override
    public int getLowNodeID()
    {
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
        // An unknown name yields a null type and so a null result, without drawing an ID.
        Integer type = QEPNodeTypeEnum.getTypeByName(name);
        if (type != null)
        {
            xNode = componentCreateNode(type);
            if (xNode != null)
            {
                // This setup happens only on this path, so nodes made by calling
                // componentCreateNode directly get no ID, environment or saved type from it.
                xNode.setNodeId(mIdGenerator.getNextID());
                xNode.setPlanningEnvironment(environment);
                xNode.saveNodeType(xNode.getType());
            }
        }
        return xNode;
    }
}
