/*
 * Marks as errors the crosstab cells where a calculated member built on a CogMDXAggregate meets a
 * measure whose rollupAggregate is none, and switches that measure's rollup to minimum.
 * passesNodeCondition decides whether a COGMDX_AGGREGATE node qualifies: it runs nodeCondition,
 * traces the reason and returns the verdict. apply finds or creates one V5ResultCellUpdate under
 * the enclosing dataset. For each projected reference of the enclosing calculated member, it
 * builds a cell update rule aimed at that reference's edge, rowset and data item, adds an
 * intersecting spec for each none-rollup measure, and registers the rule on that node. A node
 * property set at the end of apply makes nodeCondition reject the same node afterwards.
 */
package com.norbevia.xqe.transformation.olap.aggregation_distribution;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.v5.V5ResultCellUpdate;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXAggregate;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSetAliasDefinition;
import com.norbevia.xqe.ast.olap.MDXSetAliasReference;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.util.ASTUtil;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5RollupAggregateEnum;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultsets.ContextValue;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.v5.cellupdate.AbstractXV5CellUpdateRule;
import com.norbevia.xqe.runtree.v5.cellupdate.XV5CellSpec;
import com.norbevia.xqe.trace.XQETrace;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This class will check the V5 calculated members in the projected
 * references. if is has intersecting measures that has
 * rollupAggregate=none, then we will need to set all the intersections to error.
 */

public class InsertErrorCellUpdateDecorationForNoneRollup extends Transformation
{
    /**
     * Message for the internal error raised when no CogMDXGroup can be found for a none-rollup
     * measure, either directly or through an alias reference.
     */
    private static final String ERROR_FINDING_COG_MDX_GROUP = "Error finding CogMDXGroup.";

