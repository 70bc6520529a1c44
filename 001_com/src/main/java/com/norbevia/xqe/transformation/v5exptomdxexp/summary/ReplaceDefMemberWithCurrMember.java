package com.norbevia.xqe.transformation.v5exptomdxexp.summary;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.CogMDXReportSummaryExpr;
import com.norbevia.xqe.ast.olap.MDXCurrentMember;
import com.norbevia.xqe.ast.olap.MDXSummaryFunction;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.edgemapping.BuildXOLAPEdgeMappingUtilities;

/**
 * This transformation replaces defaultMember functions with currentMember functions
 * <CogMDXSelectClause> <beforeOrder> <exprs> <expr> <MDXReportSummaryExpr>
 * <MDXSum refDataItem="1_1_3_2"> => <MDXSum refDataItem="currentMember_1_3_2"> <MDXSet> <Children>
 * <DM refDataItem="1_1_1_1"> <DM refDataItem="1_1_2_1"> <DM refDataItem="1_1_3_1"> [Strength] <DM
 * refDataItem="1_1_3_2"> <MDXNSet> 
 * <CogMDXGroup refDataItem="1_1_2_1" hierarchy="[Product].[Product Group].[Retailer Category].[Retailer Category]">
 *   <DM refDataItem="1_1_2_0"><MDXProperty></DM> 
 *   <DM refDataItem="1_1_2_1"><MDXURef></DM>
 *   <MDXSet>
 *     <Children>
 *       <CogMDXGroup refDataItem="1_1_3_1" hierarchy="[Product].[Product].[Product].[Product]">
 *         <DM refDataItem="1_1_3_0"><MDXProperty></DM> 
 *         <DM refDataItem="1_1_3_1"><MDXURef></DM> 
 *         <MDXFunct name="defaultMember">
 *           <MDXSet><MDXURef refName="1_1_3_1"></MDXURef></MDXSet>
 *          </MDXFunct>
 *       </CogMDXGroup>
 *       <DM refDataItem="1_1_3_2"><MDXURef></DM>
 *     </Children>
 *   </MDXSet> 
 * </CogMDXGroup>
 *</exprs>
 *</beforeOrder>
 *</CogMDXSelectClause>
 * 
 * or
 * 
 * <CogMDXSelectClause> <beforeOrder> <exprs> <expr> <MDXReportSummaryExpr>
 * <MDXAddCalcMember refDataItem="1_1_3_2"> => <MDXAddCalcMember
 * refDataItem="currentMember_1_3_2"> <MDXSet> <Children> <DM refDataItem="1_1_1_1"> <DM
 * refDataItem="1_1_2_1"> <DM refDataItem="1_1_3_1"> [Strength] <DM refDataItem="1_1_3_2"> <MDXNSet>
 * <CogMDXGroup refDataItem="1_1_2_1" hierarchy=
 *   "[Product].[Product Group].[Retailer Category].[Retailer Category]">
 *  <DM refDataItem="1_1_2_0"><MDXProperty></DM> 
 *  <DM refDataItem="1_1_2_1"><MDXURef></DM>
 *  <MDXSet>
 *    <Children>
 *      <CogMDXGroup refDataItem="1_1_3_1" hierarchy="[Product].[Product].[Product].[Product]">
 *      <DM refDataItem="1_1_3_0"><MDXProperty></DM> 
 *      <DM refDataItem="1_1_3_1"><MDXURef></DM> 
 *      <MDXFunct name="defaultMember">
 *       <MDXSet><MDXURef refName="1_1_3_1"></MDXURef></MDXSet>
 *      </MDXFunct>
 *     </CogMDXGroup>
 *     <DM refDataItem="1_1_3_2"><MDXURef></DM>
 *   </Children>
 *  </MDXSet> 
 *</Children>
 *</MDXNSet>
 *<MDXFunct name="SUM">
 * <MDXCalcMemRef calcMem="[Product].[Product Level 2 Calculation]" />
 *</MDXFunct>
 *</MDXAddCalcMember>=>
 *</MDXAddCalcMember>
 *</exprs>
 *</beforeOrder>
 *</ CogMDXSelectClause> <MDXFunct name="defaultMember"> <MDXSet> <MDXCurrentMember> <DM
 * refDataItem="1_1_3_1"> -- matching column from the group tree *
 */
