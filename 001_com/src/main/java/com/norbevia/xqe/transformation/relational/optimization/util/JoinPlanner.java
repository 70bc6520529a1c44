package com.norbevia.xqe.transformation.relational.optimization.util;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.qep.QEPJoin;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.ast.qep.QEPOrderItem;
import com.norbevia.xqe.ast.qep.QEPOrdering;
import com.norbevia.xqe.ast.qep.QEPPlan;
import com.norbevia.xqe.ast.qep.QEPStore;
import com.norbevia.xqe.ast.sql.SQLExpression;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLFilter;
import com.norbevia.xqe.ast.sql.SQLIsDistinctFrom;
import com.norbevia.xqe.ast.sql.SQLJoin;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.resultsets.tabular.Join;
import com.norbevia.xqe.resultsets.tabular.Relation;

import java.util.ArrayList;
import java.util.List;

/**
 * Plans joins among the sources of one query block. The class keeps track of predicate usage with
 * bit masks, where bit i refers to entry i in the block's factor list. Rejected candidate plans go
 * back to the planner cache through deletePlan.
 */
public class JoinPlanner extends Planner {
    /**
     * Above this number of sources still to join, the recursive search keeps the first complete
     * plan it finds at that level and does not compare the remaining orders. This caps the
     * factorial growth in the number of orders tried.
     */
    private static final int JOIN_THRESHOLD = 9;

    public JoinPlanner(IPlanningEnvironment theEnvironment) {
        super(theEnvironment);
    }

    /**
     * Constructs a join plan for get tuple nodes. The algorithm used in
     * planning determines the order in which joins take place and the type of
     * join to use.
     * 
     * The order of joins is determined by using the selectivity factors of join
     * predicates to reduce the estimated result set. A dynamic algorithm
     * computes the join order: at each join the possible orders are the
     * inclusion of any unused input sources. In order to reduce the complexity
     * of the algorithm, a threshold on the number of sources limits the number
     * of plans considered. Above the threshold, the first plan found is
     * returned.
     * 
     * After selecting the order, suitable methods of joining are constructed.
     * For example, an equijoin is examined and if the conditions are met, a
     * sort merge join is constructed. Nested loop joins are possible but do
     * not require any conditions.
     * 
     * Plans are ranked using their cost estimates.
     * 
     * @param qBlock
     *                Query block holding the source nodes and factors
     * @param root
     *                Root node of the block; an explicit join if it is a join
     *                node
     * @param nSources
     *                Number of sources
     * @return The chosen join plan
     */
    public QEPJoin createJoinPlan(SQLQueryBlock qBlock, IXQEQueryNode root,
            int nSources) {
        // Row s of the matrix marks the sources that s shares an equijoin with. The recursive
        // search uses it to skip orders that would produce a cartesian product.
        JoinMatrix jMatrix = new JoinMatrix(nSources);
        List<SQLFilter> factorList = qBlock.getFactorList();
        int nFactors = factorList.size();

        // locate any equijoins and enable them
        for (SQLFilter factor : factorList) {
            // Make sure equijoin information is set.
            FactorAnalyzer.analyze(factor);
            // Only factors classified as equijoins add entries to the matrix. The analysis on the
            // line above has to run first, or the factor type and source numbers may not be set
            // yet.
            if (factor.getFactorType() == FactorAnalyzer.FactorType.EQUIJOIN) {
                jMatrix.set(factor.getLeftSourceNo(), factor.getRightSourceNo());
            }
            // cannot push down non equijoin join conditions to a full outer join
            if (root.getType() == SQLNodeTypeEnum.SQLJOIN
                    && ((SQLJoin) root).getJoinType() == SQLJoin.SubType.FULL_OUTER
                    && factor.getSubType() == SQLNodeTypeEnum.SQLJOIN
                    && factor.getFactorType() != FactorAnalyzer.FactorType.EQUIJOIN) {
                // With an explicit full outer join as root, any join-level factor that is not an
                // equijoin rejects the whole query. This happens as soon as the factor is seen,
                // before any plan is built.
                throw new XQERuntimeException(
                        XQEMessageKeys.EXE_UnsupportedFullOuterNonEquiJoin);
            }
        }
        QEPJoin plan;
        // Every factor starts out unused. Each join builder clears the bits of the factors it
        // consumes, so what stays set at the end is still left for the general heap.
        BitMask factors = new BitMask(nFactors);
        factors.set(0, nFactors);
        BitMask toJoin = new BitMask(nSources);
        toJoin.set(0, nSources);
        // The search starts with no sources connected.
        BitMask joinSet = new BitMask(nSources);

        // The algorithm for join planning is to try pick an optimal source
        // order and then determine preferred types of joins and filters.

        if (root.getType() == SQLNodeTypeEnum.SQLJOIN) {
            // process explicit join nodes
            plan = createExplicitJoinPlan(qBlock, (SQLJoin) root, toJoin,
                    factors);
        } else {

            // process a dynamic programming search among possible join plans
            // the best plan is returned. The remaining filters are still in
            // the general heap
            plan = createJoinPlan(qBlock, nSources, jMatrix, nSources, toJoin,
                    factors, joinSet);
        }

        return plan;
    }

