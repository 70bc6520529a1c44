/*
 * Right-pads character literals that are compared with a fixed-length character column, so that
 * they reach the column's declared length. The rule is offered comparison and IN nodes in pass 1.
 * passesNodeCondition requires a non-foreign query block and a CharType field identifier on the
 * left. On the right it requires either one literal, or a value list with at least one literal,
 * that is not yet marked padded and is shorter than the column's precision. apply reads the
 * precision from the left child, pads with spaces and marks each changed literal as padded, so the
 * literal is not picked again.
 */
package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.data.types.CharType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * Transforms an &lt;Exp&gt; Op &lt;CHAR(N)&gt; by padding literal to size N.
 *
 */
public class PadCharacterLiterals extends RQETransformation
{
    /**
     * Pad character passed to rPad.
     */
    private static final String SPACE = " ";

    /**
     * Initializes the transform.
     */
    public PadCharacterLiterals()
    {
        mName = "Pad character literals.";

        int passNumbers[] = { 1 };
        mPassNumbers = passNumbers;

        int types[] = { SQLNodeTypeEnum.SQLCOMPARISON, SQLNodeTypeEnum.SQLIN };
        mTypes = types;
    }

    /**
     * This will pad the right hand literal according to the left hand type
     */
    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment planEnvironment)
    {
        IDataType dataType = ((SQLQueryNode)node.getChild(0)).getDataType();
        // This is the declared length of the CHAR column, e.g. 5 for CHAR(5), so a literal 'AB' is
        // right-padded with three spaces to length 5.
        int maxLength = dataType.getPrecision();
        if (node.getType() == SQLNodeTypeEnum.SQLCOMPARISON)
        {
            // No length check is needed here, because passesNodeCondition only accepts a single
            // literal that is unpadded and shorter than the precision.
            SQLLiteral literalNode = (SQLLiteral)node.getChild(1);
            TextValue value = (TextValue)literalNode.getValue();
            value.rPad(maxLength, SPACE);
            literalNode.setPadded(true);
        }
        else
        {
            IXQEQueryNode vList = node.getChild(1);
            for (int i = 0; i < vList.getNumberChildren(); i++)
            {
                // Only literal entries are padded; column references, parameters and expressions
                // in the list are left as they are.
                if (vList.getChild(i).getType() != SQLNodeTypeEnum.SQLLITERAL)
                {
                    continue;
                }
                SQLLiteral literalNode = (SQLLiteral)vList.getChild(i);
                TextValue value = (TextValue)literalNode.getValue();
                // Entries already at or beyond the column length are left unchanged and keep their
                // current padded flag.
                if (value.getString().length() < maxLength)
                {
                    value.rPad(maxLength, SPACE);
                    literalNode.setPadded(true);
                }
            }

        }
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment planEnvironment)
    {
        XQETrace trace = planEnvironment.getTrace();

        SQLQueryBlock qBlock = (SQLQueryBlock)node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        boolean status = false;
        if (qBlock != null && qBlock.isForeign() == false)
        {
            IXQEQueryNode leftChild = node.getChild(0);
            IXQEQueryNode rightChild = node.getChild(1);
            // Only a plain column reference on the left is considered; any other left operand
            // makes the condition fail.
            if (leftChild.getType() == SQLNodeTypeEnum.SQLFID)
            {
                IDataType dataType = ((SQLQueryNode)leftChild).getDataType();
                if (dataType instanceof CharType)
                {
                    int maxLength = dataType.getPrecision();
                    if (rightChild.getType() == SQLNodeTypeEnum.SQLLITERAL)
                    {
                        if (((SQLLiteral)rightChild).isPadded() == false)
                        {
                            String value = ((SQLLiteral)rightChild).getValue().getString();
                            // A literal that is as long as the column, or longer, needs no
                            // padding.
                            status = (value.length() < maxLength);
                        }
                    }
                    else if (rightChild.getType() == SQLNodeTypeEnum.SQLVALUELIST)
                    {
                        // The loop stops at the first literal that needs padding. One such entry
                        // is enough for apply to run over the whole list.
                        for (int i = 0; i < rightChild.getNumberChildren() && status == false; i++)
                        {
                            IXQEQueryNode child = rightChild.getChild(i);
                            if (child.getType() == SQLNodeTypeEnum.SQLLITERAL &&
                                ((SQLLiteral)child).isPadded() == false)
                            {
                                String value = ((SQLLiteral)child).getValue().getString();
                                status = (value.length() < maxLength);
                            }
                        }
                    }
                }
            }
        }

        if (status == true)
        {
            traceQueryCondition(status, "Character literal can be padded.", trace);
        }
        else
        {
            traceQueryCondition(status, "Character literal cannot be padded.", trace);
        }

        return status;
    }
}