public class ReplaceDefMemberWithCurrMember extends Transformation
{
    private final static String TRUE = "true";
    private final static String TRANSFORMATION_IS_NOT_APPLICABLE = "Transformation is not applicable.";

    public ReplaceDefMemberWithCurrMember()
    {
        mName = "Replace MDXDefaultMember expression with MDXCurrentMember expression.";
        mPassNumbers = new int[] { 3 };
        // Each visited node is expected to hold a select clause as child 0 and the stripped select
        // as child 1.
        mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY };
    }

    /**
     * Replaces the defaultMember function of summary groups whose hierarchy matches a nested group
     * with a currentMember function and renames the summary group's data item reference.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment planningEnv)
    {
        IXQENodeFactory nodeFactory = planningEnv.getNodeFactory();

        // find MDXReportSummary functions
        CogMDXReportSummaryExpr reportSummaryExpr = (CogMDXReportSummaryExpr) node.getChild(0).getFirstChildByType(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARYEXPR);
        
        // The summary function is looked up as type 1060 first, then 1012, in the same order as in
        // passesNodeCondition.
        MDXSummaryFunction summaryFunct = (MDXSummaryFunction) reportSummaryExpr.getFirstChildByType(OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION);
        if(summaryFunct==null){
        summaryFunct = (MDXSummaryFunction) reportSummaryExpr.getFirstChildByType(OLAPNodeTypeEnum.COGMDX_AGGREGATE);
        }
            
        // get the summary set
        AbstractMDXSet summarySet = (AbstractMDXSet) summaryFunct.getChild(0);

        // get unique dataitems from summary set
        IXQEQueryNode[] summaryGroups = summarySet.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_GROUP, true);

        // Child 1 holds the stripped select, whose groups supply the hierarchies the summary
        // groups are matched against.
        IXQEQueryNode stripedBSNode = node.getChild(1);
        // get the groups
        IXQEQueryNode[] nestedGroups = stripedBSNode.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_GROUP, true);
        // look only for groups with matching properties
        for (IXQEQueryNode summaryGroup : summaryGroups)
        {
            CogMDXGroup sumCogMDXGroup = (CogMDXGroup) summaryGroup;
            String sumRefDataItemName =sumCogMDXGroup.getRefDataItemProperty();
            // Only normalization groups of the summary set are rewritten; they are paired only
            // with detail groups (detail absent or "true") that are not normalization groups.
            if(BuildXOLAPEdgeMappingUtilities.isDMForNormalization(sumRefDataItemName))
            {
            for (IXQEQueryNode nestedGroup : nestedGroups)
            {
                CogMDXGroup nestCogMDXGroup = (CogMDXGroup) nestedGroup;
                String refDataItemName= nestCogMDXGroup.getRefDataItemProperty();
                if ((nestCogMDXGroup.getDetailProperty() == null ||
                    nestCogMDXGroup.getDetailProperty().equals(ReplaceDefMemberWithCurrMember.TRUE)) &&
                    !BuildXOLAPEdgeMappingUtilities.isDMForNormalization(refDataItemName))
                    {
                    if (sumCogMDXGroup.getFirstSetHierarchy().equals(nestCogMDXGroup.getFirstSetHierarchy()))
                    {
                        // values are matching
                        // replace defaultMember function with currentMember function
                            IXQEQueryNode defMember = sumCogMDXGroup.getFirstDescendantOfTypeOrdered(OLAPNodeTypeEnum.MDX_DEFAULTMEMBER, false);
                        // If an earlier match has already replaced the defaultMember, no
                        // defaultMember remains and this match changes nothing.
                        if (defMember != null)
                        {
                            MDXCurrentMember mdxCurrentMember = (MDXCurrentMember) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_CURRENTMEMBER);
                            // The defaultMember's set argument is moved to the new currentMember,
                            // so the same set is kept in the expression.
                            mdxCurrentMember.addChild(defMember.getChild(0)); // get MDXSet Node
                            defMember.getParent().exchangeChildNode(defMember, mdxCurrentMember);
                            
                                // The text before the first underscore is replaced, e.g. "1_1_3_2"
                                // becomes "currentMember_1_3_2"; a name without an underscore
                                // would make the index -1 and throw.
                                int idx = sumRefDataItemName.indexOf("_");
                                StringBuilder sumRefDataItemNameSB =new StringBuilder("currentMember");
                                sumRefDataItemNameSB.append(sumRefDataItemName.substring(idx));
                                sumCogMDXGroup.setRefDataItemProperty(sumRefDataItemNameSB.toString());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The transformation is applicable when a normalization group of the summary set matches the
     * hierarchy of a detail group in the nested groups.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment planningEnv)
    {
        XQETrace trace = planningEnv.getTrace();
        // node has a single child only
        if (node.getNumberChildren() == 1)
        {
            traceNodeCondition(false, ReplaceDefMemberWithCurrMember.TRANSFORMATION_IS_NOT_APPLICABLE, trace);
            return false;
        }
        if (node.getChild(0).getType() != OLAPNodeTypeEnum.MDX_TUPLE)
        {
            traceNodeCondition(false, ReplaceDefMemberWithCurrMember.TRANSFORMATION_IS_NOT_APPLICABLE, trace);
            return false;
        }
        CogMDXReportSummaryExpr reportSummaryExpr = 
            (CogMDXReportSummaryExpr) node.getChild(0).getFirstChildByType(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARYEXPR);
        if(reportSummaryExpr==null){
            // no report summary expression
            traceNodeCondition(false, ReplaceDefMemberWithCurrMember.TRANSFORMATION_IS_NOT_APPLICABLE, trace);
            return false;
        }
        MDXSummaryFunction summaryFunct = (MDXSummaryFunction) reportSummaryExpr.getFirstChildByType(OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION);
        if(summaryFunct==null){
          summaryFunct = (MDXSummaryFunction) reportSummaryExpr.getFirstChildByType(OLAPNodeTypeEnum.COGMDX_AGGREGATE);
        }
        if (summaryFunct == null)
        {
            traceNodeCondition(false, ReplaceDefMemberWithCurrMember.TRANSFORMATION_IS_NOT_APPLICABLE, trace);
            return false;
        }
        // terminate if the first child is not a set
        if (summaryFunct.getChild(0) == null || !summaryFunct.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET))
        {
            traceNodeCondition(false, ReplaceDefMemberWithCurrMember.TRANSFORMATION_IS_NOT_APPLICABLE, trace);
            return false;
        }
        // get summary set
        AbstractMDXSet summarySet = (AbstractMDXSet) summaryFunct.getChild(0);
        // get unique dataitems from summary set
        IXQEQueryNode[] summaryGroups = summarySet.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_GROUP, true);
        // no groups in summary set
        if (summaryGroups == null || summaryGroups.length == 0)
        {
            traceNodeCondition(false, ReplaceDefMemberWithCurrMember.TRANSFORMATION_IS_NOT_APPLICABLE, trace);
            return false;
        }
        // get groups from stripped select
        IXQEQueryNode stripedBSNode = node.getChild(1);
        // get the groups
        IXQEQueryNode[] nestedGroups = stripedBSNode.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_GROUP, true);
        // look only for groups with matching properties
        for (IXQEQueryNode summaryGroup : summaryGroups)
        {
            CogMDXGroup sumCogMDXGroup = (CogMDXGroup) summaryGroup;
            String refDataItemName = sumCogMDXGroup.getRefDataItemProperty();
            if(BuildXOLAPEdgeMappingUtilities.isDMForNormalization(refDataItemName))
            {
                for (IXQEQueryNode nestedGroup : nestedGroups)
                {
                    CogMDXGroup nestCogMDXGroup = (CogMDXGroup) nestedGroup;
                    refDataItemName = nestCogMDXGroup.getRefDataItemProperty();
                    if ((nestCogMDXGroup.getDetailProperty() == null ||
                        nestCogMDXGroup.getDetailProperty().equals(ReplaceDefMemberWithCurrMember.TRUE)) &&
                        !BuildXOLAPEdgeMappingUtilities.isDMForNormalization(refDataItemName))
                    {
                        // This check must stay the same as the matching in apply, otherwise the
                        // node passes but apply changes nothing.
                        if (sumCogMDXGroup.getFirstSetHierarchy().equals(nestCogMDXGroup.getFirstSetHierarchy()))
                        {
                            // passed condition
                            traceNodeCondition(true, "Transformation is applicable.", trace);
                            return true;
                        }
                    }
                }
            }
        }
        // no matching groups in summary set
        traceNodeCondition(false, ReplaceDefMemberWithCurrMember.TRANSFORMATION_IS_NOT_APPLICABLE, trace);
        return false;
    }
}