    /**
     * This creates a join plan from selecting the next table in the plan. It is
     * called repeatedly as all the join orders are planned. Join orders that
     * use a source twice are not considered.
     * 
     * @param qBlock
     *                Query block holding the source nodes and factors
     * @param nSources
     *                Number of sources in the block
     * @param jMatrix
     *                Matrix of source incidences
     * @param nJoin
     *                Number of sources that have joins to make
     * @param toJoin
     *                The sources that need to be joined (initially all set)
     * @param unusedFactors
     *                Predicates that have not yet been used
     * @param joinSet
     *                The current set of sources that are to be connected to a
     *                join predicate
     * @return A current join plan
     */
    public QEPJoin createJoinPlan(SQLQueryBlock qBlock, int nSources,
            JoinMatrix jMatrix, int nJoin, BitMask toJoin,
            BitMask unusedFactors, BitMask joinSet) {

        QEPJoin result = null;
        double lowCost = Double.MAX_VALUE;
        // f1 keeps the unused factors as they were on entry, and every candidate source starts
        // again from that copy. f0 and f2 are working copies for the nested loop and sort merge
        // attempts, because each builder clears bits in the mask it is given.
        BitMask f0 = new BitMask();
        BitMask f1 = new BitMask(unusedFactors);
        BitMask f2 = new BitMask();
        BitMask leftToJoin = new BitMask();
        BitMask recursiveMask = new BitMask();

        // make a bitmask for those sources that are referenced recursively
        List<SQLQueryNode> map = qBlock.getMap();
        for (int i = 0; i < map.size(); i++) {
            if (map.get(i).containRecursiveRelation()) {
                recursiveMask.set(i);
            }
        }

        // loop over those sources that need to be joined
        for (int s = 0; s < nSources; s++) {

            // leftToJoin is rebuilt from toJoin on every pass. Without this, the source removed on
            // the previous pass would still be missing.
            leftToJoin.set(toJoin);
            // chain the join sources successively
            if (toJoin.get(s)) {
                QEPPlan innerPlan = null;
                QEPPlan outerPlan = null;

                leftToJoin.clear(s);

                // make sure that s joins someone
                // (unless nothing left to join is connected yet)
                BitMask incidence = jMatrix.get(s);
                // Skip s when it has no equijoin to any source still to join and some remaining
                // source is already connected. Joining s there would give a cartesian product. It
                // is allowed only when nothing is connected yet, for example at the start of the
                // search.
                if (!incidence.intersects(toJoin) && joinSet.intersects(leftToJoin)) {
                    // this source is a cartesian join - try next one
                    continue;
                }

                // initialize mask for capturing all predicates over all joins
                f0.set(f1);

                // if joins left is two, return right source
                if (nJoin == 2) {
                    // With two sources left, the other one is the only set bit in leftToJoin, so
                    // it is scanned directly as the outer input. createOuterScan returns null for
                    // a lateral derived table, and in that case this order is dropped.
                    int t = 0;
                    while (t < nSources && !leftToJoin.get(t)) {
                        t++;
                    }
                    outerPlan = createOuterScan(qBlock, t);
                } else {
                    // Recurse on the remaining sources, passing the unused factors and widening
                    // the connected set with the neighbours of s. The recursive call updates f0 to
                    // the factors that are still unused after the subplan.
                    outerPlan = createJoinPlan(qBlock, nSources, jMatrix, nJoin - 1, leftToJoin,
                            f0, joinSet.lor(incidence));
                }

                if (outerPlan != null) {

                    // Take a snapshot so that the sort merge attempt sees the same unused factors
                    // that the nested loop builder sees, before that builder clears any bits.
                    f2.set(f0);

                    // build this access method (right site)
                    if (!recursiveMask.get(s)) {
                        innerPlan = createScan(qBlock, s);
                        double nlCost = Double.MAX_VALUE;
                        double smCost = Double.MAX_VALUE;
                        QEPJoin nlPlan = createNestedLoopJoin(qBlock, SQLJoin.SubType.INNER, outerPlan,
                                innerPlan, f0);

                        if (nlPlan != null) {
                            nlCost = nlPlan.getCost();
                        }

                        QEPJoin smPlan = null;
                        // Sort merge is tried only when no source in the block is recursive.
                        // Otherwise only nested loop is used.
                        if (recursiveMask.isEmpty()) {
                            smPlan = createSortMergeJoin(
                                    qBlock, SQLJoin.SubType.INNER, toJoin, outerPlan, innerPlan, f2);
                        }
                        if (smPlan != null) {
                            smCost = smPlan.getCost();
                        }

                        // On equal cost, sort merge wins. When sort merge wins, f0 takes on the
                        // factor bits cleared by the sort merge build.
                        if (smCost <= nlCost) {
                            if (nlPlan != null) {
                                deletePlan(nlPlan);
                            }
                            f0.set(f2);
                            if (smCost < lowCost || result == null) {

                                // The caller's unused mask is set to what this best plan left
                                // unused. Because it is an output, the caller ends up with the
                                // factor state of the winning plan.
                                unusedFactors.set(f0);
                                // save the best plan
                                if (result != null) {
                                    // return the replaced plan to the cache
                                    deletePlan(result);
                                }
                                result = smPlan;
                                lowCost = smCost;
                            } else
                                deletePlan(smPlan);
                        } else {
                            if (smPlan != null) {
                                deletePlan(smPlan);
                            }
                            if (nlCost < lowCost || result == null) {
                                unusedFactors.set(f0);
                                // save the best plan
                                if (result != null) {
                                    // return the replaced plan to the cache
                                    deletePlan(result);
                                }
                                result = nlPlan;
                                lowCost = nlCost;
                            } else
                                deletePlan(nlPlan);
                        }
                        // special case - bail
                        if (nJoin > JOIN_THRESHOLD) {
                            // Once the threshold is exceeded, return the first plan built at this
                            // level without trying other sources s.
                            return result;
                        }
                    }
                }
            }

        }
        // Stays null when every order was skipped. Causes include a cartesian join, a lateral
        // outer side, or a recursive inner source.
        return result;
    }

