/*
 * Decides whether a TM1 MDX query set to limited local processing is simple enough to run without
 * local processing, and if so switches local processing off. passesNodeCondition first requires a
 * TM1 source with local processing in use and the LIMITEDLOCAL hint. It then runs a fixed series
 * of rejection checks: native engine, filters, slicer calculations, named sets, report summaries,
 * nested group hierarchies, set operator kinds and calculation expressions. Each rejection posts
 * its own planning warning and returns at once. apply runs only after that condition passes,
 * clears the force flag, and warns about calculations whose null handling may now come from the
 * data source.
 */
package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXSlicer;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXNumericOperator;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.tm1.LOLAPTM1QueryStrategy;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

/**
 *
 * Disables local processing for simple TM1 queries whose query processing is set to limited local.
 */
public final class DisableLocalProcessingForSimpleQuery extends Transformation {
    /**
     * Shared trace text for every rejection path, so the trace distinguishes causes only through
     * the response messages posted beside it.
     */
    private static final String THE_TRANSFORMATION_IS_NOT_APPLICABLE = "The transformation is not applicable.";
    public DisableLocalProcessingForSimpleQuery() {
        super();
        this.mName              = "Remove V5 Query Set";
        // Runs in pass 1 only and is offered MDX query nodes only, so passesNodeCondition and
        // apply can cast the node to MDXQuery unchecked.
        this.mPassNumbers       = new int[] {1};
        this.mTypes             = new int[] {OLAPNodeTypeEnum.MDX_QUERY};
    }

