/*
 * Rewrites an aggregate node so that it is evaluated against the measures it intersects. apply
 * sets the "done" flag and marks every group below the node as details-only. It then decides
 * whether all attached intersecting measures are base members with the same rollup. If so,
 * createSummary adds a single measure (or a current-member expression) to the aggregate in place.
 * Otherwise, for each eligible measure, it inserts a conditional parent holding a copy of the
 * measure and a measure-bearing copy of the aggregate. passesNodeCondition and nodeCondition gate
 * the rewrite, and the shared property flag keeps an aggregate from being matched twice.
 */
package com.norbevia.xqe.transformation.olap.aggregation_distribution;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNumericValueExpression;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.AbstractMDXValueExpression;
import com.norbevia.xqe.ast.olap.CogMDXAggregate;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXFilter;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.MDXValue;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5Exp.V5RollupAggregateEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.olap.summaryfilter.SFUtil;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.olap.util.SolveOrderUtil;

import java.util.Set;

/**
 * Intersects a CogMDXAggregate node with the measures it is evaluated against.
 * When all intersecting measures share the same rollup, the measure is added to the aggregate itself.
 * Otherwise, for each measure a copy of the aggregate holding that measure is placed under a new
 * parent node together with a copy of the measure.
 */
public final class IntersectCogMDXAggreagateWithMeasures extends
        Transformation
{
    /**
     * Property key set on the aggregate in apply and on each summary returned by createSummary;
     * nodeCondition rejects any node that carries it, so rewritten aggregates and their copies are
     * not matched again.
     */
    private static final String PROP_INTERSECT_MEASURES_DONE = "intersectAggrWithMeasuresIsDone";

    /**
	 * Constructor.
	 */
	public IntersectCogMDXAggreagateWithMeasures()
	{
		super();
		mName = "Intersect CogMDXAggreagate with Measures.";
        // Restricts the transformation to planning pass 28 and to aggregate nodes.
        mPassNumbers = new int[] { 28 };
        mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_AGGREGATE };
	}

	/**
	 * @see Transformation#apply(IXQEQueryNode, PlanningEnvironment)
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment env)
	{
		IXQENodeFactory nf = env.getNodeFactory();
        CogMDXAggregate cogMDXAggregate = (CogMDXAggregate) node;      
		// The flag is set before anything else, so the node stays excluded even when apply returns
		// early in the single-measure check below.
		cogMDXAggregate.setPropertyValue(PROP_INTERSECT_MEASURES_DONE, Boolean.TRUE);

        // Groups in the original aggregate are switched to details-only here; createSummary does
        // the same on each deep copy it makes.
        IXQEQueryNode[] mdxCogGroupNdes = node.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_GROUP, false);
        for (int i1 = 0; i1 < mdxCogGroupNdes.length; i1++)
        {
            ((CogMDXGroup)mdxCogGroupNdes[i1]).setProjectDetailsOnly();
        }
        
		MDXCalculatedMemberDefinition calcMemberDef = (MDXCalculatedMemberDefinition)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);
		// With no enclosing calculated member definition the maximum solve order is used, so the
		// solve-order check in the loop skips no calculated reference; for example, an enclosing
		// solve order of 5 makes a reference with solve order 7 be skipped.
		int solveOrder = SolveOrderUtil.getMaxMDXSolveOrder();
		if (calcMemberDef != null)
		{
			solveOrder = calcMemberDef.getSolveOrder();
		}

		MDXQuery      mdxQuery   = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

        AbstractMDXNode prevMsr = null;
        IXQEQueryNode ifWnode = null;

        Set<AbstractMDXMember> intMsrs = cogMDXAggregate.getIntersectingMeasures();
        // A lone intersecting measure that is a calculated reference flagged
        // AdjustUsageForNumericMemberFunctions leaves the aggregate with only the flag and the
        // details-only groups.
        if (intMsrs.size() == 1){
            AbstractMDXMember msr = intMsrs.iterator().next();
            if (msr != null && msr.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE
                && msr.getPropertyValue("AdjustUsageForNumericMemberFunctions") == Boolean.TRUE){
                return;
            }
        }
        
        // scan through to determine if all measures have the same rollupAggregate value.
        Boolean allBsamRollup = true;
        // allBsamRollup stays true only if every measure with a parent is a base member whose
        // rollup equals that of the previous attached measure; for example, TOTAL, TOTAL gives
        // true, while TOTAL, COUNT or any calculated reference gives false, and measures without a
        // parent are ignored.
        for (AbstractMDXMember msr : intMsrs){
            if (msr.getParent() == null)
                continue;
            if (msr.getType() != OLAPNodeTypeEnum.MDX_BASE_MEMBER
               || (  prevMsr != null 
                   &&   (msr.getRollupAggregate() != prevMsr.getRollupAggregate()))
              )
                allBsamRollup = false;
            prevMsr = msr;
        }
         
		for (AbstractMDXMember msr : intMsrs){
            
            // Base members with a CALCULATED or UNDEFINED rollup get no summary of their own.
            if (  msr.getType() == OLAPNodeTypeEnum.MDX_BASE_MEMBER
                &&(  msr.getRollupAggregate() == V5RollupAggregateEnum.CALCULATED
                   ||msr.getRollupAggregate() == V5RollupAggregateEnum.UNDEFINED)
               )
            {
               continue;
            }

            // Calculated references solved after the enclosing definition (higher solve order) are
            // skipped.
            if (  msr.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE
                && ((MDXCalculatedMemberReference)msr).getSolveOrder() > solveOrder
                )
            {
              continue;
            }

            // Measures detached from the tree or lying outside any MDX query are skipped.
            if (msr.getParent() == null || msr.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY) == null)
            {
                continue;
            }

            AbstractMDXMember summaryMsr = msr;
            boolean count = (msr.getRollupAggregate() == V5RollupAggregateEnum.COUNT);
            // With a shared non-COUNT rollup over several measures, one current-member expression
            // on the measure's hierarchy, carrying that rollup, stands in for all of them; for two
            // TOTAL measures the aggregate gets a current-member expression with TOTAL.
            if (   allBsamRollup
                && !count
                && intMsrs.size() > 1
               ){
                summaryMsr = MDXBuilder.buildMDXCurrentMemberExpr(nf,msr.getHierarchy());
                V5RollupAggregateEnum rollup = msr.getRollupAggregate();
                summaryMsr.setRollupAggregate(rollup);
            }
            // When allBsamRollup is true the original aggregate itself is modified; otherwise a
            // separate copy is returned.
            CogMDXAggregate mdxCurrSummary = createSummary(nf, cogMDXAggregate, calcMemberDef, summaryMsr, mdxQuery, allBsamRollup);
            // In the shared-rollup case only the first eligible measure is processed, because the
            // one summary covers them all.
            if (allBsamRollup){
                break;
            }
			ifWnode = nf.createNode(OLAPNodeTypeEnum.TNODE_IF_CURRENTMEMBER_IS_MEMBER);
			// insertParent places the new node directly above the original aggregate, so later
			// measures nest; with measures m1 and m2 the result is if1[m1, summary1, if2[m2,
			// summary2, aggregate]].
			cogMDXAggregate.insertParent(ifWnode);
            // Only for a one-child aggregate are the intersecting measures cleared on the original
            // node, which remains the innermost fallback branch.
            if (cogMDXAggregate.getNumberChildren() == 1)
                cogMDXAggregate.setIntersectingMeasures(null);
			ifWnode.addChild(mdxCurrSummary, 0);
            AbstractMDXNode mNode = null;
            // Calculated references are duplicated through MDXBuilder, while other measures are
            // deep-copied.
            if (msr.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE)
                mNode = MDXBuilder.duplicateCalcReference((MDXCalculatedMemberReference)msr, nf);
            else
                mNode = (AbstractMDXNode)nf.deepCopyNode(msr);
            
			// Both inserts are at index 0, so the measure ends up first, followed by its summary
			// and then the inner branch.
			ifWnode.addChild(mNode, 0);
		}
	}

    /**
     * Builds the aggregate that carries one measure: in place when the rollup is shared, or as a
     * details-only deep copy otherwise. A post-summary-filter measure becomes a filter over the
     * first child plus the pre-filter measure, and other measures are copied after a recursion
     * check. The measure is then attached according to the aggregate's child count.
     */
    private CogMDXAggregate createSummary(IXQENodeFactory nf,
                                          CogMDXAggregate cogMDXAggregate,
                                          MDXCalculatedMemberDefinition calcMemberDef,
                                          AbstractMDXNode msr,
                                          MDXQuery mdxQuery,
                                          boolean allBusamRollup
                                         )
    {
        CogMDXAggregate mdxCurrSummary = null;

        if (allBusamRollup)
        {
            mdxCurrSummary = cogMDXAggregate;
        }else{
            mdxCurrSummary = (CogMDXAggregate)nf.deepCopyNode(cogMDXAggregate);
            IXQEQueryNode[] mdxCogGroupNdes = mdxCurrSummary.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_GROUP, false);
            for (int i1 = 0; i1 < mdxCogGroupNdes.length; i1++)
            {
                ((CogMDXGroup)mdxCogGroupNdes[i1]).setProjectDetailsOnly();
            }
        }
        AbstractMDXMember newMeasure = null;

		if (SFUtil.isPostSummaryFilterMeasure(msr))
		{
			// if we have a post summary filter measure, we will put in the pre summary filter measure + the filter condition
			MDXFilter mdxFilter = (MDXFilter)nf.createNode(OLAPNodeTypeEnum.MDX_FILTER);
			// The filter is inserted above the first child, so that child becomes the filter's
			// first child, the set being filtered.
			mdxCurrSummary.getChild(0).insertParent(mdxFilter);
            AbstractMDXNode summaryFilterCondition = (AbstractMDXNode)nf.deepCopyNode(SFUtil.getSummaryFilterConditionFromPostSummaryFilterMeasure((AbstractMDXMember)msr));
            // If the condition depends on the enclosing definition's hierarchy and the filtered
            // set does not project it, the condition is wrapped with the default member of that
            // hierarchy, and lock-node planning is enabled when it is not already on.
            if (  calcMemberDef != null
                && summaryFilterCondition.isContextDependent(calcMemberDef.getHierarchy())){
                AbstractMDXNode filterSet = (AbstractMDXNode)mdxFilter.getChild(0);
                if (!filterSet.getHierarchyInfo().projectsHierarchy(calcMemberDef.getHierarchy()))
                {
                    AbstractMDXNode addM = (AbstractMDXNode)nf.createNode(OLAPNodeTypeEnum.TNODE_ADD_MEMBER_TO_CONTEXT);
                    addM.addChild(summaryFilterCondition);
                    addM.addChild( MDXBuilder.buildMDXDefaultMemberExpr(nf, calcMemberDef.getHierarchy()));
                    summaryFilterCondition = addM;
                    IPlanningEnvironment planningEnv = calcMemberDef.getPlanningEnvironment();
                    if (!planningEnv.getLockNodeQueryPlanningEnabled())
                    {
                        planningEnv.enableLockNodeQueryPlanning(OLAPNodeTypeEnum.TNODE_ADD_MEMBER_TO_CONTEXT);
                    }
                }
            }

            // The same pinning is applied for each enclosing 1085 node created for intersecting
            // calculations whose second child is, or contains, this aggregate.
            IXQEQueryNode[] ancestorIffNodes = cogMDXAggregate.getAncestorsOfTypes(new int[] { OLAPNodeTypeEnum.MDX_NUMERIC_IIF });
            // Each enclosing numeric IIF tagged for intersecting calculations, whose IS condition
            // guards this aggregate in its second child, adds a further wrapper for the hierarchy
            // of the IS operand; wrappers nest, each taking the previous condition as its first
            // child.
            for (IXQEQueryNode iffNode : ancestorIffNodes)
            {
                if(iffNode.getPropertyValue("iifCreatedForIntersectingWDSCalcs") != null)
                {
                    AbstractMDXNode iffCondition = (AbstractMDXNode) iffNode.getChild(0);
                    if (iffCondition.getType() == OLAPNodeTypeEnum.MDX_IS
                        && (  cogMDXAggregate == iffNode.getChild(1)
                           || cogMDXAggregate.isAncestor(iffNode.getChild(1))
                           )
                       )
                    {
                        AbstractMDXMember notNullExprMember = (AbstractMDXMember)iffCondition.getChild(0);
                        AbstractMDXNode filterSet = (AbstractMDXNode)mdxFilter.getChild(0);
                        if (!filterSet.getHierarchyInfo().projectsHierarchy(notNullExprMember.getHierarchy()))
                        {
                            AbstractMDXNode addM = (AbstractMDXNode)nf.createNode(OLAPNodeTypeEnum.TNODE_ADD_MEMBER_TO_CONTEXT);
                            addM.addChild(summaryFilterCondition);
                            addM.addChild( MDXBuilder.buildMDXDefaultMemberExpr(nf, notNullExprMember.getHierarchy()));
                            summaryFilterCondition = addM;
                            IPlanningEnvironment planningEnv = cogMDXAggregate.getPlanningEnvironment();
                            if (!planningEnv.getLockNodeQueryPlanningEnabled())
                            {
                                planningEnv.enableLockNodeQueryPlanning(OLAPNodeTypeEnum.TNODE_ADD_MEMBER_TO_CONTEXT);
                            }
                        }
                    }
                }
            }
			// The condition, wrapped or not, becomes the filter's second child, after the set.
			mdxFilter.addChild(summaryFilterCondition);
            newMeasure = (AbstractMDXMember)nf.deepCopyNode(SFUtil.getPreSummaryFilterMeasureFromPostSummaryFilterMeasureExpression((AbstractMDXMember)msr));
			
        } else {
            // The calculated measure is rejected when any reference inside its definition has the
            // same expression as the enclosing definition; the error names both definitions by
            // v5Name, falling back to v5Caption when the name is null or empty.
            if (msr.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE){
                MDXCalculatedMemberDefinition mDef = ((MDXCalculatedMemberReference)msr).getDefinition();
                IXQEQueryNode[] mRefs =  mDef.getDescendantsOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, false);
                for (int k = 0; k < mRefs.length; k++){
                    MDXCalculatedMemberDefinition aCmD = ((MDXCalculatedMemberReference)mRefs[k]).getDefinition();
                    if (calcMemberDef != null && calcMemberDef.isSameExpression(aCmD, false) )
                    {
                        String name1 = (String)calcMemberDef.getPropertyValue("v5Name");
                        if (name1 == null || name1.equals(""))
                            name1 = (String)calcMemberDef.getPropertyValue("v5Caption");
                        String name2 = (String)mDef.getPropertyValue("v5Name");
                        if (name2 == null || name2.equals(""))
                            name2 = (String)mDef.getPropertyValue("v5Caption");
                        throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_RecursionDetectedBetweenCalc, name1, name2);
                    }
                }
                ((MDXCalculatedMemberReference)msr).setCopyDefinition(true);
            }
            newMeasure = (AbstractMDXMember) nf.deepCopyNode(msr);
            newMeasure.setIsValueExpressionForSpecificAggregation();
		}

		// The flag also marks a copied summary, so copies are never picked up by this
		// transformation.
		mdxCurrSummary.setPropertyValue(PROP_INTERSECT_MEASURES_DONE, Boolean.TRUE);

		// add measure to rhs

		if (cogMDXAggregate.getNumberChildren() == 2)
		{
			IXQEQueryNode mdxCurrSummaryChildOne = mdxCurrSummary.getChild(1);
			// A value over a tuple simply gains the measure as a further tuple member, and the
			// value takes the measure's rollup.
			if ((mdxCurrSummaryChildOne.getType() == OLAPNodeTypeEnum.MDX_VALUE)
                && mdxCurrSummaryChildOne.getChild(0).isOfCategory(OLAPNodeTypeEnum.MDX_TUPLE)
                )
			{
				// add the measure to the existing tuple
				mdxCurrSummaryChildOne.getChild(0).addChild(newMeasure);

				((AbstractMDXValueExpression)mdxCurrSummaryChildOne).setRollupAggregate(msr.getRollupAggregate());
			}
			else if (mdxCurrSummaryChildOne.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_EXPRESSION))
			{
                // The summary hierarchy is the first referenced hierarchy that is neither context
                // dependent nor in the measures dimension; having none is an internal error.
                IHierarchy hier = null;
                // get hierarchy to use for summary
                MDXCalculatedMemberDefinition ancestorCalc =
                    (MDXCalculatedMemberDefinition) cogMDXAggregate.getAncestorOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);
                
                AbstractMDXNumericValueExpression vExpr = (AbstractMDXNumericValueExpression)mdxCurrSummaryChildOne;
                for (IHierarchy refH : vExpr.getReferencedHierarchies()){
                    if (vExpr.isContextDependent(refH) || refH.getDimension().isMeasuresDimension())
                        continue;
                    hier = refH;
                    break;
                }
                
                if (hier == null){
                    vExpr.throwInternalError("Could not find a hierarchy to assign to the calcualted member.");
                }
				// The numeric expression is moved into a generated "_CM" calculated member on that
				// hierarchy, using the enclosing definition's solve order.
				MDXCalculatedMemberReference summaryCalc =
					MDXBuilder.buildMDXCalculatedMemberReference(nf,
																 mdxQuery,
                                                                 hier,
																 "_CM",
																 vExpr,
																 ancestorCalc.getSolveOrder());
				
				AbstractMDXValueExpression calcValueExpr = MDXBuilder.coerceToValueExpression(summaryCalc, nf);

				// The measure is inserted at index 1 of the coerced value's first child, next to
				// the calculated member reference.
				calcValueExpr.getChild(0).addChild(newMeasure, 1);
				
				mdxCurrSummary.exchangeChildNode(vExpr, calcValueExpr);
				
				return mdxCurrSummary;
			}
			else
			{
				// Any other kind of second child is treated as an internal error.
				mdxCurrSummary.throwInternalError("");
			}
		}
		else
		{
            // For a one-child aggregate, a current-member measure with a rollup other than COUNT
            // (null included) is recorded only as the aggregate's intersecting rollup; anything
            // else is appended as a value over a one-member tuple.
            V5RollupAggregateEnum rollupVal = msr.getRollupAggregate();
			if (      newMeasure.getType() == OLAPNodeTypeEnum.MDX_CURRENTMEMBER
                   && (  rollupVal == null 
                      || rollupVal != V5RollupAggregateEnum.COUNT
                      )
                )
            {
                mdxCurrSummary.setIntersectingMeasureRollupAggregate(msr.getRollupAggregate());
            }else{

                MDXValue mdxValue = (MDXValue) nf.createNode(OLAPNodeTypeEnum.MDX_VALUE);
                mdxValue.setRollupAggregate(msr.getRollupAggregate());

                MDXTuple mdxTuple = (MDXTuple) nf.createNode(OLAPNodeTypeEnum.MDX_TUPLE);
                mdxValue.addChild(mdxTuple);
                
                mdxTuple.addChild(newMeasure);
                mdxCurrSummary.addChild(mdxValue);
            }
		}
        
        return mdxCurrSummary;
    }

	/** 
     * Checks whether the CogMDXAggregate node needs to be intersected with its measures.
     * 
     * @param node IXQEQueryNode to be evaluated.
     * @see Transformation#passesNodeCondition(IXQEQueryNode, PlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
		XQETrace trace = env.getTrace();
		StringBuilder traceMsg = new StringBuilder();
 		
        // Nodes whose children fail the category check are rejected before any ancestor lookup.
        if (!node.validateChildCategories())
        {
            traceMsg.append("The child nodes of the target CogMDXAggregate node are invalid.");
            return false;  
        }

    	// Only aggregates inside an MDX query can be rewritten, because apply needs that query to
    	// build calculated members.
    	MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		if (mdxQuery == null)
		{
			// not in an MDXQuery node
			traceMsg.append("The node is").append(" ");
			traceMsg.append("not").append(" ");
			traceMsg.append("within a MDXQuery node.");
			traceNodeCondition(false, traceMsg.toString(), trace);
			return false;
		}

        // The decision comes from nodeCondition, whose reasons accumulate in traceMsg.
        boolean status = nodeCondition(mdxQuery, node, traceMsg);
        traceNodeCondition(true, traceMsg.toString(), trace);
        return(status);
    }
    
    /**
     * traceMsg may be null, and every append is guarded, so callers can test the condition without
     * tracing; a node passes only when it is unprocessed, has intersecting measures that its
     * children do not already project, has a supported rollup, and does not first need the
     * error-cell decoration.
     */
    static boolean nodeCondition(MDXQuery mdxQuery, IXQEQueryNode node, StringBuilder traceMsg)
    {
        CogMDXAggregate cogMDXAggregate = (CogMDXAggregate) node;

        String message1 = "The CogMDXAggregate does not need the intersection with measures.";
        String message2 = PROP_INTERSECT_MEASURES_DONE;
        if(cogMDXAggregate.getPropertyValue(PROP_INTERSECT_MEASURES_DONE)!=null)
        {
            if (traceMsg != null)
            {
                traceMsg.append("This node has been processed already.");
            }
            return false;
        }
        
        // The first child is always treated as a set; its hierarchy info is used by both branches
        // below.
        MDXHierInfo node0HierInfo = ((AbstractMDXSet)cogMDXAggregate.getChild(0)).getHierarchyInfo();
        if (cogMDXAggregate.getNumberChildren() == 1)
        {
            MDXCalculatedMemberDefinition calcMemberDef = (MDXCalculatedMemberDefinition)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);
            // A projected calculated member under a query that projects measures, with no
            // intersecting measures recorded, is left alone.
            if ((calcMemberDef != null) &&
                (!mdxQuery.getProjectedReferences(calcMemberDef).isEmpty()) &&
                (mdxQuery.getHierarchyInfo().projectsMeasures()) &&
                (cogMDXAggregate.getIntersectingMeasures().size() == 0)
                )
            {
                if (traceMsg != null)
                {
                    traceMsg.append("The node is");
                    traceMsg.append(" a projected cogMDXAggregate which is not referencing a measure.");
                    traceMsg.append(" The ancestor MDXQuery node projects measures but");
                    traceMsg.append(" the 'intersectingMeasures' is not set.");
                }
                return false;
            }
           
            // A set that already projects measures is plain aggregation across measures, not a
            // summary.
            if (node0HierInfo.projectsMeasures())
            {
                // not a summary, just an aggregation within a set of measures
                if (traceMsg != null)
                {
                    traceMsg.append("This node is an arregate within a set of measures.");
                }
                return false;
            }

            if (cogMDXAggregate.getIntersectingMeasures().isEmpty())
            {
                if (traceMsg != null)
                {
                    traceMsg.append("This node is an aggregate with a single no measure child and is not intersecting measures.");
                }
                return false;
            }

        }
        else
        {
            // it has more than one child
            AbstractMDXValueExpression vExpr = (AbstractMDXValueExpression)cogMDXAggregate.getChild(1);
            MDXHierInfo node1HierInfo = vExpr.getResolvedHierarchyInfo(vExpr);
            
            // For two children, a value expression that already resolves to measures, or an empty
            // intersecting set, leaves nothing to intersect.
            if (   node1HierInfo.projectsMeasures() || cogMDXAggregate.getIntersectingMeasures().isEmpty()){
                if (traceMsg != null)
                {
                    traceMsg.append(message1);
                }
                return false;
            }
            
            if (node0HierInfo.projectsMeasures() && node1HierInfo.projectsMeasures())
            {
                cogMDXAggregate.throwInternalError("");
            }


            // Only the listed rollups can be distributed over measures; any other value rejects
            // the node.
            V5RollupAggregateEnum rollup = ((AbstractMDXNode)node.getChild(1)).getRollupAggregate();
            if (   rollup != V5RollupAggregateEnum.UNDEFINED
                && rollup != V5RollupAggregateEnum.CALCULATED
                && rollup != V5RollupAggregateEnum.TOTAL
                && rollup != V5RollupAggregateEnum.NONE
                && rollup != V5RollupAggregateEnum.MINIMUM
                && rollup != V5RollupAggregateEnum.MAXIMUM
                && rollup != V5RollupAggregateEnum.AVERAGE
                && rollup != V5RollupAggregateEnum.MEDIAN
                && rollup != V5RollupAggregateEnum.STANDARD_DEVIATION
                && rollup != V5RollupAggregateEnum.VARIANCE
                && rollup != V5RollupAggregateEnum.COUNT
               )
            {
                if (traceMsg != null)
                {
                    traceMsg.append("The rollupAggregate property on the value expression is not supported.");
                }
                return false;
            }

        }

        // When the error-cell decoration transformation still applies to this node, this one waits
        // for it.
        if (InsertErrorCellUpdateDecorationForNoneRollup.nodeCondition(node, null)){
            if (traceMsg != null)
            {
                traceMsg.append("Insert error cell update decoration is required first.");
            }
            return false;
        }

        if (traceMsg != null)
        {
            traceMsg.append("The CogMDXAggregate does need the intersection with measures.");
        }
		return true;
	}
}