    /**
     * Constructs a plan to process an explicit join. A number of join types are
     * examined.
     * 
     * @param qBlock
     *                Query block holding the source nodes and factors
     * @param jNode
     *                Join node
     * @param toJoin
     *                Bitmask of sources to join
     * @param unusedFactors
     *                Predicates not used in join.
     * @return A join plan
     */
    public QEPJoin createExplicitJoinPlan(SQLQueryBlock qBlock, SQLJoin jNode,
            BitMask toJoin, BitMask unusedFactors) {

        // consider a limited number of access methods
        QEPJoin plan = null;
        QEPJoin smPlan = null;
        QEPJoin hjPlan = null;
        SQLJoin.SubType joinType = jNode.getJoinType();
        SQLJoin.Hint hint = jNode.getHint();
        // f0 holds the unused factors as they were on entry. Each join kind starts again from it,
        // because each builder clears the bits it consumes.
        BitMask f0 = new BitMask(unusedFactors);
        BitMask f1 = new BitMask();

        // this is an explicit join: sources remaining are 0 and 1
        // in the case of joining a lateral derived table
        // outer join is disabled in SQLAntlr (a left source is not
        // allowed to see a stream on the right side of the join),
        // so it is impossible to have lateral derived table on the left side.
        QEPPlan outerPlan = createOuterScan(qBlock, 0);
        // An explicit join always uses source 0 as the outer input and source 1 as the inner one.
        // The outer scan may be null if source 0 is a lateral derived table.
        QEPPlan innerPlan = createScan(qBlock, 1);

        // simple cases : stitch and unordered
        if (joinType == SQLJoin.SubType.FULL_OUTER
                && hint == SQLJoin.Hint.STITCH) {
            plan = createStitchJoin(qBlock, joinType, toJoin, outerPlan, innerPlan,
                    unusedFactors);
            if (plan != null) {
                // A stitch join that succeeds reports the factors it left unused.
                return plan;
            }
            // If no stitch join could be built, fall back to the default choice among loop, merge
            // and hash.
            hint = SQLJoin.Hint.DEFAULT;
        }

        // first consider non-equijoins
        if (hint == SQLJoin.Hint.DEFAULT || hint == SQLJoin.Hint.LOOP) {
            plan = createNestedLoopJoin(qBlock, joinType, outerPlan, innerPlan,
                    unusedFactors);
        }

        // Keep what the nested loop attempt left unused, then restore the entry state for the sort
        // merge attempt.
        f1.set(unusedFactors);
        unusedFactors.set(f0);
        if (hint == SQLJoin.Hint.DEFAULT || hint == SQLJoin.Hint.MERGE) {
            smPlan = createSortMergeJoin(qBlock, joinType, toJoin, outerPlan, innerPlan,
                    unusedFactors);
        }

        // find the best plan so far
        if (plan == null) {
            plan = smPlan;
        } else if (smPlan != null) {
            // On equal cost, the later join kind replaces the earlier one.
            if (smPlan.getCost() <= plan.getCost()) {
                deletePlan(plan);
                plan = smPlan;
            } else {
                deletePlan(smPlan);
            }
        }

        // f1 now holds what the chosen plan so far left unused.
        if (plan == smPlan) {
            f1.set(unusedFactors);
        }
        unusedFactors.set(f0);
        if (hint == SQLJoin.Hint.DEFAULT || hint == SQLJoin.Hint.HASH) {
            hjPlan = createHashJoin(qBlock, joinType, toJoin, outerPlan, innerPlan,
                    unusedFactors);
        }

        if (plan == null)
            plan = hjPlan;
        else if (hjPlan != null) {
            if (hjPlan.getCost() <= plan.getCost()) {
                deletePlan(plan);
                plan = hjPlan;
            } else {
                deletePlan(hjPlan);
            }
        }

        // The caller receives the unused set of the plan that was chosen.
        if (plan != hjPlan) {
            unusedFactors.set(f1); // reset unused factors
        }

        return plan;
    }

