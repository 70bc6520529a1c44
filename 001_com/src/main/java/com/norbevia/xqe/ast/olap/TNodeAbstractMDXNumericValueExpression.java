package com.norbevia.xqe.ast.olap;

/**
 * Abstract tree node for all {@code AbstractMDXNumericValueExpression} types, that specify
 * module level tree transformations that apply to this type of node.
 */
public abstract class TNodeAbstractMDXNumericValueExpression extends AbstractMDXNumericValueExpression {
    @Override
    public int getType() {
        // Subclasses inherit this category code unless they override getType.
        return OLAPNodeTypeEnum.TNODE_ABSTRACT_MDX_NUMERIC_VALUE_EXPRESSION;
    }

    @Override
    public boolean isOfCategory(int theCategory) {
        if (theCategory == OLAPNodeTypeEnum.TNODE_ABSTRACT_MDX_NUMERIC_VALUE_EXPRESSION) {
            return true;
        }
        return super.isOfCategory(theCategory);
    }

    @Override
    public int isValidPlannedQuery() {
        // The status is the node id, the same as in the other TNode base classes.
        int status = getId();
        return status;
    }

    /**
     * @return  true if this node is a transformation, false if this node is a root module level transformation.
     */
    @Override
    public boolean isTransformationNode() {
        return true;
    }

    @Override
    public boolean isLiteral() {
        // A transformation node is never reported as a literal, even if it wraps a constant.
        return false;
    }
}
