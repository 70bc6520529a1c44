/*
 * Static helpers that turn nodes of an MDX query tree (groups, crossjoins and single members) into
 * runtime OLAP edge-mapping columns, then give those columns rules and actions. Each column comes
 * from EdgeElementFactory and is joined to a row when one is given. It is registered back on its
 * source node and gets a hierarchy, a tuple position among the edge's projected hierarchies and a
 * report-hierarchy flag. It is then passed to buildRules, which chooses between current/default
 * member rules, member unique name rules, level rules and mixed rules, and to buildActions, which
 * adds remove, generate-context, spacer, relocate, rename, copy-context and link-suppression
 * actions. State is shared through the tree nodes themselves: groups remember their columns, rows
 * and pending spacer lists, and a report summary gets no actions while its detail group's columns
 * are not yet in rows. The order, crossjoin and generate predicates near the end inspect nesting
 * shapes of the tree without building anything.
 */
package com.norbevia.xqe.transformation.olap.edgemapping;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.CogMDXReportSummary;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXCrossjoin;
import com.norbevia.xqe.ast.olap.MDXCurrentMember;
import com.norbevia.xqe.ast.olap.MDXDefaultMember;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXGenerate;
import com.norbevia.xqe.ast.olap.MDXOrder;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.MDXSetAliasReference;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPColumn;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPRow;
import com.norbevia.xqe.runtree.olap.edgemapping.EdgeMappingUtils;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPContextColumn;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPEdgeMappingException;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPRow;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPRowCycle;
import com.norbevia.xqe.runtree.olap.edgemapping.XOLAPEdgeMapping;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.ActionFactory;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.ActionTypeEnum;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.CopyContext;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.GenerateContext;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.InsertCrosstabSpacer;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.LinkSuppression;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.RelocateNestedLevelCalculation;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.RenameMUN;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.RenameV5;
import com.norbevia.xqe.runtree.olap.edgemapping.edgeelementfactory.EdgeElementFactory;
import com.norbevia.xqe.transformation.olap.provider.msas.msas2005.YukonTransformation;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * BuildXOLAPEdgeMapping utility methods used by the code that builds the execution runtime
 * 'edgemapping' components.
 */

public class BuildXOLAPEdgeMappingUtilities
{

    /**
     * Message parameter for the internal-error exception raised when a member's node type is not
     * one of the member kinds a method handles; both createHierarchyNormalizationOLAPColumn and
     * createRenameActions use it.
     */
    private static final String ABSTRACT_MDX_MEMBER_UNKNOWN_TYPE = "abstractMDXMember.getType()?"; //$NON-NLS-1$

    /**
     * True when the group's referenced data item name carries the default-member normalization
     * prefix. When the group has no referenced data item, it is also true if the group's first
     * child is a set holding a single default member. A group whose data item name is set but
     * lacks the prefix returns false without its child being looked at. The first child is cast to
     * AbstractMDXSet, so the group must have at least one set child.
     */
    public static boolean isDefaultMemberHierNormalizationGroup(CogMDXGroup cogMDXGroup)
    {
        String refDataItem = cogMDXGroup.getRefDataItemProperty();
        if (isDMForNormalization(refDataItem))
        {
            return true;
        }
        else if ((refDataItem == null) && isDefaultMemberSet((AbstractMDXSet) cogMDXGroup.getChild(0)))
        {
            return true;
        }
        return false;
    }

    /**
     * Tests for the prefix "defaultMember_", built from the word and the underscore; a null name
     * gives false. For example "defaultMember_1" matches, while "defaultMember" alone and
     * "mydefaultMember_1" do not, because startsWith is case-sensitive and anchored at the first
     * character.
     */
    public static boolean isDMForNormalization(String refDataItemName)
    {
        StringBuilder propertyValue = new StringBuilder("defaultMember");
        propertyValue.append("_");
        if (refDataItemName != null && refDataItemName.startsWith(propertyValue.toString()) )
        {
            return true;
        }
        return false;
    }

    /**
     * Same test as isDMForNormalization for the prefix "currentMember_", the same literal that
     * isCurrentMemberHierNormalizationGroup checks inline; a null name gives false.
     */
    public static boolean isCMForNormalization(String refDataItemName)
    {
        StringBuilder propertyValue = new StringBuilder("currentMember");
        propertyValue.append("_");
        if (refDataItemName != null && refDataItemName.startsWith(propertyValue.toString()) )
        {
            return true;
        }
        return false;
    }

    /**
     * Only a plain MDX set node with exactly one child, that child being a default member,
     * qualifies. A set alias reference or a set wrapped in an order or filter is not unwrapped
     * here; the group variant of buildCMAndDMRules unwraps it with getBaseProjSet before calling
     * this.
     */
    public static boolean isDefaultMemberSet(AbstractMDXSet set)
    {
        return (set.getType() == OLAPNodeTypeEnum.MDX_SET) && (set.getNumberChildren() == 1) && (set.getChild(0).getType() == OLAPNodeTypeEnum.MDX_DEFAULTMEMBER);
    } // end isDefaultMemberSet()

    /**
     * Mirror of isDefaultMemberHierNormalizationGroup for current members: the "currentMember_"
     * data item prefix wins first, and only a group without any data item reference falls back to
     * testing whether its first child is a single current member set.
     */
    public static boolean isCurrentMemberHierNormalizationGroup(CogMDXGroup cogMDXGroup)
    {
        String refDataItem = cogMDXGroup.getRefDataItemProperty();
        if ( (refDataItem != null) && refDataItem.startsWith("currentMember_") ) //$NON-NLS-1$
        {
            return true;
        }
        else if ((refDataItem == null) && isCurrentMemberSet((AbstractMDXSet) cogMDXGroup.getChild(0)))
        {
            return true;
        }
        return false;
    }

    /**
     * Same shape test as isDefaultMemberSet, but the single child must be a current member;
     * generate-context and rule code use it to skip runs of current member groups.
     */
    public static boolean isCurrentMemberSet(AbstractMDXSet set)
    {
        return (set.getType() == OLAPNodeTypeEnum.MDX_SET) && (set.getNumberChildren() == 1) && (set.getChild(0).getType() == OLAPNodeTypeEnum.MDX_CURRENTMEMBER);
    } // end isCurrentMemberSet()

    /**
     * Same shape test for a single calculated member reference; buildActions uses it on a parent
     * group to decide whether a nested group may get a generate context.
     */
    public static boolean isCalculatedMemberSet(AbstractMDXSet set)
    {
        return (set.getType() == OLAPNodeTypeEnum.MDX_SET) && (set.getNumberChildren() == 1) && (set.getChild(0).getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE);
    }

    /**
     * Builds a column of the given factory type for a group or crossjoin and returns it fully
     * configured. The row is optional: with a row the column joins it and the row is recorded on
     * the set, and without one (as for the context columns buildActions creates) the column stays
     * unattached. Rules are built from the set with aMemberPosition, where -1 means no position.
     * buildActions runs last because it reads the column's hierarchy, rules, rowset and parent row
     * set up by the earlier steps.
     */
    public static AbstractOLAPColumn createAbstractOLAPColumn(int columnType,
                                                              AbstractMDXSet cogMDXGroup,
                                                              MDXEdge mdxEdge,
                                                              EdgeElementFactory edgeElementFactory,
                                                              int aMemberPosition,
                                                              RSAPIDataItem rsapiDataItem,
                                                              AbstractOLAPRow row)
    {
        //  Columns can only be created for sets of these categories.
        int[] validTypes = {OLAPNodeTypeEnum.COGMDX_GROUP, OLAPNodeTypeEnum.MDX_CROSSJOIN};
        // Any other set category is an internal error, raised before the factory creates anything.
        if ( !cogMDXGroup.isOfCategories(validTypes) )
            throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                                                    "!this.isOfTypes(validTypes)"); //$NON-NLS-1$

        AbstractOLAPColumn column = (AbstractOLAPColumn) edgeElementFactory.createEdgeElementByType(columnType);

        //  Set unbalanced flag for a Group
        if ( cogMDXGroup.isProjectedByUnbCompSet() )
        {
            // This flag only survives for crossjoins: for a group the next step overwrites it with
            // whether the group's own first child is an unbalanced compensation node.
            column.setUnbalancedCompensation(true);
        }

        // Set unbalanced compensation
        if (cogMDXGroup.getType() == OLAPNodeTypeEnum.COGMDX_GROUP)
        {
            column.setUnbalancedCompensation(cogMDXGroup.getChild(0).getType() == OLAPNodeTypeEnum.TNODE_UNB_COMPENSATION);
        }

        // View Structure
        if (row != null)
        {
            // The column is added with the false flag, and the row is recorded on the set so later
            // lookups through the set reach the same row.
            row.addColumn(column, false);
            cogMDXGroup.setAbstractOLAPRow(row);
        }

        // Set Hierarchy
        IHierarchy hierarchy = cogMDXGroup.getHierarchyInfo().getProjectedHierarchy(0);
        // The hierarchy is the set's first projected hierarchy, index 0; the rules, the tuple
        // position and the report-hierarchy check below all use it.
        column.setHierarchy(hierarchy);