    /**
     * Constructs a nested loop join, a non-equijoin.
     * 
     * @param outerPlan
     *                A scan
     * @param innerPlan
     *                A scan
     * @param factors
     *                Filters applicable to this join
     * @return A nested loop join
     */
    private QEPJoin createNestedLoopJoin(SQLQueryBlock qBlock, SQLJoin.SubType joinType,
            QEPPlan outerPlan, QEPPlan innerPlan, BitMask factors) {

        QEPJoin plan = null;

        // don't allow full outer joins
        if (joinType == SQLJoin.SubType.FULL_OUTER)
            return null;
        else if (joinType == SQLJoin.SubType.RIGHT_OUTER) {
            // A right outer join is rewritten as a left outer join by swapping the inputs, so the
            // preserved side ends up as the outer loop.
            QEPPlan tmpPlan = innerPlan;
            innerPlan = outerPlan;
            outerPlan = tmpPlan;
            joinType = SQLJoin.SubType.LEFT_OUTER;
        }

        List<SQLFilter> theWhereFactors = qBlock.getFactorList();

        // perform cost analysis
        BitMask planFactors = new BitMask(theWhereFactors.size());
        // The estimated row count starts as the cross product. For example, 100 outer rows × 50
        // inner rows gives 5000, and a factor with selectivity 0.1 then brings it to 500.
        BitMask incidence = outerPlan.getIncidence().lor(
                innerPlan.getIncidence());
        double nRows = outerPlan.getCardinality()
                * innerPlan.getCardinality();

        // add :store only if the RHS input is not lateral derived table
        if (!innerPlan.isLateralDerivedTable()) {

            // add a store to make cost computation correct
            // it is possible for a join scan to have a child scan that is not
            // pushable
            // to skip a scan we must evaluate predicates first
            // the easiest way to achieve this is to wrap the scan in a store
            // although this is not necessary for some nested loop joins
            QEPStore storePlan = (QEPStore) createPlan(QEPNodeTypeEnum.QEPSTORE);
            storePlan.addPlan(innerPlan);
            storePlan.setSourceNo(innerPlan.getSourceNo());
            storePlan.setIncidence(innerPlan.getIncidence());
            storePlan.setCardinalityEstimate(innerPlan.getCardinality());
            storePlan.setNumberColumns(innerPlan.getNumberColumns());
            storePlan.computeCosts();
            innerPlan = storePlan;

            // Only factors whose sources all lie inside this join are consumed here. Note that no
            // factors are consumed when the inner side is a lateral derived table.
            int i = 0;
            for (SQLFilter factor : theWhereFactors) {
                if (factors.get(i)) {
                    // This is a subset test: incidence AND joinIncidence must equal the factor's
                    // incidence.
                    if (factor.getIncidence().land(incidence).equals(
                            factor.getIncidence())) {
                        planFactors.set(i);
                        factors.clear(i);
                        nRows *= factor.getSelectivity();
                    }
                }
                i++;
            }
        }

        // Use a plain join node when there are no factors and a filtered join node when there are
        // some.
        if (planFactors.isEmpty())
            plan = (QEPJoin) createPlan(QEPNodeTypeEnum.QEPCROSSJOIN);
        else
            plan = (QEPJoin) createPlan(QEPNodeTypeEnum.QEPNESTEDLOOPSJOIN);
        plan.setJoinType(joinType);
        plan.addPlan(outerPlan);
        plan.addPlan(innerPlan);
        plan.setIncidence(incidence);

        // add up the number of output columns
        plan.setNumberColumns(outerPlan.getNumberColumns()
                + innerPlan.getNumberColumns());

        // copy the lateral characteristics of the inner join
        // the inner join may be a scan or a sorted scan, which will take the
        // lateral characteristics from the RHS scan
        plan.setLateral(innerPlan.isLateralDerivedTable());

        // setup costing
        plan.computeCosts();

        // save the cardinality estimate
        plan.setCardinalityEstimate(nRows);

        // and save the filters that were removed to cost the expression
        plan.setFactors(planFactors);

        return plan;
    }

