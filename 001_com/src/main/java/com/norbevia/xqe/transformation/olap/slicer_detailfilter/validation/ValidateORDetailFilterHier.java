package com.norbevia.xqe.transformation.olap.slicer_detailfilter.validation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeAbstractDetailFilter;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.olap.normalization.OrderCogMDXNestNodesByHierarchyAndLevel;

import java.util.ArrayList;
import java.util.List;

/**
 * Validates the hierarchies referenced within an OR detail filter.
 */
public final class ValidateORDetailFilterHier extends Transformation
{
    public static final String PROP_TRANSFORMATION_APPLIED = "ValidateORDetailFilterHierApplied";
    /**
     * Construct a ValidateORDetailFilterHier Transformation
     */
    public ValidateORDetailFilterHier()
    {
        mName = "Validate Hierarchy Levels Referenced Within an OR Detail Filter.";
        mPassNumbers = new int[] { 9 };
        mTypes = new int[] { OLAPNodeTypeEnum.TNODE_OR_MDFS_ON_DIFF_HIERS, OLAPNodeTypeEnum.TNODE_OR_MDFS_AND_VDFS };

    }

    /**
     * 
     * This transformation validates DetailFilters that are connected wit a logical OR. If any of the
     * child sets references a hierarchy that is not projected by the mdxQuery this transformation fails.
     *
     * @param qNode {@inheritDoc}
     * @param aEnv {@inheritDoc}
     */
    @Override
    public void apply(IXQEQueryNode qNode, PlanningEnvironment aEnv)
    throws XQEOlapUnsupportedQueryException
    {
                
        TNodeAbstractDetailFilter orDetailFilter = (TNodeAbstractDetailFilter)qNode;
        
        MDXHierInfo orHierInfo = orDetailFilter.getMDFHierarchyInfo();                
                
        //Look for any hierarchies referenced by the expression that aren't referenced by the projected
        //data items.  
        MDXQuery mdxQuery = (MDXQuery)qNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        if (mdxQuery == null)
        {
            // Expected to throw, since the code below dereferences mdxQuery without a further null
            // check.
            qNode.throwInternalError("mdxQuery == null");
        }
        
        MDXHierInfo projHierHinfo = mdxQuery.getHierarchyInfo();        
        // After extraction, orHierInfo holds only hierarchies that the query does not project; any
        // that remain make the OR filter unsupported.
        orHierInfo.extractHierInfo(projHierHinfo);
        
        if (orHierInfo.getNumProjectedHierarchies() != 0)
        {
            List<IHierarchy> nonProjHierarchies = orHierInfo.getProjectedHierarchies();
            List<String> nonProjHierNames = new ArrayList<String>();
            for (IHierarchy nonProjHierarchy : nonProjHierarchies)
            {
                // The V5 unique names go into the error message so that each offending hierarchy
                // can be identified.
                nonProjHierNames.add(nonProjHierarchy.getV5UniqueName());                
            }
            
            String nonProjHierList = OrderCogMDXNestNodesByHierarchyAndLevel.generateParenthesisDelimitedList(nonProjHierNames);
            
            throw new XQERuntimeException(XQEMessageKeys.PLN_UnsupportedORFilterReferencingNonProjHierarchy, 
                    orDetailFilter.getPropertyValue("originalExpression").toString(),
                    nonProjHierList);            
        }
        // This marker stops passesNodeCondition from selecting the node again, so the validation
        // runs once per filter.
        orDetailFilter.setPropertyValue(PROP_TRANSFORMATION_APPLIED, Boolean.TRUE);
    }

    /**
     * Verify:      1) This transformation hasn't been already performed.
     *              2) The filter has no invalid child categories
     *
     * @param qNode {@inheritDoc}
     * @param aEnv {@inheritDoc}
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode qNode, PlanningEnvironment aEnv)
    {
        TNodeAbstractDetailFilter orDetailFilter = (TNodeAbstractDetailFilter)qNode;
        XQETrace trace = aEnv.getTrace();
        
        // Ensure we didn't process this node yet
        if (orDetailFilter.getPropertyValue(PROP_TRANSFORMATION_APPLIED) != null)
        {
            traceNodeCondition(false, "The detail filter with OR conditons is valid.", trace);
            return false;
        }
        
        // The check comes after the applied test, so a filter that has already been validated is
        // not checked again.
        orDetailFilter.throwOnInvalidChildCategories();
        
        traceNodeCondition(true, "The detail filter with OR conditons requires validation.", trace);
        return true;
    }

}
