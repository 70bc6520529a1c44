package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * Applies the boolean algebra absorption laws to AND/OR predicates,
 * for example:
 * <p>
 * F.A = D.A AND (F.B = D.B OR F.A = D.A) = F.A = D.A<br><br>
 *
 * or<br><br>
 *
 * F.B = D.B OR (F.B = D.B AND F.A = D.A) = F.B = D.B
 */

public final class ApplyAbsorptionLaws extends RQETransformation
{
    public ApplyAbsorptionLaws()
    {
        mName = "Apply boolean algebra absorption laws.";
        mPassNumbers = new int[] {8, 10};
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
        mTypes = new int[] {SQLNodeTypeEnum.SQLLOGICAL};
    }

    /** {@inheritDoc} */
    public void apply( IXQEQueryNode node, IPlanningEnvironment environment )
    {
        // Replace the node with its simple operand; the embedded AND/OR
        // operand is absorbed

        IXQEQueryNode parent = node.getParent();

        // If the right child is the embedded AND/OR operand, the left one is kept; otherwise the
        // right one is kept.
        SQLLogical.SubType embeddedType = ((SQLLogical) node).getSubType() == SQLLogical.SubType.AND ?
                                          SQLLogical.SubType.OR : SQLLogical.SubType.AND;
        if( node.getChild(1).getType() == SQLNodeTypeEnum.SQLLOGICAL &&
            ((SQLLogical) node.getChild(1)).getSubType() == embeddedType )
        {
            // The kept child is detached first so it can take the node's place under the parent.
            parent.exchangeChildNode( node, node.detachChild( 0 ), false);
        }
        else
        {
            parent.exchangeChildNode( node, node.detachChild( 1 ), false);
        }
    }

    /** {@inheritDoc} */
    public boolean passesNodeCondition( IXQEQueryNode node, IPlanningEnvironment environment )
    {
        XQETrace trace = environment.getTrace();

        SQLQueryBlock pQueryBlock = (SQLQueryBlock) node.getAncestorOfType( SQLNodeTypeEnum.SQLQUERYBLOCK );
        IDataSource dataSource = pQueryBlock.getDataSource();
        // The rule runs for non-relational or absent sources, for sources that support transitive
        // closure or predicate pushdown, and for nodes the source cannot evaluate. In all other
        // cases it is skipped.
        boolean status = dataSource == null || !dataSource.isRelational() ||
                         dataSource.getCapabilities().isSupported( "performance.transitiveClosure" ) ||
                         dataSource.getCapabilities().isSupported( "performance.predicatePushdown" ) ||
                         ! node.isSupported( dataSource );

        if( status )
        {
            // applicable only if one operand of an AND equals an operand of an
            // embedded OR, or one operand of an OR equals an operand of an
            // embedded AND
            status = false;

            // Other logical subtypes never qualify.
            SQLLogical.SubType subType = ((SQLLogical)node).getSubType();

            if (subType == SQLLogical.SubType.AND || subType == SQLLogical.SubType.OR)
            {
                IXQEQueryNode lChild = node.getChild( 0 );
                IXQEQueryNode rChild = node.getChild( 1 );

                if (subType == SQLLogical.SubType.OR)
                {
                    // X OR (X AND Y) absorbs to X. The simple side may equal either operand of the
                    // embedded AND. The right child is tested first.
                    if (rChild.getType() == SQLNodeTypeEnum.SQLLOGICAL && ((SQLLogical) rChild).getSubType() == SQLLogical.SubType.AND)
                    {
                        // Comparison passes false as the second argument of isSameExpression in
                        // every check.
                        status = lChild.isSameExpression(rChild.getChild(0), false) ||
                                 lChild.isSameExpression(rChild.getChild(1), false);
                    }
                    else if (lChild.getType() == SQLNodeTypeEnum.SQLLOGICAL && ((SQLLogical) lChild).getSubType() == SQLLogical.SubType.AND)
                    {
                        status = rChild.isSameExpression(lChild.getChild(0), false) ||
                                 rChild.isSameExpression(lChild.getChild(1), false);
                    }
                }
                else if (subType == SQLLogical.SubType.AND)
                {
                    // X AND (X OR Y) absorbs to X, checked the same way with the operators
                    // swapped.
                    if (rChild.getType() == SQLNodeTypeEnum.SQLLOGICAL && ((SQLLogical) rChild).getSubType() == SQLLogical.SubType.OR)
                    {
                        status = lChild.isSameExpression(rChild.getChild(0), false) ||
                                 lChild.isSameExpression(rChild.getChild(1), false);
                    }
                    else if (lChild.getType() == SQLNodeTypeEnum.SQLLOGICAL && ((SQLLogical) lChild).getSubType() == SQLLogical.SubType.OR)
                    {
                        status = rChild.isSameExpression(lChild.getChild(0), false) ||
                                 rChild.isSameExpression(lChild.getChild(1), false);
                    }
                }
            }
        }

        if( status )
        {
            // False is passed as the traced status in both branches, whatever status holds.
            traceNodeCondition( false, "Boolean algebra absorption laws can be applied.", trace );
        }
        else
        {
            traceNodeCondition( false, "Boolean algebra absorption laws cannot be applied.", trace );
        }
        return status;
    }
}