    /**
     * Constructs a sort merge join for equijoins.
     * 
     * @param outerPlan
     *                A scan
     * @param innerPlan
     *                A scan
     * @param factors
     *                Join predicates available
     * @return A sort merge join
     * 
     */
    private QEPJoin createSortMergeJoin(SQLQueryBlock qBlock, SQLJoin.SubType joinType,
            BitMask toJoin, QEPPlan outerPlan, QEPPlan innerPlan,
            BitMask factors) {

        List<SQLFilter> theWhereFactors = qBlock.getFactorList();

        // cannot push down non equijoin join conditions to an outer join
        // it is ok for an inner join
        if (joinType != SQLJoin.SubType.INNER) {
            // For any non-inner join, a single join factor in the block that is not an equijoin
            // rules out sort merge.
            for (SQLFilter factor : theWhereFactors) {
                if (factor.getSubType() == SQLNodeTypeEnum.SQLJOIN
                        && factor.getFactorType() != FactorAnalyzer.FactorType.EQUIJOIN)
                    return null;
            }
        }

        return buildJoinPlan(qBlock, joinType, QEPNodeTypeEnum.QEPMERGEJOIN, toJoin,
                outerPlan, innerPlan, factors);
    }

    /**
     * Constructs a hash join for equijoins.
     * 
     * @param outerPlan
     *                A scan plan
     * @param innerPlan
     *                A scan plan
     * @param factors
     *                A bitmask of join predicates
     * @return A hash join plan
     */
    private QEPJoin createHashJoin(SQLQueryBlock qBlock, SQLJoin.SubType joinType,
            BitMask toJoin, QEPPlan outerPlan, QEPPlan innerPlan,
            BitMask factors) {

        List<SQLFilter> theWhereFactors = qBlock.getFactorList();

        // don't allow full outer join at all, and for a left outer join if its
        // predicate is not an equijoin
        if (joinType == SQLJoin.SubType.FULL_OUTER) {
            return null;
        } else if (joinType == SQLJoin.SubType.LEFT_OUTER) {
            for (SQLFilter factor : theWhereFactors) {
                if (factor.getSubType() == SQLNodeTypeEnum.SQLJOIN
                        && factor.getFactorType() != FactorAnalyzer.FactorType.EQUIJOIN)
                    return null;
            }
            // reverse inner and outer for a left outer join
            QEPPlan tmpPlan = innerPlan;
            innerPlan = outerPlan;
            outerPlan = tmpPlan;
            joinType = SQLJoin.SubType.RIGHT_OUTER;
        }

        return buildJoinPlan(qBlock, joinType, QEPNodeTypeEnum.QEPHASHJOIN, toJoin,
                outerPlan, innerPlan, factors);
    }

