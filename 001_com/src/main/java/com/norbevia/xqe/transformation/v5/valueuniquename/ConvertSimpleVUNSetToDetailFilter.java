package com.norbevia.xqe.transformation.v5.valueuniquename;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5BoundValueUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5ComparisonExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5InExpression;
import com.norbevia.xqe.ast.v5Exp.V5IsNullExpression;
import com.norbevia.xqe.ast.v5Exp.V5LiteralNull;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.dmr.ReplaceDMRMemberWithRelationalLiteral;
import com.norbevia.xqe.util.Governors;

import java.util.List;

/**
 * Converts value unique names under a slicer member or a data item to a detail filter.
 * <p>
 * All the V5BoundValueUniqueName's under the node are turned into a single V5DetailFilter holding a comparison, an is-null test
 * or a V5InExpression on the bound metadata.
 */
public class ConvertSimpleVUNSetToDetailFilter
    extends Transformation
{

    /**
     * Construct this transformation.
     */

    public ConvertSimpleVUNSetToDetailFilter()
    {
        mName = "Convert slicer or data item member set with value unique names to a detail filter."; //$NON-NLS-1$
        mPassNumbers = new int[]{4};
        mTypes = new int[]{V5ExpNodeTypeEnum.V5_EXP_SET_FCN, V5ExpNodeTypeEnum.V5_EXP_BOUND_VALUE_UNIQUE_NAME};
    }

    /**
     * Apply transformation to given node.
     */
    @Override
    public void apply(
        IXQEQueryNode node,
        PlanningEnvironment environment)
    {
        XQENodeFactory nodeFactory = environment.getNodeFactory();

        // This assumes the node sits under a query, because query is used without a null check.
        V5Query query = (V5Query)node.getAncestorOfType(V5NodeTypeEnum.QUERY);
        V5DetailFilter detailFilter = (V5DetailFilter)nodeFactory.createNode(V5NodeTypeEnum.DETAILFILTER);
        query.addChild(detailFilter);
        // The value unique names are taken in document order, so the first one supplies the
        // metadata and data type for the whole set.
        List<IXQEQueryNode> memberRefs = node.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_VALUE_UNIQUE_NAME, true);

        //
        // this value unique name could be any type, including an approximate numeric. return error message in this case
        // 
        IMetadata munMetadata = ((V5BoundValueUniqueName)memberRefs.get(0)).getMetadata();

        IDataType munDataType = munMetadata.getDataType();
        // Approximate numeric values cannot be matched exactly as literals, so they are rejected
        // before the tree is changed further; the new detail filter has already been attached by
        // this point.
        if (munDataType.isApproximateNumeric())
        {
            XQEMessage message = new XQEMessage(
                XQEMessageKeys.PLN_UnsupportedApproximateNumericValueUniqueName,
                ((V5BoundValueUniqueName)memberRefs.get(0)).getNativeName(),
                node);

            throw new XQERuntimeException(message);
        }

        // The literals must be built while memberRefs still point at live nodes, before the
        // original node or its ancestor is detached below.
        convertLogicalPartToLiteral(nodeFactory, memberRefs, detailFilter, munMetadata);

        IXQEQueryNode parent = node.getParent();
        // Under a slicer member the whole enclosing slicer is removed and replaced by the detail
        // filter; under a category-201126 parent the surrounding detail filter is dropped.
        if (parent.getNodeType() == V5NodeTypeEnum.SLICERMEMBERSET)
        {
            parent.getAncestorOfType(V5NodeTypeEnum.V5_SLICER).detach();
        }
        else if (parent.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_BINARY_OPERATOR))
        {
            parent.getAncestorOfType(V5NodeTypeEnum.DETAILFILTER).detach();
        }
        else
        {
            //
            // otherwise replace the value unique names with a reference to the bound metadata
            //
            node.detach();
            V5BoundModelIdentifier boundMeta = (V5BoundModelIdentifier)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
            boundMeta.setMetadata(munMetadata);
            parent.addChild(boundMeta);
        }

        // if the value unique name contains an empty string, fix up the literal
        Governors.DMREmptyMUNTreatment emptyMUNTreatment = Governors.DMREmptyMUNTreatment.ASNULL;
        Governors governors = query.getGovernors();
        emptyMUNTreatment = governors.getTreatEmptyDMRMUN();

        // Literals are fixed up after the filter is built; only those marked with the "null"
        // property, the empty-string value unique names, are rewritten.
        IXQEQueryNode[] v5Literals = detailFilter.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE, false);

        for (IXQEQueryNode v5Literal : v5Literals)
        {
            V5LiteralValue v5LiteralValue = (V5LiteralValue)v5Literal;

            // if the value unique name contains an empty string, fix up the literal
            if (Boolean.TRUE == (v5LiteralValue.getPropertyValue("null"))) //$NON-NLS-1$
            {
                // Any treatment other than ASNULL or EMPTY_OR_NULL leaves the literal as it is.
                if (emptyMUNTreatment == Governors.DMREmptyMUNTreatment.ASNULL)
                {
                    ReplaceDMRMemberWithRelationalLiteral.treatEmptyAsNull(nodeFactory, v5LiteralValue);
                }
                else if (emptyMUNTreatment == Governors.DMREmptyMUNTreatment.EMPTY_OR_NULL)
                {
                    ReplaceDMRMemberWithRelationalLiteral.treatEmptyAsEmptyOrNull(nodeFactory, v5LiteralValue);
                }
            }
        }
    }

    private void convertLogicalPartToLiteral(
        XQENodeFactory nodeFactory,
        List<IXQEQueryNode> memberRefs,
        V5DetailFilter detailFilter,
        IMetadata munMetadata)
    {
        // One value unique name becomes either "is null" or an equality comparison; two or more
        // become a single IN list.
        if (memberRefs.size() == 1)
        {
            V5BoundModelIdentifier boundMeta = (V5BoundModelIdentifier)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
            boundMeta.setMetadata(munMetadata);
            V5BoundValueUniqueName v5VUN = (V5BoundValueUniqueName)memberRefs.get(0);

            if (v5VUN.getLogical() == null)
            {
                V5IsNullExpression isNull = (V5IsNullExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_ISNULL_EXP);
                // A copy is added, so boundMeta itself is never attached in the null branch.
                isNull.addChild(nodeFactory.deepCopyNode(boundMeta));
                detailFilter.addChild(isNull);
            }
            else
            {
                V5ComparisonExpression comparisonExpr = (V5ComparisonExpression)nodeFactory
                    .createNode(V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP);
                // Sub-type 2 is the comparison operator used for matching the single logical
                // value.
                comparisonExpr.setSubType(V5ComparisonExpression.SUBTYPE_EQUAL);

                comparisonExpr.addChild(boundMeta);

                V5LiteralValue v5LiteralValue = ReplaceDMRMemberWithRelationalLiteral.createV5LiteralValue(
                    nodeFactory,
                    munMetadata,
                    v5VUN.getLogicalPart(),
                    true);
                comparisonExpr.addChild(v5LiteralValue);

                detailFilter.addChild(comparisonExpr);
            }
        }
        else
        {
            //
            //   Create a V5InExpression to contain the value unique names and add it to the detail filter. 
            //   Add the query item that the value unique name is bound to as the first child of the V5InExpression.
            //
            V5BoundModelIdentifier boundMeta = (V5BoundModelIdentifier)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
            boundMeta.setMetadata(munMetadata);

            V5InExpression inExpr = (V5InExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_IN_EXP);

            // The bound metadata must be the first child of the IN expression; the later children
            // are the candidate values, in the same order as memberRefs.
            inExpr.addChild(boundMeta);

            //
            // For each member reference, create a literal containing the logical value of the value unique name and add it to the
            // V5InExpression
            //
            for (IXQEQueryNode vun : memberRefs)
            {
                V5BoundValueUniqueName v5VUN = (V5BoundValueUniqueName)vun;
                if (v5VUN.getLogical() == null)
                {
                    // A member with no logical value adds a null literal to the list rather than
                    // being skipped.
                    V5LiteralNull v5LiteralNull = (V5LiteralNull)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_NULL);
                    inExpr.addChild(v5LiteralNull);
                }
                else
                {
                    V5LiteralValue v5LiteralValue = ReplaceDMRMemberWithRelationalLiteral.createV5LiteralValue(
                        nodeFactory,
                        munMetadata,
                        v5VUN.getLogicalPart(),
                        true);
                    inExpr.addChild(v5LiteralValue);
                }
            }

            detailFilter.addChild(inExpr);
        }
    }

    /**
     * Returns true if this node holds value unique names and its parent is a slicer member or a data item.
     */

    @Override
    public boolean passesNodeCondition(
        IXQEQueryNode node,
        PlanningEnvironment environment)
    {

        XQETrace trace = environment.getTrace();

        IXQEQueryNode[] vunRefs = node.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_VALUE_UNIQUE_NAME, true);
        // With no value unique names there is nothing to turn into a filter, and get(0) in apply
        // would fail.
        if (vunRefs.length == 0)
        {
            traceNodeCondition(false, "The slicer memberset has no V5BoundValueUniqueName.", environment.getTrace()); //$NON-NLS-1$
            return false;
        }

        IXQEQueryNode parent = node.getParent();

        // Only a slicer or data item parent is handled here; other parents are left for other
        // transformations.
        if (parent.getNodeType() != V5NodeTypeEnum.SLICERMEMBERSET && parent.getNodeType() != V5NodeTypeEnum.DATAITEM)
        {
            traceNodeCondition(
                false,
                "Parent is not slicer or a data item. Other transformations should be applied.", environment.getTrace()); //$NON-NLS-1$
            return false;
        }

        //
        // a single value unique name is skipped when under a set function or not projected
        //
        if (vunRefs.length == 1 && node.getNodeType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_VALUE_UNIQUE_NAME)
        {
            if (parent.getNodeType() == V5ExpNodeTypeEnum.V5_EXP_SET_FCN)
            {

                traceNodeCondition(
                    false,
                    "This V5BoundValueUniqueName is in a set function, it will be converted when set is converted.", environment.getTrace()); //$NON-NLS-1$
                return false;
            }
            if (parent.getNodeType() == V5NodeTypeEnum.DATAITEM && !((V5DataItem)parent).getIsProjected())
            {
                traceNodeCondition(false, "This V5BoundValueUniqueName is not projected.", environment.getTrace());
                return false;
            }
        }

        traceNodeCondition(true, "VUN or VUN set will be converted to a V5DetailFilter.", trace); //$NON-NLS-1$

        return true;
    }

}