        // A rowset and data item are set only when a data item is given and the set is of the
        // group category, which makes the cast valid. Crossjoins and columns made without a data
        // item keep no rowset, and buildActions later needs both before adding group-body measure
        // actions.
        if ((rsapiDataItem != null) && cogMDXGroup.isOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP))
        {
            column.setRowset(((CogMDXGroup) cogMDXGroup).getRSAPIEdgeRowset());
            column.setDataItemIndex(rsapiDataItem);
            column.setDataitemIndixesProjectingSameSet(cogMDXGroup.getDataItemIndexesProjectingSameSet());

        }

        //  Set Rule types
        buildRules(cogMDXGroup, column, hierarchy, aMemberPosition);

        // Set TuplePostion
        int aTuplePosition = mdxEdge.getHierarchyInfo().getProjectedHierarchyIndex(hierarchy);
        // The tuple position is the index of the column's hierarchy among the hierarchies the
        // whole edge projects; for example, an edge projecting Product, Time and Measures gives a
        // Time column position 1.
        column.setTuplePosition(aTuplePosition);

        //  Remember all the columns associated with a group.
        cogMDXGroup.setAbstractOLAPColumn(column);


        // Properties are copied from the set after the rules and the tuple position, and the
        // ragged compensation flag is taken from the set in the next step.
        column.setAbstractMDXSetProperties(cogMDXGroup);

        column.setRaggedCompensation(cogMDXGroup.isRaggedCompensation());

        // Rules built earlier may already have decided the report-hierarchy status. Only when it
        // is still undecided (null) is it set from whether the edge's report hierarchies contain
        // this hierarchy.
        if (column.getRules().getIsReportHierarchy() == null)
        {
            Set<IHierarchy> reportHierarchies = mdxEdge.getReportHierarchies();
            column.getRules().setReportHierarchy((reportHierarchies.contains(hierarchy)) ? true : false);
        }

        //  Create and set actions for the olap column
        buildActions(cogMDXGroup, rsapiDataItem, edgeElementFactory, column, mdxEdge);

        return column;
    }

    /**
     * Builds a factory type 2 column for one member projected by a group, with a rowset and data
     * item supplied by the caller, and gives it a single member rule instead of calling
     * buildRules. Unlike the other overload, the row is required, since addColumn is called
     * without a null check, and the column is added with the true flag. The hierarchy comes from
     * the member rather than from the group's first projected hierarchy.
     */
    public static AbstractOLAPColumn createAbstractOLAPColumn(CogMDXGroup cogMDXGroup,
                                                              MDXEdge mdxEdge,
                                                              EdgeElementFactory edgeElementFactory,
                                                              RSAPIEdgeRowset rowset,
                                                              AbstractMDXMember abstractMDXMember,
                                                              RSAPIDataItem aDataItem,
                                                              OLAPRow row)
    {
        AbstractOLAPColumn column = (AbstractOLAPColumn) edgeElementFactory.createEdgeElementByType(2);

        // View Structure
        row.addColumn(column, true );

        // Records the row on the group so the group's row lookups find the row that now holds this
        // member column.
        cogMDXGroup.setAbstractOLAPRow(row);

        // Set Hiearchy
        IHierarchy hierarchy = abstractMDXMember.getHierarchy();
        column.setHierarchy(hierarchy);

        //  Set Rowset and DataItem
        column.setRowset(rowset);
        column.setDataItemIndex(aDataItem);
        // The data item indexes projecting the same set come from the group, not from the member,
        // so every member column of one group shares them.
        column.setDataitemIndixesProjectingSameSet(cogMDXGroup.getDataItemIndexesProjectingSameSet());

        //  Rules
        column.addRule(abstractMDXMember);

        // Set TuplePostion
        int aTuplePosition = mdxEdge.getHierarchyInfo().getProjectedHierarchyIndex(hierarchy);
        column.setTuplePosition(aTuplePosition);

        //  Remember all the columns associated with a group.
        cogMDXGroup.setAbstractOLAPColumn(column);

        //  properties we want to query.
        column.setAbstractMDXSetProperties(cogMDXGroup);

        if (column.getRules().getIsReportHierarchy() == null)
        {
            Set<IHierarchy> reportHierarchies = mdxEdge.getReportHierarchies();
            column.getRules().setReportHierarchy((reportHierarchies.contains(column.getHierarchy()) ? true : false));
        }

        //  Create and set actions for the olap column
        buildActions(cogMDXGroup, aDataItem, edgeElementFactory, column, mdxEdge);
        // The unbalanced flag is set only after buildActions, from the group's first child, so the
        // group must have at least one child.
        column.setUnbalancedCompensation(cogMDXGroup.getChild(0).getType() == OLAPNodeTypeEnum.TNODE_UNB_COMPENSATION);

        return column;
    }

    /**
     * Builds a factory type 2 column for a hierarchy normalization group, with no row, rowset or
     * data item. Because the normalization flag is set before buildActions, and the column has no
     * parent row, buildActions adds at most a remove action. A report summary group gets nothing
     * at all, since a summary column without a row returns at once.
     */
    public static AbstractOLAPColumn createHierarchyNormalizationOLAPColumn(CogMDXGroup cogMDXGroup,
                                                                            MDXEdge mdxEdge,
                                                                            EdgeElementFactory edgeElementFactory)
    {
        AbstractOLAPColumn column = (AbstractOLAPColumn) edgeElementFactory.createEdgeElementByType(2);

        IHierarchy hierarchy = cogMDXGroup.getHierarchyInfo().getProjectedHierarchy(0);

        // Set Hiearchy
        column.setHierarchy(hierarchy);

        // Set Hierarchy Normalization
        column.setHierarchyNormalization( true );

        // Set TuplePostion
        int tuplePosition = mdxEdge.getHierarchyInfo().getProjectedHierarchyIndex(hierarchy);

        // Rules are built with member position -1 (no position) and before the tuple position is
        // stored, so rule building here cannot depend on the position.
        buildRules(cogMDXGroup, column, hierarchy, -1);

        column.setTuplePosition(tuplePosition);

        //  Remember all the columns associated with a group.
        cogMDXGroup.setAbstractOLAPColumn(column);

        column.setAbstractMDXSetProperties(cogMDXGroup);

        if (column.getRules().getIsReportHierarchy() == null)
        {
            Set<IHierarchy> reportHierarchies = mdxEdge.getReportHierarchies();
            column.getRules().setReportHierarchy((reportHierarchies.contains(column.getHierarchy()) ? true : false));
        }

        // The reference comparison with Boolean.TRUE sets the flag only when the property holds
        // that exact instance; a missing property (null) or any other value gives false.
        column.setCalculationCM( cogMDXGroup.getPropertyValue("currentMemberOfCalc") == Boolean.TRUE ); //$NON-NLS-1$

        //  Create and set actions for the olap column
        buildActions(cogMDXGroup, null, edgeElementFactory, column, mdxEdge);

        return column;
    }

    /**
     * Builds a normalization column for one member. The rule depends on the member's node type: a
     * calculated member reference becomes a member rule, while current and default members go
     * through buildCMAndDMRules with the enclosing query. Any other type throws. Set properties
     * come from the nearest enclosing group, and buildActions gets no group, so it adds only the
     * remove action when the hierarchy is neither measures nor a report hierarchy.
     */
    public static AbstractOLAPColumn createHierarchyNormalizationOLAPColumn(AbstractMDXMember abstractMDXMember,
                                                                            MDXEdge mdxEdge,
                                                                            EdgeElementFactory edgeElementFactory)
    {
        AbstractOLAPColumn column = (AbstractOLAPColumn) edgeElementFactory.createEdgeElementByType(2);

        // Set Hiearchy
        IHierarchy hierarchy = abstractMDXMember.getHierarchyInfo().getProjectedHierarchy(0);
        column.setHierarchy(hierarchy);

        // Set Hierarchy Normalization
        column.setHierarchyNormalization( true );

        // The query is looked up before the switch because buildCMAndDMRules reads isListReport
        // from it for default members.
        MDXQuery mdxQuery = (MDXQuery) abstractMDXMember.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

        switch( abstractMDXMember.getType() )
        {
        case OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE:
            column.addRule(abstractMDXMember);
            break;

        case OLAPNodeTypeEnum.MDX_CURRENTMEMBER:

            buildCMAndDMRules(OLAPNodeTypeEnum.MDX_CURRENTMEMBER, column, abstractMDXMember, hierarchy, mdxQuery);
            break;

        case OLAPNodeTypeEnum.MDX_DEFAULTMEMBER:

            buildCMAndDMRules(OLAPNodeTypeEnum.MDX_DEFAULTMEMBER, column, abstractMDXMember, hierarchy, mdxQuery);
            break;

        default:
            throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                                                    ABSTRACT_MDX_MEMBER_UNKNOWN_TYPE);
        }

        // Unlike the group overload, the tuple position is stored after the rules, from the
        // hierarchy taken from the member's own hierarchy info.
        int tuplePosition = mdxEdge.getHierarchyInfo().getProjectedHierarchyIndex(hierarchy);
        column.setTuplePosition(tuplePosition);

        //  properties we want to query.
        column.setAbstractMDXSetProperties((CogMDXGroup) abstractMDXMember.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP));

        if (column.getRules().getIsReportHierarchy() == null)
        {
            Set<IHierarchy> reportHierarchies = mdxEdge.getReportHierarchies();
            column.getRules().setReportHierarchy((reportHierarchies.contains(column.getHierarchy()) ? true : false));
        }

        //  Create and set actions for the olap column
        buildActions(null, null, edgeElementFactory, column, mdxEdge);

        return column;
    }

    //  Create and set actions for the olap column
    static void buildActions(AbstractMDXSet cogMDXGroup,
                             RSAPIDataItem dataItem,
                             EdgeElementFactory edgeElementFactory,
                             AbstractOLAPColumn column,
                             MDXEdge mdxEdge)
    {
        // Report summaries are screened first. A summary column with no row gets no actions. If
        // the summary's detail is a group, the detail group itself is checked, or, when it needs
        // generate context, each innermost group found by getSummaryDetailExprForGenerateContext.
        // Should any of them have columns that are missing or not yet in a row, the method returns
        // without actions so they can be built on a later call.
        if (cogMDXGroup != null && cogMDXGroup.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY)
        {
            if (column.getParentRow() == null)
            {
                //  return without building any actions as the summary column is without a value.
                return;
            }

            //  look if detail is ready for building actions
            IXQEQueryNode detailExpr = ((CogMDXReportSummary)cogMDXGroup).getDetailExpr();
            // Read before the detail check and handed to isSummaryDetailReadyForBuildingActions
            // for each detail expression.
            AbstractOLAPColumn groupColumn = ((CogMDXReportSummary)cogMDXGroup).getFirstAbstractOLAPColumn();

            if (detailExpr != null && detailExpr.getType() == OLAPNodeTypeEnum.COGMDX_GROUP)
            {
                //  detail group contexts
                List<IXQEQueryNode> detailExprs = null;
                CogMDXGroup detailGroup = (CogMDXGroup)detailExpr;

                //  if detail group generates context
                if ( detailGroup.isGenerateContextRequired() )
                {
                    //  get details groups from the generate context
                    //  e.g. report summary { generate ([Product] ,generate ([Time], { cm_1 }, measures * cm_1), Unit Sales, ( ([Product].[Margin])) }
                    detailExprs = getSummaryDetailExprForGenerateContext(detailGroup);
                }
                else
                {
                    // Without generate context the detail group itself is the only expression
                    // whose columns must be ready.
                    detailExprs = new ArrayList<IXQEQueryNode>();
                    detailExprs.add(detailExpr);
                }

                //  check if detail value is ready for the checked detail groups.
                for (IXQEQueryNode currDetailExpr : detailExprs)
                {
                    if ( !isSummaryDetailReadyForBuildingActions(groupColumn, currDetailExpr) )
                    {
                        //  detail groups have not been built yet. We will build actions later.
                        return;
                    }
                }
            }
        }

        // From here on, a normalization column gets at most a remove action, a null group stops,
        // and a group with a nesting-depth property gets only a remove. Every other group moves
        // through group-body, generate-context, spacer, report-summary, relocate and rename steps
        // in that order.
        IHierarchy hierarchy = column.getHierarchy();

        //  Create action factory for the query
        ActionFactory actionFactory = edgeElementFactory.getActionFactory();

        // A remove action is only added for hierarchies that are neither the measures dimension
        // nor report hierarchies; the same condition guards every remove action this method adds
        // to a column.
        if ( column.isHierarchyNormalization() )
        {
            //  Add a remove action corresponding to a remove normalization group
            //      e.g. set { [Product].[Product Category1].[Coffee]}, set {defaultMember_1}, ([Measures].[Store Sales]
            if ( !hierarchy.getDimension().isMeasuresDimension()
                  && !column.getRules().isReportHierarchy() )
            {
                column.addRemoveAction(edgeElementFactory);
            }

            // Normalization columns stop after the remove step unless the source is a report
            // summary, which continues to the summary steps below. A null group falls through and
            // returns at the next check.
            if ( (cogMDXGroup != null) && (cogMDXGroup.getType() != OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY) )
            {
                return;
            }
        }

        // Columns built for a lone member pass no group, and nothing below applies to them.
        if (cogMDXGroup == null)
        {
            return;
        }

        //  if a nesting depth of context is set for a property, we add 'remove' action
        if( cogMDXGroup.getPropertyValue("nestingDepthOfContextForProperty") != null )
        {
            // A group carrying a nesting depth of context for a property gets only the remove
            // action, and none of the generate, spacer, relocate or rename actions, even when its
            // hierarchy is measures or a report hierarchy.
            column.addRemoveAction(edgeElementFactory);
            return;
        }

        // The cast is valid because only a node of type COGMDX_GROUP enters this block; report
        // summaries skip it.
        if (cogMDXGroup.getType() == OLAPNodeTypeEnum.COGMDX_GROUP)
        {
            CogMDXGroup group = (CogMDXGroup)cogMDXGroup;

            RSAPIEdgeRowset rowset = group.getRSAPIEdgeRowset();

            // Both a data item and a rowset are needed; columns made without a data item go
            // straight to the generate-context check.
            if ( (dataItem != null) && (rowset != null) )
            {
                if ( dataItem.isGroupbodyMeasure() )
                {
                    // Checked first so a column that already holds this action type does not get a
                    // second one.
                    if ( !column.doesActionTypeApplies(ActionTypeEnum.ADD_GROUPBODY_MEASURE_VALUE_TYPE) )
                    {
                        column.addAction(actionFactory.createActionByType(ActionTypeEnum.ADD_GROUPBODY_MEASURE_VALUE_TYPE));
                    }
                }

                // When the rowset has group-body measures and either this group or its nearest
                // ancestor group is a non-detail group-body value, the remove action goes on the
                // whole parent row rather than the column. A column not yet in a row gets nothing
                // here.
                if ( rowset.getNumberOfGroupBodyMeasures() > 0 )
                {
                    CogMDXGroup ancestorGroup = (CogMDXGroup) group.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);

                    if ( group.isNonDetailGroupBodyValue()
                          || ((ancestorGroup != null)
                                  && ancestorGroup.isNonDetailGroupBodyValue()) )
                    {

                        if ( column.getParentRow() != null )
                        {
                            column.getParentRow().addRemoveAction(edgeElementFactory);
                        }
                    }

                }
            }

            // A generate context is added only on the innermost group of a run of nested groups on
            // the same hierarchy. A group with one child is innermost, and a group with a nested
            // second child is innermost only when that child's first projected hierarchy differs.
            // For example, a Product group nesting another Product group is not innermost, while a
            // Product group nesting a Time group is.
            if ( group.isGenerateContextRequired() )
            {
                //  Get group hierarchy
                IHierarchy targetHierarchy = group.getFirstSetHierarchy();

                boolean isInnerMost = ( group.getNumberChildren() == 1 );
                if ( !isInnerMost )
                {
                    AbstractMDXSet secondChild = (AbstractMDXSet) group.getChild(1);
                    IHierarchy nestedHierarchy = secondChild.getHierarchyInfo().getProjectedHierarchy(0);
                    isInnerMost = !nestedHierarchy.equals(targetHierarchy);
                }

                //  A group nested in a calculated member group gets no generate context,
                //  unless it is a current member group that is not for normalization.
                boolean parentGroupIsCalculatedMemberSet = (group.getParent().getType() == OLAPNodeTypeEnum.COGMDX_GROUP) && isCalculatedMemberSet((AbstractMDXSet) group.getParent().getChild(0));
                // The exception flips the flag back, so a current member group under a calculated
                // member group still gets the action. That only holds when its data item lacks the
                // "currentMember_" prefix, or, with no data item, when its first child is not a
                // single current member set.
                if (parentGroupIsCalculatedMemberSet)
                {
                    boolean isCurrentMemberGroupNotForNormalization =
                        isCurrentMemberSet((AbstractMDXSet)group.getChild(0)) && !isCurrentMemberHierNormalizationGroup(group);

                    parentGroupIsCalculatedMemberSet = !isCurrentMemberGroupNotForNormalization;
                }

                if (isInnerMost && !parentGroupIsCalculatedMemberSet)
                {
                    //  add generate context action
                    GenerateContext generateContext =
                        (GenerateContext) actionFactory.createActionByType(ActionTypeEnum.GENERATE_CONTEXT_TYPE);
                    // The action is added to the column before any context column exists; the
                    // ancestor walk below fills in this same action object.
                    column.addAction(generateContext);

                    //  Traverse towards root and find contexts on the same generate
                    CogMDXGroup ancestorGroup = group;
                    // Climbs group by group, collecting a context column for each ancestor that
                    // stays on the target hierarchy and does not project the current member; the
                    // first ancestor that fails ends the walk. On the first step from a current
                    // member group, all consecutive current member groups above it are skipped at
                    // once. Other steps climb one enclosing group at a time.
                    while (ancestorGroup != null)
                    {
                        if (ancestorGroup == group && isCurrentMemberSet((AbstractMDXSet) group.getChild(0)))
                        {
                            while (isCurrentMemberSet((AbstractMDXSet) ancestorGroup.getChild(0)))
                            {
                                ancestorGroup = (CogMDXGroup) ancestorGroup.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
                            }
                        }
                        else
                        {
                            ancestorGroup = (CogMDXGroup) ancestorGroup.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
                        }

                        //  Ancestor should be on the same hierarchy and must not project the current member
                        if (ancestorGroup != null && ancestorGroup.getFirstSetHierarchy().equals(targetHierarchy)
                            && !ancestorGroup.getGenerateProjCurrentMember())
                        {
                            //  Construct context column
                            OLAPContextColumn contextColumn = (OLAPContextColumn) createAbstractOLAPColumn(
                                3,
                                ancestorGroup,
                                mdxEdge,
                                edgeElementFactory,
                                -1,
                                ancestorGroup.getFirstRSAPIDataItem(),
                                null
                                );

                            // Each context column was made by the public builder above, with no
                            // row and member position -1, which itself builds rules and actions
                            // for the ancestor. It is then owned by the column holding the
                            // generate action. The property removal that follows clears the column
                            // list recorded on the ancestor by that builder.
                            contextColumn.setOwner(column);

                            //  Remove abstractOLAPColumnList because we have created context column
                            ancestorGroup.removeProperty("abstractOLAPColumnList"); //$NON-NLS-1$

                            //  Add context column to the generate context action
                            generateContext.addContextColumn(contextColumn);

                            //  Build spacer action on this context column
                            if (ancestorGroup.getSpacerList() != null)
                            {
                                // The ancestor's pending spacer list moves into one spacer action
                                // marked as getting its member from the generated context. The
                                // action goes on the row when the column has one, and on the
                                // column otherwise. Clearing the ancestor's list afterwards keeps
                                // a later column from inserting the same spacers again.
                                InsertCrosstabSpacer insertCrosstabSpacer =
                                    (InsertCrosstabSpacer) actionFactory.createActionByType(ActionTypeEnum.INSERT_CROSSTAB_SPACER_TYPE);

                                //  spacer member is provided by the generated context
                                insertCrosstabSpacer.setGeneratedContextProvidesSpacerMember(true);

                                if (column.getParentRow() != null)
                                {
                                    column.getParentRow().addAction(insertCrosstabSpacer);
                                }
                                else
                                {
                                    column.addAction(insertCrosstabSpacer);
                                }

                                insertCrosstabSpacer.setSpacerList(ancestorGroup.getSpacerList());
                                ancestorGroup.setSpacerList(null);
                            }
                        }
                        else
                        {
                            //  stop if ancestor is not on the same generate
                            break;
                        }
                    } // end while
                } // end if
            } // end if group.isGenerateContextRequired()

        } // end if group.getType() == 1027

        // For any group-category node, including report summaries, spacers still pending go on the
        // parent row. They stay on the group while the column has no row yet, and are cleared once
        // moved so they are attached only once.
        if (cogMDXGroup.isOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP))
        {
          //  if cogMDXGroup has spacer list, then we attach spacer action to the parent row
          if ( (((CogMDXGroup)cogMDXGroup).getSpacerList() != null) && (column.getParentRow() != null) )
          {
              InsertCrosstabSpacer insertCrosstabSpacer =
                  (InsertCrosstabSpacer) actionFactory.createActionByType(ActionTypeEnum.INSERT_CROSSTAB_SPACER_TYPE);
              column.getParentRow().addAction(insertCrosstabSpacer);
              insertCrosstabSpacer.setSpacerList(((CogMDXGroup)cogMDXGroup).getSpacerList());
              ((CogMDXGroup)cogMDXGroup).setSpacerList(null);
          }
        }

        //  Build actions for report summary nodes befor returning.
        if (cogMDXGroup.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY &&
            !buildActionsForReportSummary(cogMDXGroup, column, actionFactory) )
        {
            return;
        }

        //  Test for NLC
        // Add a 'reloc nlc' action for 'NLC' sets if applicable

        AbstractMDXSet groupSet = (AbstractMDXSet) cogMDXGroup.getChild(0);

        // findNestedLevelCalculations fills this list with the NLC references on the column's
        // hierarchy and returns 1, 0 or -1; only 1 takes the relocate path, and a mix of NLC and
        // other calculations throws.
        List<MDXCalculatedMemberReference> nestedLevelCalculations = new ArrayList<MDXCalculatedMemberReference>();

        int foundNLC = findNestedLevelCalculations(groupSet, nestedLevelCalculations, hierarchy);

        if (foundNLC == 1)
        {
            // Relocation moves the member from the tuple position of its current hierarchy to the
            // position of the hierarchy stored under its "originalHierarchy" property; only the
            // first NLC found is used. For example, with edge hierarchies Product, Time and
            // Measures, an NLC now on Time whose original hierarchy is Product gives from 1 and to
            // 0.
            RelocateNestedLevelCalculation relocateNLC =
                (RelocateNestedLevelCalculation) actionFactory.createActionByType(ActionTypeEnum.RELOCATE_NESTED_LEVEL_CALCULATION_TYPE);

            //  Find tuple position for the 'to' position of the relocated member
            IHierarchy originalHierarchy = (IHierarchy) nestedLevelCalculations.get(0).getPropertyValue("originalHierarchy"); //$NON-NLS-1$
            int originalTuplePosition = mdxEdge.getHierarchyInfo().getProjectedHierarchyIndex(originalHierarchy);
            relocateNLC.setTo(originalTuplePosition);

            //  Find tuple position for the 'from' position of the relocated member
            IHierarchy currentHierarchy = (nestedLevelCalculations.get(0)).getHierarchy();
            int currentTuplePosition = mdxEdge.getHierarchyInfo().getProjectedHierarchyIndex(currentHierarchy);
            relocateNLC.setFrom(currentTuplePosition);

            column.addAction(relocateNLC);

            //  Create a '*_RENAME_v5' action corresponding to the calculated
            //  member to be relocated if applicable
            createRenameActions(cogMDXGroup, column, actionFactory, nestedLevelCalculations.get(0));

            // The relocate path ends here, so the per-node rename loop below is skipped for groups
            // that project NLCs.
            if (!hierarchy.getDimension().isMeasuresDimension()
                    && !column.getRules().isReportHierarchy())
            {
                //  Remove the tuple value on the re-located hierarchy
                column.addRemoveAction(edgeElementFactory);
            }
            return;
        }

        // Non-relocating path: the same remove rule as for normalization columns, followed by
        // renames for the nodes the group projects.
        if ( !hierarchy.getDimension().isMeasuresDimension()
              && !column.getRules().isReportHierarchy() )
        {
            column.addRemoveAction(edgeElementFactory);
        }

        //  Create rename actions for the projected calculated members, NLC replacements
        //  and spacer replacements
        List<AbstractMDXNode> mdxNodeList = new ArrayList<AbstractMDXNode>();

        // Collects the nodes the group set projects on the column's hierarchy. Each node is then
        // matched against three rename cases that test distinct node types, so a node triggers at
        // most one createRenameActions call.
        groupSet.collectCogMDXGroupProjNodesForRules(hierarchy, mdxNodeList, groupSet, null);

        for (AbstractMDXNode mdxNode : mdxNodeList)
        {
            if (mdxNode.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE)
            {
                createRenameActions(cogMDXGroup, column, actionFactory, (MDXCalculatedMemberReference) mdxNode);
            }

            if (mdxNode.getType() == OLAPNodeTypeEnum.MDX_CURRENTMEMBER)
            {
                MDXCurrentMember cmem = (MDXCurrentMember) mdxNode;
                // Only NLC-replacement current members are renamed; createRenameActions throws for
                // any other current member.
                if ( cmem.isNLCReplacement() )
                {
                    //  we create rename action
                    createRenameActions(cogMDXGroup, column, actionFactory, (MDXCurrentMember) mdxNode);
                }
            }

            //  rename default members replacing a spacer of a group that references a data item
            if ( mdxNode.getType() == OLAPNodeTypeEnum.MDX_DEFAULTMEMBER
                    && cogMDXGroup.getType() == OLAPNodeTypeEnum.COGMDX_GROUP
                    && ((CogMDXGroup)cogMDXGroup).isSpacerReplacement()
                    && cogMDXGroup.getRefDataItemProperty() != null )
            {
                // A default member is renamed only when the source is a group that is a spacer
                // replacement and references a data item; createRenameActions then uses that data
                // item name.
                createRenameActions(cogMDXGroup, column, actionFactory, (MDXDefaultMember) mdxNode);
            }
        }
    }

    /**
     * Adds a copy-context action to the summary column and one link-suppression action to its row,
     * linking each detail column's row to the summary row. Nothing is added for header rowsets,
     * for summaries without a group as detail, for summaries outside any set, or when the set
     * reaches the summary before the detail. Every path that returns gives true.
     */
    public static boolean buildActionsForReportSummary(AbstractMDXSet summaryCogMDXGroup, AbstractOLAPColumn summaryColumn, ActionFactory actionFactory)
    {
        //  when rowset is header rowset there is no report summary action we need to create
        if (summaryColumn.getRowset() != null && summaryColumn.getRowset().isHeaderRowset() )
        {
            return true;
        }

        // The cast assumes the caller passes a report summary; buildActions only calls this for
        // that node type.
        IXQEQueryNode detailExpr = ((CogMDXReportSummary)summaryCogMDXGroup).getDetailExpr();

        //  Nothing to do without a detail group.
        if ( (detailExpr == null) || (detailExpr.getType() != OLAPNodeTypeEnum.COGMDX_GROUP) )
        {
            return true;
        }

        CogMDXGroup detailGroup = (CogMDXGroup)detailExpr;

        //  find the enclosing set
        MDXSet set = (MDXSet) summaryCogMDXGroup.getAncestorOfType(OLAPNodeTypeEnum.MDX_SET);

        if (set == null)
        {
            return true;
        }

        //  check if the detail group is projected by the set
        IXQEQueryNode[] setChildren = set.getChildren();
        // Set children are scanned in order. The first child projecting the detail group ends the
        // search with success, but a child that projects the summary and not the detail ends the
        // method first. The detail must therefore be projected by a child no later than the
        // summary's.
        boolean foundDetail = false;
        for (IXQEQueryNode setChild : setChildren)
        {
            AbstractMDXSet currentSet = (AbstractMDXSet)setChild;
            if ( currentSet.isProjectedDescendant(detailGroup) )
            {
                foundDetail = true;
                break;
            }
            else if ( currentSet.isProjectedDescendant(summaryCogMDXGroup) )
            {
                //  projected by the summary, but not the detail.
                return true;
            }
        }

        if (!foundDetail)
        {
            return true;
        }

        List<IXQEQueryNode> detailExprs = null;

        // Which detail expressions feed the copy context follows the same rule buildActions uses
        // for readiness: the innermost groups under a generate, otherwise the detail group alone.
        if ( detailGroup.isGenerateContextRequired() )
        {
            detailExprs = getSummaryDetailExprForGenerateContext(detailGroup);
        }
        else
        {
            detailExprs = new ArrayList<IXQEQueryNode>();
            detailExprs.add(detailExpr);
        }

        //  add link suppression only once per row
        if ( !summaryColumn.getParentRow().doesActionTypeApplies(ActionTypeEnum.LINK_SUPPRESSION_TYPE) )
        {
            // The row check above runs this block once per row, so later summary columns in the
            // same row get neither a copy context nor a link suppression.
            LinkSuppression linkSuppression = (LinkSuppression) actionFactory.createActionByType(ActionTypeEnum.LINK_SUPPRESSION_TYPE);

            for (IXQEQueryNode detailExpression : detailExprs)
            {
                List<AbstractOLAPColumn> detailGroupColumns =
                    buildCopyContextAction(summaryColumn, actionFactory, detailExpression);

                //  build link suppression action
                for (AbstractOLAPColumn aDetailGroupColumn : detailGroupColumns)
                {
                    // we link target row with the summary row
                    AbstractOLAPRow targetRow = aDetailGroupColumn.getParentRow();
                    // Each target row records the summary row as linked to it. The target class
                    // name is overwritten for every detail column, so the action keeps the last
                    // one while collecting every target id.
                    targetRow.addRowLinkedToThis(summaryColumn.getParentRow());

                    linkSuppression.setTargetClassName(targetRow.getEdgeElementName());
                    linkSuppression.addTargetId(targetRow.getId());
                }
            }

            summaryColumn.getParentRow().addAction(linkSuppression);
        }

        return true;
    } // buildActionsForReportSummary()


    /**
     * Finds the innermost groups under a detail group by descending through second children while
     * they stay on the detail group's first hierarchy. The walk stops at a child on another
     * hierarchy, which adds the current set, and at a plain set, which recurses into each group
     * child and must find at least one. It also stops at a crossjoin, which must start with an
     * order and adds the projected single-child groups of its second child, and at a single-child
     * group. Any other node type throws.
     */
    public static List<IXQEQueryNode> getSummaryDetailExprForGenerateContext(CogMDXGroup detailGroup)
    {
        List<IXQEQueryNode> detailExprs = new ArrayList<IXQEQueryNode>();

        //  Get group hierarchy
        IHierarchy targetHierarchy = detailGroup.getFirstSetHierarchy();

        // A group with a single child has nothing nested and is its own innermost group.
        boolean isInnerMost = ( detailGroup.getNumberChildren() == 1 );

        if ( isInnerMost )
        {
            detailExprs.add(detailGroup);
            return detailExprs;
        }

        AbstractMDXSet detailSet = detailGroup;

        while ( true )
        {
            // A node only reaches this line with at least two children: the original group has
            // more than one, and later iterations only loop for groups with more than one.
            AbstractMDXSet secondChild = (AbstractMDXSet) detailSet.getChild(1);

            IHierarchy nestedHierarchy = secondChild.getHierarchyInfo().getProjectedHierarchy(0);

            //check if nested group hierarchy is the same
            isInnerMost = !nestedHierarchy.equals(targetHierarchy);

            // The set just left is added, not the differing child; for example, a Product group
            // nesting a Time group returns the Product group.
            if (isInnerMost)
            {
                //  the nested hierarchy differs, so this set is the innermost
                detailExprs.add(detailSet);
                break;
            }

            // Each iteration moves one level down into the second child; only a group with more
            // than one child loops again.
            detailSet = secondChild;

            if (detailSet.getType() == OLAPNodeTypeEnum.MDX_SET)
            {
                //  collect the innermost groups of each group in the set
                IXQEQueryNode[] children = detailSet.getChildren();

                for (IXQEQueryNode child : children)
                {
                    if (child.getType() == OLAPNodeTypeEnum.COGMDX_GROUP)
                    {
                        List<IXQEQueryNode> tmpDetailExprs =
                            getSummaryDetailExprForGenerateContext((CogMDXGroup)child);

                        //  concatenate list
                        detailExprs.addAll(tmpDetailExprs);
                    }
                } // end for ...

                // A set whose group children yield nothing is an internal error; results from the
                // recursion are concatenated in the set's child order.
                if (detailExprs.isEmpty())
                {
                    throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                                                            "detailExprs?"); //$NON-NLS-1$
                }

                break;
            } // end if ...

            //  crossjoin whose first child must be an order
            if (detailSet.getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN)
            {
                if (detailSet.getChild(0).getType() != OLAPNodeTypeEnum.MDX_ORDER)
                {
                    throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                                                            "detailSet.getChild(0)?"); //$NON-NLS-1$
                }

                // Groups under the crossjoin's second child are kept only when the crossjoin
                // projects them and they have a single child. Unlike the set case, an empty result
                // here does not throw.
                IXQEQueryNode[] detailSetGroups = detailSet.getChild(1).getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_GROUP, true);

                for (IXQEQueryNode detailSetGroup : detailSetGroups)
                {
                    CogMDXGroup detailSetGrp = (CogMDXGroup) detailSetGroup;

                    if ( detailSet.isProjectedDescendant(detailSetGrp) )
                    {

                        isInnerMost = (detailSetGrp.getNumberChildren() == 1);

                        if (isInnerMost)
                        {
                            detailExprs.add(detailSetGrp);
                        }
                    }
                }
                break;
            }

            if (detailSet.getType() == OLAPNodeTypeEnum.COGMDX_GROUP)
            {
                isInnerMost = (detailSet.getNumberChildren() == 1);

                if (isInnerMost)
                {
                    detailExprs.add(detailSet);
                    break;
                }

            }
            else
            {
                // Only sets, crossjoins and groups can appear down the chain of second children;
                // anything else is an internal error.
                throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                                                        "detailSet?"); //$NON-NLS-1$
            }

        }

        return detailExprs;
    } // getSummaryDetailExprForGenerateContext()


    //  we put the code in the separate method as it is used by summary actions
    static List<AbstractOLAPColumn> buildCopyContextAction(AbstractOLAPColumn column,
                                                           ActionFactory actionFactory,
                                                           IXQEQueryNode detailExpr)
    {
        // Returns the detail columns whose context the summary copies and, when a column is given,
        // adds a CopyContext action naming each source column with a depth. A built detail group
        // without generate context returns its columns directly. A detail group with no columns of
        // its own is searched for projected nested groups whose columns hold a generate-context
        // action. Otherwise every column of the detail group is used, with a depth found by
        // climbing ancestor groups.
        CogMDXGroup detailGroup = (CogMDXGroup)detailExpr;

        List<AbstractOLAPColumn> detailGroupColumns = new ArrayList<>();

        List<AbstractOLAPColumn> detailGroupColumnsTemp = detailGroup.getAbstractOLAPColumnList();

        // The returned list is a fresh copy, so callers may add to it without changing the group's
        // own list.
        if ( (detailGroupColumnsTemp != null) && !detailGroup.isGenerateContextRequired() )
        {
            //  detail group does not require context generation. We can just add its columns to the list and return
            detailGroupColumns.addAll(detailGroupColumnsTemp);

            return detailGroupColumns;
        }

        //  without a column there is nothing to attach the action to
        if (column == null)
        {
            // With no column to hold an action, the group's own list is returned as it is, which
            // may be null.
            return detailGroupColumnsTemp;
        }


        CopyContext copyContext = null;

        if (detailGroupColumnsTemp == null)
        {
            // Nested groups that are not projected by the detail group, or whose columns are not
            // built yet, are skipped in the loop below.
            List<IXQEQueryNode> nestedGroups = detailGroup.getDescendantsOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP, false);

            //  search nested groups for columns which have a generate context action
            for (IXQEQueryNode nestedGroup : nestedGroups)
            {
                CogMDXGroup nGroup = (CogMDXGroup)nestedGroup;

                //  check if the group is projected
                if ( !detailGroup.isProjectedDescendant(nGroup) )
                {
                    continue;
                }

                List<AbstractOLAPColumn> nGroupColumns = nGroup.getAbstractOLAPColumnList();

                //nested group has not been built so skip it
                if (nGroupColumns == null)
                {
                    continue;
                }

                //  check if nested group columns have generate context action
                for (AbstractOLAPColumn nGroupColumn : nGroupColumns) {

                	if ( nGroupColumn.doesActionTypeApplies(ActionTypeEnum.GENERATE_CONTEXT_TYPE) )
					{
						//  find number of levels the nested group is deeper than the detail group
						int depth = -1;

						// Depth counts ancestor-group steps from the nested group up to the detail
						// group. Starting at -1 and incrementing before each test gives the nested
						// group itself 0, its parent group 1, and so on. For example, with detail
						// group D holding group G holding N, N's column gets depth 2.
						CogMDXGroup ancestorGroup = nGroup;

						while (ancestorGroup != null)
						{
							++depth;

							//  check if it is an ancestor of the detail group
							if (ancestorGroup == detailExpr)
							{
								// A single CopyContext collects the sources from every nested
								// group and column in the search.
								if (copyContext == null)
								{
									copyContext =
											(CopyContext) actionFactory.createActionByType(ActionTypeEnum.COPY_CONTEXT_TYPE);
								}

								//  Add column which will provide context value to copy
								copyContext.addContextSourceCoordidate(nGroupColumn.getId(), XQEIntegerPool.getInteger(depth));

								detailGroupColumns.add(nGroupColumn);
							} // if (ancestorGroup == detailExpr) ...

							ancestorGroup = (CogMDXGroup)ancestorGroup.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
						} // while ...
					} // if ( nGroupColumn.doesActionTypeApplies(2) )

                } // end for (AbstractOLAPColumn nGroupColumn : nGroupColumns) {

            } // end for (IXQEQueryNode nestedGroup : nestedGroups)


            // The action is attached only when a generate-context column was found under the
            // detail group.
            if (copyContext != null)
            {
                column.addAction(copyContext);
            }
        } // if (detailGroupColumnsTemp == null) {

        // Reached when no source has been collected yet; each column of the detail group then
        // becomes a source, sharing one CopyContext.
        if (detailGroupColumns.isEmpty())
        {
            //  copy the context from the detail group columns
            AbstractMDXSet columnGroup = column.getCogMDXGroup();

            for (AbstractOLAPColumn detailGroupColumn : detailGroupColumnsTemp)
            {
                //  prepare copy action if it has not been created in the previous iteration of the loop

                if (copyContext == null)
                {
                    copyContext = (CopyContext) actionFactory.createActionByType(ActionTypeEnum.COPY_CONTEXT_TYPE);
                }

                CogMDXGroup ancestorGroup = detailGroup;

                IHierarchy hierarchy = detailGroup.getFirstSetHierarchy();

                // Depth is how many same-hierarchy ancestor groups separate the detail group from
                // the summary's level. It starts at 0 and grows by one for each step up to a group
                // still projecting the detail group's first hierarchy, while a step onto another
                // hierarchy ends the climb without counting. For example, with the detail group
                // inside a group P on the same hierarchy and P sharing its parent with the
                // summary's group, the depth is 1.
                int depth = 0;
                boolean stop = false;
                while (columnGroup.getParent() != ancestorGroup.getParent())
                {
                    //  climb through the enclosing nodes of the ancestor group
                    IXQEQueryNode ancestorGroupParent = ancestorGroup.getParent();

                    // Set alias definitions above the ancestor group are climbed. If an alias
                    // definition sits directly under the summary group's parent, or under an
                    // apply-head-suppression node directly under that parent when it is a set, the
                    // whole climb stops at the current depth.
                    while(ancestorGroupParent.getType() == OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION)
                    {
                        if( ancestorGroupParent.getType() == OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION
                            && columnGroup.getParent() == ancestorGroupParent.getParent())
                        {
                            stop = true;
                            break;
                        }
                        else if( ancestorGroupParent.getType() == OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION
                                && ancestorGroupParent.getParent().getType() == OLAPNodeTypeEnum.TNODE_APPLY_HEAD_SUPPRESSION
                                && ancestorGroupParent.getParent().getParent().getType() == OLAPNodeTypeEnum.MDX_SET
                                && columnGroup.getParent() == ancestorGroupParent.getParent().getParent())
                        {
                            stop = true;
                            break;
                        }
                        else
                        {
                            ancestorGroupParent = ancestorGroupParent.getParent();

                            // Reaching the edge node means no parent shared with the summary group
                            // was met in this chain; that is treated as an internal error.
                            if (ancestorGroupParent.getType() == OLAPNodeTypeEnum.MDX_EDGE)
                            {
                                throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                                                                        "ancestorGroupParent?"); //$NON-NLS-1$
                            }
                        }
                    }

                    //  the column group's parent was reached, exit the entire while loop
                    if(stop)
                        break;

                    ancestorGroup = (CogMDXGroup)ancestorGroup.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);

                    // Running out of ancestor groups before meeting the summary group's parent is
                    // an internal error.
                    if (ancestorGroup == null)
                    {
                        throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                                                                "ancestorGroup?"); //$NON-NLS-1$
                    }

                    //  only ancestors on the same hierarchy add to the depth

                    if ( !hierarchy.equals(ancestorGroup.getFirstSetHierarchy()) )
                    {
                        break;
                    }

                    depth++;
                } // end while ...

                //  add source detail column as source to copy the context for
                copyContext.addContextSourceCoordidate(detailGroupColumn.getId(), XQEIntegerPool.getInteger(depth));

                // Every column of the detail group is added, so the result holds the same columns
                // in the same order as the group's list.
                detailGroupColumns.add(detailGroupColumn);
            } // for (AbstractOLAPColumn detailGroupColumn : detailGroupColumnsTemp)

            if (copyContext != null)
            {
                column.addAction(copyContext);
            }

        } // if (detailGroupColumns.isEmpty())

        return detailGroupColumns;
    } // buildCopyContextAction()


    /**
     * A detail group is ready only when it has at least one column and every one of its columns
     * sits in a row. Both branches, with and without generate context, apply that same test, so a
     * single missing row gives false.
     */
    static boolean isSummaryDetailReadyForBuildingActions(AbstractOLAPColumn column, IXQEQueryNode detailExpr)
    {
        CogMDXGroup detailGroup = (CogMDXGroup) detailExpr;

        List<AbstractOLAPColumn> detailGroupColumnsTemp = detailGroup.getAbstractOLAPColumnList();

        //  detail columns not added yet
        if ( (detailGroupColumnsTemp == null) || detailGroupColumnsTemp.isEmpty() )
        {
            return false;
        }

        boolean isSummaryDetailReadyForCopyContext = true;


        if ( !detailGroup.isGenerateContextRequired() )
        {
            //  for groups which does not require generated contexts
            for (AbstractOLAPColumn detailGroupColumn : detailGroupColumnsTemp)
            {
                if (detailGroupColumn.getParentRow() == null)
                {
                    isSummaryDetailReadyForCopyContext = false;
                    break;
                }
            }
        }
        else
        {
            //  for groups which do require generated contexts
            //  check if all context columns have been added to a row
            for (AbstractOLAPColumn detailGroupColumn : detailGroupColumnsTemp)
            {

                if (detailGroupColumn.getParentRow() == null)
                {
                    isSummaryDetailReadyForCopyContext = false;
                    break;
                }
            }
        }

        return isSummaryDetailReadyForCopyContext;
    } // isSummaryDetailReadyForBuildingActions()

    //  Create 'RENAME' actions for the given member
    public static void createRenameActions(AbstractMDXSet cogMDXGroup, AbstractOLAPColumn column, ActionFactory actionFactory,
            AbstractMDXMember abstractMDXMember)
    {
        // Adds MUN and V5 rename actions for one projected member; only calculated member
        // references, NLC-replacement current members and default members are accepted. An
        // alternate measure reference gets a MUN rename and a V5 rename and returns. Otherwise an
        // NLC replacement first gets a MUN rename to its original MUN, and summary columns stop
        // there. Next comes a V5 rename from the V5 caption and name, or else from the referenced
        // data item name. Calculated member names with a generated prefix last get a MUN rename
        // with prefix and suffix removed.
        RenameV5 rename = null;

        if ( (abstractMDXMember.getType() != OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE)
              && (abstractMDXMember.getType() != OLAPNodeTypeEnum.MDX_CURRENTMEMBER)
              && (abstractMDXMember.getType() != OLAPNodeTypeEnum.MDX_DEFAULTMEMBER) )
        {
            throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                                                    ABSTRACT_MDX_MEMBER_UNKNOWN_TYPE);
        }

        // Validation happens before any action is made, so a rejected member leaves the column
        // unchanged.
        if ( (abstractMDXMember.getType() == OLAPNodeTypeEnum.MDX_CURRENTMEMBER)
             && !((MDXCurrentMember)abstractMDXMember).isNLCReplacement() )
        {
            throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                                                    "MDXCurrentMember()?"); //$NON-NLS-1$
        }

        String originalUniqueName = null;
        String v5Name = null;

        //  #part 1: alternate measure references
        if ( (abstractMDXMember.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE)
              && ((MDXCalculatedMemberReference)abstractMDXMember).isAlternateMeasureRef() )
        {
            originalUniqueName = ((MDXCalculatedMemberReference)abstractMDXMember).getUniqueName();

            // A null unique name produces no actions, yet the method still returns, skipping every
            // later part for alternate measure references.
            if (originalUniqueName != null)
            {
                RenameMUN renameMUN = (RenameMUN) actionFactory.createActionByType(ActionTypeEnum.RENAME_MUN_TYPE);
                renameMUN.setTargetUniqueName(originalUniqueName);

                // The MUN rename maps the unique name to itself, and the V5 rename below uses that
                // same name both as V5 name and as target.
                renameMUN.setNewUniqueName(originalUniqueName);

                column.addAction(renameMUN);

                v5Name = originalUniqueName;

                rename = (RenameV5) actionFactory.createActionByType(ActionTypeEnum.RENAME_V5_TYPE);
                rename.setV5Name(v5Name);
                rename.setTargetUniqueName(originalUniqueName);

                column.addAction(rename);
            }

            return;
        }

        //  #part 2: NLC replacement gets its original MUN back

        if( abstractMDXMember.getType() == OLAPNodeTypeEnum.MDX_CURRENTMEMBER && ((MDXCurrentMember)abstractMDXMember).isNLCReplacement() )
        {
            String newUniqueName = ((MDXCurrentMember)abstractMDXMember).getOriginalMUN();

            if(newUniqueName != null)
            {
                // This MUN rename sets only the new name and no target name, unlike the other MUN
                // renames here.
                RenameMUN renameMUN = (RenameMUN) actionFactory.createActionByType(ActionTypeEnum.RENAME_MUN_TYPE);
                renameMUN.setNewUniqueName(newUniqueName);
                column.addAction(renameMUN);
            }
        }

        // Default members stay non-V5, so for them only the data-item rename below can apply.
        boolean isV5CalculatedMember = false;
        if (abstractMDXMember.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE)
        {
            isV5CalculatedMember =
                ((MDXCalculatedMemberReference)abstractMDXMember).isV5CalculatedMember();
        }
        else if (abstractMDXMember.getType() == OLAPNodeTypeEnum.MDX_CURRENTMEMBER)
        {
            isV5CalculatedMember =
                ((MDXCurrentMember)abstractMDXMember).isV5CalculatedMember();
        }

        // A report summary with no data item reference of its own falls back to the name of its
        // rowset's reference data item, when both exist.
        String sRefDataItem = cogMDXGroup.getRefDataItemProperty();

        if ( (sRefDataItem == null) && (cogMDXGroup.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY) )
        {
            RSAPIEdgeRowset rowSet = ((CogMDXReportSummary)cogMDXGroup).getRSAPIEdgeRowset();
            if (rowSet != null && rowSet.getRefDataItem() != null)
            {
                sRefDataItem = rowSet.getRefDataItem().getName();
            }
        }

        //  summary columns are not renamed
        if (column.isSummaryColumn())
        {
            // The summary check comes after the NLC rename, so summary columns still get that MUN
            // rename but no V5 or prefix renames.
            return;
        }

        String v5Caption = null;

        if (isV5CalculatedMember)
        {
            if (abstractMDXMember.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE)
            {
                v5Caption = ((MDXCalculatedMemberReference)abstractMDXMember).getDefinition().getV5Caption();
            }
            else
            {
                v5Caption = ((MDXCurrentMember)abstractMDXMember).getV5Caption();
            }

            if (abstractMDXMember.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE)
            {
                v5Name = ((MDXCalculatedMemberReference)abstractMDXMember).getDefinition().getV5Name();
            }
            else
            {
                v5Name = ((MDXCurrentMember)abstractMDXMember).getV5Name();
            }

            if (abstractMDXMember.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE)
            {
                originalUniqueName = ((MDXCalculatedMemberReference)abstractMDXMember).getUniqueName();
            }

            // No V5 action is made when both caption and name are null, which leaves rename null
            // so the data-item fallback below can apply.
            if ( (v5Caption != null) || (v5Name != null) )
            {
                rename = (RenameV5) actionFactory.createActionByType(ActionTypeEnum.RENAME_V5_TYPE);

                if (v5Caption != null)
                {
                    rename.setV5Caption(v5Caption);
                }

                if (v5Name != null)
                {
                    rename.setV5Name(v5Name);
                }

                if (originalUniqueName != null)
                {
                    rename.setTargetUniqueName(originalUniqueName);
                }

                column.addAction(rename);
            }
        }

        //  we rename value if there is a reference data item
        if ( (sRefDataItem != null) && (rename == null) )
        {
            // The data-item rename is a fallback used only when no V5 rename was made above; it
            // uses the data item name as both caption and name, and targets the member's unique
            // name only for calculated member references.
            rename = (RenameV5) actionFactory.createActionByType(ActionTypeEnum.RENAME_V5_TYPE);
            rename.setV5Caption(sRefDataItem);
            rename.setV5Name(sRefDataItem);

            if (abstractMDXMember.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE)
            {
                originalUniqueName = ((MDXCalculatedMemberReference)abstractMDXMember).getUniqueName();
                if (originalUniqueName != null)
                {
                    rename.setTargetUniqueName(originalUniqueName);
                }
            }

            column.addAction(rename);
        }

        //  Part 4: strip the generated prefix and suffix from V5 and database calculated member names

        if(abstractMDXMember.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE)
        {
            // The unique name is read again here for every calculated member, independent of the
            // V5 branches above, so one member may get both a V5 rename and a MUN rename.
            originalUniqueName = ((MDXCalculatedMemberReference)abstractMDXMember).getUniqueName();

            String v5MemberPrefix = "XQE_V5M_"; //$NON-NLS-1$

            String calcMeasurePrefix = "XQE_DBM_"; //$NON-NLS-1$
            // The suffix is a regular expression for "_CM" followed by digits, and replaceAll also
            // treats both prefixes as patterns. For example, "[Measures].[XQE_V5M_Profit_CM12]"
            // becomes "[Measures].[Profit]".
            String calcSuffix = "_CM([0-9]+)"; //$NON-NLS-1$

            if(originalUniqueName != null && originalUniqueName.contains(v5MemberPrefix))
            {
                RenameMUN renameMUN = (RenameMUN) actionFactory.createActionByType(ActionTypeEnum.RENAME_MUN_TYPE);

                if(originalUniqueName != null)
                {
                    renameMUN.setTargetUniqueName(originalUniqueName);
                }

                originalUniqueName = originalUniqueName.replaceAll(v5MemberPrefix, ""); //$NON-NLS-1$
                originalUniqueName = originalUniqueName.replaceAll(calcSuffix, ""); //$NON-NLS-1$
                renameMUN.setNewUniqueName(originalUniqueName);
                column.addAction(renameMUN);
            }
            else if(originalUniqueName != null && originalUniqueName.contains(calcMeasurePrefix))
            {
                // The V5 prefix is tested first, so a name holding both prefixes loses only that
                // one, although its suffix is still removed.
                RenameMUN renameMUN = (RenameMUN) actionFactory.createActionByType(ActionTypeEnum.RENAME_MUN_TYPE);

                if(originalUniqueName != null)
                {
                    renameMUN.setTargetUniqueName(originalUniqueName);
                }
                originalUniqueName = originalUniqueName.replaceAll(calcMeasurePrefix, ""); //$NON-NLS-1$
                originalUniqueName = originalUniqueName.replaceAll(calcSuffix, ""); //$NON-NLS-1$
                renameMUN.setNewUniqueName(originalUniqueName);
                column.addAction(renameMUN);
            }


        }
    } // createRenameActions

    /**
     * Chooses the rules for a column from its group or crossjoin, trying cases in order and
     * returning once one applies. The cases are a crossjoin under unbalanced compensation, then a
     * generate-context current member group (which takes the rules of the first ancestor that is
     * not a current member set), then a current or default member group, then a report summary and
     * then a lone NLC replacement. The last case gives member, level or mixed rules, decided by
     * whether the projected members could be replaced by level rules.
     */
    static void buildRules(AbstractMDXSet abstractMDXSet,
                           AbstractOLAPColumn column,
                           IHierarchy hierarchy,
                           int aMemberPosition)
    {
        //  find query to be able to find out if we are building a list report.
        MDXQuery mdxQuery = (MDXQuery)abstractMDXSet.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

        //  crossjoin under unbalanced compensation gets a current member rule
        if ( (abstractMDXSet.getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN)
                   && (abstractMDXSet.getParent().getType() == OLAPNodeTypeEnum.TNODE_UNB_COMPENSATION))
        {

            // Current members are searched under the crossjoin's first grandchild but kept only
            // when the crossjoin's first child projects them. Exactly one must remain; none or
            // several is an internal error.
            IXQEQueryNode[] currentMembers =
                abstractMDXSet.getChild(0).getChild(0).getDescendantsOfType(OLAPNodeTypeEnum.MDX_CURRENTMEMBER, false);

            AbstractMDXMember abstractMDXMember = null;

            AbstractMDXSet crossjoinFirstchild = (AbstractMDXSet) abstractMDXSet.getChild(0);

            for (IXQEQueryNode currentMember : currentMembers)
            {
                AbstractMDXMember tmpCurrentMember = (AbstractMDXMember) currentMember;

                if (crossjoinFirstchild.isProjectedDescendant(tmpCurrentMember))
                {
                    if (abstractMDXMember != null)
                    {
                        //  only one projected current member is expected
                        throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                                                                "currentMembers.length != 1"); //$NON-NLS-1$
                    }

                    abstractMDXMember = tmpCurrentMember;
                }

            }

            if (abstractMDXMember == null)
            {
                throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                                                        "abstractMDXMember == null"); //$NON-NLS-1$
            }

            // The loop above checks that exactly one current member is projected; the rule is
            // then built from that projected one.

            buildCMAndDMRules(OLAPNodeTypeEnum.MDX_CURRENTMEMBER, column, abstractMDXMember, hierarchy, mdxQuery);
            return;
        }


        if (abstractMDXSet.getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN)
        {
            //  other crossjoins are not supported
            throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                                                    "abstractMDXSet.getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN"); //$NON-NLS-1$
        }

        // After the crossjoin checks only groups remain, so the cast to CogMDXGroup holds for
        // every set that passed the category check in createAbstractOLAPColumn.
        CogMDXGroup cogMDXGroup = (CogMDXGroup) abstractMDXSet;

        AbstractMDXSet groupSet = (AbstractMDXSet) cogMDXGroup.getChild(0);

        // The recursion keeps the same column, hierarchy and position and lands on a group whose
        // first child is not a current member set, so it cannot enter this branch again.
        if ( isCurrentMemberSet((AbstractMDXSet)cogMDXGroup.getChild(0)) && cogMDXGroup.isGenerateContextRequired() )
        {
            //  build the rules of the first ancestor group which is not a current member set
            CogMDXGroup ancestorGroup = cogMDXGroup;
            while ( isCurrentMemberSet((AbstractMDXSet)ancestorGroup.getChild(0)) )
            {
                ancestorGroup = (CogMDXGroup)ancestorGroup.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
            }
            buildRules(ancestorGroup, column, hierarchy, aMemberPosition);
            return;
        }

        //  Build Current Member or Default member rules unless we are on innermost generate
        boolean isInnermostOfGenContext = !column.isContext() && cogMDXGroup.isGenerateContextRequired();

        // Context columns, and groups without generate context, try the current/default member
        // rules first; an innermost generate-context column skips them. The call returns true only
        // when it added a rule.
        if ( !isInnermostOfGenContext && buildCMAndDMRules(cogMDXGroup, column, hierarchy) )
        {
            return;
        }

        //  Is the group a report summary
        if (cogMDXGroup.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY)
        {
            // Calculated member references under the group set, in document order. A position of
            // -1 is treated as 0, so a summary column without a position takes the first one, and
            // for example position 2 takes the third.
            List<IXQEQueryNode> calcs = groupSet.getDescendantsOfTypeOrdered(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, false);

            if (aMemberPosition == -1)
            {
                aMemberPosition = 0;
            }

            //  the rule is the calculated member at the member position
            MDXCalculatedMemberReference mdxCalcRef = (MDXCalculatedMemberReference)calcs.get(aMemberPosition);
            column.addRule(mdxCalcRef);
            return;
        }

        MDXLevelInfo groupSetLevelInfo = groupSet.getLevelInfo();

        MDXLevelInfo nestedSetLevelInfo = null;

        //  Default value is true until we understand differently
        boolean areMUNRulesIrreplaceable = true;

        boolean isContextGenerated = false;

        // With a nested set, MUN rules stay only when it overlaps the group set: for measures,
        // when the nested set's first projected hierarchy is the column's hierarchy, and otherwise
        // when the projected levels of both sets overlap on the hierarchy.
        if (cogMDXGroup.getNumberChildren() > 1)
        {
            //  nested set
            AbstractMDXSet nestedSet = (AbstractMDXSet) cogMDXGroup.getChild(1);
            nestedSetLevelInfo = nestedSet.getLevelInfo();

            if ( hierarchy.getDimension().isMeasuresDimension() )
            {
                areMUNRulesIrreplaceable = nestedSet.getHierarchyInfo().getProjectedHierarchy(0).equals(hierarchy);
            }
            else
            {
                areMUNRulesIrreplaceable = groupSetLevelInfo.projectedLevelsOverlap(nestedSetLevelInfo, hierarchy);
            }

        }

        //  check the levels of the ancestor group
        CogMDXGroup ancestorGroup = (CogMDXGroup) cogMDXGroup.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);

        MDXLevelInfo ancestorLevelInfo = null;

        // An ancestor group on another hierarchy can also clear the flag: the levels projected by
        // its second child must overlap the group set's levels, so that ancestor is expected to
        // have a nested set.
        if ( (ancestorGroup != null)
              && !ancestorGroup.getFirstSetHierarchy().equals(hierarchy) )
        {
            isContextGenerated =
                ancestorGroup.getFirstSetHierarchy().equals(hierarchy) && ancestorGroup.isGenerateContextRequired();

            if (!isContextGenerated)
            {
                AbstractMDXSet ancestorSet = (AbstractMDXSet) ancestorGroup.getChild(1);

                ancestorLevelInfo = ancestorSet.getLevelInfo();

                areMUNRulesIrreplaceable =
                    areMUNRulesIrreplaceable
                        && groupSetLevelInfo.projectedLevelsOverlap(ancestorLevelInfo, hierarchy);
            }
            else
            {
                areMUNRulesIrreplaceable = false;
            }

        }

        List<AbstractMDXNode> mdxNodeList = new ArrayList<AbstractMDXNode>();

        // Besides filling the node list, the call returns a code. 1 enables the default-member
        // data-source check, 0 with nodes gives mixed rules, and any other value with nodes gives
        // MUN rules.
        int projectsOnlyExplicitMembers =
            groupSet.collectCogMDXGroupProjNodesForRules(hierarchy, mdxNodeList, groupSet, column);

        //  rule for NLC replacement only
        if ( (mdxNodeList.size() == 1)
             && (mdxNodeList.get(0).getType() == OLAPNodeTypeEnum.MDX_CURRENTMEMBER)
             && ((MDXCurrentMember)mdxNodeList.get(0)).isNLCReplacement() )
        {
            // A single projected NLC-replacement current member gets rule code 7 on the hierarchy
            // and a query-calculation flag that is the negation of its V5 flag, as in
            // buildCMAndDMRules.
            column.addRule(hierarchy, 7);

            column.setQueryCalculation( !((MDXCurrentMember)mdxNodeList.get(0)).isV5CalculatedMember() );

            return;
        }

        //  Check if calculated members are projected

        boolean foundCalculations = false;
        // Any calculated member reference among the projected nodes keeps MUN rules, since level
        // rules are only tried below when none is found.
        if ( !mdxNodeList.isEmpty() )
        {
            Iterator<AbstractMDXNode> iter = mdxNodeList.iterator();
            while ( iter.hasNext() )
            {
                AbstractMDXNode mdxNode = iter.next();

                if (mdxNode.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE)
                {
                    foundCalculations = true;
                    break;
                } // end if ...

            } // end while ...

        } // end if ...

        // The query's data source type is matched against YukonTransformation.YK_DATASOURCE_TYPES;
        // equals is called on the query's type, so that type must not be null.
        String queryDataSourceType = mdxQuery.getDataSourceType();
        boolean hasYukonDM = false;

        // Check if the query runs against a Yukon data source
        for (String dataSourceType : YukonTransformation.YK_DATASOURCE_TYPES)
        {
            if ( queryDataSourceType.equals(dataSourceType) )
            {
                hasYukonDM = true;
                break;
            }
        } // end for ...

        // When the data source matches and the code is 1, the flag survives only if one projected
        // node has the hierarchy's default member unique name. The loop resets it on each mismatch
        // and breaks on the first match, so for nodes [A] and [B] with [B] the default it ends
        // true. A surviving flag forces MUN rules.
        if (hasYukonDM && (projectsOnlyExplicitMembers == 1))
        {
            // Check if the default member of the hierarchy is projected
            if (hasYukonDM)
            {
                for (AbstractMDXNode mdxNode : mdxNodeList)
                {
                    String mun = EdgeMappingUtils.getMemberUniqueName((AbstractMDXMember)mdxNode);

                    if ( hierarchy.getDefaultMember().getUniqueName().equals(mun) )
                    {
                        hasYukonDM = true;
                        break;
                    }

                    hasYukonDM = false;
                }
            } // end if ...

        }

        if (hasYukonDM)
        {
            //  keep MUN rules for the Yukon default member
            areMUNRulesIrreplaceable = true;
        }

        // Level rules are considered only when MUN rules are replaceable and no calculated member
        // is projected. Each enclosing group that sits directly in a set is then checked for level
        // overlap with its siblings, and the first overlap keeps MUN rules.
        if ( !areMUNRulesIrreplaceable && !foundCalculations )
        {
            if (!isContextGenerated)
            {
                //  check if levels of groups in a set overlap with their siblings
                CogMDXGroup targetGroup = cogMDXGroup;
                while (targetGroup != null)
                {
                    // Groups not directly inside a set have no siblings to compare, so the walk
                    // moves up to the next enclosing group.
                    if (targetGroup.getParent().getType() != OLAPNodeTypeEnum.MDX_SET)
                    {
                        targetGroup = (CogMDXGroup) targetGroup.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
                        continue;
                    }

                    areMUNRulesIrreplaceable = doSiblingLevelsOverlap(targetGroup);

                    if (areMUNRulesIrreplaceable)
                    {
                        break;
                    }

                    if (targetGroup != null)
                    {
                        targetGroup = (CogMDXGroup) targetGroup.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
                    }
                } // end while ...
            }

            if ( !areMUNRulesIrreplaceable )
            {
                //  Build Level Unique Name Rules
                buildLevelUniqueNameRules(column, hierarchy, groupSetLevelInfo);
                return;
            }

        } // end if ...

        // Final choice: code 0 with nodes gives mixed rules, an empty list gives level rules from
        // the group set, and anything else gives one member rule per node through buildMUNRules.
        if (projectsOnlyExplicitMembers == 0 && !mdxNodeList.isEmpty())
        {
            //  generate mixed member and level unique name rules
            buildMixedMUNandLUNRules(column, hierarchy, mdxNodeList);
        }
        else if (mdxNodeList.isEmpty())
        {
            //  Build Level Unique Name Rules
            buildLevelUniqueNameRules(column, hierarchy, groupSetLevelInfo);
        }
        else
        {
            //  build member unique name rules
            buildMUNRules(column, hierarchy, aMemberPosition, mdxNodeList);
        }
    } // buildRules()

    /**
     * True when the level info of the group's first child overlaps that of any other child of the
     * enclosing set. A group not directly inside a set has no siblings and gives false. The
     * overlap test here is not restricted to one hierarchy, unlike the one in buildRules.
     */
    public static boolean doSiblingLevelsOverlap(CogMDXGroup cogMDXGroup)
    {
        //  only groups in a set have siblings
        if (cogMDXGroup.getParent().getType() != OLAPNodeTypeEnum.MDX_SET)
        {
            return false;
        }

        AbstractMDXSet groupSet = (AbstractMDXSet) cogMDXGroup.getChild(0);
        MDXLevelInfo groupSetLevelInfo = groupSet.getLevelInfo();

        IXQEQueryNode[] siblings = cogMDXGroup.getParent().getChildren();
        for (IXQEQueryNode sibling : siblings)
        {
            if (sibling != cogMDXGroup)
            {
                AbstractMDXNode abstractMDXNode = (AbstractMDXNode) sibling;
                MDXLevelInfo siblingLevelInfo = abstractMDXNode.getLevelInfo();
                if ( groupSetLevelInfo.projectedLevelsOverlap(siblingLevelInfo) )
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unwraps the group's first child to its base set. When that set is a single default or
     * current member set, builds the matching rule and returns true; otherwise adds nothing and
     * returns false.
     */
    private static boolean buildCMAndDMRules(CogMDXGroup cogMDXGroup, AbstractOLAPColumn column, IHierarchy hierarchy)
    {
        MDXQuery mdxQuery = (MDXQuery)cogMDXGroup.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

          AbstractMDXSet projSet = (AbstractMDXSet) cogMDXGroup.getChild(0);

        projSet = getBaseProjSet(projSet);

        if ( isDefaultMemberSet(projSet) )
        {
            return buildCMAndDMRules(OLAPNodeTypeEnum.MDX_DEFAULTMEMBER, column, (AbstractMDXMember) projSet.getChild(0), hierarchy, mdxQuery);
        }
        else if ( isCurrentMemberSet(projSet) )
        {
            return buildCMAndDMRules(OLAPNodeTypeEnum.MDX_CURRENTMEMBER, column, (AbstractMDXMember) projSet.getChild(0), hierarchy, mdxQuery);
        }

        return false;
    }

    /**
     * Resolves alias references to their definitions, then descends through first children while
     * the node is a head/tail, top/bottom, filter, order, alias definition or abstract node
     * category. An order over a filter over a set holding a default member therefore resolves to
     * that inner set, and an alias reference met on the way down is resolved too.
     */
    private static AbstractMDXSet getBaseProjSet(AbstractMDXSet projSet)
    {
        if(projSet.getType() == OLAPNodeTypeEnum.MDX_SET_ALIAS_REFERENCE)
        {
            projSet = ((MDXSetAliasReference)projSet).getDefinition();
        }
              int[] types = { OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION, OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION, OLAPNodeTypeEnum.MDX_FILTER, OLAPNodeTypeEnum.MDX_ORDER, OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION, OLAPNodeTypeEnum.TNODE_ABSTRACT_MDX_NODE };

              //  descend through wrapping sets to the projected base set
              while (projSet.isOfCategories(types))
              {
                  projSet = (AbstractMDXSet) projSet.getChild(0);
                  if (projSet.getType() == OLAPNodeTypeEnum.MDX_SET_ALIAS_REFERENCE)
                  {
                      projSet = ((MDXSetAliasReference)projSet).getDefinition();
                  }
              }

              return projSet;
    }

    /**
     * The columnType argument is compared with node type constants, not factory column types. A
     * default member gives a hierarchy rule with code 3 in a list report, otherwise a member rule.
     * A current member gives code 7 on the passed hierarchy plus a query-calculation flag when it
     * is an NLC replacement, otherwise code 4 on the member's own hierarchy. These two types
     * return true; any other type returns false without touching the column.
     */
    private static boolean buildCMAndDMRules(int columnType,
                                             AbstractOLAPColumn column,
                                             AbstractMDXMember abstractMDXMember,
                                             IHierarchy hierarchy,
                                             MDXQuery mdxQuery)
    {
        if (columnType == OLAPNodeTypeEnum.MDX_DEFAULTMEMBER)
        {
            if ( mdxQuery.isListReport() )
            {
                column.addRule(abstractMDXMember.getHierarchy(), 3);
            }
            else
            {
                column.addRule( abstractMDXMember);
            }

            return true;
        }
        else if (columnType == OLAPNodeTypeEnum.MDX_CURRENTMEMBER)
        {
            MDXCurrentMember mdxCurrentMember = (MDXCurrentMember)abstractMDXMember;

            if ( mdxCurrentMember.isNLCReplacement() )
            {
                column.addRule(hierarchy, 7);
                column.setQueryCalculation(!mdxCurrentMember.isV5CalculatedMember());
            }
            else
            {
                column.addRule(mdxCurrentMember.getHierarchy(), 4);

                if ( mdxCurrentMember.isNLCReplacement()
                    && (mdxCurrentMember.getParent().getType() == OLAPNodeTypeEnum.MDX_SET)
                    && (mdxCurrentMember.getParent().getParent().getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY) )
                {
                    column.setReportSummary(true);
                    column.setQueryCalculation(true);
                }
            }

            return true;
        }

        return false;

    }

    /**
     * Adds one member rule per node, in list order. For a measures column with a data item and a
     * member position, memberPosition counts every node tested and only the node at that position
     * is kept. For example, position 1 with nodes [M0], [M1] and [M2] keeps only [M1]. Without a
     * data item or position, or on other hierarchies, every node becomes a rule.
     */
    public static void buildMUNRules(AbstractOLAPColumn column,
                                     IHierarchy hierarchy,
                                     int aMemberPosition,
                                     List<AbstractMDXNode> mdxNodeList)
    {
        int memberPosition = 0;
        for (AbstractMDXNode member : mdxNodeList)
        {
            //  a measure column of a data item only gets the member at its position
            if ( (column.getDataItemIndex() != -1)
                 && hierarchy.getDimension().isMeasuresDimension()
                 && (aMemberPosition != -1)
                 && (memberPosition++ != aMemberPosition) )
            {
                continue;

            }

            column.addRule( (AbstractMDXMember)member);
        }
    }

    /**
     * Calculated and base members become member rules. Any other node becomes level rules when its
     * level info projects levels of the hierarchy, and a plain hierarchy rule otherwise; rules are
     * added in node-list order.
     */
    public static void buildMixedMUNandLUNRules(AbstractOLAPColumn abstractOLAPColumn, IHierarchy hierarchy, List<AbstractMDXNode> mdxNodeList)
    {
        for (AbstractMDXNode mdxNode : mdxNodeList)
        {
            switch (mdxNode.getType())
            {

                case OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE:
                case OLAPNodeTypeEnum.MDX_BASE_MEMBER:
                    abstractOLAPColumn.addRule((AbstractMDXMember)mdxNode);
                    break;

                default:
                    MDXLevelInfo levelInfo = mdxNode.getLevelInfo();

                    if ( levelInfo.getNumProjectedLevels(hierarchy) > 0 )
                    {
                        buildLevelUniqueNameRules(abstractOLAPColumn, hierarchy, levelInfo);
                    }
                    else
                    {
                        abstractOLAPColumn.addRule(hierarchy);
                    }
                    break;
            } // end switch(mdxNode.getType())
        } // for (AbstractMDXNode mdxNode : mdxNodeList)
    }

    /**
     * The measures dimension, or an empty level info with no projected hierarchies, gives a single
     * hierarchy rule. Otherwise, projecting all levels or none also gives the hierarchy rule, and
     * a proper subset gives one rule per level. For example, a hierarchy of 4 levels projecting 2
     * gets 2 level rules, while projecting all 4 gets one hierarchy rule.
     */
    public static void buildLevelUniqueNameRules(AbstractOLAPColumn column, IHierarchy hierarchy, MDXLevelInfo levelInfo)
    {
        if ( hierarchy.getDimension().isMeasuresDimension()
              || levelInfo.isEmpty() && (levelInfo.getHierarchyInfo().getNumProjectedHierarchies() == 0) )
        {
            //  hierarchy rule
            column.addRule(hierarchy);
            return;
        }

        List<ILevel> levels = levelInfo.getProjectedLevels(hierarchy);

        // If all levels or no levels are projected, we add the hierarchy rule
        if (hierarchy.getLevelCount() == levels.size() || levels.size() == 0)
        {
            column.addRule(hierarchy);
        }
        else
        {
            // Add a rule per projected level
            for (ILevel level : levels)
            {
                column.addRule(level);
            }
        }
    } // buildLevelUniqueNameRules()

    //  Returns 1 if the calculated members of the hierarchy in the set are nested level calculations,
    //  0 if none of them are, -1 if there are none. Mixing both is an error.
    static public int findNestedLevelCalculations(AbstractMDXSet groupSet,
                                                  List<MDXCalculatedMemberReference> nestedLevelCalculations,
                                                  IHierarchy hierarchy)
    {
        // Only a plain set is searched; for any other node the method returns -1 and leaves the
        // list untouched. Calculations of other hierarchies are skipped by reference comparison.
        // For example, two NLCs give 1 with both in the list, while an NLC followed by a non-NLC
        // throws.
        int foundNLC = -1;

        //  only set may project calculations
        if (groupSet.getType() == OLAPNodeTypeEnum.MDX_SET)
        {
            List<IXQEQueryNode> calcs = groupSet.getDescendantsOfTypeOrdered(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, false);

            boolean mixed = false;

            for (IXQEQueryNode calc : calcs)
            {
                MDXCalculatedMemberReference mdxCalcRef = (MDXCalculatedMemberReference)calc;

                // only calculations of the same hierarchy
                if (mdxCalcRef.getHierarchy() != hierarchy)
                {
                    continue;
                }

                if ( mdxCalcRef.isNestedLevelCalcRef() )
                {
                    if ( (foundNLC == -1) || (foundNLC == 1) )
                    {
                        foundNLC = 1;
                        nestedLevelCalculations.add(mdxCalcRef);
                    }
                    else
                    {
                        mixed = true;
                        break;
                    }
                }
                else
                {
                    if ( (foundNLC == -1) || (foundNLC == 0) )
                    {
                        foundNLC = 0;
                    }
                    else
                    {
                        mixed = true;
                        break;
                    }
                }

            } // end for ...

            if (mixed)
            {
                throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                                                        "NLC and !NLC"); //$NON-NLS-1$
            }

        } // end if ...

        return foundNLC;
    } // findNestedLevelCalculations()

    /**
     * When the parent is a crossjoin whose first child is an order, returns that order's first
     * child cast to a group; otherwise null.
     */
    static public CogMDXGroup getOrderedParentCogMDXGroup(CogMDXGroup cogMDXGroup)
    {
        // [0] crossjoin => [0] order => [0] set
        CogMDXGroup ancestorGroup = null;

        if ( hasOrderedParentCogMDXGroup(cogMDXGroup) )
        {
            // get ordered set
            ancestorGroup = (CogMDXGroup) cogMDXGroup.getParent().getChild(0).getChild(0);
        }

        return ancestorGroup;
    }

    /**
     * Tells whether the parent of the group is a crossjoin whose first child is an order.
     *
     * @param cogMDXGroup
     * @return
     */
     static public boolean hasOrderedParentCogMDXGroup(CogMDXGroup cogMDXGroup)
    {
        // The group must have a parent, and that parent at least one child when it is a crossjoin.
        boolean hasOrderedAncestorCogMDXGroup = false;

        if ( (cogMDXGroup.getParent().getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN)
                && (cogMDXGroup.getParent().getChild(0).getType() == OLAPNodeTypeEnum.MDX_ORDER) )
        {
            hasOrderedAncestorCogMDXGroup = true;
        }

        return hasOrderedAncestorCogMDXGroup;
    }

    /**
     * Tells whether the group is projected by the first child of an enclosing order.
     *
     * @param cogMDXGroup
     * @return
     */
    public static boolean isOrdered(CogMDXGroup cogMDXGroup)
    {
        // Uses only the nearest enclosing order; false when there is none or when its first child
        // does not project the group.
        MDXOrder mdxOrder = (MDXOrder) cogMDXGroup.getAncestorOfCategory(OLAPNodeTypeEnum.MDX_ORDER);
        return mdxOrder != null && ((AbstractMDXSet) mdxOrder.getChild(0)).isProjectedDescendant(cogMDXGroup);
    }

    /**
     * Tells whether the group is projected by the outermost enclosing order and that order
     * is nested with measures by its crossjoin or generate parent.
     *
     * @param cogMDXGroup
     * @return
     */
    public static boolean isOrderedNestingMeasures(CogMDXGroup cogMDXGroup)
    {
        // Climbs from the nearest order to the outermost one. The result is true when that order
        // projects the group and either is the first child of a crossjoin whose second child
        // projects measures, or sits under a generate that projects measures. An order that is the
        // crossjoin's second child gives false.
        MDXOrder mdxOrder = (MDXOrder) cogMDXGroup.getAncestorOfType(OLAPNodeTypeEnum.MDX_ORDER);

        if ( mdxOrder != null )
        {
            MDXOrder newMDXOrder = mdxOrder;

            //  find the outermost order
            while (newMDXOrder != null )
            {
                // Each pass asks the current outermost order for its enclosing order, so the loop
                // ends once no further order encloses it.
                newMDXOrder = (MDXOrder) mdxOrder.getAncestorOfCategory(OLAPNodeTypeEnum.MDX_ORDER);

                if (newMDXOrder != null)
                {
                    mdxOrder = newMDXOrder;
                }
            }
        }

        boolean result = (mdxOrder != null)
                          && mdxOrder.isProjectedDescendant(cogMDXGroup)
                          && (mdxOrder.getParent().getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN);

        if ( !result )
        {
            //  check for order(generate)
            result =
                (mdxOrder != null)
                    && mdxOrder.isProjectedDescendant(cogMDXGroup)
                    && (mdxOrder.getParent().getType() == OLAPNodeTypeEnum.MDX_GENERATE);

            if (result)
            {
                //  Generate node should have the measures hierarchy projected also
                MDXGenerate mdxGenerate = (MDXGenerate) mdxOrder.getParent();
                return mdxGenerate.getHierarchyInfo().projectsMeasures();
            }

            return result;
        }

        // Only reached when the outermost order projects the group and its parent is a crossjoin,
        // so the cast holds.
        MDXCrossjoin mdxCrossjoin = (MDXCrossjoin) mdxOrder.getParent();

        if ( mdxCrossjoin.getChild(0) == mdxOrder )
        {
            AbstractMDXSet secondChild = (AbstractMDXSet) mdxCrossjoin.getChild(1);

            return secondChild.getHierarchyInfo().projectsMeasures();
        }

        return false;
    }

    /**
     * Tells whether a group projecting measures is nested under an order, either
     * as the first group of the second child of a crossjoin whose first child is an order,
     * or within a generate whose first child is an order.
     *
     * @param cogMDXGroup
     * @return
     */
    public static boolean isGroupNestedUnderOrder(CogMDXGroup cogMDXGroup)
    {

        // Only groups projecting measures qualify, and only the nearest crossjoin is examined. The
        // group must be its second child or the first group under that child. It then qualifies
        // when the crossjoin projects it and starts with an order, or failing that, when an
        // enclosing generate's second child projects it and the generate starts with an order.
        MDXHierInfo hierInfo = cogMDXGroup.getHierarchyInfo();

        if ( !hierInfo.projectsMeasures() )
        {
            return false;
        }

        MDXCrossjoin mdxCrossjoin = (MDXCrossjoin) cogMDXGroup.getAncestorOfType(OLAPNodeTypeEnum.MDX_CROSSJOIN);

        if (mdxCrossjoin == null)
        {
            return false;
        }

        boolean result =
            mdxCrossjoin.isProjectedDescendant(cogMDXGroup) && (mdxCrossjoin.getChild(0).getType() == OLAPNodeTypeEnum.MDX_ORDER);

        AbstractMDXSet crossjoinSecondChild = (AbstractMDXSet) mdxCrossjoin.getChild(1);

        if (crossjoinSecondChild == cogMDXGroup)
        {
            ;
            //  cogMDXGroup is just the second child of the crossjoin
        }
        else
        {
            List<IXQEQueryNode> crossjoinedGroups = crossjoinSecondChild.getDescendantsOfCategoryOrdered(OLAPNodeTypeEnum.COGMDX_GROUP, true);

            // An empty list of groups does not reject the group; only a different first group
            // does.
            if ( !crossjoinedGroups.isEmpty() && (crossjoinedGroups.get(0) != cogMDXGroup) )
            {
                //  cogMDXGroup is not the first group nested in the second part of the cross join
                return false;
            }

        }

        if ( !result )
        {
            //  check case when ordered group is the context of the generated group
            MDXGenerate mdxGenerate = (MDXGenerate) mdxCrossjoin.getAncestorOfType(OLAPNodeTypeEnum.MDX_GENERATE);

            if (mdxGenerate != null)
            {
                if ( ((AbstractMDXSet) mdxGenerate.getChild(1)).isProjectedDescendant(cogMDXGroup) )
                {
                    result = (mdxGenerate.getChild(0).getType() == OLAPNodeTypeEnum.MDX_ORDER);
                    return result;
                }

            }

            return result;
        } // end if (!result) {...

        return result;
    }

    /*******************************************************************
     * Get innermost groups projected by the order
     ********************************************************************/
    static public List<AbstractMDXSet> getInnerMostOrderedGroup(CogMDXGroup measureCogMDXGroup)
    {
        // Takes the order from the nearest crossjoin's first child or, failing that, from the
        // nearest generate's first child. It then returns every single-child group the order
        // projects, in order, or null rather than an empty list when none qualify.
        List<AbstractMDXSet> groups = null;

        MDXCrossjoin mdxCrossjoin = (MDXCrossjoin) measureCogMDXGroup.getAncestorOfType(OLAPNodeTypeEnum.MDX_CROSSJOIN);

        MDXOrder mdxOrder = null;

        if ( mdxCrossjoin.getChild(0).getType() == OLAPNodeTypeEnum.MDX_ORDER )
        {
            mdxOrder = (MDXOrder) mdxCrossjoin.getChild(0);
        }
        else
        {
            MDXGenerate mdxGenerate = (MDXGenerate) mdxCrossjoin.getAncestorOfType(OLAPNodeTypeEnum.MDX_GENERATE);

            if (mdxGenerate.getChild(0).getType() == OLAPNodeTypeEnum.MDX_ORDER)
            {
                mdxOrder = (MDXOrder) mdxGenerate.getChild(0);
            }
        }

        List<IXQEQueryNode> descendantGroups = mdxOrder.getDescendantsOfCategoryOrdered(OLAPNodeTypeEnum.COGMDX_GROUP, false);

        for (IXQEQueryNode descendantGroup : descendantGroups)
        {
            CogMDXGroup currGroup = (CogMDXGroup)descendantGroup;

            if ( mdxOrder.isProjectedDescendant(currGroup) && (currGroup.getNumberChildren() == 1) )
            {
                if (groups == null)
                {
                    groups = new ArrayList<AbstractMDXSet>();
                }
                groups.add(currGroup);
            }
        }

        return groups;
    } // getInnerMostOrderedGroup()

    /**
     * Returns the sets nested against the outermost order, or an empty list when the group has no
     * order ancestor. The crossjoin is found from the order's parent: a generate whose second
     * child is a crossjoin, a generate whose second child is a set (taking its first crossjoin
     * child after skipping normalization sets, and throwing on anything else), or the crossjoin
     * itself. Every collected set must project the expected hierarchies.
     */
    public static List<AbstractMDXNode> getNestedMeasuresForOrderedGroup(CogMDXGroup cogMDXGroup)
    {
        List<AbstractMDXNode> nestedMeasures = new ArrayList<AbstractMDXNode>();

        MDXOrder mdxOrder = (MDXOrder) cogMDXGroup.getAncestorOfCategory(OLAPNodeTypeEnum.MDX_ORDER);

        if (mdxOrder == null)
        {
            //return empty list
            return nestedMeasures;
        }

        //  find the outermost order
        MDXOrder newMDXOrder = mdxOrder;

        while (newMDXOrder != null)
        {
            // Each pass asks the current outermost order for its enclosing order; the last
            // non-null one is kept.
            newMDXOrder = (MDXOrder) mdxOrder.getAncestorOfCategory(OLAPNodeTypeEnum.MDX_ORDER);
            if (newMDXOrder != null )
            {
                mdxOrder = newMDXOrder;
            }
        }

        MDXCrossjoin mdxCrossjoin = null;
        if (mdxOrder.getParent().getType() == OLAPNodeTypeEnum.MDX_GENERATE && mdxOrder.getParent().getChild(1).getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN)
        {
            mdxCrossjoin = (MDXCrossjoin) mdxOrder.getParent().getChild(1);
        }
        else if (mdxOrder.getParent().getType() == OLAPNodeTypeEnum.MDX_GENERATE && mdxOrder.getParent().getChild(1).getType() == OLAPNodeTypeEnum.MDX_SET)
        {
            MDXSet mdxSet = (MDXSet) mdxOrder.getParent().getChild(1);
            IXQEQueryNode[] setChildren = mdxSet.getChildren();
            loop :
            for (IXQEQueryNode setChild : setChildren)
            {
                if (setChild.getType() == OLAPNodeTypeEnum.MDX_SET  && ((MDXSet)setChild).isHierarchyNomalization())
                {
                    continue;
                }
                else if (setChild.getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN)
                {
                    mdxCrossjoin = (MDXCrossjoin)setChild;
                    break loop;
                }
                else
                {
                    throw new OLAPEdgeMappingException(
                                                            XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                                                            "setChild?"); //$NON-NLS-1$
                }

            }

        }
        else if (mdxOrder.getParent().getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN)
        {
            mdxCrossjoin = (MDXCrossjoin) mdxOrder.getParent();
        }

        if (mdxCrossjoin == null)
        {
            throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                                                    "mdxCrossjoin == null"); //$NON-NLS-1$
        }


        //  hierarchies of the crossjoin not projected by the first child of the order's parent
        MDXHierInfo nonOrderedNestedHierInfo = mdxCrossjoin.getHierarchyInfo();
        AbstractMDXSet generateFirstChild = (AbstractMDXSet)mdxOrder.getParent().getChild(0);
        MDXHierInfo generateFirstChildHierInfo = generateFirstChild.getHierarchyInfo();
        // extractHierInfo is called on the crossjoin's hierarchy info with that of the order
        // parent's first child; the adjusted info is what every nested set below must match.
        nonOrderedNestedHierInfo.extractHierInfo(generateFirstChildHierInfo);

        AbstractMDXSet nonOrderedNestedSet = (AbstractMDXSet) mdxCrossjoin.getChild(1);
        // Follows second children through nested crossjoins down to the innermost right-hand set.
        while(nonOrderedNestedSet.getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN)
        {
            nonOrderedNestedSet = (AbstractMDXSet) nonOrderedNestedSet.getChild(1);
        }

        if(nonOrderedNestedSet.getType() == OLAPNodeTypeEnum.COGMDX_GROUP)
        {
            if ( !nonOrderedNestedSet.getHierarchyInfo().compareProjectedHierarchies(nonOrderedNestedHierInfo) )
            {
                throw new OLAPEdgeMappingException(
                                                        XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                                                        "!nonOrderedNestedSet.getHierarchyInfo().compareProjectedHierarchies(nonOrderedNestedHierInfo)"); //$NON-NLS-1$
            }

            nestedMeasures.add(nonOrderedNestedSet);
        }
        else if(nonOrderedNestedSet.getType() == OLAPNodeTypeEnum.MDX_SET)
        {
            // From a set, each crossjoin child contributes its innermost second child, and each
            // must match the expected hierarchies; other children are skipped.
            IXQEQueryNode[] setChildren = nonOrderedNestedSet.getChildren();

            for (IXQEQueryNode setChild : setChildren)
            {
                if (setChild.getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN)
                {
                    AbstractMDXNode nestedMeasure = (AbstractMDXNode) setChild.getChild(1);
                    while (nestedMeasure.getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN)
                    {
                        nestedMeasure = (AbstractMDXNode) nestedMeasure.getChild(1);
                    }

                    if ( !nestedMeasure.getHierarchyInfo().compareProjectedHierarchies(
                                                                                       nonOrderedNestedHierInfo) )
                    {
                        throw new OLAPEdgeMappingException(
                                                                XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                                                                "!nestedMeasure.getHierarchyInfo().compareProjectedHierarchies(nonOrderedNestedHierInfo)"); //$NON-NLS-1$
                    }

                    nestedMeasures.add(nestedMeasure);
                }

            }
        }
        else
        {
            throw new OLAPEdgeMappingException(
                                                    XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                                                    "!OLAPNodeTypeEnum.COGMDX_GROUP"); //$NON-NLS-1$
        }

        return nestedMeasures;
    } // getNestedMeasuresForOrderedGroup()

    /**
     * Creates a column with the current member rule of the hierarchy of the given context column.
     * @param edgeElementFactory
     * @param ancestorGroup
     * @param ancestorColumn
     * @param cogMDXGroupRow
     * @param mdxEdge
     * @return
     */

    static public AbstractOLAPColumn createSameAsContextCurrentMemberColumn(EdgeElementFactory edgeElementFactory,
                                                                            AbstractMDXSet ancestorGroup,
                                                                            OLAPContextColumn ancestorColumn,
                                                                            AbstractOLAPRow cogMDXGroupRow,
                                                                            MDXEdge mdxEdge)
    {
        // Builds a factory type 2 column with rule code 4 on the context column's hierarchy,
        // reusing its rowset and data item when the ancestor is a group. No other rules or actions
        // are built, and the column is marked as a context member.
        AbstractOLAPColumn column = (AbstractOLAPColumn) edgeElementFactory.createEdgeElementByType(2);

        if (cogMDXGroupRow != null)
        {
            cogMDXGroupRow.addColumn(column, false);
            // The row is recorded on the ancestor only when the ancestor already has rows and its
            // first row has the same cycle flag as the new row; otherwise its row list is left
            // alone.
            if (ancestorGroup.getAbstractOLAPRowList() != null)
            {
                if ( ancestorGroup.getAbstractOLAPRowList().get(0).isCycle() == cogMDXGroupRow.isCycle() )
                {
                    ancestorGroup.setAbstractOLAPRow(cogMDXGroupRow);
                }
            }
        }

        // Set Hiearchy
        IHierarchy hierarchy = ancestorColumn.getHierarchy();
        column.setHierarchy(hierarchy);

        if ( ancestorGroup.isOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP) )
        {
            column.setRowset(ancestorColumn.getRowset());
            column.setDataItemIndex(ancestorColumn.getDataItemIndex());
        }
        column.addRule(hierarchy, 4);
        int aTuplePosition = mdxEdge.getHierarchyInfo().getProjectedHierarchyIndex(hierarchy);
        column.setTuplePosition(aTuplePosition);
        column.setAbstractMDXSetProperties(ancestorGroup);
        column.setRaggedCompensation(ancestorGroup.isRaggedCompensation());

        column.setContextMember(true);

        if (column.getRules().getIsReportHierarchy() == null)
        {
            Set<IHierarchy> reportHierarchies = mdxEdge.getReportHierarchies();
            column.getRules().setReportHierarchy((reportHierarchies.contains(column.getHierarchy()) ? true : false));
        }

        return column;

    } // createSameAsContextCurrentMemberColumn

    /**
     *
     * This method creates context column from an existing context column
     * @param edgeElementFactory
     * @param ancestorGroup
     * @param ancestorColumn
     * @param cogMDXGroupRow
     * @param mdxEdge
     * @return
     */


    static public AbstractOLAPColumn createSameAsContextCurrentMemberContextColumn(
                                                                                   EdgeElementFactory edgeElementFactory,
                                                                                   AbstractMDXSet ancestorGroup,
                                                                                   OLAPContextColumn ancestorColumn,
                                                                                   AbstractOLAPRow cogMDXGroupRow,
                                                                                   MDXEdge mdxEdge)
    {
        // Same as createSameAsContextCurrentMemberColumn except that it creates factory type 3 and
        // always records a given row on the ancestor, with no cycle check.
        AbstractOLAPColumn column = (AbstractOLAPColumn) edgeElementFactory.createEdgeElementByType(3);

        if (cogMDXGroupRow != null)
        {
            cogMDXGroupRow.addColumn(column, false);
            ancestorGroup.setAbstractOLAPRow(cogMDXGroupRow);
        }

        // Set Hiearchy
        IHierarchy hierarchy = ancestorColumn.getHierarchy();
        column.setHierarchy(hierarchy);

        if ( ancestorGroup.isOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP) )
        {
            column.setRowset(ancestorColumn.getRowset());
            column.setDataItemIndex(ancestorColumn.getDataItemIndex());
        }
        column.addRule(hierarchy, 4);
        int aTuplePosition = mdxEdge.getHierarchyInfo().getProjectedHierarchyIndex(hierarchy);
        column.setTuplePosition(aTuplePosition);
        column.setAbstractMDXSetProperties(ancestorGroup);
        column.setRaggedCompensation(ancestorGroup.isRaggedCompensation());

        column.setContextMember(true);

        if (column.getRules().getIsReportHierarchy() == null)
        {
            Set<IHierarchy> reportHierarchies = mdxEdge.getReportHierarchies();
            column.getRules().setReportHierarchy((reportHierarchies.contains(hierarchy) ? true : false));
        }

        return column;
    } // createSameAsContextCurrentMemberContextColumn

    public static boolean useNew()
    {
        // Always returns true.
        return true;
    }

    /**
     * The method returns the ragged compensation group which is the first child of the
     * crossjoin whose second child projects the given group.
     */
    static public CogMDXGroup getRaggedCompensationAncestorGroup(CogMDXGroup cogMDXGroup)
    {
        // Looks only at the nearest crossjoin. It returns that crossjoin's first child when the
        // second child projects the group and the first child is a group marked ragged
        // compensation; otherwise null.
        MDXCrossjoin mdxCrossjoin = (MDXCrossjoin)cogMDXGroup.getAncestorOfType(OLAPNodeTypeEnum.MDX_CROSSJOIN);

        if ( (mdxCrossjoin != null)
              && ((AbstractMDXSet) mdxCrossjoin.getChild(1)).isProjectedDescendant(cogMDXGroup)
              && (mdxCrossjoin.getChild(0).getType() == OLAPNodeTypeEnum.COGMDX_GROUP)
              && ((CogMDXGroup)mdxCrossjoin.getChild(0)).isRaggedCompensation() )
        {
            return (CogMDXGroup) mdxCrossjoin.getChild(0);
        }

        return null;
    }

    public static OLAPRowCycle createRowCycle(XOLAPEdgeMapping xOLAPEdgeMapping, EdgeElementFactory edgeElementFactory)
    {
        // Factory type 1 is cast to OLAPRowCycle and linked to the mapping's root row cycle, whose
        // flag for adding rows by edge position it copies, so the mapping must already have a root
        // row cycle.
        OLAPRowCycle rowCycle = (OLAPRowCycle) edgeElementFactory.createEdgeElementByType(1);
        rowCycle.setRootRowCycle(xOLAPEdgeMapping.getRootRowCycle());
        rowCycle.setRowsAddedBaseOnEdgePosition(xOLAPEdgeMapping.getRootRowCycle().isRowsAddedBaseOnEdgePosition());

        return rowCycle;
    } // createRowCycle

} // end class BuildXOLAPEdgeMappingUtilities
