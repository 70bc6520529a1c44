package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.runtree.XDataContext;

import java.util.Iterator;

/**
 * This is code to handle a macro array constant. This is NOT equivalent to the Range operator
 * The code contained here takes a list of subnodes and creates an array out of them. It intentionally does 
 * NOT perform type promotion.
 * 
 *
 */
public class MXArrayLiteral extends MXMacroLiteral {
    public int getType() {
        return MXNodeTypeEnum.MXARRAYLITERAL;
    }

    /**
     * Execute each child node and collect the results, in order, into an MXArray.
     */
    protected IValue executeImpl(XDataContext context) throws MacroException {
        
        MXArray n = new MXArray();
        
        // Capacity is reserved for one slot per child, so filling the array needs no regrowth.
        int nc = this.getNumberChildren();
        n.ensureCapacity(nc);
        
        Iterator<IXQEQueryNode> iter = getChildrenIterator();
        
        int idx = 0;
        while (iter.hasNext()) {
            // Every child is assumed to be an MXNode; any other node type fails the cast.
            MXNode mxn = (MXNode) iter.next();
            IValue val = mxn.execute(context);
            // Each child is executed once, and its result is stored at the child's position,
            // without any type promotion.
            n.set(idx++, val);
        }

        return n;
    }

}
