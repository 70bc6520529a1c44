/*
 * Holds a named pushdown query as a set node in the MDX tree: a unique name, a V5QuerySet that is
 * written out as text, and an MDX set expression that stands in for it during planning. Hierarchy,
 * level and empty-set questions are all answered by that stored set expression, so
 * setPushdownMDXExpression must have been called before planning asks them. Text output depends
 * only on the unique name and the V5 query. Reference nodes bind to an instance of this class and
 * reuse its name and its answers.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.util.V5SpecificationGeneration;

public class MDXPushdownQueryDefinition extends AbstractMDXSet {
    /**
     * Property keys under which the three pieces are stored in the node's property map; only the
     * unique name is reported as a syntax property.
     */
    private static final String PROP_PUSHDOWN_MDX_EXPRESSION = "pushdown_mdx_expression"; //$NON-NLS-1$
    private static final String PROP_PUSHDOWN_QUERY = "pushdown_query"; //$NON-NLS-1$
    private static final String PROP_PUSHDOWN_QUERY_UNIQUE_NAME = "pushdown_query_unique_name"; //$NON-NLS-1$

    public MDXPushdownQueryDefinition() {
    }

    @Override
    public int getType() {
        return OLAPNodeTypeEnum.MDX_PUSHDOWN_QUERY_DEFINITION;
    }


    @Override
    public boolean isOfCategory(int category) {
        if (category == OLAPNodeTypeEnum.MDX_PUSHDOWN_QUERY_DEFINITION) {
              return true;
          } else {
              return super.isOfCategory(category);
          }
    }

    @Override
    public int getMinimumNumberChildren() {
        return 0;
    }

    @Override
    public int[] getRequiredCategoriesForChildAtIndex(int index) {
        return new int[0];
    }

    @Override
    public String[] getSyntaxProperties() {
        return new String[]{PROP_PUSHDOWN_QUERY_UNIQUE_NAME};
    }


    public String getUniqueName() { // pushdown_query_unique_name
        return (String)getPropertyValue(PROP_PUSHDOWN_QUERY_UNIQUE_NAME);
    }

    public void setUniqueName(String externalName) {
        setPropertyValue(PROP_PUSHDOWN_QUERY_UNIQUE_NAME, externalName);
    }

    public AbstractMDXSet getPushdownMDXExpression() {
        return (AbstractMDXSet) getPropertyValue(PROP_PUSHDOWN_MDX_EXPRESSION);
    }

    public void setPushdownMDXExpression(AbstractMDXSet pushdownSet) {
        setPropertyValue(PROP_PUSHDOWN_MDX_EXPRESSION, pushdownSet);
    }

    public V5QuerySet getPushdownQuery() {
        return (V5QuerySet) getPropertyValue(PROP_PUSHDOWN_QUERY);
    }

    public void setPushdownQuery(V5QuerySet v5QuerySet) {
        setPropertyValue(PROP_PUSHDOWN_QUERY, v5QuerySet);
    }

    @Override
    public MDXHierInfo getHierarchyInfo() {
        return getPushdownMDXExpression().getHierarchyInfo();
    }

    @Override
    protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy) {
        return getPushdownMDXExpression().getLevelInfo(hierarchy);
    }

    @Override
    public boolean couldResolveToEmptySet(boolean ignoreTags, boolean ignoreRaggedUnbalanced, boolean ignoreNonEmpty) {
        return getPushdownMDXExpression().couldResolveToEmptySet(ignoreTags, ignoreRaggedUnbalanced, ignoreNonEmpty);
    }

    private static final String KEYWORD_PUSHDOWNQUERY = "PUSHDOWNQUERY"; //$NON-NLS-1$
    private static final String KEYWORD_AS = "AS"; //$NON-NLS-1$


    /**
     * Writes nothing at all when no V5 query is set. Otherwise the output has the form
     * PUSHDOWNQUERY name AS '...', with the V5 specification text between the single quotes; that
     * text comes from a fresh V5SpecificationGeneration visitor run over the stored query.
     */
    @Override
    public void writeFormattedText(StringBuilder buffer) {
        if (getPushdownQuery() == null) {
            return;
        }

        buffer.append(KEYWORD_PUSHDOWNQUERY);
        buffer.append(" "); //$NON-NLS-1$
        buffer.append(getUniqueName());
        buffer.append(" "); //$NON-NLS-1$
        buffer.append(KEYWORD_AS);
        buffer.append(" "); //$NON-NLS-1$
        buffer.append("'"); //$NON-NLS-1$
        V5SpecificationGeneration visitor = new V5SpecificationGeneration();
        visitor.visit(getPushdownQuery());
        String output = visitor.dumpToString();
        buffer.append(output);
        buffer.append("'"); //$NON-NLS-1$
    }

    /**
     * Always -1, the value the reference class returns when it has nothing to report about a node.
     */
    @Override
    public int isValidPlannedQuery() {
        return -1;
    }
}