    /**
     * Constructs a stitch join to be used for full outer join performed on
     * matching sorted order.
     * 
     * @param outerPlan
     *                A scan plan
     * @param innerPlan
     *                A scan plan
     * @param factors
     *                A bitmask of join predicates
     * @return A stitch join
     */
    private QEPJoin createStitchJoin(SQLQueryBlock qBlock,
            SQLJoin.SubType joinType, BitMask toJoin, QEPPlan outerPlan,
            QEPPlan innerPlan, BitMask factors) {

        return buildJoinPlan(qBlock, joinType, QEPNodeTypeEnum.QEPSTITCHJOIN, toJoin,
                outerPlan, innerPlan, factors);
    }

    /**
     * A utility method that performs simple construction tasks on hash join,
     * sort merge join and stitch join. These methods differ only in the
     * implementation -- the input orderings are the same.
     * 
     * @param outerPlan
     *                A scan
     * @param innerPlan
     *                A scan
     * @param factors
     *                Join predicates
     * @param planType
     *                Type of join to construct
     * @return The new join structure
     */
    private QEPJoin buildJoinPlan(SQLQueryBlock qBlock, SQLJoin.SubType joinType, int planType,
            BitMask toJoin, QEPPlan outerPlan, QEPPlan innerPlan,
            BitMask factors) {

        List<SQLFilter> theWhereFactors = qBlock.getFactorList();

        // build alternative orderings for as many keys as can be found
        QEPOrdering oOrder = (QEPOrdering) createPlan(QEPNodeTypeEnum.QEPORDERING);
        QEPOrdering iOrder = (QEPOrdering) createPlan(QEPNodeTypeEnum.QEPORDERING);

        // The key pairs are built between the inner source and every other source still to join,
        // which are treated as the outer side.
        int sourceNo = innerPlan.getSourceNo(); // source/source joins
        BitMask sourceSet = new BitMask(toJoin);
        sourceSet.clear(sourceNo);
        double selectivity = findEquiJoins(theWhereFactors, sourceNo,
                sourceSet, oOrder, iOrder);

        // only continue if ordering could be found
        if (oOrder.getNumberChildren() == 0) {
            deletePlan(oOrder);
            deletePlan(iOrder);
            return null;
        }

        QEPJoin plan = (QEPJoin) createPlan(planType);
        BitMask planFactors = new BitMask(theWhereFactors.size());
        List<SQLFilter> equiJoinFactorList = new ArrayList<SQLFilter>();

        // obtain those predicates that belong to the sources from both legs and
        // remove from the list of available predicates for further joins

        int i = 0;
        // Consume the equijoins whose sources all lie within toJoin. The list order matches the
        // order in which findEquiJoins added key items, and the list is later indexed by j.
        for (SQLFilter factor : theWhereFactors) {
            // factor is still available
            if (factors.get(i)) {
                // extract the equijoin predicates
                if (factor.getFactorType() == FactorAnalyzer.FactorType.EQUIJOIN
                        && factor.getSubType() == SQLNodeTypeEnum.SQLJOIN
                        && factor.getIncidence().land(toJoin).equals(
                                factor.getIncidence())) {

                    equiJoinFactorList.add(factor);
                    planFactors.set(i);
                    factors.clear(i);
                }
            }
            i++;
        }

        // if outer or inner plan already has a parent the planner needs to
        // create a copy of the plan as it will reside elsewhere in the plan tree
        if (outerPlan.getParent() != null) {
            // A plan node can have only one parent. A plan that is already attached somewhere else
            // is copied, so the existing tree is left unchanged.
            outerPlan = (QEPPlan) factory.deepCopyNode(outerPlan);
        }
        if (innerPlan.getParent() != null) {
            innerPlan = (QEPPlan) factory.deepCopyNode(innerPlan);
        }

        // sort merge and stitch merge join both need to sort their input
        if (planType == QEPNodeTypeEnum.QEPMERGEJOIN
                || planType == QEPNodeTypeEnum.QEPSTITCHJOIN) {
            boolean pushable = true;
            List<SQLQueryNode> theMap = qBlock.getMap();
            for (SQLQueryNode child : theMap) {
                // not pushable if any child is globcat
                if (child.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK
                        && child.getChild(0).getType() == SQLNodeTypeEnum.SQLFLATTEN) {
                    pushable = false;
                }
            }
            outerPlan = createOrderedScan(qBlock, outerPlan, oOrder, pushable);
            innerPlan = createOrderedScan(qBlock, innerPlan, iOrder, pushable);
        }

        plan.addPlan(outerPlan);
        plan.addPlan(innerPlan);
        plan.setJoinType(joinType);
        plan.setIncidence(outerPlan.getIncidence().lor(
                innerPlan.getIncidence()));
        plan.computeCosts();

        // selectivity is cardinalityEstimate
        double nRows = outerPlan.getCardinality()
                * innerPlan.getCardinality() * selectivity;

        // make sure that the following non-equijoin predicates that can be
        // evaluated at the join level have their selectivities accounted for

        i = 0;
        for (SQLFilter factor : theWhereFactors) {
            if (factors.get(i)) {
                if (factor.getSubType() == SQLNodeTypeEnum.SQLJOIN
                        && factor.getIncidence().land(plan.getIncidence()).equals(
                                factor.getIncidence())) {

                    factors.clear(i);
                    planFactors.set(i);
                    nRows *= factor.getSelectivity();
                }
            }
            i++;
        }

        List<Join> joins = new ArrayList<Join>(
                iOrder.getNumberJoinKeys());
        for (int j = 0; j < iOrder.getNumberChildren(); j++) {
            QEPOrderItem outerItem = (QEPOrderItem) oOrder.getChild(j);
            QEPOrderItem innerItem = (QEPOrderItem) iOrder.getChild(j);
            // skip join keys that are already present; redundant keys can
            // appear for join orders of three or more sources
            boolean exists = false;
            // The key pairs are compared by column number only, so the same columns from different
            // sources count as duplicates.
            for (Join join : joins) {
                Relation leftJoin = join.getLeftJoin();
                Relation rightJoin = join.getRightJoin();
                if ((leftJoin.getColumnNo() == outerItem.getColumnNo())
                        && (rightJoin.getColumnNo() == innerItem.getColumnNo())) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                Join join = new Join(new Relation(outerItem
                        .getColumnNo()), new Relation(innerItem
                        .getColumnNo()));
                // Relax equality to ID
                SQLExpression predicate = equiJoinFactorList.get(j)
                        .getPredicate();
                // A negated IS DISTINCT FROM key makes the join key match nulls as equal values.
                if (predicate.getType() == SQLNodeTypeEnum.SQLISDISTINCTFROM
                        && ((SQLIsDistinctFrom) predicate).isNegated()) {
                    join.setIsNotDistinctFrom(true);
                }
                joins.add(join);
            }
        }

        plan.setJoins(joins);

        plan.setCardinalityEstimate(nRows);

        plan.setFactors(planFactors);

        plan.setNumberColumns(outerPlan.getNumberColumns()
                + innerPlan.getNumberColumns());

        return plan;
    }

