/*
 * Decides whether constant folding may run on a local expression node and, once it has run, marks
 * the node so it is not folded again. initialize sets the pass and node types for this rule.
 * passesNodeCondition gates each candidate node. apply hands the folding to the superclass and
 * then sets the marker that passesNodeCondition later rejects.
 */
package com.norbevia.xqe.transformation.relational.util;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLExpression;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.Governors;

/**
 * Constant folding for expressions that are processed locally, i.e. outside
 * of foreign query blocks.
 */
public class FoldConstantsForLocalProcessing extends FoldConstants 
{
    /**
     * Marker property set by apply; a node carrying TRUE fails passesNodeCondition, so this rule
     * folds each node at most once.
     */
    private static final String PROP_BOOLEAN_OPTIMIZER_FOLDING_APPLIED = "optimizerFoldingApplied"; //$NON-NLS-1$
        
    @Override
    protected void initialize() 
    {        
        mPassNumbers = new int[] {9};

        // Expression node kinds this rule is registered for.
        mTypes = new int[] {
            SQLNodeTypeEnum.SQLCAST, 
            SQLNodeTypeEnum.SQLCOMPARISON,
            SQLNodeTypeEnum.SQLBETWEEN,
            SQLNodeTypeEnum.SQLEXTRACT,
            SQLNodeTypeEnum.SQLFUNCTION,
            SQLNodeTypeEnum.SQLIN,
            SQLNodeTypeEnum.SQLLOGICAL,
            SQLNodeTypeEnum.SQLPERIODVALUECONSTRUCTOR,
            SQLNodeTypeEnum.SQLTRIM,
            SQLNodeTypeEnum.SQLLIKE,
            SQLNodeTypeEnum.SQLVALUEEXPRESSION,
            SQLNodeTypeEnum.SQLNULLIF,
            SQLNodeTypeEnum.SQLCOALESCE
       };
    }

    public void apply( IXQEQueryNode node, IPlanningEnvironment env )    
    {
        super.apply( node, env );
        node.setPropertyValue( PROP_BOOLEAN_OPTIMIZER_FOLDING_APPLIED, Boolean.TRUE );
    }
 
    public boolean passesNodeCondition(IXQEQueryNode node,
            IPlanningEnvironment env)
    {
        boolean status = false;
        XQETrace trace = env.getTrace();
        
        // Folding only applies to nodes outside of a foreign query block
        SQLQueryBlock qBlock = (SQLQueryBlock) node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        
        // A node with no enclosing query block counts as local; otherwise its nearest query block
        // ancestor must not be foreign.
        boolean ok = (qBlock == null || !qBlock.isForeign());
        
        Governors governors = node.getGovernors();
        // A null Governors allows folding. The conjunction short-circuits, so isExecutable is
        // reached only while ok is still true, and it therefore always receives true.
        ok = ok &&
             (governors == null || governors.getConstantFolding()) &&
             node.getPropertyValue( "foldingApplied" ) != Boolean.TRUE && //$NON-NLS-1$
             node.getPropertyValue( PROP_BOOLEAN_OPTIMIZER_FOLDING_APPLIED ) != Boolean.TRUE &&
             ((SQLExpression)node).isExecutable(ok);
        
        status = ok;
        if (status)
            traceQueryCondition( status, "Constant folding can be performed.", trace ); //$NON-NLS-1$
        else
            traceQueryCondition( status, "Constant folding cannot be performed.", trace ); //$NON-NLS-1$

        return status;
    }

}
