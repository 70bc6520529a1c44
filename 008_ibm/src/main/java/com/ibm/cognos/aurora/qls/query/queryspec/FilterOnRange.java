/*
 * Holds a numeric range filter: the FROM and TO bounds and the context members are kept as
 * properties, while attribute values given as context become child nodes. A visitor is dispatched
 * with this node's own type, and the node counts itself in the context category. The two
 * setContext overloads store context in different places, so getContext returns only members set
 * through the IMember[] overload.
 */
package com.ibm.cognos.aurora.qls.query.queryspec;

import com.ibm.cognos.aurora.api.model.IMember;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.set.IFilterOnRange;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.IQuerySpecAttributeValue;
import com.ibm.norbevia.aurora.api.query.queryspec.visitor.IQueryNodeVisitor;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

/**
 * @see IFilterOnRange
 */
public class FilterOnRange extends QuerySpecAbstractNode implements
        IFilterOnRange {

    public static final String TO_PROP = "TO";
    public static final String FROM_PROP = "FROM";

    @Override
    public void accept(IQueryNodeVisitor visitor) {
        visitor.visit(this);
    }

    public int getType() {
        return QueryNodeTypeEnum.FILTER_ON_RANGE;
    }

    public void setContext(IQuerySpecAttributeValue[] context) {
        // Each value is cast to QuerySpecAbstractNode, so any other implementation throws
        // ClassCastException, and a null array throws NullPointerException.
        for (IQuerySpecAttributeValue v : context)
            addChild((QuerySpecAbstractNode) v);
    }

    public void setFrom(double dFrom) {
        // The double is autoboxed to Double, which is what getFrom casts back to.
        setPropertyValue(FROM_PROP, dFrom);
    }

    public void setTo(double dTo) {
        setPropertyValue(TO_PROP, dTo);
    }

    /**
     * Returns the boxed value rather than a primitive, so an unset bound can be returned as null
     * without unboxing.
     */
    public Double getFrom() {
        return (Double) getPropertyValue(FROM_PROP);
    }

    public Double getTo() {
        return (Double) getPropertyValue(TO_PROP);
    }

    public void setContext(IMember[] context) {
        setPropertyValue("context", context);
    }

    public IMember[] getContext() {
        return (IMember[]) getPropertyValue("context");
    }

    @Override
    public boolean isOfCategory(int category) {
        // category 31: action nodes
        if (category == QueryNodeTypeEnum.CATEGORY_CONTEXT)
            return true;
        // Any other category is left to the superclass.
        return super.isOfCategory(category);
    }

    public String getDefaultMeasureUniqueName() {
        return (String) getPropertyValue("defaultMeasure");
    }

    public void setDefaultMeasureUniqueName(String defaultMeasure) {
        setPropertyValue("defaultMeasure", defaultMeasure);
    }

}
