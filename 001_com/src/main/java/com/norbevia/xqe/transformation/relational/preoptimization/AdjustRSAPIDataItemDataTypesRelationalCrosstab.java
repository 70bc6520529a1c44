/*
 * Brings the data types of a relational crosstab's cube wrapper metadata and result set data items
 * into line with the types the underlying tabular query reports, running once per MDX query node
 * whose cube is a wrapper naming a tabular result set. First the wrapper's measures, levels and
 * level attributes take the types of the tabular query's columns, each located by the column
 * position stored in its "expression" property. Then every rowset of the enclosing dataset is
 * matched by name to a data item of the referenced query's selection. Measure-based items copy
 * that data item's type, and decimal facts are widened for the summaries on other edges. Level
 * items copy the bound level's native type and their attributes' types. Every update is skipped
 * when the new type is null, is the shared variant type instance, or equals the current one.
 */
package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXFromCube;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MemberSummaryFunction;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.DecimalType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.MemberType;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.provider.Measure;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.metadata.wrapper.tabstreamwrapper.V5DataItemToLevelAttributeWrapper;
import com.norbevia.xqe.metadata.wrapper.tabstreamwrapper.V5DataItemToLevelWrapper;
import com.norbevia.xqe.metadata.wrapper.tabstreamwrapper.V5DataItemToMeasureWrapper;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.rsapi.RSAPIUsage;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

/**
 * This transformation updates the data types of rsapi:DataItem items
 * (and of measures, levels and properties in cube wrappers) to the
 * actual database types.
 */
public final class AdjustRSAPIDataItemDataTypesRelationalCrosstab extends RQETransformation
{
    /**
     * Property key that marks a node as processed; passesNodeCondition rejects any node that
     * carries it, so apply runs at most once per node.
     */
    private static final String ADJUSTED = "datatypeAdjusted";

    public AdjustRSAPIDataItemDataTypesRelationalCrosstab()
    {
        mName = "Adjust data types in relational crosstab.";
        // Registered for planning pass 27 and only offered nodes of the MDX query type.
        mPassNumbers = new int[] {27};
        mTypes = new int[] {OLAPNodeTypeEnum.MDX_QUERY};
    }

    /**
     * Relies on passesNodeCondition having accepted the node, because adjustWrapperObjectDataType
     * casts the cube to CubeWrapper without checking; the node must also sit below a dataset that
     * sits below a query set.
     */
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        // we will visit this queryset only once!
        node.setPropertyValue(ADJUSTED, Boolean.TRUE);

        // adjust data type of the wrapper object
        adjustWrapperObjectDataType(node);

