/*
 * Rewrites an equality against an ALL subquery into an XVectorFilterEqualAllPredicate, including
 * the form wrapped in NOT. passesNodeCondition fires on the quantifier only when it is ALL, its
 * child is a subquery and its parent comparison is EQUAL. apply then strips the subquery wrapper
 * and any direct NOT, reads the left operand's column and moves the query content under the new
 * node. It then replaces the whole comparison with that node and drops the quantifier from the
 * index.
 */
package com.norbevia.xqe.transformation.runtree.relational.vectorization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQuantifier;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional.XVectorFilterEqualAllPredicate;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQEVectorTransformation;

/**
 * This class transforms (NOT) C1 = ALL(select ...) into a XVectorFilterEqualAllPredicate node.
 * 
 * Implements the following patterns: 
 *
 * SQLComparison <sub-type>EQUAL
 * |---SQLExpression		# C1
 * |--- SQLQuantifier <sub-type>ALL
 * |  |--- SQLQuery	# select ...
 *
 * ======>
 * 
 *          XVectorFilterEqualAllPredicate
 *          |--- content of the query
 * 
 * A surrounding NOT is removed and recorded in the not-equal-all flag.
 */
public class GenerateXVectorEqualAllPredicate extends RQEVectorTransformation {

    public GenerateXVectorEqualAllPredicate() {
        mName = "Generate XVectorEqualAllPredicate node.";
        mTypes = new int[] {SQLNodeTypeEnum.SQLQUANTIFIER};            
    }
    
    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment env) {
        
        IXQENodeFactory nodeFactory = env.getNodeFactory();

        // The subquery wrapper is extracted first, so the later getChild(0) on the quantifier
        // returns the query content that the pattern places under the new node.
        node.getChild(0).extract();
        
        SQLComparison predicate = (SQLComparison)node.getParent();
        IXQEQueryNode leftChild = predicate.getChild(0);
        boolean notEqualAll = false;
        IXQEQueryNode parent = predicate.getParent();
        // Only a NOT directly above the comparison is folded. It is extracted from the tree and
        // becomes the notEqualAll flag.
        if(parent.getType() == SQLNodeTypeEnum.SQLLOGICAL &&
                ((SQLLogical)parent).getSubType() == SQLLogical.SubType.NOT) {
            parent.extract();
            notEqualAll = true;
        }
        
        int inputColumnNo = -1;
        // A field gives its virtual column number and is detached. Any other left operand must
        // already be an XVectorExpression and gives its output column. The initial -1 is always
        // overwritten by one of the two branches.
        if(leftChild.getType() == SQLNodeTypeEnum.SQLFID) {
            inputColumnNo = ((SQLFid)leftChild.detach()).getVirtualColumnNo();   
        }
        else {
            inputColumnNo = ((XVectorExpression)leftChild).getColumnNo(); 
        }
        
        XVectorFilterEqualAllPredicate xNode = (XVectorFilterEqualAllPredicate)nodeFactory.createNode(XNodeTypeEnum.XVECTOREQUALALLPREDICATE);
        xNode.setDataType(DataTypeFactory.getBooleanType());
        xNode.setNotEqualAll(notEqualAll);
        xNode.setInputColumnNo(inputColumnNo);
        // The query content is moved onto the new node before the comparison, which still holds
        // the quantifier, is exchanged.
        node.getChild(0).move(xNode);
        predicate.exchange(xNode, false);
        // The quantifier gets no replacement node of its own. removeFromIndex drops it from the
        // index.
        node.removeFromIndex();        
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment env) {
        XQETrace trace   = env.getTrace();
        SQLQuantifier quantifierNode = (SQLQuantifier)node;
        IXQEQueryNode child = node.getChild(0);
        // The cast of the parent to SQLComparison runs only after the first two tests hold. So an
        // ALL quantifier over a subquery must sit directly under a comparison.
        boolean status = quantifierNode.getSubType() == SQLQuantifier.SubType.ALL && 
                         child.getType() == SQLNodeTypeEnum.SQLSUBQUERY &&
                         ((SQLComparison)node.getParent()).getSubType() == SQLComparison.SubType.EQUAL;
        if (status) {
            traceQueryCondition(status, "Node is = ALL predicate.", trace);
        }
        else {
            traceQueryCondition(status, "Node is not = ALL predicate", trace);
        }
        return status;
    }
}
