/*
 * Abstract member node that marks itself as a transformation and answers member queries by
 * delegating to its first child, cast to AbstractMDXMember. Its category test accepts its own node
 * type and otherwise defers to the superclass chain. Child 0 must hold an AbstractMDXMember, or
 * the casts fail.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;

/**
 * Abstract tree node for all {@code AbstractMDXMember} types, that specify
 * module level tree transformations that apply to this type of node.
 */
public abstract class TNodeAbstractMDXMember extends AbstractMDXMember {
    @Override
    public int getType() {
        return OLAPNodeTypeEnum.TNODE_ABSTRACT_MDX_MEMBER;
    }

    @Override
    public boolean isOfCategory(int theCategory) {
        // Matching its own category first lets callers test for this node kind; any other category
        // is answered up the superclass chain.
        if (theCategory == OLAPNodeTypeEnum.TNODE_ABSTRACT_MDX_MEMBER) {
            return true;
        }
        return super.isOfCategory(theCategory);
    }

    @Override
    public int isValidPlannedQuery() {
        // The status reported is just the node's id; the children are not consulted.
        int status = getId();
        return status;
    }

    // Data Access

    @Override
    public MDXHierInfo getHierarchyInfo() {
        // The child-category check runs before child 0 is read and cast.
        throwOnInvalidChildCategories();

        return ((AbstractMDXMember) getChild(0)).getHierarchyInfo();
    }

    @Override
    protected MDXLevelInfo getLevelInfo(IHierarchy hier) {
        throwOnInvalidChildCategories();

        return ((AbstractMDXMember) getChild(0)).getLevelInfo(hier);
    }

    @Override
    protected boolean isContextDependent(AbstractMDXNode boundary) {
        // Context dependence comes from the first child alone, with no category check first.
        return ((AbstractMDXMember) getChild(0)).isContextDependent(boundary);
    }

    @Override
    protected boolean isContextDependent(IHierarchy hier, AbstractMDXNode boundary) {
        return ((AbstractMDXMember) getChild(0)).isContextDependent(hier, boundary);
    }

    /**
     * @return  true if this node is a transformation, false if this node is a root module level transformation.
     */
    @Override
    public boolean isTransformationNode() {
        // Always true here unless a subclass overrides it.
        return true;
    }

    @Override
    public boolean isCalculatedMember() {
        return ((AbstractMDXMember) getChild(0)).isCalculatedMember();
    }

    @Override
    public boolean isAscendantOrDescendantOfCurrentMember() {
        return ((AbstractMDXMember) getChild(0)).isAscendantOrDescendantOfCurrentMember();
    }

    @Override
    public boolean couldResolveToEmptyMember() {
        // Delegates to child 0, as the two tests above do.
        return ((AbstractMDXMember) getChild(0)).couldResolveToEmptyMember();
    }
}
