package com.norbevia.xqe.transformation.relational.optimization.util;

import com.norbevia.xqe.ast.ISQLQueryNode;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.qep.QEPAbstractPlan;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.ast.qep.QEPOrderItem;
import com.norbevia.xqe.ast.qep.QEPOrdering;
import com.norbevia.xqe.ast.qep.QEPPlan;
import com.norbevia.xqe.ast.qep.QEPScan;
import com.norbevia.xqe.ast.qep.QEPSort;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Constructs query evaluation plans. This class implements methods for
 * plan construction. Methods check conditions, ensure correct ordering of
 * inputs and compute costs. In order to reuse plans during query processing,
 * deleted plans are retained in a cache and recycled when a plan of the same
 * type is requested. The optimizer calls the methods directly and is
 * responsible for deleting rejected inputs either itself or by way of these
 * Planner methods.
 * 
 */
public class Planner {

    /**
     * Planning environment providing resources such as a node factory
     */
    protected IPlanningEnvironment environment;

    /**
     * Factory for node creation
     */
    protected XQENodeFactory factory;

    /**
     * A cache of deleted plans, stored as a hash of linked lists
     */
    private Map<Integer, List<QEPAbstractPlan>> planCache = new HashMap<Integer, List<QEPAbstractPlan>>();

    /**
     * Constructor
     */
    public Planner(IPlanningEnvironment theEnvironment) {
        environment = theEnvironment;
        factory = environment.getNodeFactory();
    }

    /**
     * Create a plan. The method checks to see if one is available in the cache
     * and re-uses it before creating a new one.
     * 
     * @param planType
     *                Type of plan to construct
     * @return A new or recycled plan
     */
    public QEPAbstractPlan createPlan(int planType) {

        // check to see whether a plan of this type is available
        List<QEPAbstractPlan> plans = planCache.get(planType);
        // The list is created on first request, so a later deletePlan of this type will find it.
        if (plans == null) {
            plans = new LinkedList<QEPAbstractPlan>();
            planCache.put(planType, plans);
        }

        QEPAbstractPlan plan = null;

        if (plans.isEmpty()) {
            plan = (QEPAbstractPlan) factory.createNode(planType);
        } else {
            plan = plans.remove(0);
        }

        // A recycled plan is reinitialised so that no state from its previous use remains.
        plan.initialize();

        return plan;
    }

    /**
     * Deletes a plan, detaching it and storing it and its children in the
     * cache so that they can be reused.
     * 
     * @param plan
     *                Plan to free
     */
    public void deletePlan(QEPAbstractPlan plan) {
        // Reads the cache list for the plan's type and adds the plan to it. A type never requested
        // through createPlan has no list here.
        List<QEPAbstractPlan> plans = planCache.get(plan.getType());
        plans.add((QEPAbstractPlan) plan.detach());

        // The children are returned to the cache as well. Any plan still holding a reference to
        // such a child must not be reused.
        for (IXQEQueryNode tmpPlan : plan.getChildren()) {
            deletePlan((QEPAbstractPlan) tmpPlan);
        }
    }

    /**
     * Constructs a simple scan to read data from a source.
     * 
     * @param qBlock
     *                Query block holding the source nodes
     * @param sourceNo
     *                The number of this source in relation to others in the
     *                get-tuple node.
     * @return a constructed plan
     */
    protected QEPPlan createScan(SQLQueryBlock qBlock, int sourceNo) {

        // create a :scan node
        QEPScan plan = (QEPScan) createPlan(QEPNodeTypeEnum.QEPSCAN);
        ISQLQueryNode qNode = (ISQLQueryNode) qBlock.getMap()
                .get(sourceNo);
        // create mask
        BitMask incidence = new BitMask();
        // A scan's incidence is exactly its own source bit.
        incidence.set(sourceNo);

        plan.setSourceNo(sourceNo);
        plan.setIncidence(incidence);
        plan.setCardinalityEstimate(qNode.getCardinality());
        plan.setNumberColumns(qNode.getNumberColumns());
        plan.computeCosts();
        // query the lateral property of qNode
        plan.setLateral(qNode.isLateralDerivedTable());

        return plan;
    }

    /**
     * Just like createScan(...) method above ,This method also creates a
     * QEPScan but additionally checks if the returned QEPScan is on a lateral
     * derived table then it doesn't return the QEPScan. This is particularly
     * useful in case of join planning where we could be looking for outer scan.
     * The outer scan cannot be on a lateral derived table.
     * 
     * @param qBlock
     *                Query block holding the source nodes
     * @param sourceNo
     *                The number of the source to scan
     * @return a scan, or null for a lateral derived table
     */
    protected QEPPlan createOuterScan(SQLQueryBlock qBlock, int sourceNo) {
        // A lateral derived table depends on its left neighbour, so it cannot serve as the outer
        // input. Callers treat null as "this order is impossible".
        ISQLQueryNode child = (ISQLQueryNode) qBlock.getMap()
                .get(sourceNo);
        // If lateral derived table, do not create scan and return null.
        if (child.isLateralDerivedTable())
            return null;

        // otherwise return a regular scan of the DT
        return this.createScan(qBlock, sourceNo);
    }

    /**
     * Constructs a plan to order a scan's data. This method requires that the
     * input source already provide the columns that are being ordered. In
     * particular, this implies that they are already computed by the input
     * source, that their value will not change and that they are not filtered
     * by the input.
     * 
     * @param inputPlan
     *                A scan to order
     * @param ordering
     *                Ordering for the scan
     * @param pushable
     *                Flag indicating whether this can be pushed down
     * @return A sorted scan plan
     */
    protected QEPSort createOrderedScan(SQLQueryBlock qBlock, QEPPlan inputPlan,
            QEPOrdering ordering, boolean pushable) {
        QEPSort plan = (QEPSort) createPlan(QEPNodeTypeEnum.QEPSORT);
        plan.addPlan(inputPlan);
        plan.addPlan(ordering);

        plan.setCardinalityEstimate(inputPlan.getCardinality());
        plan.setIncidence(inputPlan.getIncidence());
        plan.computeCosts();
        plan.setPushable(pushable);
        // Join inputs are sorted here, so both sides have to use the same collation for the merge
        // to match keys.
        plan.setCollationIdRequired(true);
        plan.setNumberColumns(inputPlan.getNumberColumns());

        return plan;
    }

    /**
     * Creates an order item and sets its source, column and data type.
     * 
     * @return A new or recycled ordering item
     */
    public QEPOrderItem createOrderItem(int sourceNo, int columnNo, IDataType dataType) {
        QEPOrderItem orderItem = (QEPOrderItem) createPlan(QEPNodeTypeEnum.QEPORDERITEM);
        orderItem.setSourceNo(sourceNo);
        orderItem.setColumnNo(columnNo);
        orderItem.setDataType(dataType);
        return orderItem;
    }

}