    /**
     * Disable local processing for MDXQuery.
     * NOTE: may have side-eﬀects on semantics, for example calculations based on null-behaviour of data provider.
     *
     * @param node  the identified node
     * @param planEnv  the plan environment where the node is processed
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment planEnv) {
        MDXQuery mdxQuery = (MDXQuery)node;
        // Setting the flag to FALSE rather than leaving it null records an explicit decision that
        // the provider, not local processing, evaluates this query.
        mdxQuery.setforceLocalQueryProcessing(Boolean.FALSE);

        // Both warnings from apply use severity 1 and the internal plan-statistics type, matching
        // the messages posted by passesNodeCondition.
        int severity = 1;
        ResponseMessage.ResponseMessageType aType = ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT;
        planEnv.getResponseMessageFolder().appendPlanningResponseMessage(new ResponseMessage(severity, aType, XQEMessageKeys.WRN_DisableLocalProcessingForQuery,mdxQuery.getV5NameProperty()));

        // Only definitions whose top expression is a numeric operator are reported, because those
        // arithmetic results are what the null-behaviour warning covers; calculations that merely
        // wrap a tuple value are skipped.
        List<IXQEQueryNode> definitions = mdxQuery.getDescendantsOfCategory(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION, false);
        StringBuilder affectedCalculations = null;
        for (IXQEQueryNode definition: definitions) {
            IXQEQueryNode expression = definition.getChild(0);
            if(expression.getType() == OLAPNodeTypeEnum.MDX_NUMERIC_OPERATOR) {
                // The display name falls back from V5 name to caption to unique name; a definition
                // where all three are null or empty is silently left out of the list.
                String caclName = ((MDXCalculatedMemberDefinition) definition).getV5Name();
                if (caclName == null || caclName.isEmpty()) {
                    caclName = ((MDXCalculatedMemberDefinition) definition).getV5Caption();
                }
                if (caclName == null || caclName.isEmpty()) {
                    caclName = ((MDXCalculatedMemberDefinition) definition).getUniqueName();
                }
                if (caclName != null && !caclName.isEmpty()) {
                    // The builder is created on the first named calculation, so null later means
                    // nothing to report; names are joined with ", ", for example calculations
                    // Margin and Ratio give "Margin, Ratio".
                    if (affectedCalculations == null) {
                        affectedCalculations = new StringBuilder();
                    } else {
                        affectedCalculations.append(", ");
                    }
                    affectedCalculations.append(caclName);
                }
            }
        }
        // The second warning is posted only when at least one affected calculation had a usable
        // name.
        if (affectedCalculations != null) {
            planEnv.getResponseMessageFolder().appendPlanningResponseMessage(new ResponseMessage(
                    severity, aType, XQEMessageKeys.WRN_NullBehaviorOfCalculationAffectedByDatasourceProcessing,
                    mdxQuery.getV5NameProperty(),  affectedCalculations.toString()));
        }
    }

    /**
     * This transformation is applicable only to simple TM1 MDX queries with limited local query processing.
     *
     * @param node  The node to be tested.
     * @param planEnv  PlanningEnvironment
     * @return boolean
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment planEnv ) {

        //trace
        XQETrace trace = planEnv.getTrace();

        MDXQuery mdxQuery = (MDXQuery)node;
        //
        // Check Node / Query Conditions
        //
        //checking passes conditions
        boolean passes;

        String dsType = mdxQuery.getDataSourceType();
        // First gate: the data source must be TM1 and the query must currently use local
        // processing.
        passes = DataSourceTypeEnum.isTM1(dsType) && mdxQuery.getUseLocalQueryProcessing();
        MultiRequestContext.RequestProcessing queryHintQueryProcessing = mdxQuery.getQueryProcessingProperty();
        // The query processing hint must also be exactly LIMITEDLOCAL; other hints leave the query
        // untouched.
        passes = passes && queryHintQueryProcessing.equals(MultiRequestContext.RequestProcessing.LIMITEDLOCAL);

        int severity = 1;
        ResponseMessage.ResponseMessageType aType = ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT;

        // Failing this first gate is traced but posts no warning, since the query was never a
        // candidate.
        if (!passes) {
            traceNodeCondition(passes, THE_TRANSFORMATION_IS_NOT_APPLICABLE, trace);
            return passes;
        }

        // not applicable when the native TM1 engine is used
        if(LOLAPTM1QueryStrategy.useNativeTM1Engine(mdxQuery.getDataSourceType())) {
            // When the native TM1 engine is selected for this source type the query is rejected,
            // with a warning explaining why local processing stays on.
            planEnv.getResponseMessageFolder().appendPlanningResponseMessage(new ResponseMessage(severity, aType, XQEMessageKeys.WRN_FailToDisableLocalProcessingForUseNativeTM1Engine,mdxQuery.getV5NameProperty()));
            traceNodeCondition(false, THE_TRANSFORMATION_IS_NOT_APPLICABLE, trace);
            return false;
        }
        // ...no detail filter
        passes = null == mdxQuery.getFirstChildByType(OLAPNodeTypeEnum.COGMDX_DETAILFILTER);
        // A detail filter on the query blocks the transformation; the summary filter check below
        // follows the same pattern with its own warning key.
        if (!passes) {
            planEnv.getResponseMessageFolder().appendPlanningResponseMessage(new ResponseMessage(severity, aType,
                    XQEMessageKeys.WRN_FailToDisableLocalProcessingForQueryCausedByDetailFilter,mdxQuery.getV5NameProperty()));
            traceNodeCondition(passes, THE_TRANSFORMATION_IS_NOT_APPLICABLE, trace);
            return passes;
        }
        // ...no summary filter
        passes = null == mdxQuery.getFirstChildByType(OLAPNodeTypeEnum.COGMDX_SUMMARYFILTER);
        if (!passes) {
            planEnv.getResponseMessageFolder().appendPlanningResponseMessage(new ResponseMessage(severity, aType,
                    XQEMessageKeys.WRN_FailToDisableLocalProcessingForQueryCausedBySummaryFilter,mdxQuery.getV5NameProperty()));
            traceNodeCondition(passes, THE_TRANSFORMATION_IS_NOT_APPLICABLE, trace);
            return passes;
        }
        // ...not calculated in the slicer
        CogMDXSlicer slicer =(CogMDXSlicer) mdxQuery.getFirstChildByType(OLAPNodeTypeEnum.COGMDX_SLICER);
        // A missing slicer passes; a slicer passes only if none of its descendants references a
        // calculated member.
        passes = (slicer == null || (slicer.getDescendantsOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE,false).length == 0));
        if (!passes) {
            planEnv.getResponseMessageFolder().appendPlanningResponseMessage(new ResponseMessage(severity, aType,
                    XQEMessageKeys.WRN_FailToDisableLocalProcessingForQueryCausedByCalcInSlicer,mdxQuery.getV5NameProperty()));
            traceNodeCondition(passes, THE_TRANSFORMATION_IS_NOT_APPLICABLE, trace);
            return passes;
        }
        // ...no named set definitions
        passes = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.MDX_NAMED_SET_DEFINITION, false).length == 0;
        if (!passes) {
            planEnv.getResponseMessageFolder().appendPlanningResponseMessage(new ResponseMessage(severity, aType,
                    XQEMessageKeys.WRN_FailToDisableLocalProcessingForQueryCausedByNamedSetDefinition,mdxQuery.getV5NameProperty()));
            traceNodeCondition(passes, THE_TRANSFORMATION_IS_NOT_APPLICABLE, trace);
            return passes;
        }
        // ...no report summary
        passes = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY, false).length == 0;
        if (!passes) {
            planEnv.getResponseMessageFolder().appendPlanningResponseMessage(new ResponseMessage(severity, aType,
                    XQEMessageKeys.WRN_FailToDisableLocalProcessingForQueryCausedByReportSummary,mdxQuery.getV5NameProperty()));
            traceNodeCondition(passes, THE_TRANSFORMATION_IS_NOT_APPLICABLE, trace);
            return passes;
        }
        // A group with a nested set must not nest the hierarchy of its first set
        IXQEQueryNode[] groupNodes = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_GROUP, false);

        // Groups with exactly one child are skipped; otherwise only the first two children are
        // compared. Both are cast to AbstractMDXSet, so each must be a set.
        for (IXQEQueryNode group : groupNodes) {
            if (group.getNumberChildren() != 1) {
                MDXHierInfo leftHierInfo = ((AbstractMDXSet)group.getChild(0)).getHierarchyInfo();
                MDXHierInfo rightHierInfo = ((AbstractMDXSet)group.getChild(1)).getHierarchyInfo();
                // Rejects when the second set projects the first projected hierarchy of the first
                // set. For example, nesting a level of the same hierarchy under the outer set
                // fails, while nesting a different hierarchy passes.
                passes = ! rightHierInfo.projectsHierarchy(leftHierInfo.getProjectedHierarchy(0));
                if (!passes) {
                    planEnv.getResponseMessageFolder().appendPlanningResponseMessage(new ResponseMessage(severity, aType,
                            XQEMessageKeys.WRN_FailToDisableLocalProcessingForQueryCausedByNestedLevels,mdxQuery.getV5NameProperty()));
                    traceNodeCondition(passes, THE_TRANSFORMATION_IS_NOT_APPLICABLE, trace);
                    return passes;
                }
            }
        }

        List<IXQEQueryNode> descendantsOfCategory = mdxQuery.getDescendantsOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET_OPERATOR, false);
        for (final IXQEQueryNode setOperator : descendantsOfCategory) {
            // Every set operator in the tree must belong to one of these ten categories; a single
            // operator outside the list rejects the whole query.
            passes = setOperator.isOfCategories(new int[] {OLAPNodeTypeEnum.MDX_SET, OLAPNodeTypeEnum.MDX_CHILDREN, OLAPNodeTypeEnum.MDX_DESCENDANTS, OLAPNodeTypeEnum.MDX_CROSSJOIN,
                    OLAPNodeTypeEnum.MDX_GENERATE, OLAPNodeTypeEnum.MDX_HIERARCHIZE, OLAPNodeTypeEnum.MDX_ASCENDANTS,
                    OLAPNodeTypeEnum.MDX_ANCESTORS, OLAPNodeTypeEnum.MDX_EXCEPT, OLAPNodeTypeEnum.MDX_MEMBERS});
            if (!passes) {
                planEnv.getResponseMessageFolder().appendPlanningResponseMessage(new ResponseMessage(severity, aType,
                        XQEMessageKeys.WRN_FailToDisableLocalProcessingForQueryCausedByInvalidSet,mdxQuery.getV5NameProperty()));
                traceNodeCondition(passes, THE_TRANSFORMATION_IS_NOT_APPLICABLE, trace);
                return passes;
            }
        }

        List<IXQEQueryNode> definitions = mdxQuery.getDescendantsOfCategory(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION, false);
        for (IXQEQueryNode definition: definitions) {
            IXQEQueryNode expression = definition.getChild(0);
            // Each calculated member definition's first child must validate recursively; the first
            // invalid one rejects the query.
            passes = validateCalcDefinitonExpression(expression);
            if (!passes) {
                planEnv.getResponseMessageFolder().appendPlanningResponseMessage(new ResponseMessage(severity, aType,
                        XQEMessageKeys.WRN_FailToDisableLocalProcessingForQueryCausedByInvalidCalc,mdxQuery.getV5NameProperty()));
                traceNodeCondition(passes, THE_TRANSFORMATION_IS_NOT_APPLICABLE, trace);
                return false;
            }
        }

        // the query is simple enough
        if (passes) {
            // Reaching this point means every rejection check above was passed.
            String strTrace = "The transformation is applicable.";
            traceNodeCondition(passes, strTrace, trace);
        } else {
            String strTrace = THE_TRANSFORMATION_IS_NOT_APPLICABLE;
            traceNodeCondition(passes, strTrace, trace);
        }
        return passes;
    }

    /**
     * Accepts only a tuple value or a numeric operator at the top level, delegating each to its
     * helper; these three methods call one another to walk nested calculations.
     */
    public boolean validateCalcDefinitonExpression (IXQEQueryNode expression) {
        if(expression.getType() != OLAPNodeTypeEnum.MDX_VALUE && expression.getType() != OLAPNodeTypeEnum.MDX_NUMERIC_OPERATOR) {
            return false;
        }
        if (expression.getType() == OLAPNodeTypeEnum.MDX_VALUE && !isValidValueExpression(expression)) {
            return false;
        }
        if (expression.getType() == OLAPNodeTypeEnum.MDX_NUMERIC_OPERATOR && !isValidNumericOperator(expression)) {
            return false;
        }
        return true;
    }

