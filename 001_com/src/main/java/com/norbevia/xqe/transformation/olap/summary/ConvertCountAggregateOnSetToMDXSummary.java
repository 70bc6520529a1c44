package com.norbevia.xqe.transformation.olap.summary;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXCount;
import com.norbevia.xqe.ast.olap.MDXIsEmpty;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.Iterator;
import java.util.List;

/**
 * Builds the original reportSummmaryOnSet (a count) into final MDX.
 */
public final class ConvertCountAggregateOnSetToMDXSummary extends Transformation
{
	/**
	 * Creates an instance of ConvertCountAggregateOnSetToMDXSummary.
	 */
	public ConvertCountAggregateOnSetToMDXSummary()
	{
		// Runs in pass 22 on MDXCount nodes (type 1087).
		mName = "Convert summary aggregation counting number of distinct members to final MDX."; //$NON-NLS-1$
		mPassNumbers = new int[] {22};
		mTypes = new int[] {OLAPNodeTypeEnum.MDX_COUNT};
	}

	/**
	 * Makes the count work on the distinct members of the projected column.
	 * With a single projected hierarchy the counted set is wrapped in a DISTINCT;
	 * otherwise the hierarchy of the projected column is extracted from the set,
	 * filtering out empty cells when the count excluded them.
	 */
	@Override
	public void apply(IXQEQueryNode targetNode, PlanningEnvironment env)
	{
		// the column whose distinct members are counted
		String countOnProjectedColumn = (String)targetNode.getPropertyValue("CountOnProjectedNonMeasureColumn"); //$NON-NLS-1$

		IXQENodeFactory nodeFactory = env.getNodeFactory();

        // set the DetailsOnly or NonDetailsOnly properties on each group 
        CogMDXGroup targetGroup = null;
        // Exactly the groups whose refDataItem equals the counted column project non-details;
        // every other group projects details only. If several groups match, the last one in
        // document order becomes targetGroup.
        List<IXQEQueryNode> cogMDXGroupNodes = targetNode.getChild(0).getDescendantsOfTypeOrdered(OLAPNodeTypeEnum.COGMDX_GROUP, true);
        Iterator<IXQEQueryNode> it = cogMDXGroupNodes.iterator();
        while(it.hasNext()) {
            CogMDXGroup cogMDXGroup = (CogMDXGroup)it.next();
            // Throws if a group has no refDataItem, because equals is called on the property
            // value.
            if (((String)cogMDXGroup.getPropertyValue("refDataItem")).equals(countOnProjectedColumn)) { //$NON-NLS-1$
                cogMDXGroup.setProjectNonDetailsOnly();
                targetGroup = cogMDXGroup;
            } else {
                cogMDXGroup.setProjectDetailsOnly();
            }
        } 

        MDXHierInfo setHierInfo = ((AbstractMDXSet)targetNode.getChild(0)).getHierarchyInfo();
	    // With zero or one projected hierarchy, DISTINCT over the set is enough; targetGroup is
	    // not used in this branch.
	    if (setHierInfo.getNumProjectedHierarchies() <= 1) {
			IXQEQueryNode mdxDistinct = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_DISTINCT);
	    	targetNode.getChild(0).insertParent(mdxDistinct);
	    } else {
	    	// targetGroup is non-null here, because passesNodeCondition required a matching group.
	    	MDXHierInfo targetHierarchyInfo = ((AbstractMDXSet)targetGroup.getChild(0)).getHierarchyInfo();
            IHierarchy hierarchy = targetHierarchyInfo.getProjectedHierarchy(0);

            IXQEQueryNode mdxExtract = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_EXTRACT);
            
			// Extract (type 1106) takes the counted set as its first child and the hierarchy to
			// extract as its second child.
			targetNode.getChild(0).insertParent(mdxExtract);
			mdxExtract.addChild(MDXBuilder.buildMDXBaseHierarchyExpr(nodeFactory, hierarchy));

            // With more than one projected hierarchy, empty cells are filtered out of the set instead of being excluded by the count.
            MDXCount mdxCount = (MDXCount)targetNode;
            if(!mdxCount.includeEmpty()) {
                // Empty cells are now removed by the filter, so the count itself is switched to
                // include empties. Without this they would be excluded twice against a different
                // hierarchy.
                mdxCount.setIncludeEmpty(true);

                // The emptiness test uses the current member of projected hierarchy 0 of the full
                // set, not the extracted hierarchy.
                IHierarchy useHierarchy = setHierInfo.getProjectedHierarchy(0);

        		IXQEQueryNode expr =  MDXBuilder.buildMDXCurrentMemberExpr(nodeFactory, useHierarchy);
        		MDXIsEmpty isEmpty = MDXBuilder.buildMDXIsEmptyExpr(nodeFactory, MDXBuilder.coerceToValueExpression(expr, nodeFactory));
                expr = MDXBuilder.buildMDXNotExpr(nodeFactory, isEmpty);

                IXQEQueryNode mdxFilter = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_FILTER);
                // The filter wraps the set inside the extract, so cells are filtered before the
                // hierarchy is extracted.
                mdxExtract.getChild(0).insertParent(mdxFilter);
                mdxFilter.addChild(expr);
            }
	    }
        
		// Removing the property makes passesNodeCondition fail afterwards, so apply runs only once
		// per count.
		targetNode.removeProperty("CountOnProjectedNonMeasureColumn"); //$NON-NLS-1$
	}

	/**
	 * Verifies that the counted set projects the column named by the CountOnProjectedNonMeasureColumn property.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode targetNode, PlanningEnvironment env)
	{
		XQETrace trace = env.getTrace();

		if (!targetNode.validateChildCategories()) {
			traceNodeCondition(false, "The child node of the target MDXCount node are invalid.", trace); //$NON-NLS-1$
	        return false;
		}

		String countOnProjectedColumn = (String)targetNode.getPropertyValue("CountOnProjectedNonMeasureColumn"); //$NON-NLS-1$
        if(countOnProjectedColumn == null) {
        	traceNodeCondition(false, "The CountOnProjectedNonMeasureColumn property has not been set on the target MDXCount node.", trace); //$NON-NLS-1$
        	return false;
        }
		
		// need to assert that the projected column is in the set being counted.
        List<IXQEQueryNode> cogMDXGroupNodes = targetNode.getChild(0).getDescendantsOfTypeOrdered(OLAPNodeTypeEnum.COGMDX_GROUP, true);
        boolean status = false;
        Iterator<IXQEQueryNode> it = cogMDXGroupNodes.iterator();
        while(it.hasNext()) {
            CogMDXGroup cogMDXGroup = (CogMDXGroup)it.next();
            if (((String)cogMDXGroup.getPropertyValue("refDataItem")).equals(countOnProjectedColumn)) { //$NON-NLS-1$
            	status = true;
            	break;
            }
        } 
        if (status) {
        	traceNodeCondition(status, "The summary is a count on a set that is projected by the first operand of the target MDXCount node.", trace); //$NON-NLS-1$
        } else {
        	traceNodeCondition(status, "The summary is a count on a set that is not projected by the first operand of the target MDXCount node.", trace); //$NON-NLS-1$
        }
		return status;
	}

}
