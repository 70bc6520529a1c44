package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5CaseExpression;
import com.norbevia.xqe.ast.v5Exp.V5CaseWhenClause;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LookupExpression;
import com.norbevia.xqe.ast.v5Exp.V5LookupMapElement;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionCheck;
import com.norbevia.xqe.data.DataTypeComparator;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;

import java.util.ArrayList;
import java.util.List;

/**
 * Translate v5 lookup expression to fds case expression.
 * 
 */
final public class TranslateV5LookupFunction extends Transformation
{
    /**
     * Constructor.
     */
    public TranslateV5LookupFunction()
    {
        super();
        mName = "Translate lookup function to case expression.";
        mPassNumbers = new int[] { 2 };
        // V5 lookup expression node type
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_LOOKUP_EXP };
    }

    /**
     * 
     * 
     * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode,
     *      com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();
        // 101006: V5 query node type
        V5Query v5Query = (V5Query)node.getAncestorOfType(V5NodeTypeEnum.QUERY);
        // A lookup with no enclosing V5 query passes this check; only a tabular or
        // relational-style ancestor query rejects it.
        if (v5Query != null && (v5Query.isTabular() || v5Query.isRelStyle()))
        {
            // V5 lookup expression only supported on cube model
            traceQueryCondition(false, "This is a relational query.", trace);
            return false;
        }

        return true;
    }

    /**
     * Transform lookup expression to case expression.
     * 
     * @param node
     *            node to transform.
     * @param env
     *            transformation query engine environment
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment env)
    {
        XQENodeFactory nodeFactory = env.getNodeFactory();
        V5LookupExpression lookupExpr = (V5LookupExpression)node;

        IXQEQueryNode[] children = lookupExpr.getChildren();
        List<IXQEQueryNode> msgOperands = new ArrayList<IXQEQueryNode>();
        // On failure msgOperands holds the search element followed by the first incompatible map
        // element, so the last entry is that map element until the lookup node is appended.
        if (!validComparison(lookupExpr, msgOperands))
        {
            V5LookupMapElement errorMapElement = (V5LookupMapElement)msgOperands.get(msgOperands.size() - 1);
            msgOperands.add(node);
            XQEMessage message = new XQEMessage(XQEMessageKeys.EXE_InvalidComparison,
                V5ExpressionCheck.getFDSDataTypeForV5Expression(node.getChild(0)).toFDSKeyword(),
                V5ExpressionCheck.getFDSDataTypeForV5Expression(errorMapElement.getChild(0)).toFDSKeyword(),
                msgOperands);

            // lookup function cannot be translate to going forward
            throw new XQEOlapUnsupportedQueryException(message);
        }

        // 201018: V5 case expression node type
        V5CaseExpression caseExpr = (V5CaseExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_CASE_EXP);
        // Children are copied in order: index 0, the search element, becomes the first child of
        // the case expression; the last child, the else expression, stays last; each map element
        // in between becomes one when clause. For five children this gives search, three when
        // clauses, else.
        caseExpr.setSubType(V5CaseExpression.SUBTYPE_SIMPLE_CASE);
        for (int i = 0; i < children.length; i++)
        {
            if (i != 0 && i != children.length - 1)
            {
                // Map element
                V5LookupMapElement mapElement = (V5LookupMapElement)children[i];
                // 201019: V5 case when clause node type
                V5CaseWhenClause caseWhenClause = (V5CaseWhenClause)nodeFactory
                    .createNode(V5ExpNodeTypeEnum.V5_EXP_CASEWHEN_CLAUSE);
                // The map element's children (match value, then result) move into the when clause
                // in the same order.
                caseWhenClause.addChildren(mapElement.getChildren(), 0);
                caseExpr.addChild(caseWhenClause);

            }
            else
            {
                // Search element or else expression.
                caseExpr.addChild(children[i]);
            }
        }

        // replace the lookup function with the case expr
        lookupExpr.exchange(caseExpr);
    }

    /**
     * check whether map elements included in lookup function compatible with search element(left hand of comparison operator)
     * 
     * @param lookupExpr
     *            v5lookupExpression node
     * @param msgOperands
     *            receives the operands of the first invalid comparison
     * @return
     *            true if comparison valid
     */
    private boolean validComparison(V5LookupExpression lookupExpr, List<IXQEQueryNode> msgOperands)
    {
        IXQEQueryNode[] children = lookupExpr.getChildren();
        IDataType searchType = lookupExpr.getChildDataTypes()[0];
        // Only map elements are checked: index 0 is the search element and the last child is the
        // else expression. With fewer than three children the loop does not run and the comparison
        // counts as valid.
        for (int i = 1; i < children.length - 1; i++)
        {
            V5LookupMapElement mapElement = (V5LookupMapElement)lookupExpr.getChild(i);
            IDataType searchType1 = mapElement.getChildDataTypes()[0];
            // The first child type of each map element must be both compatible with and comparable
            // to the search type; the first failure stops the scan.
            if (!DataTypeComparator.areCompatibleDataTypes(searchType, searchType1)
                || !DataTypeComparator.isComparableTo(searchType, searchType1))
            {
                msgOperands.add(lookupExpr.getChild(0));
                msgOperands.add(mapElement);
                return false;
            }
        }

        return true;
    }
}
