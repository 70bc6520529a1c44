/*
 * Rewrites a comparison of the form column <> ANY (subquery), or <> SOME, into a vectorized filter
 * predicate. The rule matches the quantifier node under the comparison. passesNodeCondition checks
 * the quantifier subtype, its subquery child and the parent's NOTEQUAL subtype. apply moves the
 * subquery content onto the new predicate, takes the input column from the comparison's left
 * operand, and exchanges the whole comparison for the new node.
 */
package com.norbevia.xqe.transformation.runtree.relational.vectorization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQuantifier;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional.XVectorFilterNotEqualAnyPredicate;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQEVectorTransformation;

/**
 * Generate XVectorFilterNotEqualAnyPredicate relational runtime tree node.
 *
 */
public class GenerateXVectorNotEqualAnyPredicate extends RQEVectorTransformation {

    public GenerateXVectorNotEqualAnyPredicate() {

        mName = "Generate XVectorFilterNotEqualAnyPredicate node.";

        mTypes = new int[] {
            SQLNodeTypeEnum.SQLQUANTIFIER                    
        };
    }

    @Override
    public void apply(final IXQEQueryNode node, final IPlanningEnvironment env) {

        IXQENodeFactory nodeFactory = env.getNodeFactory();

        IXQEQueryNode child = node.getChild(0);
        // The quantifier's first child is read again further down, so the node moved there is
        // whatever extract leaves in that position.
        child.extract();

        // The cast relies on passesNodeCondition having required a comparison parent with subtype
        // NOTEQUAL.
        SQLComparison predicate = (SQLComparison) node.getParent();
        
        IXQEQueryNode leftChild = predicate.getChild(0);
        int inputColumnNo = -1;
        // A left operand that is still a plain field reference is detached and its virtual column
        // used; otherwise it has already been converted and supplies its own column number, so the
        // initial -1 is replaced on both paths.
        if (leftChild.getType() == SQLNodeTypeEnum.SQLFID) {
            // Unoptimized SQLFid node
            inputColumnNo = ((SQLFid)leftChild.detach()).getVirtualColumnNo();     
        } else {
            // Optimized leftChild
            inputColumnNo = ((XVectorExpression)leftChild).getColumnNo();
        }
        
        XVectorFilterNotEqualAnyPredicate xNode = 
            (XVectorFilterNotEqualAnyPredicate)nodeFactory.createNode(XNodeTypeEnum.XVECTORNOTEQUALANYPREDICATE);

        xNode.setDataType(DataTypeFactory.getBooleanType());
        xNode.setInputColumnNo(inputColumnNo);     

        // Detach subquery and attach to runtime node. 
        node.getChild(0).move(xNode);

        // The whole comparison is replaced, so the new predicate takes the place of both the
        // operator and its quantifier operand.
        predicate.exchange(xNode, false);
    }

    @Override
    public boolean passesNodeCondition(
            final IXQEQueryNode node,
            final IPlanningEnvironment env) {
        
        XQETrace trace = env.getTrace();
        
        SQLQuantifier quantifierNode = (SQLQuantifier) node;

        IXQEQueryNode child = node.getChild(0);

        // ANY and SOME are treated alike; for example, x <> ANY (SELECT y FROM t) passes, while x
        // = ANY (SELECT y FROM t) fails on the comparison subtype.
        boolean status = 
            ((quantifierNode.getSubType() == SQLQuantifier.SubType.ANY) || 
             ((quantifierNode.getSubType() == SQLQuantifier.SubType.SOME))) &&
            (child.getType() == SQLNodeTypeEnum.SQLSUBQUERY) &&
            (((SQLComparison) node.getParent())
                                  .getSubType() == SQLComparison.SubType.NOTEQUAL);
        
        if (status) {
            traceQueryCondition(status, "Node is <> ANY predicate.", trace);
        } else {
            traceQueryCondition(status, "Node is not <> ANY predicate", trace);
        }

        return status;
    }
}
