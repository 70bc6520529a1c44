/*
 * Holds the settings of a data-driven filter (context members, direction, count type, count, ties
 * type and default measure) in the inherited property map under string keys, and reads them back
 * by casting. Each getter must use the same key as its setter, or it returns whatever that key
 * holds, and the casts assume each key was written only through these setters. The node answers a
 * visitor with its own type and counts itself in the context category.
 */
package com.ibm.cognos.aurora.qls.query.queryspec;

import com.ibm.cognos.aurora.api.model.ECountType;
import com.ibm.cognos.aurora.api.model.EDirectionType;
import com.ibm.cognos.aurora.api.model.ETiesType;
import com.ibm.cognos.aurora.api.model.IMember;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.IFilterByData;
import com.ibm.norbevia.aurora.api.query.queryspec.visitor.IQueryNodeVisitor;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

/**
 * @see IFilterByData
 */
public class FilterByData extends QuerySpecAbstractNode implements
        IFilterByData {

    @Override
    public void accept(IQueryNodeVisitor visitor) {
        // Double dispatch: the visitor runs the visit overload for FilterByData.
        visitor.visit(this);
    }

    @Override
    public IMember[] getContext() {
        return (IMember[]) getPropertyValue("context");
    }

    public void setContext(IMember[] context) {
        setPropertyValue("context", context);
    }

    public void setDirection(EDirectionType eDirectionType) {
        setPropertyValue("directionType", eDirectionType);
    }

    public void setCountType(ECountType eCountType) {
        setPropertyValue("countType", eCountType);
    }

    public void setCount(double count) {
        // The count is stored boxed as a Double, which is the type getCount casts back to.
        setPropertyValue("count", new Double(count));
    }

    public void setTiesType(ETiesType eTiesType) {
        setPropertyValue("tiesType", eTiesType);
    }

    public int getType() {
        return QueryNodeTypeEnum.FILTER_BY_DATA;
    }

    public EDirectionType getDirection() {
        return (EDirectionType) getPropertyValue("directionType");
    }

    public ECountType getCountType() {
        return (ECountType) getPropertyValue("countType");
    }

    /**
     * The stored Double is unboxed here, so if no count was set and the lookup yields null, this
     * throws NullPointerException.
     */
    public double getCount() {
        return (Double) getPropertyValue("count");
    }

    public ETiesType getTiesType() {
        return (ETiesType) getPropertyValue("tiesType");
    }

    @Override
    public boolean isOfCategory(int category) {
        // category 31: action nodes
        if (category == QueryNodeTypeEnum.CATEGORY_CONTEXT)
            return true;
        // Any category other than the context category is left to the superclass.
        return super.isOfCategory(category);
    }

    public String getDefaultMeasureUniqueName() {
        return (String) getPropertyValue("defaultMeasure");
    }

    public void setDefaultMeasureUniqueName(String defaultMeasure) {
        setPropertyValue("defaultMeasure", defaultMeasure);
    }
}
