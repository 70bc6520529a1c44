/*
 * Evaluates a member-property definition node by running its first child node against the same
 * data context and wrapping whatever that returns in a CubicsValue.
 */
package com.norbevia.xqe.runtree.olap.mdx;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.data.values.CubicsValue;

public class XMdxMemberPropertyDefinition extends XMdxNode {

    private static final long serialVersionUID = 1L;

    public int getType() {
        return XNodeTypeEnum.XMDXMEMBERPROPERTYDEFINITION;
    }

    protected IValue executeImpl(XDataContext context) {
        /* Evaluate the property value */
        Object propValue = executeXMdxChildNode(0, context);
        return new CubicsValue(propValue);
    }
}