    /**
     * Get virtual column number based on join order
     * 
     * @param joinOrder
     *                join order of relations
     * @param nColumns
     *                number of columns in relations of this join order
     * @param fid
     *                fid to create a virtual column number
     * @return virtual column number for the fid compatible with this join order
     */
    public static int getVirtualColumnNumber(int[] joinOrder, int[] nColumns,
            SQLFid fid) {
        return getVirtualColumnNumber(joinOrder, nColumns,
                fid.getSourceNo(), fid.getColumnNo());
    }

    /**
     * Get virtual column number based on join order
     * 
     * @param joinOrder
     *                join order of relations
     * @param nColumns
     *                number of columns in relations of this join order
     * @param orderItem
     *                to create a virtual column number
     * @return virtual column number for this orderItem compatible with join
     *         order
     */
    public static int getVirtualColumnNumber(int[] joinOrder, int[] nColumns,
            QEPOrderItem orderItem) {
        return getVirtualColumnNumber(joinOrder, nColumns,
                orderItem.getSourceNo(), orderItem.getColumnNo());
    }

    private static int getVirtualColumnNumber(int[] joinOrder,
            int[] nColumns, int sourceNo, int columnNo) {
        // joinOrder maps a source to its position in the join order, and nColumns[p] is read as
        // the column offset that comes before position p+1. For example, position 2 with
        // nColumns[1] = 7 turns column 3 into 10. Position 0 adds nothing.
        int joinPos = joinOrder[sourceNo];
        int vColumnNo = columnNo;
        if (joinPos > 0) {
            vColumnNo += nColumns[joinPos - 1];
        }
        return vColumnNo;
    }

