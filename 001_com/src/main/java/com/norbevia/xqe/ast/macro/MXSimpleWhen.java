/*
 * Marks a when branch of a simple case; evaluating it returns null, while the enclosing case reads
 * its first operand as the match string and its second as the result.
 */
package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.runtree.XDataContext;

public class MXSimpleWhen extends MXNode {
    /* (non-Javadoc)
     * @see com.norbevia.xqe.ast.macro.MXNode#executeImpl(com.norbevia.xqe.runtree.XDataContext)
     */
    IValue executeImpl(XDataContext context)
            throws MacroException {
        IValue result = null;
        return result;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.ast.ASTNode#getType()
     */
    public int getType() {
        return MXNodeTypeEnum.MXSIMPLEWHEN;
    }
}
