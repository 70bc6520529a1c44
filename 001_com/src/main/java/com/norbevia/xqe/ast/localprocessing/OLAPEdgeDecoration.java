/*
 * Base for edge decorations. It stores the grouping, non-empty, container and ragged-ancestor
 * settings as node properties, each reading as false or null until set. getHierarchy searches the
 * decoration children recursively and returns the first hierarchy found. The three rule-building
 * methods are empty here and add nothing unless a subclass overrides them.
 */
package com.norbevia.xqe.ast.localprocessing;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.runtree.olap.decoration.Nesting;
import com.norbevia.xqe.runtree.olap.decoration.XOLAPEdgeDecoration;

public abstract class OLAPEdgeDecoration extends AbstractOLAPDecoration
{
    public static final String PROPERTY_IS_GROUPED_DECORTATION = "isGroupedDecoration";
    public static final String PROPERTY_NON_EMPTY = "nonEmpty";
    public static final String PROPERTY_CONTAINER_DECORATION = "containerDecoration";
    public static final String PROPERTY_ANCESTOR_QUERY_FOR_RAGGED = "ancestorQueryRequiredForRaggedMembers";

    public OLAPEdgeDecoration()
    {
    }

    /**  Get node type. */
    public int getType()
    {
        return LocalProcessingNodeTypeEnum.OLAP_DECORATION_EDGE;
    }

    public boolean isOfCategory(int category)
    {
        if (category == LocalProcessingNodeTypeEnum.OLAP_DECORATION_EDGE)
        {
            return true;
        }

        return super.isOfCategory(category);
    }

    public void setIsGroupedDecoration(boolean isGroupedDeco)
    {
        setPropertyValue(PROPERTY_IS_GROUPED_DECORTATION, isGroupedDeco);
    }

    /**
     * Unset reads as false; getHierarchy uses this flag to decide whether the first child is
     * skipped.
     */
    public boolean getIsGroupedDecoration()
    {
        Boolean val = (Boolean) getPropertyValue(PROPERTY_IS_GROUPED_DECORTATION);
        if (val == null)
        {
            return false;
        }
        else
            return val;
    }


    public void buildDecorationRules(XOLAPEdgeDecoration xNode)
    {
    }

    /**
     * Adds the rules of this decoration to the nesting; a decoration that makes no rules adds
     * none.
     */
    public void buildRules(Nesting nesting)
    {
    }

    /**
     * Adds the rules of this decoration of the measures hierarchy to the nesting; none by default.
     */
    public void buildOLAPMeasureDecorationRules(Nesting nesting)
    {
    }

    /**
     * Unless the node is grouped, the first child is skipped; every later child is cast to
     * OLAPEdgeDecoration and asked in turn, and the first non-null hierarchy wins. For example, an
     * ungrouped node with children [query, A, B] asks A, and asks B only if A returns null. With
     * no such child, or none answering, the result is null, and a non-skipped child that is not an
     * OLAPEdgeDecoration throws ClassCastException.
     */
    public IHierarchy getHierarchy()
    {
        boolean skipFirst = !getIsGroupedDecoration();

        for (IXQEQueryNode child : getChildren())
        {
            if (skipFirst)
            {
                skipFirst = false;
            }
            else
            {
                OLAPEdgeDecoration deco = (OLAPEdgeDecoration) child;
                IHierarchy hierarchy = deco.getHierarchy();
                if (hierarchy != null)
                {
                    return hierarchy;
                }
            }
        }

        return null;
    }

    /**
     * The decoration this one is embedded in (not a tree parent), or null.
     */
    public void setContainerDecoration(OLAPHierarchyDecoration container) {
        // Stored by reference; isEmbeddedDecoration is true exactly when a container has been set.
        setPropertyValue(PROPERTY_CONTAINER_DECORATION, container);
    }

    public OLAPHierarchyDecoration getContainerDecoration() {
        return (OLAPHierarchyDecoration) getPropertyValue(PROPERTY_CONTAINER_DECORATION);
    }

    public boolean isEmbeddedDecoration() {
        return getContainerDecoration() != null;
    }

    /**
     * Whether the members of a ragged hierarchy need their ancestors fetched; unset reads as
     * false.
     */
    public void setAncestorQueryRequiredForRaggedMembers(boolean required) {
        setPropertyValue(PROPERTY_ANCESTOR_QUERY_FOR_RAGGED, Boolean.valueOf(required));
    }

    public boolean getAncestorQueryRequiredForRaggedMembers() {
        return Boolean.TRUE.equals(getPropertyValue(PROPERTY_ANCESTOR_QUERY_FOR_RAGGED));
    }

    public void setNonEmptyProperty(boolean nonEmpty) {
        setPropertyValue(PROPERTY_NON_EMPTY, nonEmpty);
    }
    
    /**
     * Compares the stored value with Boolean.TRUE, so an unset value and false both give false.
     */
    public boolean getNonEmptyProperty() {
        Object nonEmpty = getPropertyValue(PROPERTY_NON_EMPTY);
        if (nonEmpty == null ) {
            return false;
        }
        return getPropertyValue(PROPERTY_NON_EMPTY).equals(Boolean.TRUE);
    }
}
