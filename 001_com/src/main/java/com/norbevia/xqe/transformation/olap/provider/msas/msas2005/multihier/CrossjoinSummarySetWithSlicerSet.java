/*
 * Rewrites a summary function inside an _RS calculated member definition so that its set is
 * crossjoined with copies of the slicer sets it does not already project. It then marks the
 * function with the TRANSFORMATION_APPLIED property so that passesNodeCondition rejects it
 * afterwards. passesNodeCondition requires the AllowAutoexistsWithSlicer setting and earlier
 * hierarchy-relationship handling on the function. It also requires a dimension line, no pending
 * add-member node, and a summary-set hierarchy that shares a dimension with a different slicer
 * hierarchy. In apply, a single non-crossjoin slicer whose hierarchy is already projected only
 * gets the flag. Otherwise createSetToCrossjoin walks the slicer recursively, and apply puts
 * Crossjoin(summary set, slicer copy) where the set was.
 */
package com.norbevia.xqe.transformation.olap.provider.msas.msas2005.multihier;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCrossjoin;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.MDXSummaryFunction;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.provider.msas.msas2005.YukonTransformation;

import java.util.Iterator;
import java.util.List;

/**
* This Transformation is to crossjoin the given summary set with the dimension
* line (slicer) set and flag the summary function as done, to avoid autoexists
* issues.
* 
* Only the slicer hierarchies that the summary set does not already project
* are crossjoined. If the summary set already projects the hierarchy of a
* non-crossjoin slicer, only the flag is set.
*/
public final class CrossjoinSummarySetWithSlicerSet
	extends YukonTransformation
{

	/**
	 * Property key set to Boolean.TRUE on the summary function; passesNodeCondition compares the
	 * stored value by identity with Boolean.TRUE, which matches because apply stores that same
	 * constant.
	 */
	public static final String TRANSFORMATION_APPLIED =
		"RemoveUnnecessaryMDFForAllowAutoexistsWithSlicerApplied";

	private static final String THE_TRANSFORMATION_IS_NOT_APPLICABLE =
		"The transformation is not applicable.";

	public CrossjoinSummarySetWithSlicerSet() {
		mName = "Crossjoin the summary set with the slicer set.";
		mPassNumbers = new int[] { 44 };
		mTypes = new int[] { OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION };
		
	}

	/**
	 * @see com.norbevia.xqe.transformation.olap.provider.msas.msas2005.YukonTransformation#apply(com.norbevia.xqe.ast.IXQEQueryNode,
	 *      com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	public void apply(IXQEQueryNode root, PlanningEnvironment pPlanningEnvironment) {

		MDXSummaryFunction summaryFn = (MDXSummaryFunction) root;
		AbstractMDXSet summarySet = (AbstractMDXSet) summaryFn.getChild(0);
		MDXQuery mdxQueryNode = (MDXQuery) summaryFn
				.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		// The dimension line is dereferenced without a null check; passesNodeCondition returns
		// false when there is no dimension line.
		AbstractMDXNode dimLineChild = (AbstractMDXNode) mdxQueryNode
				.getDimensionLine().getChild(0);
		// check if the dimension line is not a crossjoin and its hierarchy
		// is already projected by the summary set
		if ( dimLineChild.getType() != OLAPNodeTypeEnum.MDX_CROSSJOIN &&
				summarySet.getHierarchyInfo().projectsHierarchy( dimLineChild.getHierarchyInfo().getProjectedHierarchy( 0 ) ))
		{
			// This case covers a slicer that is not a crossjoin and whose first projected
			// hierarchy the summary set already projects; nothing needs crossjoining, so only the
			// flag is set.
			summaryFn.setPropertyValue( CrossjoinSummarySetWithSlicerSet.TRANSFORMATION_APPLIED, Boolean.TRUE );
			return;
		}

		MDXHierInfo sumaryHierInfo = summarySet.getHierarchyInfo();
		AbstractMDXSet setToCrossjoin = null;
		// The recursion starts from the slicer's top child with a null accumulator.
		setToCrossjoin = createSetToCrossjoin(mdxQueryNode, pPlanningEnvironment,
				(AbstractMDXNode)mdxQueryNode.getDimensionLine().getChild(0),
				sumaryHierInfo, setToCrossjoin);
		IXQENodeFactory factory = pPlanningEnvironment.getNodeFactory();
		MDXCrossjoin mdxCrossjoin = (MDXCrossjoin) factory.createNode(OLAPNodeTypeEnum.MDX_CROSSJOIN);
		// The crossjoin takes the summary set's slot first, then the set is re-added as its first
		// operand with the slicer copy second, giving Summary(Crossjoin(set, slicerCopy)).
		summaryFn.exchangeChildNode(summarySet, mdxCrossjoin);
		mdxCrossjoin.addChild(summarySet);
		mdxCrossjoin.addChild(setToCrossjoin);
		summaryFn.setPropertyValue( CrossjoinSummarySetWithSlicerSet.TRANSFORMATION_APPLIED, Boolean.TRUE );
	}

	/**
	 * Walks a right-nested crossjoin: each left operand is judged by its first projected hierarchy
	 * and copied in only when the summary set lacks it, then the right operand is visited. The
	 * final non-crossjoin operand is copied without that test, so the result is never null. For
	 * example, slicer Crossjoin(A, Crossjoin(B, C)) with B already summarized yields Crossjoin(A,
	 * C).
	 */
	public AbstractMDXSet createSetToCrossjoin(MDXQuery mdxQueryNode,
	        PlanningEnvironment pPlanningEnvironment,
			AbstractMDXNode currDimLineDescendant,
			MDXHierInfo sumaryHierInfo,
			AbstractMDXSet setToCrossjoin) {

	    IXQENodeFactory factory = pPlanningEnvironment.getNodeFactory();
		boolean hiearchyIsNotPresent = true;
		if (currDimLineDescendant.getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN) {
			AbstractMDXSet child0 = (AbstractMDXSet) currDimLineDescendant.getChild(0);
			IHierarchy hier0 = child0.getHierarchyInfo().getProjectedHierarchy(0);
			hiearchyIsNotPresent = ! sumaryHierInfo.projectsHierarchy(hier0);
			if (hiearchyIsNotPresent) {
				// The accumulator grows left-deep: the first copy stands alone, and each later one
				// becomes Crossjoin(previous, copy).
				if (setToCrossjoin == null) {
					setToCrossjoin = (AbstractMDXSet) factory.deepCopyNode(child0);
				} else {
					MDXCrossjoin crossjoin = (MDXCrossjoin) factory.createNode(OLAPNodeTypeEnum.MDX_CROSSJOIN);
					crossjoin.addChild(setToCrossjoin);
					crossjoin.addChild((AbstractMDXSet) factory.deepCopyNode(child0));
					setToCrossjoin = crossjoin;
				}
			}
			setToCrossjoin = createSetToCrossjoin(mdxQueryNode, pPlanningEnvironment,
					(AbstractMDXSet) currDimLineDescendant.getChild(1),
					sumaryHierInfo, setToCrossjoin);
		} else {
			if (setToCrossjoin == null) {
				// The test looks at the dimension line's top child, not at currDimLineDescendant;
				// when that top child is not a set, the copy is wrapped in a new MDXSet so the
				// crossjoin gets a set operand.
				if ( mdxQueryNode.getDimensionLine().getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET) ) {
				    setToCrossjoin = (AbstractMDXSet) 
				    factory.deepCopyNode(currDimLineDescendant);
				} else {
					setToCrossjoin = (MDXSet) factory.createNode(OLAPNodeTypeEnum.MDX_SET);
                    setToCrossjoin.addChild(factory.deepCopyNode(currDimLineDescendant));
				}
			} else {
				MDXCrossjoin crossjoin = (MDXCrossjoin) factory.createNode(OLAPNodeTypeEnum.MDX_CROSSJOIN);
				crossjoin.addChild(setToCrossjoin);
				if ( mdxQueryNode.getDimensionLine().getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET) )
				    crossjoin.addChild((AbstractMDXSet) 
				    	factory.deepCopyNode(currDimLineDescendant));
				else {
                    MDXSet set = (MDXSet) 
                    	factory.createNode(OLAPNodeTypeEnum.MDX_SET);
                    set.addChild(factory.deepCopyNode(currDimLineDescendant));
                    crossjoin.addChild(set);					
				}
				setToCrossjoin = crossjoin;
			}
		}
		return setToCrossjoin;
	}

	/**
	 * Passes the given condition.
	 * 
	 * @param root
	 * @param pPlanningEnvironment
	 * @return true if the given node passes the node condition
	 */
	public boolean passesNodeCondition(IXQEQueryNode root,
			PlanningEnvironment pPlanningEnvironment) {

		XQETrace trace = pPlanningEnvironment.getTrace();
		if ( root.getPropertyValue( CrossjoinSummarySetWithSlicerSet.TRANSFORMATION_APPLIED) == Boolean.TRUE )
		{
			traceNodeCondition( false, "The transformation was already applied.", trace );
			return false;
		}
		
        boolean allowAutoExistsInSlicer = false;
        
        // false is supplied as the default, so the transformation stays off unless the setting is
        // enabled.
        allowAutoExistsInSlicer =
            XQEConfigurationManager.getInstance().getConfiguration( ServiceEnumeration.XQE )
                .getBooleanProperty( "queryPlanning.AllowAutoexistsWithSlicer[@enabled]", allowAutoExistsInSlicer );
        
        if ( ! allowAutoExistsInSlicer )
        {
        	traceNodeCondition(false, "AllowAutoexistsWithSlicer is not enable.", trace);
        	return false;
        }
		
		MDXSummaryFunction summaryFn = (MDXSummaryFunction) root;

		MDXCalculatedMemberDefinition calcDef = (MDXCalculatedMemberDefinition) 
			summaryFn.getAncestorOfType( OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION );
		
		// Only summary functions under a calculated member definition with prefix _RS qualify.
		if (calcDef == null || ! calcDef.getPrefix().equals("_RS")) {
			
			traceNodeCondition(false, THE_TRANSFORMATION_IS_NOT_APPLICABLE, trace);
			return false;
		}

		MDXQuery mdxQueryNode = (MDXQuery) summaryFn.getAncestorOfType( OLAPNodeTypeEnum.MDX_QUERY );
		// When relationships have not been applied, the check below rejects the node anyway; this
		// check only picks the trace message used when the implicit-members node is also absent.
		if (mdxQueryNode.getFirstChildByType( OLAPNodeTypeEnum.TNODE_YUKON_IMPLICIT_MEMBERS ) == null &&
					!summaryFn.getYukonHierarchyRelationshipsApplied() ) {
				traceNodeCondition( false, "The MDXQuery does not have TNodeYukonImplicitMembers node.", trace );
				return false;
		}
		
		if ( !summaryFn.getYukonHierarchyRelationshipsApplied() ) {
			traceNodeCondition( false, "The MDXSummaryFunction has not been updated for hierarchy relationships.", trace );
			return false;
		}
		
        if (mdxQueryNode.getDimensionLine() == null)
        {
            traceNodeCondition( false, "There is no dimesion line.", trace );
            return false;
        }
		
		// Only the first child is treated as the summary set, both here and in apply.
		AbstractMDXSet summarySet = (AbstractMDXSet) summaryFn.getChild(0);
		// Transformation not applicable if 
		// the summarySet has a Pending AddImplicitMembersToSummarySet node.
		if (summarySet.getType() == OLAPNodeTypeEnum.TNODE_YUKON_ADD_MEMBER_TO_SUMMARY_SET)
		{
			traceNodeCondition(false, "AddImplicitMemberToSummarySet is pending.", trace );
			return false;
		}
		
		try {
			
			List<IHierarchy> summarySetHierarchies = summarySet.getHierarchyInfo().getProjectedHierarchies();
			MDXHierInfo dimLineHierInfo = mdxQueryNode.getDimensionLine().getHierarchyInfo();

			// Applicable once any summary hierarchy is absent from the slicer while the slicer
			// projects another hierarchy of its dimension. For example, summary Date.Fiscal with
			// slicer Date.Calendar returns true.
			for ( Iterator<IHierarchy> it = summarySetHierarchies.iterator(); it.hasNext(); )
			{
				IHierarchy summarySetHierarchy = it.next();
				if ( ! dimLineHierInfo.projectsHierarchy( summarySetHierarchy ) 
						&& dimLineHierInfo.projectsSameDimensionDiffHierarchy( summarySetHierarchy ) )
				{
					traceNodeCondition(true, "The transformation is applicable.", trace );
					return true;
				}
			}
		}
		catch(Throwable ignored) {}
		
		traceNodeCondition(false, THE_TRANSFORMATION_IS_NOT_APPLICABLE, trace );
		return false;
	}
}
