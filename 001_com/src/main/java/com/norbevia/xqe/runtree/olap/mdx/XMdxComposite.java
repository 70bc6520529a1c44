package com.norbevia.xqe.runtree.olap.mdx;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Runs its child steps in order, passing each step's result to the next one as the element
 * context.
 */
public class XMdxComposite extends XMdxNode {
	
	private static final long serialVersionUID = 1L;
	
	public int getType(){
        return XNodeTypeEnum.XMDXCOMPOSITE;
    }
	public void dumpExtraInfo(XQETrace trace,boolean includeRuntimeSpecifics){
		//Do nothing. No extra info needs to be dumped for this node type. 
	}

	@Override
	protected IValue executeImpl(XDataContext context) {
		IValue ret = null;
		// Clear the Element Context.
		setParameterObject("elementContext", null, context); //$NON-NLS-1$
		// Execute all the children sequentially producing a result.
		IXQEQueryNode[] children = getChildren();
		for (int i = 0; i < children.length; i++) {
			// Flag whether this child is the last part of the composite
			((XMdxNode)children[i]).setParameterObject("lastCompositePart", 
					(i == (children.length-1)? true : false), context); //$NON-NLS-1$
			// Only the last child's result is returned. With no children the method returns null.
			ret = ((XNode)children[i]).execute(context);
			// Set the Element Context to be remembered.
			setParameterObject("elementContext", ret, context); //$NON-NLS-1$

		}
		// Reset the Element Context as we are done with this Composite Step
		setParameterObject("elementContext", null, context); //$NON-NLS-1$

		return ret;
	}

}
