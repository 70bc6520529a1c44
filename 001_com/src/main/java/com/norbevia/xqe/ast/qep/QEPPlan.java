package com.norbevia.xqe.ast.qep;

import com.norbevia.xqe.ast.ISQLQueryNode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;
import com.norbevia.xqe.transformation.relational.optimization.util.BitMask;

/**
 * Extends QEPAbstractPlan to add the following:
 *  - base class of QEP operators as well as intersections and
 *    unions of QEP operators.
 *  - properties for the CPU cost and IO cost associated
 *    with the sub-plan that is rooted with the operator.
 */
public abstract class QEPPlan extends QEPAbstractPlan implements ISQLQueryNode {
    private static final String PROP_DOUBLE_CPU_COST                   = "cpuCost";
    private static final String PROP_DOUBLE_IO_COST                    = "ioCost";
    private static final String PROP_DOUBLE_NROWS                      = "nRows";
    private static final String PROP_OBJECT_FACTORS                    = "factors";
    private static final String PROP_INTEGER_SOURCENO                  = "sourceNo";
    private static final String PROP_OBJECT_INCIDENCE                  = "incidence";
    private static final String PROP_INTEGER_NCOLUMNS                  = "nColumns";

    public  static final String PROP_BOOLEAN_ISLATERAL                 = "isLateral";

    /**
     * {@inheritDoc}
     */
    public void initialize() {
        // -1 marks an unassigned source number and column count. Both costs start at zero so
        // getCost() can unbox before computeCosts runs.
        setSourceNo(-1);
        setNumberColumns(-1);
        setCPUCost(0.0);
        setIOCost(0.0);
    }

    public IDataType getDataType() {
        // Default implementation for intersection and union nodes.
        throw new UnsupportedOperationException();
    }

    public void setCPUCost(double cost) {
        setPropertyValue(PROP_DOUBLE_CPU_COST, cost);
    }

    public double getCPUCost() {
        // Unboxing throws if neither initialize nor setCPUCost has run.
        return (Double) getPropertyValue(PROP_DOUBLE_CPU_COST);
    }

    public void setIOCost(double cost) {
        setPropertyValue(PROP_DOUBLE_IO_COST, cost);
    }

    public double getIOCost() {
        return (Double) getPropertyValue(PROP_DOUBLE_IO_COST);
    }

    public double getCost() {
        // Total cost is a plain sum of CPU and IO. For example, CPU 2.0 plus IO 500.0 gives 502.0.
        return getCPUCost() + getIOCost();
    }

    /**
     * Gets the source number of this operator. Base QEP operators also
     * determine the source numbers of one or more query sources (stored
     * in the conditions).
     *
     * @return The source number of this operator.
     */
    public int getSourceNo() {
        return (Integer) getPropertyValue(PROP_INTEGER_SOURCENO);
    }

    public void setSourceNo(int sourceNo) {
        setPropertyValue(PROP_INTEGER_SOURCENO, sourceNo);
    }

    /**
     * Gets the bitmask of incidence relationships stored for this operator.
     * Base QEP operators may also store bitmasks of incidence relationships
     * in the conditions.
     *
     * @return The bitmask of incidence relationships for this operator.
     */
    public BitMask getIncidence() {
        return (BitMask) getPropertyValue(PROP_OBJECT_INCIDENCE);
    }

    public void setIncidence(BitMask incidence) {
        // Stores a new BitMask built from the argument, so later changes to the caller's mask do
        // not affect this operator.
        setPropertyValue(PROP_OBJECT_INCIDENCE, new BitMask(incidence));
    }

    /**
     * Gets the bitmask of factors stored for this operator.
     * Base QEP operators may also store bitmasks of factors in the conditions.
     *
     * @return The bitmask of factors stored on this operator.
     */
    public BitMask getFactors() {
        return (BitMask) getPropertyValue(PROP_OBJECT_FACTORS);
    }

    public void setFactors(BitMask factors) {
        // Stores a new BitMask built from the argument, so the caller's mask stays separate from
        // the stored one.
        setPropertyValue(PROP_OBJECT_FACTORS, new BitMask(factors));
    }

    /**
     * Gets the cardinality (in rows) of the dataset returned by
     * this query operator. This is an estimate that is predetermined
     * by the optimizer in order to assess alternative plans.
     *
     * @return The predetermined cardinality of this query operator.
     */
    public double getCardinality() {
        // Not set by initialize, so this throws on unboxing until setCardinalityEstimate is
        // called.
        return (Double) getPropertyValue(PROP_DOUBLE_NROWS);
    }

    public void setCardinalityEstimate(double nRows) {
        setPropertyValue(PROP_DOUBLE_NROWS, nRows);
    }

    /**
     * Gets the number of output columns in the dataset returned by
     * this query operator.
     *
     * @return The number of predefined output columns for this query operator.
     */
    public int getNumberColumns() {
        return (Integer) getPropertyValue(PROP_INTEGER_NCOLUMNS);
    }

    public void setNumberColumns(int nColumns) {
        setPropertyValue(PROP_INTEGER_NCOLUMNS, nColumns);
    }

    public void computeCosts() {
        setCPUCost(0.0);
        setIOCost(0.0);
    }

    /**
     * Defines whether this subplan produces a result set that is positioned to the intended
     * operator in a lateral derived table.
     *
     * @param isLateral <code>true</code> if this operator's subplan is contained in a lateral
     *                  derived table; <code>false</code> otherwise.
     */
    public void setLateral(boolean isLateral) {
        setPropertyValue(PROP_BOOLEAN_ISLATERAL, isLateral);
    }

    /**
     * Checks to see if this subplan produces a result set that is positioned to be
     * consumed by an operator in a lateral derived table.
     *
     * @return <code>true</code> if this operator's subplan is contained in a lateral derived
     *                           table; <code>false</code> otherwise.
     */
    public boolean isLateralDerivedTable() {
        // Compares against the Boolean.TRUE instance, so an unset property counts as not lateral.
        return getPropertyValue(PROP_BOOLEAN_ISLATERAL) == Boolean.TRUE;
    }

    /**
     * Determines if this operator, or one of its descendants, contains one or more parameterized predicates
     * (that have not been mapped in a QEPParameterMapper).
     *
     * @return <code>true</code> if the operator contains unmapped parameterized predicates;
     *         <code>false</code> otherwise.
     */
    public boolean hasParameters() {

        // A null item list means no parameters.
        SQLQueryItemList qItemList = getQueryItemList();
        return ((qItemList != null) && qItemList.hasParameters());
    }

    /**
     * Gets the list of query items found in this query operator or one of its descendants.
     * If the query operator is a leaf operator, then the list will contain all query items
     * found in the tree rooted with this operator. If the query operator is an interior
     * node, the list of query items only includes those projected onto the output of this
     * query operator.
     *
     * @return The list of query items found in the query plan tree that is rooted at
     *         this query operator.
     */
    public SQLQueryItemList getQueryItemList() {
        // Delegates to the first child, so the operator must have a child that implements
        // ISQLQueryNode. Leaf operators must override this method.
        return ((ISQLQueryNode) getChild(0)).getQueryItemList();
    }
}
