package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5Exp.AbstractV5Set;
import com.norbevia.xqe.ast.v5Exp.AbstractV5Tuple;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5IfExpression;
import com.norbevia.xqe.ast.v5Exp.V5MemberFunction;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ScalarFunction;
import com.norbevia.xqe.ast.v5Exp.V5ValueExpression;
import com.norbevia.xqe.ast.v5Exp.V5ValueFunction;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;

/**
 * Set the 'detail' property of a dataItem, resolved from the expression that
 * defines it.
 */
public final class SetDataItemDetailProperty extends Transformation
{
    /**
     * the array of summary functions types that we have to check for while
     * resolving the detail property value
     */
    private static int[] summaryTypes = { V5ExpNodeTypeEnum.V5_EXP_MEMBER_ANALYTIC_FCN, V5ExpNodeTypeEnum.V5_EXP_MEMBER_SUMMARY_FCN };

    /**
     * Only V5DataItem nodes (type 101003) are processed, in pass 23.
     */
    public SetDataItemDetailProperty()
    {
        mName = "Set dataItem 'detail' property value.";
        mPassNumbers = new int[]
            { 23 };
        mTypes = new int[]
            { V5NodeTypeEnum.DATAITEM };
    }

    /**
     * Method resolveDetailProperty Here we resolve the detail for the dataItem
     * Feasible values are: automatic, automatic_true, automatic_false, false,
     * true
     * 
     * @param p_dataItem
     * @param p_environment
     * @return the resolved 'detail' property value
     */
    private String resolveDetailProperty(V5DataItem p_dataItem, PlanningEnvironment p_environment)

    {
        // The first child holds the data item's defining expression.
        IXQEQueryNode dataItemExpression = p_dataItem.getChild(0);
        // We should skip the V5ValueExpression that can have as
        // a child the reference
        if (dataItemExpression.getType() == V5NodeTypeEnum.EXPRESSION && dataItemExpression.getNumberChildren() > 0)
        {
            dataItemExpression = dataItemExpression.getChild(0);
        }
        // The enclosing selection is needed to resolve identifiers that name other data items.
        V5Selection v5Selection = (V5Selection) p_dataItem.getAncestorOfType(V5NodeTypeEnum.SELECTION);
        return resolveDetailForV5Expression(dataItemExpression, v5Selection);
    }

