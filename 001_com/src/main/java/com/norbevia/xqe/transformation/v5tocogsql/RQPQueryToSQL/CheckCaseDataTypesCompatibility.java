/*
 * Reports a planning warning when the branches of a case or lookup expression have data types that
 * DataTypeComparator deems incompatible. passesNodeCondition admits a node only until apply has
 * set PROP_CHECKED_CASE_DATATYPES, so a node checked once is not admitted again.
 * checkDatatypeConsistencyInExpression compares every result against one reference type and, when
 * a leading operand exists, every compare expression against that operand's type, with
 * getDataTypeToCompare choosing a fallback reference from the when clauses.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.data.DataTypeComparator;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.UnknownType;
import com.norbevia.xqe.data.types.VariantType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqeqte.QTEAbstractTransformation;

public final class CheckCaseDataTypesCompatibility extends RQPTransformation
{
    /**
     * Any non-null value counts as checked; apply stores an empty string and passesNodeCondition
     * tests only for null.
     */
    public static final String PROP_CHECKED_CASE_DATATYPES = "checkedCaseDatatypes";

    public CheckCaseDataTypesCompatibility()
    {
        mName = "CheckCaseDataTypesCompatibility";
        mPassNumbers = new int[] { 18 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_CASE_EXP, V5ExpNodeTypeEnum.V5_EXP_LOOKUP_EXP, };
        mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
    }

    /*
     * Report a warning when the result or compare expressions of a case/lookup
     * expression have incompatible data types, then mark the node as checked.
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment env)
    {
        boolean isLookupExpr = (node.getType() == V5ExpNodeTypeEnum.V5_EXP_LOOKUP_EXP);
        if (!checkDatatypeConsistencyInExpression(node))
        {
            // incompatible data type
            String parmMsg;
            if (isLookupExpr )
            {
                parmMsg = "lookup";
            }
            else
            {
                parmMsg = "case when";
            }
            
            // The warning is attached to the V5 data item in the selection whose name matches the
            // enclosing data item; when neither kind of ancestor exists no message is reported,
            // yet the node is still marked below.
            IXQEQueryNode p = node.getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);
            if (p == null)
            {
                // not under an RQP data item; try the enclosing V5 node
                p = node.getAncestorOfType(V5NodeTypeEnum.DATAITEM);
            }

            if (p != null)
            {
                String n = (String) p.getPropertyValue("name");
                IXQEQueryNode di = RQPUtilities.getV5DataItemInSelection(node, n);
                
                ResponseMessage respMsg = new ResponseMessage(1, 
                                                              ResponseMessage.ResponseMessageType.RQP_NODE_TYPE_INT, 
                                                              XQEMessageKeys.PLN_IncompatibleDatatypesInCaseLookup, 
                                                              parmMsg);
                env.getRequestEnvironment().getResponseMessageFolder().appendPlanningResponseMessage(respMsg, di, env.getRoot());
            }
        }
        // Set on both outcomes, so a compatible expression is not rechecked either.
        node.setPropertyValue(PROP_CHECKED_CASE_DATATYPES, "");
    }

    /**
     * Returns false at the first incompatible pair. The else branch, meaning a last child that is
     * not a when clause, gives the reference result type; if it has none, or is a generic function
     * typed variant or unknown, the first usable when-clause result (child 1) is used instead.
     * Each clause result is compared with it, skipping generic functions typed variant or unknown.
     * Example: in case when c then f() else 'x' end with f() variant, nothing is compared against
     * 'x', so it passes.
     */
    private boolean checkDatatypeConsistencyInExpression(IXQEQueryNode node)
    {
        int nodeTypesV5CaseWhenAndV5LookupMap[] = new int[] {
            V5ExpNodeTypeEnum.V5_EXP_CASEWHEN_CLAUSE, V5ExpNodeTypeEnum.V5_EXP_LOOKUPMAP
        };

        IXQEQueryNode firstChild = node.getChild(0);
        IXQEQueryNode lastChild = node.getChild(node.getNumberChildren() - 1);
        IXQEQueryNode[] caseWhenNodeList = node.getChildrenOfTypes(nodeTypesV5CaseWhenAndV5LookupMap);

        IDataType dataTypeToCompare = null;

        // check consistency of return parts of CASE
        // take data type from the last child if it is the else clause
        if (lastChild.getType() != V5ExpNodeTypeEnum.V5_EXP_CASEWHEN_CLAUSE)
        {
            dataTypeToCompare = RQPUtilities.getNodeDataType(lastChild);
        }

        // if data type of the last child cannot be established, take data type
        // from the case elements
        if ((dataTypeToCompare == null)
            || ((lastChild.getType() == V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN) && ((dataTypeToCompare instanceof VariantType) || (dataTypeToCompare instanceof UnknownType))))
        {
            int nodeIndex = 1;
            dataTypeToCompare = getDataTypeToCompare(caseWhenNodeList, nodeIndex);
        }

        if (dataTypeToCompare != null)
        {
            // check if data type of each child can be compared with selected
            // data type
            for (IXQEQueryNode queryNode : caseWhenNodeList)
            {
                // check return value
                IXQEQueryNode nextNodeToCompare = queryNode.getChild(1);
                IDataType nextDataTypeToCompare = RQPUtilities.getNodeDataType(nextNodeToCompare);
                if ((nextNodeToCompare.getType() != V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN)
                    || (!(nextDataTypeToCompare instanceof VariantType) && !(nextDataTypeToCompare instanceof UnknownType)))
                {
                    if (!DataTypeComparator.areCompatibleDataTypes(dataTypeToCompare, nextDataTypeToCompare))
                    {
                        return false;
                    }
                }
            }
        }

        // check consistency of compare expressions of CASE
        if (firstChild.getType() != V5ExpNodeTypeEnum.V5_EXP_CASEWHEN_CLAUSE)
        {
            // A leading operand, as in case x when 1 then ..., is compared with each clause's
            // child 0; when it is a variant or unknown generic function, the first usable clause
            // condition supplies the type instead.
            IDataType caseExprDatatype = RQPUtilities.getNodeDataType(firstChild);

            if ((firstChild.getType() == V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN) && ((caseExprDatatype instanceof VariantType) || (caseExprDatatype instanceof UnknownType)))
            {
                int nodeIndex = 0;
                caseExprDatatype = getDataTypeToCompare(caseWhenNodeList, nodeIndex);
            }

            for (IXQEQueryNode queryNode : caseWhenNodeList)
            {
                // check compare expression value
                IXQEQueryNode nextNodeToCompare = queryNode.getChild(0);
                IDataType nextDataTypeToCompare = RQPUtilities.getNodeDataType(nextNodeToCompare);
                if ((nextNodeToCompare.getType() != V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN)
                    || (!(nextDataTypeToCompare instanceof VariantType) && !(nextDataTypeToCompare instanceof UnknownType)))
                {
                    if (!DataTypeComparator.areCompatibleDataTypes(caseExprDatatype, nextDataTypeToCompare))
                    {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Returns the type of the child at nodeIndex, 0 for the condition and 1 for the result, in the
     * first clause whose child is not a generic function typed variant or unknown; other kinds of
     * node are accepted whatever their type. Returns null for an empty list or when every clause
     * fails that test.
     */
    private IDataType getDataTypeToCompare(IXQEQueryNode[] caseWhenNodeList, int nodeIndex)
    {
        for (IXQEQueryNode queryNode : caseWhenNodeList)
        {
            IXQEQueryNode nextChildToCompare = queryNode.getChild(nodeIndex);
            IDataType dataTypeToCompare = RQPUtilities.getNodeDataType(queryNode.getChild(nodeIndex));

            // get first data type which is not variant nor unknown
            if ((nextChildToCompare.getType() != V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN)
                || (!(dataTypeToCompare instanceof VariantType) && !(dataTypeToCompare instanceof UnknownType)))
            {
                return dataTypeToCompare;
            }
        }
        return null;
    }

    /**
     * The inherited condition must hold too; after that only unmarked nodes pass.
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment requestEnvironment)
    {
        if (!(super.passesNodeCondition(node, requestEnvironment)))
        {
            return false;
        }
        
        if (node.getPropertyValue(PROP_CHECKED_CASE_DATATYPES) == null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
