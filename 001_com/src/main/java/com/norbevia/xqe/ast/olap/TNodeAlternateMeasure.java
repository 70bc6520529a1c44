/*
 * Member node that keeps, in named properties, an intersecting measure, a list of intersecting
 * calculated-member references, a nested-level calc reference and that reference's replacement.
 * Hierarchy info, level info, both context-dependence checks and the ascendant/descendant test are
 * all answered by the stored measure, so setMeasure must run before any of them. copyContentTo
 * copies every property to a target node and gives the intersecting-calc list a fresh list.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Represent an alternate measure, delegating to the measure kept in a property.
 */
public class TNodeAlternateMeasure extends TNodeAbstractMDXMember
{
    public static final String INTERSECTING_MEASURE = "intersectingMeasure";
    /**
     * The stored value is a List that setIntersectingCalc grows in place, and copyContentTo lets
     * only this key have a null value.
     */
    public static final String INTERSECTING_CALC_REF = "intersectingCalcRefs"; // list
    public static final String NL_CALC_REF = "nlcRef"; 
    public static final String NL_CALC_REPLACEMENT = "nlcReplacement";

    @Override
    public int getType()
    {
        return OLAPNodeTypeEnum.TNODE_ALTERNATE_MEASURE;
    }
   
    /**
     * Returns true if the node is of the declared category or superclass of
     * the category.
     * 
     * @param nodeCategory
     *            The node category.
     */
    public boolean isOfCategory(int nodeCategory)
    {
        if (nodeCategory == OLAPNodeTypeEnum.TNODE_ALTERNATE_MEASURE) {
            return true;
        }
        return super.isOfCategory(nodeCategory);
    }
    
    public void setMeasure(AbstractMDXMember mdxMember)
    {
        setPropertyValue(INTERSECTING_MEASURE, mdxMember);
    }
    
    public AbstractMDXMember getMeasure()
    {
        return (AbstractMDXMember)getPropertyValue(INTERSECTING_MEASURE);
    }

    /**
     * Appends to the list already stored, creating it on the first call. Duplicates are kept, and
     * the list is stored again so the property is set even when the list is new.
     */
    public void setIntersectingCalc(MDXCalculatedMemberReference calc)
    {
        List<MDXCalculatedMemberReference> calcs = getIntersectingCalcs();
        if (calcs == null) {
            calcs = new ArrayList<MDXCalculatedMemberReference>();
        }
        
        calcs.add(calc);
        setPropertyValue(INTERSECTING_CALC_REF, calcs);
    }

    public List<MDXCalculatedMemberReference>getIntersectingCalcs()
    {
        return (List<MDXCalculatedMemberReference>)getPropertyValue(INTERSECTING_CALC_REF);
    }
    
    public void setNLCalcReference(MDXCalculatedMemberReference calcRef) {
        setPropertyValue(NL_CALC_REF, calcRef);
    }
    
    public MDXCalculatedMemberReference getNLCalcReference() {
        return (MDXCalculatedMemberReference)getPropertyValue(NL_CALC_REF);
    }
    
    /**
     * Both hierarchy and level info first validate the children, then come straight from the
     * stored measure. A node with no measure set fails here on the null.
     */
    @Override
    public MDXHierInfo getHierarchyInfo() {
        throwOnInvalidChildCategories();
        return getMeasure().getHierarchyInfo();
    }

    @Override
    protected MDXLevelInfo getLevelInfo(IHierarchy h) {
        throwOnInvalidChildCategories();
        return getMeasure().getLevelInfo(h);
    }
    
    @Override
    protected boolean isContextDependent(AbstractMDXNode context) {
        return getMeasure().isContextDependent(context);
    }

    @Override
    protected boolean isContextDependent(IHierarchy contextHier,
    		AbstractMDXNode context) {
        return getMeasure().isContextDependent(contextHier, context);
    }

    /**
     * Reported as calculated whatever the stored measure is, and never as possibly empty.
     */
    public boolean isCalculatedMember() {
        return true;
    }

    public boolean isAscendantOrDescendantOfCurrentMember() {
        return getMeasure().isAscendantOrDescendantOfCurrentMember();
    }

    public boolean couldResolveToEmptyMember() {
        return false;
    }

    @Override
    public void copyContentTo(IXQENodeFactory factory, IXQEQueryNode targetNode)
    {
        throwOnInvalidChildCategories();
        // Each property must be non-null except the intersecting-calc list. That list is copied
        // into a new ArrayList, so a later setIntersectingCalc on either node, which appends in
        // place, does not change the other node's list.
        Iterator<String> it = getProperties().keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            Object value = getPropertyValue(key);
            if (key != INTERSECTING_CALC_REF && value == null) {
                throwInternalError("key != INTERSECTING_CALC_REF && value == null");
            }
            
            if (key == INTERSECTING_CALC_REF && value != null) {
                List<MDXCalculatedMemberReference>newcalcs = new ArrayList<MDXCalculatedMemberReference>();
                newcalcs.addAll((List<MDXCalculatedMemberReference>)value);
                value = newcalcs;
            }
            targetNode.setPropertyValue(key, value);
        }
    }
    
    public void setNLCalcReplacement(TNodeNestedLevelCalcReplacement calcRef) {
        setPropertyValue(NL_CALC_REPLACEMENT, calcRef);
    }
    
    public TNodeNestedLevelCalcReplacement getNLCalcReplacement() {
        return (TNodeNestedLevelCalcReplacement)getPropertyValue(NL_CALC_REPLACEMENT);
    }
}