        // adjust data type of rsapi items
        IXQEQueryNode dataSet = node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
        // The query set is located from the dataset rather than from the node, and the dataset's
        // referenced query name selects which query's selection supplies the data items.
        IXQEQueryNode querySet = dataSet.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        V5Query query = ((V5QuerySet) querySet).getV5Query(((RSAPIDataset) dataSet).getRefQueryName());
        V5Selection select = query.getV5Selection();
        RSAPIEdge[] edges = ((RSAPIDataset)dataSet).getEdges();
        for (RSAPIEdge edge : edges)
        {
            RSAPIEdgeRowset[] rowSets = edge.getRowsets();
            for (RSAPIEdgeRowset rowSet : rowSets)
            {
                RSAPIDataItem dataItem = rowSet.getRefDataItem();
                // Rowset data items and selection data items are paired only by name, so each
                // rowset's item must have a same-named item in that selection.
                V5DataItem v5DataItem = select.getDataItemByRefName(dataItem.getName());
                // One-element array used as an out parameter: dataItemUseMeasures writes the
                // measure's regular aggregate into it only when the data item is a bare measure
                // reference, and otherwise leaves it null.
                AggregateTypeEnum[] simpleAggr = {null};
                if (this.dataItemUseMeasures(v5DataItem, simpleAggr))
                {
                    IDataType resolvedType = v5DataItem.getDataType();

                    // Only decimal types of fact items are widened; other measure types are copied
                    // as resolved.
                    if (resolvedType instanceof DecimalType)
                    {
                        if (dataItem.getUsage() == RSAPIUsage.FACT)
                        {
                            resolvedType = this.adjustDataTypeForReportSummary(resolvedType, rowSet, edges, edge, select, simpleAggr[0]);
                        }
                    }

                    IDataType currentType = dataItem.getDataType();
                    // The variant check compares identity with the factory's shared instance, so
                    // it rejects that exact object, not merely any type equal to it.
                    if (resolvedType != null &&
                        (currentType == null || ! currentType.equals(resolvedType)))
                        if (resolvedType != DataTypeFactory.getVariantType())
                            dataItem.setDataType(resolvedType);
                }
                else
                {
                    // Items with no measure reference are treated as levels and only get updated
                    // when they have the members-function shape that
                    // updateDataItemDataTypeForLevelAndProperties expects.
                    updateDataItemDataTypeForLevelAndProperties(rowSet, v5DataItem);
                }
            }
        }
    }

    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        boolean status = false;
        // Once apply has set the marker, this check fails and the status stays false without
        // inspecting the cube again.
        if (node.getPropertyValue(ADJUSTED) == null)
        {
            // Assumes the MDX query node has an MDX_FROM_CUBE child.
            MDXFromCube fromCube = (MDXFromCube)node.getFirstChildByType(OLAPNodeTypeEnum.MDX_FROM_CUBE);
            ICube cube = fromCube.getCube();
            status = this.isCubeWrapperForRelationalXtab(cube);
        }

        if (status)
            traceQueryCondition(status, "Data types need to be adjusted in relational crsstab.", trace);
        else
            traceQueryCondition(status, "Data types don't need to be adjusted for MDXQuery.", trace);

        return status;
    }

    /**
     * Check if the object type is wrapper and has tabName property
     */
    protected boolean isCubeWrapperForRelationalXtab(ICube cube)
    {
        // True only for a CubeWrapper whose tabular result set name is non-null; any other cube,
        // including null, yields false.
        if (cube != null && cube instanceof CubeWrapper)
        {
            return ((CubeWrapper)cube).getTabularResultSetName() != null;
        }
        return false;
    }

    protected void adjustWrapperObjectDataType(IXQEQueryNode node)
    {
        // Same lookup as in passesNodeCondition, so the cast at the next step holds for any node
        // that passed that check.
        MDXFromCube fromCube = (MDXFromCube)node.getFirstChildByType(OLAPNodeTypeEnum.MDX_FROM_CUBE);
        ICube cube = fromCube.getCube();
        String tabName = ((CubeWrapper)cube).getTabularResultSetName();

        RSAPIDataItem[] dataItems = null;
        IXQEQueryNode querySet = node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        // Scans the query set's direct children for the V5 query named after the tabular result
        // set; the break keeps the first match.
        for (int i = 0; i < querySet.getNumberChildren(); i++)
        {
            IXQEQueryNode child = querySet.getChild(i);
            if (child.getType() == V5NodeTypeEnum.QUERY)
            {
                V5Query v5Query = (V5Query) child;
                if (v5Query.getV5QueryName().equals(tabName))
                {
                    RSAPIDataset dataSet =
                       (RSAPIDataset) v5Query.getFirstChildByType(RSAPINodeTypeEnum.DATASET);
                    // Column types are read from the root rowset of the first edge only, and its
                    // data items are indexed by the column positions stored in the metadata.
                    RSAPIEdge edge = dataSet.getEdge(0);
                    RSAPIEdgeRowset rowSet = edge.getRootRowset();
                    dataItems = rowSet.getDataItems();
                    break;
                }
            }
        } // end of for
        // With no matching query, or a root rowset without items, the wrapper metadata is left
        // unchanged.
        if (dataItems == null || dataItems.length == 0)
        {
            return;
        }

        // update measures' data types
        adjustMeasureDataType(
                cube.getMeasureDimension().getDefaultHierarchy().
                    getLevel(0).getMembers(), dataItems);

        // update levels and their properties' data types
        adjustLevelAndPropertyDataType(cube.getDimensions(), dataItems);
    }

    /**
     * Each measure's "expression" property must be a decimal string that is a valid index into
     * dataItems; Integer.parseInt throws NumberFormatException otherwise.
     */
    protected void adjustMeasureDataType(List<IMember> measures, RSAPIDataItem[] dataItems)
    {
        for (IMember aMeasure : measures)
        {
            Measure measure = ((Measure)aMeasure);

            IDataType currentType = measure.getDataType();

            String column = (String) aMeasure.getProperty("expression");

            if (column == null) // might be a summary available, find an available one
            {
                // The values of this map serve as fallback column positions when the measure has
                // no expression column.
                HashMap rollUp = (HashMap) measure.getProperty("externalRollUpScopes");
                if (rollUp != null)
                {
                    // Natural String ordering is lexicographic, so for values "7" and "12" the set
                    // holds "12" first and column 12 is chosen, not 7.
                    TreeSet<String> sortByName = new TreeSet(rollUp.values()); // sort by name
                    column = sortByName.first();
                }
            }

            // A measure with neither an expression nor roll-up scopes keeps its current type.
            if (column == null) // no column to take the type from, ignore it
                continue;

            int colPos = Integer.parseInt(column);
            IDataType resolvedType = dataItems[colPos].getDataType();
            // As in the level and property cases, a null resolvedType is skipped.
            if (resolvedType != null && !resolvedType.equals(currentType))
                if (resolvedType != DataTypeFactory.getVariantType())
                    measure.setDataType(resolvedType);
        }
    }

    /**
     * Mirrors adjustMeasureDataType for non-measure dimensions: levels and their attributes read
     * their column positions from the same "expression" property.
     */
    protected void adjustLevelAndPropertyDataType(List<IDimension> dims, RSAPIDataItem[] dataItems)
    {
        for (IDimension dim : dims)
        {
            // measure dimensions are already handled
            if (dim.isMeasuresDimension())
                continue;

            List<ILevel> levels = dim.getDefaultHierarchy().getLevels();
            for (ILevel level : levels)
            {
                // Levels of any other class are skipped together with their attributes.
                if (!(level instanceof V5DataItemToLevelWrapper))
                    continue;

                V5DataItemToLevelWrapper lvl = (V5DataItemToLevelWrapper)level;

                String column = (String) lvl.getProperty("expression");
                if (column != null)
                {
                    int colPos = Integer.parseInt(column);
                    IDataType resolvedType = dataItems[colPos].getDataType();

                    // Levels are compared through their native data type, while the new type is
                    // written with setDataType.
                    IDataType currentType = lvl.getNativeDataType();
                    if (resolvedType != null &&
                        (currentType == null || ! currentType.equals(resolvedType)))
                        if (resolvedType != DataTypeFactory.getVariantType())
                            lvl.setDataType(resolvedType);
                }

                // need to handle propery as well
                List<IMetadata> childrenMeta = level.getChildMetadataObjects();
                // A level with no child metadata has no attributes to update.
                if (childrenMeta == null)
                    continue;

                for (IMetadata meta : childrenMeta)
                {
                    if (!(meta instanceof V5DataItemToLevelAttributeWrapper))
                        continue;

                    V5DataItemToLevelAttributeWrapper prop = (V5DataItemToLevelAttributeWrapper)meta;
                    column = (String) prop.getProperty("expression");
                    if (column != null)
                    {
                        int colPos = Integer.parseInt(column);
                        IDataType resolvedType = dataItems[colPos].getDataType();

                        IDataType currentType = prop.getDataType();
                        if (resolvedType != null &&
                           (currentType == null || ! currentType.equals(resolvedType)))
                            if (resolvedType != DataTypeFactory.getVariantType())
                                prop.setDataType(resolvedType);
                    }
                }
            }
        }
    }

    /**
     * Returns true at the first bound model identifier below the data item that refers to a
     * measure, and false when none does.
     */
    protected boolean dataItemUseMeasures(V5DataItem v5DataItem, AggregateTypeEnum[] simpleAggr)
    {
        IXQEQueryNode[] objs = v5DataItem.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);
        for (IXQEQueryNode obj : objs)
        {
            V5BoundModelIdentifier modelIdentifier = (V5BoundModelIdentifier) obj;
            if (modelIdentifier.isMeasure())
            {
                // The aggregate is recorded only when the data item consists of the measure
                // identifier itself; for an item like [Revenue]*2 the identifier's parent is the
                // operator node, so simpleAggr stays null and later forces the wide decimal.
                if (v5DataItem == modelIdentifier.getParent())
                {
                    // a simple aggr could helps improve precision
                    simpleAggr[0] = ((V5DataItemToMeasureWrapper)modelIdentifier.getMetadata()).getRegularAggregate();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts only a data item whose single child is a members function whose first child is an
     * identifier bound to a V5DataItemToLevelWrapper; any other shape returns without changes.
     */
    protected void updateDataItemDataTypeForLevelAndProperties(RSAPIEdgeRowset rowSet,
                                                               V5DataItem v5DataItem)
    {
        if (v5DataItem.getNumberChildren() != 1)
            return;
        IXQEQueryNode exp = v5DataItem.getChild(0);
        if (exp.getType() != V5ExpNodeTypeEnum.V5_EXP_MEMBERS_FCN)
            return;
        IXQEQueryNode meta = exp.getChild(0);
        if (meta == null || meta.getType() != V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER)
            return;
        V5BoundModelIdentifier modelIdentifier = (V5BoundModelIdentifier) meta;

        IMetadata mdObject = modelIdentifier.getMetadata();
        if (!(mdObject instanceof V5DataItemToLevelWrapper))
            return;

        // The level's type goes onto the rowset's referenced data item itself, and the attribute
        // types go onto its property data types.
        RSAPIDataItem dataItemLvl = rowSet.getRefDataItem();
        V5DataItemToLevelWrapper lvl = (V5DataItemToLevelWrapper)mdObject;

        IDataType resolvedType = lvl.getNativeDataType();

        IDataType currentType = dataItemLvl.getDataType();
        if (resolvedType != null &&
            (currentType == null || ! currentType.equals(resolvedType)))
            if (resolvedType != DataTypeFactory.getVariantType())
                // don't replace a member type with a text type
                if (currentType != MemberType.MEMBERTYPE || ! resolvedType.isTextType())
                    dataItemLvl.setDataType(resolvedType);

        // update property data types
        RSAPIDataItem[] dataItems = rowSet.getDataItems();
        // Null data items means there are no attributes to update.
        if (dataItems == null)
            return;
        for (RSAPIDataItem dataItem : dataItems)
        {
            // Each rowset item is matched to an attribute whose V5 unique name equals its property
            // name; items without a match keep their property data types.
            String propName = dataItem.getPropertyName();
            V5DataItemToLevelAttributeWrapper prop = getPropertyByName(lvl, propName);
            if (prop != null)
            {
                resolvedType = prop.getDataType();
                currentType = dataItem.getPropertyDataType();
                if (resolvedType != null &&
                    (currentType == null || ! currentType.equals(resolvedType)))
                    if (resolvedType != DataTypeFactory.getVariantType())
                        dataItem.setPropertyDataType(resolvedType);
            }
        }
    }

    /**
     * Linear search over the level's child metadata for the first level-attribute wrapper whose V5
     * unique name equals propName; returns null for a null name, a level without children, or no
     * match.
     */
    protected V5DataItemToLevelAttributeWrapper getPropertyByName(ILevel level, String propName)
    {
        if (propName == null)
            return null;

        List<IMetadata> childrenMeta = level.getChildMetadataObjects();
        if (childrenMeta == null)
            return null;
        for (IMetadata meta : childrenMeta)
        {
            if (!(meta instanceof V5DataItemToLevelAttributeWrapper))
                continue;

            V5DataItemToLevelAttributeWrapper prop = (V5DataItemToLevelAttributeWrapper)meta;
            String uniqueName = prop.getV5UniqueName();
            if (propName.equals(uniqueName))
                return prop;
        }
        return null;
    }

    /**
     * Widens a decimal data type of a leaf fact so that it can hold the
     * summaries computed on the other edges and on the parent rowset.
     */
    protected IDataType adjustDataTypeForReportSummary(IDataType resolvedType, RSAPIEdgeRowset theRowSet, RSAPIEdge[] edges, RSAPIEdge theEdge,
                                                       V5Selection select, AggregateTypeEnum aggr)
    {
        // Non-decimal and non-leaf rowsets are returned unchanged, since only leaf facts are
        // widened.
        if (! (resolvedType instanceof DecimalType))
            return resolvedType;

        if (theRowSet.getNestedRowset() != null) // it is not leaf
            return resolvedType;

        // 1. find out the containing axis (row/column/slicer)
        HashSet<AggregateTypeEnum>[] involvedAggr = new HashSet[edges.length];
        RSAPIDataItem dataItem = null;
        V5DataItem v5DataItem = null;
        AggregateTypeEnum aggregate = null;
        for (int i = 0; i < edges.length; i++)
        {
            RSAPIEdge edge = edges[i];

            // On the fact's own edge only the parent rowset's item is inspected, because that
            // parent level's summary is what aggregates this leaf.
            if (edge == theEdge)
            {
                RSAPIEdgeRowset parentRowset = theRowSet.getParentRowset();
                if (parentRowset != null)
                {
                    dataItem = parentRowset.getRefDataItem();
                    v5DataItem = select.getDataItemByRefName(dataItem.getName());
                    aggregate = this.getAggregate(v5DataItem);
                    if (aggregate != null)
                    {
                        // When a summary exists but the fact's own aggregate is unknown, the
                        // result is a wide decimal: scale 2 gives decimal(256,128), and scale 200
                        // gives decimal(256,200).
                        if (aggr == null) // no simple aggregate known, use a wide type
                            return DataTypeFactory.getDecimalType(256, Math.max(resolvedType.getScale(), 128));

                        // An UNKNOWN summary aggregate takes the fact's own aggregate; if that is
                        // UNKNOWN as well, the summary adds nothing to the set.
                        if (aggregate == AggregateTypeEnum.UNKNOWN)
                            aggregate = aggr;
                        if (aggregate != AggregateTypeEnum.UNKNOWN)
                        {
                            if (involvedAggr[i] == null)
                                involvedAggr[i] = new HashSet<AggregateTypeEnum>();
                            involvedAggr[i].add(aggregate);
                        }
                    }
                }

                // The fact's own edge has no other rowsets to check, so the loop moves on to the
                // next edge.
                continue; // no need to process again
            }
            RSAPIEdgeRowset[] rowSets = edge.getRowsets();
            for (RSAPIEdgeRowset rowSet : rowSets)
            {
                // On the other edges every leaf rowset is examined, because each can carry a
                // summary that aggregates this fact.
                if (rowSet.getNestedRowset() != null) // not leave, ignore
                    continue;
                dataItem = rowSet.getRefDataItem();
                v5DataItem = select.getDataItemByRefName(dataItem.getName());
                aggregate = this.getAggregate(v5DataItem);
                if (aggregate != null)
                {
                    if (aggr == null) // no simple aggregate known, use a wide type
                        return DataTypeFactory.getDecimalType(256, Math.max(resolvedType.getScale(), 128));

                    if (aggregate == AggregateTypeEnum.UNKNOWN)
                        aggregate = aggr;
                    if (aggregate != AggregateTypeEnum.UNKNOWN)
                    {
                        if (involvedAggr[i] == null)
                            involvedAggr[i] = new HashSet<AggregateTypeEnum>();
                        involvedAggr[i].add(aggregate);
                    }
                }
            }
        }

        // The working type starts at the resolved precision and scale and is carried across edges,
        // so each edge's aggregates apply to the type that earlier edges have already widened.
        IDataType newDataType = DataTypeFactory.getDecimalType(resolvedType.getPrecision(), resolvedType.getScale());
        boolean bAdjusted = false;

        for (HashSet<AggregateTypeEnum> aset : involvedAggr)
        {
            if (aset == null)
                continue;
            int maxPre = -1;
            int maxScale = -1;
            for (AggregateTypeEnum a : aset)
            {
                // Only decimal post-aggregation types count toward the maximum; other results are
                // ignored.
                IDataType d = a.getPostAggregationDataType(newDataType);
                if (d instanceof DecimalType)
                {
                    int p = d.getPrecision();
                    int s = d.getScale();
                    if (p > maxPre)
                        maxPre = p;
                    if (s > maxScale)
                        maxScale = s;
                }
            }
            // Precision and scale are widened independently; if one edge's aggregates give
            // decimal(12,2) and decimal(10,4) against decimal(10,2), the working type becomes
            // decimal(12,4).
            if (maxPre > newDataType.getPrecision() ||
                maxScale > newDataType.getScale())
            {
                newDataType = DataTypeFactory.getDecimalType(
                                                Math.max(maxPre, newDataType.getPrecision()),
                                                Math.max(maxScale, newDataType.getScale()));
                bAdjusted = true;
            }
        }
        // When nothing was widened the original object is returned, so the caller's equality check
        // sees no change.
        if (bAdjusted)
            return newDataType;
        else
            return resolvedType;
    }


    /**
     * Returns the aggregate of a summary data item, or null for anything else. The single child,
     * after an optional EXPRESSION wrapper and then an optional member function, must be a
     * two-child member summary function: its first operand must lead to the current measure and
     * its second must be a within clause.
     */
    protected AggregateTypeEnum getAggregate(V5DataItem v5DataItem)
    {
        IXQEQueryNode[] children = v5DataItem.getChildren();
        if (children != null && children.length == 1)
        {
            IXQEQueryNode expr = children[0];
            if (expr.getType() == V5NodeTypeEnum.EXPRESSION)
                expr = expr.getChild(0);
            if (expr.getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN)
                expr = expr.getChild(0);
            if (expr.getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_SUMMARY_FCN && expr.getNumberChildren() == 2)
            {
                IXQEQueryNode child0 = expr.getChild(0);
                // Descends while the current node has children; a node with more than one child
                // means the operand is not a plain current-measure reference, so null is returned.
                for (IXQEQueryNode[] tmp = child0.getChildren(); tmp.length > 0 ; tmp = child0.getChildren())
                {
                    if (tmp.length != 1)
                        return null;
                    else
                        child0 = tmp[0];
                }

                if (child0.getType() != V5ExpNodeTypeEnum.V5_EXP_CURRENTMEASURE_FCN)
                    return null;
                IXQEQueryNode child1 = expr.getChild(1);
                if (child1.getType() != V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE) // something like, Sum
                    return null;
                // The summary's subtype name is mapped to an AggregateTypeEnum; a subtype without
                // a name yields null.
                String aggrType = V5AggregateFunctionSubtype.getName(((V5MemberSummaryFunction)expr).getSubType());
                if (aggrType == null)
                    return null;
                return AggregateTypeEnum.valueOfV5String(aggrType);
            }
            else
                return null;
        }
        return null;
    }
}
