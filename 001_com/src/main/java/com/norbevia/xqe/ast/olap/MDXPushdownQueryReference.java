/*
 * Stands in the MDX tree for a pushdown query defined elsewhere: bind stores the definition node
 * as a property, and every planning answer and the unique name are then read from that definition.
 * Text output is only the definition's unique name, so a definition must be bound before any of
 * these calls.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;

public class MDXPushdownQueryReference extends AbstractMDXSet {

    public static final String PROPERTY_PUSHDOWN_QUERY_DEFINITION = "pushdone_query_definition";

    public MDXPushdownQueryReference() {
    }

    @Override
    public int getType() {
        return OLAPNodeTypeEnum.MDX_PUSHDOWN_QUERY_REFERENCE;
    }

    @Override
    public boolean isOfCategory(int category) {
        if (category == OLAPNodeTypeEnum.MDX_PUSHDOWN_QUERY_REFERENCE) {
              return true;
          } else {
              return super.isOfCategory(category);
          }
    }

    @Override
    public String[] getSyntaxProperties() {
        return new String[]{PROPERTY_PUSHDOWN_QUERY_DEFINITION};
    }

    /**
     * Stores the given definition node under the syntax property key; getDefinition and every
     * delegating method read it back from there.
     */
    public void bind(MDXPushdownQueryDefinition definition) {
        setPropertyValue(PROPERTY_PUSHDOWN_QUERY_DEFINITION, definition);
    }

    public MDXPushdownQueryDefinition getDefinition() {
        return (MDXPushdownQueryDefinition) getPropertyValue(PROPERTY_PUSHDOWN_QUERY_DEFINITION);
    }

    @Override
    public MDXHierInfo getHierarchyInfo() {
        return getDefinition().getHierarchyInfo();
    }

    @Override
    protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy) {
        return getDefinition().getLevelInfo(hierarchy);
    }

    @Override
    public boolean couldResolveToEmptySet(boolean ignoreTags, boolean ignoreRaggedUnbalanced, boolean ignoreNonEmpty) {
        return getDefinition().couldResolveToEmptySet(ignoreTags, ignoreRaggedUnbalanced, ignoreNonEmpty);
    }

    public String getUniqueName() {
        return getDefinition().getUniqueName();
    }

    /**
     * Starts from this node's id and returns -1 only when both this reference and its definition
     * sit under an MDX_QUERY ancestor with the same id. If either has no such ancestor, or they
     * are under different queries, the reference's own id is returned.
     */
    @Override
    public int isValidPlannedQuery() {

        int status = this.getId();

        IXQEQueryNode myParent = getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        IXQEQueryNode itsParent = getDefinition().getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

        if (myParent != null && itsParent != null) {
            if (myParent.getId() == itsParent.getId()) {
                status = -1;
            }
        }

        return status;
    }

    @Override
    public void writeFormattedText(StringBuilder buffer) {
        String nativeExpressionName = getDefinition().getUniqueName();
        buffer.append(nativeExpressionName);
    }
}
