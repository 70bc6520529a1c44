/*
 * Base for relational transformations that run bottom-up in pass 4, and only when the node sits
 * under a vectorized value decoration.
 */
package com.norbevia.xqe.transformation.relational;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.decoration.XValueDecoration;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTEAbstractTransformation;

public abstract class RQEVectorTransformation extends RQETransformation
{
    protected RQEVectorTransformation()
    {
        // Subclasses inherit this mode and pass number unless their own constructors overwrite
        // these fields.
        mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
        mPassNumbers = new int[] { 4 };
    }
    
    /**
     * Checks whether vectorized query execution is applicable.
     */
    public boolean passesQueryCondition(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        
        // The nearest XValueDecoration ancestor decides. With no such ancestor, or a
        // non-vectorized one, the query condition fails and the subclass is not applied.
        XValueDecoration valueDecorationNode = (XValueDecoration) node.getAncestorOfType(XNodeTypeEnum.XVALUEDECORATION);                
        boolean status = (valueDecorationNode != null && valueDecorationNode.isVectorized());
        
        if (status)
        {
            traceQueryCondition(status, "Vectorized query execution is applicable.", trace);
        }
        else
        {
            traceQueryCondition(status, "Vectorized query execution is not applicable.", trace);
        }
        return status;
    }

}
