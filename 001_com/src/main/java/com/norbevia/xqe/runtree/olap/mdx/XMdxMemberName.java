/*
 * Evaluates a member-name node by gathering the text of each context node into a string array and
 * returning it wrapped in a CubicsValue.
 */
package com.norbevia.xqe.runtree.olap.mdx;

import com.norbevia.xqe.ast.mdx.parser.ASTMDXNode;
import com.norbevia.xqe.ast.mdx.parser.MDXQueryNode;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.data.values.CubicsValue;

public class XMdxMemberName extends XMdxNode {
	private static final long serialVersionUID = 1L;

	public int getType() {
		return XNodeTypeEnum.XMDXMEMBERNAME;
	}

	protected IValue executeImpl(XDataContext context) {
		MDXQueryNode[] contextNodes = getContextNodes();
		int numOfContextNodes = contextNodes.length;
		String[] nodeText = new String[numOfContextNodes];
		
		for (int i = 0; i < numOfContextNodes; i++) {
			// Context nodes that are not ASTMDXNode instances leave their slot null, so the array
			// keeps one entry per context node in the same order.
			if (contextNodes[i] instanceof ASTMDXNode) {
				nodeText[i] = ((ASTMDXNode) contextNodes[i]).getText();
			}
		}
		
		return new CubicsValue(nodeText);
	}
}