    private boolean isValidValueExpression(IXQEQueryNode expression) {
        if(expression.getType() != OLAPNodeTypeEnum.MDX_VALUE) {
            return false;
        }
        // A value expression is valid only when its first child is a tuple.
        if(!expression.getChild(0).isOfCategory(OLAPNodeTypeEnum.MDX_TUPLE)) {
            return false;
        }
        // Each calculated member referenced inside the tuple has its own definition's expression
        // validated recursively, so a chain of calculations passes only if every link is a tuple
        // value or a binary numeric operator.
        IXQEQueryNode[] nestedCalcs = expression.getChild(0).getDescendantsOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, false);
        for(IXQEQueryNode nestedCalc : nestedCalcs) {
            expression = ((MDXCalculatedMemberReference)nestedCalc).getDefinition().getChild(0);
            if (!validateCalcDefinitonExpression(expression)) {
                return false;
            }
        }
        return true;
    }

    private boolean isValidNumericOperator(IXQEQueryNode expression) {
        // Unary minus is always rejected. Any other operator is treated as binary, reading
        // children 0 and 1.
        if(expression.getType() == OLAPNodeTypeEnum.MDX_NUMERIC_OPERATOR && ((MDXNumericOperator)expression).getOperatorProperty() != MDXNumericOperator.NUM_OP_UNARY_MINUS) {
            IXQEQueryNode op1 = expression.getChild(0);
            IXQEQueryNode op2 = expression.getChild(1);
            // Both operands must be a valid value or, recursively, a valid operator. For example,
            // (a + b) * c over tuple values passes, but an operand containing -a fails.
            boolean result = (isValidValueExpression(op1) || isValidNumericOperator(op1)) && (isValidValueExpression(op2) || isValidNumericOperator(op2));
            return result;
        }
        return false;
    }
}