    /**
     * Determines predicate join keys and builds an orderby to order the two
     * inputs in a sort merge algorithm.
     * 
     * @param theWhereFactors
     *                Predicates
     * @param iSourceNo
     *                Right hand side source (from get tuple output perspective)
     * @param sourceSet
     *                Set of available joins
     * @param oOrder
     *                Sort object that is updated with join keys
     * @param iOrder
     *                Sort object that is updated with join keys
     * @return Multiplier for join selectivity factors
     */
    private double findEquiJoins(List<SQLFilter> theWhereFactors,
            int iSourceNo, BitMask sourceSet, QEPOrdering oOrder,
            QEPOrdering iOrder) {

        double selectivity = 1.0;

        for (SQLFilter factor : theWhereFactors) {
            if (factor.getSubType() == SQLNodeTypeEnum.SQLJOIN
                    && (factor.getFactorType() == FactorAnalyzer.FactorType.EQUIJOIN)
                    && factor.getIncidence().get(iSourceNo)) {

                IXQEQueryNode node = factor.getPredicate();
                SQLFid fidL = (SQLFid) node.getChild(0);
                SQLFid fidR = (SQLFid) node.getChild(1);
                int lSourceNo = factor.getLeftSourceNo();
                int rSourceNo = factor.getRightSourceNo();

                // An equijoin can name the inner source on either side. These two branches
                // normalise it so the outer key always goes into oOrder and the inner key into
                // iOrder, at the same index.
                if (sourceSet.get(lSourceNo)) {
                    // left side is on the outer input
                    selectivity *= factor.getSelectivity();

                    QEPOrderItem oOrderItem = createOrderItem(
                            lSourceNo, fidL.getColumnNo(), fidL.getDataType());
                    QEPOrderItem iOrderItem = createOrderItem(
                            rSourceNo, fidR.getColumnNo(), fidR.getDataType());
                    oOrder.addChild(oOrderItem);
                    iOrder.addChild(iOrderItem);
                } else if (iSourceNo == lSourceNo
                        && sourceSet.get(rSourceNo)) {
                    // right side is on the outer input
                    selectivity *= factor.getSelectivity();

                    QEPOrderItem oOrderItem = createOrderItem(
                            rSourceNo, fidR.getColumnNo(), fidR.getDataType());
                    QEPOrderItem iOrderItem = createOrderItem(
                            lSourceNo, fidL.getColumnNo(), fidL.getDataType());

                    oOrder.addChild(oOrderItem);
                    iOrder.addChild(iOrderItem);
                }
            }
        }

        // set the number of join keys
        oOrder.setNumberJoinKeys(oOrder.getNumberChildren());
        iOrder.setNumberJoinKeys(iOrder.getNumberChildren());

        return selectivity;
    }

}