    /**
     * Sets the inherited name, pass and type fields: this transformation runs in planning pass 28
     * and only on COGMDX_AGGREGATE nodes, which is what lets apply and nodeCondition cast their
     * node to CogMDXAggregate.
     */
    public InsertErrorCellUpdateDecorationForNoneRollup()
    {
        super();
        mName = "Insert cell update decoration to set error in intersections of aggregation and measure with none rollupAggregate";
        mPassNumbers = new int[] { 28 };
        mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_AGGREGATE };
    }

    /**
     * Key of the flag apply stores as Boolean.TRUE on the aggregate; nodeCondition treats any
     * non-null value as already applied and checks it before anything else.
     */
    private static final String PROP_ERROR_CELL_UPDATE_DECO_ADDED = "errorCellUpdateDecoAdded";

    /**
     * Adds one error-setting rule per projected reference of the enclosing calculated member and
     * downgrades the none rollups it acts on to MINIMUM, appending a planning warning for each
     * downgrade.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        CogMDXAggregate mdxAggregate = (CogMDXAggregate)node;
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // The dataset is the root under which the single cell update node is looked up or
        // inserted.
        RSAPIDataset rsapiDataset = (RSAPIDataset) mdxQuery.getAncestorOfType(RSAPINodeTypeEnum.DATASET);

        // severity of the planning response messages
        int aSeverity = 1;

        V5ResultCellUpdate cellUpdateNode = null;
        // first check if a V5ResultCellUpdate already exists below the dataset
        IXQEQueryNode[] nodeCellUpdate = rsapiDataset.getDescendantsOfType(
                LocalProcessingNodeTypeEnum.V5_RESULT_CELL_UPDATE, false);
        // When none exists, a new node is placed between the dataset and its first child;
        // otherwise the first one found is reused, so rules added by later aggregates land on the
        // same node.
        if (nodeCellUpdate.length == 0)
        {
            cellUpdateNode = (V5ResultCellUpdate) nodeFactory
                    .createNode(LocalProcessingNodeTypeEnum.V5_RESULT_CELL_UPDATE);
            // insert it above the first child of the dataset
            rsapiDataset.getChild(0).insertParent(cellUpdateNode);
        }
        else
        {
            // we should only have 1
            cellUpdateNode = (V5ResultCellUpdate) nodeCellUpdate[0];
        }

        // Its projected references decide how many rules are built, and its v5Name property labels
        // each aggregate cell spec.
        MDXCalculatedMemberDefinition ancestorCalcDef = (MDXCalculatedMemberDefinition) node
            .getAncestorOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);
        
        // first get all the projected references to the ancestor
        Set<IXQEQueryNode> calcRefs = mdxQuery.getProjectedReferences(ancestorCalcDef);

        // none-rollup measures are collected once, before their rollup is changed below
        Set<AbstractMDXMember> noneRollupMeasures = new HashSet<AbstractMDXMember>();
        // Intersecting measures matter only without an explicit measure context; with one, the
        // measure parameter is child 1 and is handled in the else branch further down.
        if (! mdxAggregate.hasExplicitMeasureContext())
        {
            for (AbstractMDXMember measure : mdxAggregate.getIntersectingMeasures())
            {
                if (measure.getRollupAggregate() == V5RollupAggregateEnum.NONE)
                {
                    noneRollupMeasures.add(measure);
                }
            }
        }

        // One rule per projected reference. Example: a calculated member projected once on rows
        // and once on columns gives two rules, each with a spec for its own edge.
        Iterator<IXQEQueryNode> iteratorCalcRefs = calcRefs.iterator();
        while (iteratorCalcRefs.hasNext())
        {

            MDXCalculatedMemberReference calcRef = (MDXCalculatedMemberReference) iteratorCalcRefs.next();
            // add the cellUpdate rule
            CogMDXGroup currGroup = (CogMDXGroup) calcRef.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
            RSAPIEdgeRowset currRowset = currGroup.getRSAPIEdgeRowset();
            int rowSetId = currRowset.getRowsetId();
            // The ordinal is the position of the group's first data item within its rowset;
            // together with the edge ordinal and rowset id it locates the reference in the result.
            int currentOrdinal = currRowset.getDataItemOrdinal(currGroup.getFirstRSAPIDataItem());

            MDXEdge mdEdge = (MDXEdge) calcRef.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
            
            int currentEdgeOrdinal = mdxQuery.getEdgeOrdinal(mdEdge);
            
            String v5Name = (String) ancestorCalcDef
                .getPropertyValue("v5Name");
            XV5CellSpec aggrCellSpec = new XV5CellSpec(currentEdgeOrdinal,
                    rowSetId, currentOrdinal, v5Name);

            // rule that sets the matching cells to error
            AbstractXV5CellUpdateRule cellUpdateRule = new AbstractXV5CellUpdateRule(aggrCellSpec)
            {
                // Runs for each cell the rule matches: it copies the cell value, or the value
                // wrapped in a ContextValue, puts the copy back in place and sets the copy's state
                // to ERROR, leaving the original value object unchanged. It always returns true.
                @Override
                public boolean apply(ICell cell)
                {
                    Value v = null;
                    IValue cellValue = cell.getValue();
                    // Handle dimensional intersection contexts. Wrapped value contained in context
                    if (cellValue instanceof ContextValue)
                    {
                        ContextValue cv = (ContextValue) cellValue;
                        // replace the wrapped value with a copy
                        v = (Value) cv.getValue().copy();
                        cv.setValue(v);
                    }
                    else
                    {
                        // replace the cell value with a copy
                        v = (Value) cellValue.copy();
                        cell.setValue(v);
                    }
        
                    v.setState(ValueState.ERROR);
                    return true;
                }
            };

            if (! mdxAggregate.hasExplicitMeasureContext())
            {
                // measure dimension is not in the tuple
                Set<AbstractMDXMember> intersectingMeasures = mdxAggregate.getIntersectingMeasures();
                XV5CellSpec measCellSpec = null;
                // The membership test uses the set built before the loop because each matched
                // measure is switched to MINIMUM below; reading getRollupAggregate here would miss
                // it for every reference after the first, and those rules would get no
                // intersecting specs.
                for (AbstractMDXMember currMeasure : intersectingMeasures)
                {
                    if (noneRollupMeasures.contains(currMeasure))
                    {
                        // get the RSAPIDataItem refered by currMeasure
                        CogMDXGroup ancestorGroup = (CogMDXGroup) currMeasure
                                .getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
                        MDXEdge measEdge = (MDXEdge)currMeasure.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
                        // A measure with no group ancestor of its own may sit inside a set alias
                        // definition; the group is then taken from the first alias reference that
                        // has one.
                        if (ancestorGroup == null)
                        {
                            // check if the member is derived from an MDX alias
                            MDXSetAliasDefinition aliasDef =
                                (MDXSetAliasDefinition)currMeasure.getAncestorOfCategory(OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION);
                            if (aliasDef == null)
                            {
                                // If we can't find a CogMDXGroup at this point something is wrong
                                currMeasure.throwInternalError(ERROR_FINDING_COG_MDX_GROUP);
                            }

                            // If there is at least one reference, then there should be a valid group
                            for (MDXSetAliasReference aliasRef : aliasDef.getSetAliasRefs())
                            {
                                ancestorGroup = (CogMDXGroup)aliasRef.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
                                if (ancestorGroup != null)
                                {
                                    break;
                                }
                            }

                            if (ancestorGroup == null)
                            {
                                currMeasure.throwInternalError(ERROR_FINDING_COG_MDX_GROUP);
                            }
                        }
                        // Here ancestorGroup is either the measure's own group or the one found
                        // through an alias reference.
                        RSAPIEdgeRowset currMeasureRowSet = ancestorGroup.getRSAPIEdgeRowset();

                        int measEdgeOrdinal = mdxQuery.getEdgeOrdinal(measEdge);
                        int measRowSetId = currMeasureRowSet.getRowsetId();
                        int measOrdinal = currMeasureRowSet.getDataItemOrdinal(ancestorGroup
                                .getFirstRSAPIDataItem());
                        // The same fixed name is passed for every measure spec, unlike the
                        // aggregate spec, which uses the calculated member's v5Name.
                        String measV5Name = "AnyIntersectingCalculationName";

                        measCellSpec = new XV5CellSpec(measEdgeOrdinal,
                                measRowSetId, measOrdinal, measV5Name);

                        // A rule gets one intersecting spec per none-rollup measure. Example:
                        // measures M1 and M3 with none rollup give each reference's rule two
                        // intersecting specs.
                        cellUpdateRule.addIntersectingCellSpec(measCellSpec);
                        // change the rollup from none to minimum and report it
                        currMeasure
                                .setRollupAggregate(V5RollupAggregateEnum.MINIMUM);

                        // The warning names the group's referenced data item. One warning is
                        // appended per matched measure per projected reference, so one measure and
                        // two references yield two warnings.
                        String warningParam = ancestorGroup.getRefDataItemProperty();
                        environment
                            .getResponseMessageFolder().appendPlanningResponseMessage(
                                    new ResponseMessage(aSeverity,
                                            ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
                                            XQEMessageKeys.PLN_AggregationTypeNone, V5RollupAggregateEnum.NONE.getName(), warningParam));
                    }
                }
            }
            else
            {
                // measure dimension is in the tuple

                // Set the aggregateRollup value to MINIMUM
                ((AbstractMDXNode)node.getChild(1)).setRollupAggregate(V5RollupAggregateEnum.MINIMUM);

                // Child 1 is the measure parameter whose none rollup nodeCondition detected, and
                // it has just been switched to MINIMUM. The warning parameter comes from the first
                // V5ValueSet in the reference's ancestor query lineage, or is empty when there is
                // none.
                V5ValueSet v5Valueset = (V5ValueSet)
                    ASTUtil.getFirstNodeOfTypeFromAncestorQueryLineage(calcRef, V5NodeTypeEnum.VALUESET);
                String warningParam;
                if (v5Valueset == null)
                {
                    warningParam = "";
                }
                else
                {
                    warningParam = v5Valueset.getRefDataItemProperty();
                }

                environment.getResponseMessageFolder()
                        .appendPlanningResponseMessage(
                                new ResponseMessage(aSeverity,
                                        ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
                                        XQEMessageKeys.PLN_AggregationTypeNone, V5RollupAggregateEnum.NONE.getName(), warningParam));

            }
            // register the rule on the cell update node
            cellUpdateNode.addCellUpdateRule(cellUpdateRule);
        }
        // Set only after every reference has its rule, so a later nodeCondition call on this node
        // returns false at its first check.
        node.setPropertyValue(PROP_ERROR_CELL_UPDATE_DECO_ADDED, Boolean.TRUE);

    }

    /**
     * Runs its checks in a fixed order, and the first decisive check returns; each one appends its
     * reason when traceMsg is non-null. It returns true only when the explicit measure parameter
     * has rollup none, or when an intersecting measure has rollup none and a group with an edge
     * rowset.
     */
    static boolean nodeCondition(IXQEQueryNode node, StringBuilder traceMsg)
    {
        if (node.getPropertyValue(PROP_ERROR_CELL_UPDATE_DECO_ADDED) != null)
        {
            if (traceMsg != null)
            {
                traceMsg
                        .append(" Transformation InsertErrorCellUpdateDecorationForNoneRollup has been applied.");
            }
            return false;
        }

        CogMDXAggregate mdxAggregate = (CogMDXAggregate) node;

        // verify if we have 2D
        MDXQuery mdxQuery = (MDXQuery) node
            .getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // Fewer than two edges means the query is not a crosstab, so there are no intersections to
        // mark.
        if (mdxQuery.getNumberOfEdges() < 2)
        {
            if (traceMsg != null)
            {
                traceMsg.append(" The query is not a crosstab.");
            }
            return false;
        }

        MDXCalculatedMemberDefinition ancestorCalcDef = (MDXCalculatedMemberDefinition) node
                .getAncestorOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);

        // A calculated member with no projected references would give apply no rules to build. An
        // aggregate outside any calculated member (null definition) is not rejected here.
        if ((ancestorCalcDef != null) && (mdxQuery.getProjectedReferences(ancestorCalcDef).isEmpty()))
        {
            if (traceMsg != null)
            {
                traceMsg
                        .append(" The CogMDXAggregate node is not defined in a projected calculated member.");
            }
            return false;
        }

        // Child 0 is the aggregated set; when its hierarchy projects measures, the aggregate runs
        // over measures themselves and is rejected.
        MDXHierInfo firstChildHierInfo = ((AbstractMDXSet) mdxAggregate.getChild(0)).getHierarchyInfo();
        // Condition: this node is not an aggregate within a set of measures.
        if (firstChildHierInfo.projectsMeasures())
        {
            if (traceMsg != null)
            {
                traceMsg
                        .append(" This node is an aggregate within a set of measures.");
            }
            return false;
        }

        // With an explicit measure context, the verdict rests on child 1's rollup alone and
        // intersecting measures are not examined.
        if (mdxAggregate.hasExplicitMeasureContext())
        {

            V5RollupAggregateEnum rollupAggregate = ((AbstractMDXNode) node.getChild(1)).getRollupAggregate();
            if (rollupAggregate == V5RollupAggregateEnum.NONE)
            {
                if (traceMsg != null)
                {
                    traceMsg
                            .append(" This CogMDXAggregate node has measure parameter whose rollupAggregate is none.");
                }
                return true;
            }
            else
            {
                if (traceMsg != null)
                {
                    traceMsg
                            .append(" This CogMDXAggregate node has measure parameter but its rollupAggregate is not none.");
                }
                return false;
            }

        }

        Set<AbstractMDXMember> intersectingMeasures = mdxAggregate.getIntersectingMeasures();

        if (intersectingMeasures.isEmpty())
        {
            // Condition: this CogMDXAggregate node has no measure parameter.
            if (traceMsg != null)
            {
                traceMsg
                        .append(" This CogMDXAggregate node has no measure parameter and does not intersect measures.");
            }
            return false;
        }
        else
        {
            Iterator<AbstractMDXMember> iterator = intersectingMeasures
                    .iterator();
            while (iterator.hasNext())
            {
                AbstractMDXMember currMeasure = iterator.next();
                // A none-rollup measure counts only if its own group exists and has an edge
                // rowset; alias references are not searched here as they are in apply. Example:
                // {M1 SUM, M2 NONE in a group with a rowset} returns true at M2, but if M2 had no
                // group the result would be false.
                if (currMeasure.getRollupAggregate() == V5RollupAggregateEnum.NONE)
                {
                    CogMDXGroup ancestorGroup = (CogMDXGroup) currMeasure
                            .getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
                    if (ancestorGroup != null
                            && ancestorGroup.getRSAPIEdgeRowset() != null)
                    {
                        if (traceMsg != null)
                        {
                            traceMsg
                                    .append(" This CogMDXAggregate node is intersecting with none rollupAggregate measures.");
                        }
                        return true;
                    }
                }
            }
            if (traceMsg != null)
            {
                traceMsg
                        .append(" This CogMDXAggregate node is not intersecting with none rollupAggregate measures.");
            }
            return false;
        }
    }

    /**
     * Builds a trace message only when the trace level is non-zero and passes null otherwise, so
     * nodeCondition skips its appends. traceNodeCondition then receives the status and the
     * message, or null when tracing is off.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,
            PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        StringBuilder traceMsg = null;
        // If the transformation trace is turned on, create a stringbuilder
        if (trace.getTraceLevel() != 0)
            traceMsg = new StringBuilder();

        boolean status = nodeCondition(node, traceMsg);

        String traceStr = null;
        if (traceMsg != null)
        {
            traceStr = traceMsg.toString();
        }

        traceNodeCondition(status, traceStr, trace);
        return status;
    }

}