    /**
     * Method resolveDetailForV5Expression
     * 
     * @param p_v5Expression
     * @param p_v5Selection
     * @return String
     */
    public static String resolveDetailForV5Expression(IXQEQueryNode p_v5Expression, V5Selection p_v5Selection)
    {
        // Any expression that does not match a specific case resolves to automatic_true.
        String detail = "automatic_true";
        // case 1: this is a set
        if (p_v5Expression.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_SET))
        {
            detail = resolveDetailPropertyForAbstractV5Set((AbstractV5Set) p_v5Expression, p_v5Selection);
        }
        else
        {
            detail = genericResolveDetailProperty(p_v5Expression, p_v5Selection);
        }
        return detail;
    }

    /**
     * Method resolveDetailPropertyForIfExpression
     * 
     * @param p_v5IfExpression
     * @param p_v5Selection
     * @return String
     */
    private static String resolveDetailPropertyForIfExpression(V5IfExpression p_v5IfExpression,
            V5Selection p_v5Selection)
    {
        // Child 1 is the 'then' branch and child 2 is the 'else' branch; child 0, the condition,
        // is not used.
        String detail = "automatic_true";
        // Only the 'then' and the 'else' expressions are considered:
        // the first 'false' or 'automatic_false' value is returned,
        // otherwise the value of the 'else' expression.
        IXQEQueryNode[] children =
            { p_v5IfExpression.getChild(1), p_v5IfExpression.getChild(2) };
        for (IXQEQueryNode currChild : children)
        {
            detail = genericResolveDetailProperty(currChild, p_v5Selection);
            if (detail.equals("automatic_false") || detail.equals("false"))
            {
                return detail;
            }
        }
        return detail;

    }

    /**
     * Method resolveDetailPropertyForV5MultiPartIdentifier
     * 
     * @param p_v5MultiPartIdentifier
     * @param p_v5Selection
     * @return the resolved 'detail' property value
     */
    private static Object resolveDetailPropertyForV5MultiPartIdentifier(V5MultiPartIdentifier p_v5MultiPartIdentifier,
            V5Selection p_v5Selection)

    {
        // A null detail, from a multi-part name or a parse failure, falls back to automatic_true
        // below.
        String detail = null;

        String identifier = p_v5MultiPartIdentifier.getIdentifier();
        String[] parts = null;
        try
        {
            // The result is used only when the identifier has exactly one part, which must name a
            // data item in the selection.
            parts = UniqueNameParser.parse(identifier, -1);
         
            // we expect to find only one part here
            // it should be already one of the dataItem in the selection scope
            if (parts.length == 1)
            {
                V5DataItem refV5DataItem = p_v5Selection.getDataItemByRefName(parts[0]);
                if (refV5DataItem == null)
                {
                    // A single-part name that matches no data item in the selection is a binding
                    // error and is not treated as a default.
                    throw new BindIdentifierNotFoundException(identifier);
                }
                detail = refV5DataItem.getDetailProperty();
            }
        }
        catch (UniqueNameParserException e1)
        {
            // an identifier that can not be parsed falls back to automatic_true
        }
        if (detail == null)
        {
            detail = "automatic_true";
        }
        return detail;
    }

    /**
     * Method resolveDetailPropertyForAbstractV5Set
     * 
     * @param p_abstractV5Set
     * @param p_v5Selection
     * @return the resolved 'detail' property value
     */
    private static String resolveDetailPropertyForAbstractV5Set(AbstractV5Set p_abstractV5Set,
            V5Selection p_v5Selection)
    {

        // Null means no projected child has been seen yet, so the first projected child sets the
        // reference value.
        String detail = null;
        IXQEQueryNode[] children = p_abstractV5Set.getChildren();

        // Children that are not projected keep the automatic_true default and are skipped, so they
        // never affect the result.
        for (int childPos = 0; childPos < children.length; childPos++)
        {
            String currDetail = "automatic_true";
            // the current child is projected
            if (p_abstractV5Set.isChildAtIndexProjected(childPos))
            {

                IXQEQueryNode currChild = children[childPos];
                // case 1:
                if (currChild.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_SET))
                {
                    currDetail = resolveDetailPropertyForAbstractV5Set((AbstractV5Set) currChild, p_v5Selection);
                }
                // case 2
                else if (currChild.getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN)
                {
                    currDetail = resolveDetailPropertyForMemberFnc((V5MemberFunction) currChild, p_v5Selection);
                }
                // case 3
                else if (currChild.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_TUPLE))
                {
                    currDetail = resolveDetailPropertyForAbstractV5tuple((AbstractV5Tuple) currChild, p_v5Selection);
                }
                // case 4
                else if (currChild.getType() == V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER)
                {
                    Object v5MultiPartIdDetail =
                        resolveDetailPropertyForV5MultiPartIdentifier((V5MultiPartIdentifier) currChild, p_v5Selection);
                    // "automatic" means the referenced item is not resolved yet; it is passed up
                    // at once so the condition can postpone this item.
                    if (v5MultiPartIdDetail.equals("automatic"))
                    {
                        return "automatic";
                    }
                    currDetail = (String) v5MultiPartIdDetail;
                }
                // case 5
                else if (currChild.isOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE))
                {
                    currDetail = resolveDetailPropertyForBoundDataItemReference(currChild);
                    // As soon as we find one with detail property to automatic
                    // we can return it as the result is automatic
                    if (currDetail.equals("automatic"))
                    {
                        return "automatic";
                    }

                }
                if (currDetail.equals("automatic"))
                {
                    return "automatic";
                }
                // Projected children that disagree make the whole set automatic_true, for example
                // automatic_false then true gives automatic_true.
                if ((detail != null) && !(detail.equals(currDetail)))
                {
                    return "automatic_true";
                }
                detail = currDetail;
            }
        }

        if (detail == null)
        {
            detail = "automatic_true";
        }
        return detail;
    }

    /**
     * Method resolveDetailPropertyForAbstractV5tuple
     * 
     * @param abstractV5Tuple
     * @return detail
     */
    private static String resolveDetailPropertyForAbstractV5tuple(AbstractV5Tuple abstractV5Tuple,
            V5Selection p_v5Selection)
    {
        // A tuple with no children resolves to automatic_true.
        String detail = "automatic_true";

        // Let's consider all the children of the V5Tuple
        IXQEQueryNode[] children = abstractV5Tuple.getChildren();
        for (int childPos = 0; childPos < children.length; childPos++)
        {
            IXQEQueryNode currChild = children[childPos];
            // case 1
            if (currChild.getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN)
            {
                detail = resolveDetailPropertyForMemberFnc((V5MemberFunction) currChild, p_v5Selection);
            }
            // case 2
            else if (currChild.getType() == V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER)
            {
                Object v5MultiPartIdDetail =
                    resolveDetailPropertyForV5MultiPartIdentifier((V5MultiPartIdentifier) currChild, p_v5Selection);
                detail = (String) v5MultiPartIdDetail;
            }
            // case 3
            else if (currChild.isOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE))
            {
                detail = resolveDetailPropertyForBoundDataItemReference(currChild);
            }

            // As soon as we find one with detail property to automatic
            // we can return it as the result is automatic
            if (detail.equals("automatic"))
            {
                return "automatic";
            }
            // The first false or automatic_false child decides the tuple; otherwise the last
            // child's value is returned.
            if (detail.equals("automatic_false") || detail.equals("false"))
            {
                return detail;
            }

        }
        return detail;
    }

    /**
     * Method resolveDetailPropertyForMemberFnc
     * 
     * @param definition
     * @return detail
     */
    private static String resolveDetailPropertyForMemberFnc(V5MemberFunction definition, V5Selection p_v5Selection)
    {
        String detail;
        detail = genericResolveDetailProperty(definition.getChild(0), p_v5Selection);
        return detail;
    }

    /**
     * Method genericResolveDetailProperty
     * 
     * @param definition
     * @param p_v5Selection
     * @return String
     */
    private static String genericResolveDetailProperty(IXQEQueryNode definition, V5Selection p_v5Selection)
    {
        // The order of checks matters: summary types (201034, 201032) resolve to automatic_false
        // before any structural case is tried.
        String detail = "automatic_true";
        // a summary function resolves to automatic_false
        if (definition.isOfTypes(summaryTypes))
        {
            return "automatic_false";
        }

        // case 1
        else if (definition.getType() == V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER)
        {
            Object v5MultiPartIdDetail =
                resolveDetailPropertyForV5MultiPartIdentifier((V5MultiPartIdentifier) definition, p_v5Selection);

            detail = (String) v5MultiPartIdDetail;
        }
        // case 2
        else if (definition.isOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE))
        {
            detail = resolveDetailPropertyForBoundDataItemReference(definition);
        }
        // case 3
        else if (definition.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_TUPLE))
        {
            detail = resolveDetailPropertyForAbstractV5tuple((AbstractV5Tuple) definition, p_v5Selection);
        }
        // case 4
        else if (definition.getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN)
        {
            detail = resolveDetailPropertyForMemberFnc((V5MemberFunction) definition, p_v5Selection);
        }
        // case 5
        else if (definition.getType() == V5ExpNodeTypeEnum.V5_EXP_IF_EXP)
        {
            detail = resolveDetailPropertyForIfExpression((V5IfExpression) definition, p_v5Selection);
        }
        // case 6
        else if (definition.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_FCN)
        {
            detail = resolveDetailPropertyForValueFunction((V5ValueFunction) definition, p_v5Selection);
        }
        // case 7
        else if (definition.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP)
        {
            detail = resolveDetailPropertyForValueExpression((V5ValueExpression) definition, p_v5Selection);
        }
        // case 8
        else if (definition.getType() == V5ExpNodeTypeEnum.V5_EXP_SCALAR_FCN)
        {
            detail = resolveDetailPropertyForScalarFunction((V5ScalarFunction) definition, p_v5Selection);
        }
        return detail;
    }

    /**
     * Method resolveDetailPropertyForBoundDataItemReference
     * 
     * @param definition
     * @return String
     */
    private static String resolveDetailPropertyForBoundDataItemReference(IXQEQueryNode definition)
    {
        String detail = "automatic_true";
        V5BoundDataItemReference boundDataItemRef = (V5BoundDataItemReference) definition;
        V5DataItem refV5DataItem = boundDataItemRef.getRefDataItem();
        if (refV5DataItem != null)
        {
            detail = refV5DataItem.getDetailProperty();
        }
        else
        {
            // A bound reference must point to a data item; a null target is treated as an internal
            // error, not as a default.
            boundDataItemRef.throwInternalError("boundDataItemRef.getRefDataItem() == null");
        }
        return detail;
    }

    /**
     * Method resolveDetailPropertyForValueExpression
     * 
     * @param p_definition
     * @return detail
     */
    private static String resolveDetailPropertyForValueExpression(V5ValueExpression p_definition,
            V5Selection p_v5Selection)
    {
        // The first false or automatic_false child wins; otherwise the last child's value, or
        // automatic_true when there are no children.
        String detail = "automatic_true";
        // now check the children
        IXQEQueryNode[] children = p_definition.getChildren();
        for (IXQEQueryNode currChild : children)
        {
            detail = genericResolveDetailProperty(currChild, p_v5Selection);
            if (detail.equals("automatic_false") || detail.equals("false"))
            {
                return detail;
            }
        }
        return detail;
    }

    /**
     * Method resolveDetailPropertyForScalarFunction
     * 
     * @param p_definition
     * @return detail
     */
    private static String resolveDetailPropertyForScalarFunction(V5ScalarFunction p_definition,
            V5Selection p_v5Selection)
    {
        String detail = "automatic_true";

        // now check the children
        IXQEQueryNode[] children = p_definition.getChildren();
        for (IXQEQueryNode currChild : children)
        {
            detail = genericResolveDetailProperty(currChild, p_v5Selection);
            if (detail.equals("automatic_false") || detail.equals("false"))
            {
                return detail;
            }
        }
        return detail;
    }

    /**
     * Method resolveDetailPropertyForV5ValueFunction
     * 
     * @param p_valueExpr
     * @param p_v5Selection
     * @return String
     */
    private static String resolveDetailPropertyForValueFunction(V5ValueFunction p_valueExpr, V5Selection p_v5Selection)
    {
        String detail;
        detail = genericResolveDetailProperty(p_valueExpr.getChild(0), p_v5Selection);

        return detail;
    }

    /**
     * @see com.norbevia.xqe.query.engine.Transformation#apply(IXQEQueryNode,
     *      PlanningEnvironment )
     */
    @Override
    public void apply(IXQEQueryNode p_node, PlanningEnvironment p_environment)
    {
        V5DataItem v5DataItem = (V5DataItem) p_node;
        // This initial value is always overwritten by the resolved value on the next line.
        String detail = "true";
        detail = resolveDetailProperty(v5DataItem, p_environment);

        v5DataItem.setStringPropertyValue("detail", detail);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode p_node, PlanningEnvironment p_environment)
    {
        XQETrace trace = p_environment.getTrace();

        V5DataItem v5DataItem = (V5DataItem) p_node;

        // check the query
        V5Query query = (V5Query) p_node.getAncestorOfType(V5NodeTypeEnum.QUERY);
        // Data items in an unreferenced query are never resolved, and no trace is written for
        // them.
        if (query != null && query.isReferenced() == false)
        {
            return false;
        }

        // Only items still at "automatic" are resolved; any other value means the detail was
        // already set.
        boolean status = v5DataItem.getDetailProperty().equals("automatic");

        if (!status)
        {
            traceNodeCondition(false, "This 'detail' property value has been set already.", trace);
            return false;
        }

        V5Selection v5Selection = (V5Selection) v5DataItem.getAncestorOfType(V5NodeTypeEnum.SELECTION);
        if (v5Selection == null)
        {
            traceNodeCondition(false, "This node is not within a V5Selection.", trace);
            return false;
        }
        //Now we know that the detail for this data item has not been set
        String detail = resolveDetailProperty(v5DataItem, p_environment);
        // If the result is still "automatic", a data item this one references has not been
        // resolved, so the item waits for a later iteration.
        if ("automatic".equals(detail))
        {
            status = false;
            traceNodeCondition(status,
                    "The 'detail' property value of a referenced V5DataItem has not been set yet.", trace);
            // if one of the referenced dataitem is still not set yet,
            // we can not set this one as well
        }
        return status;
    }
}
