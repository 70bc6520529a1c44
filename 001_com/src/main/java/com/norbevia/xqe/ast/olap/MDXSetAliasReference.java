package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.IXQEReference;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.olap.util.MDXOOMContext;
import com.norbevia.xqe.ast.olap.util.MDXOOMInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Object class representing named set references.
 * These are the alias names of set objects defined in the <b>withSetClause</b> 
 * of the MDQuery. They are valid wherever a member set reference is.
 * The definition is held in a property; most questions are
 * delegated to it.<p>
 *
 * <b>Valid children:</b>
 * <ul>
 * <li>No children
 * </ul>
 */
public final class MDXSetAliasReference extends AbstractMDXSet implements IXQEReference
{
    /**
     * Property name to get to the definition.
     * The type of this property value is MDXSetAliasDefinition.
     */    
    public static final String PROPERTY_SET_ALIAS_DEFINITION = "definition";
    
    /**
     * A flag to indicate whether the set alias reference
     * should be returned even if the definition has been removed from the AOM tree.
     */
    public static final String PROPERTY_SET_ALIAS_REQUIRED = "required";

    /**
     * Expected type of a set alias.
     */
    private static final String MDQUERY_VALUE_QS_SET_ALIAS  = "qs:setAlias";

    /**
     * Set a reference to the member-set aliased definition.
     *
     * @param setAliasDefinition the definition for this alias reference
     */
    public void setDefinition(final IXQEQueryNode setAliasDefinition)
    {
        // Only a set alias definition is accepted. Any other node stops with an internal error
        // before any reference list is changed.
        if (!(setAliasDefinition instanceof MDXSetAliasDefinition)) {
            throwInternalError("Definition is not a MDXSetAliasDefinition node");
        }
        // If this is a replace, then remove ourselves from the
        // current definition's reference list.
        // If not, this will be a no-op.
        MDXSetAliasDefinition currentDef =  getDefinition();
        // When the definition is replaced, this reference is first removed from the old
        // definition's list. Otherwise the old definition would keep reporting it as a use. On the
        // first call there is no current definition, so nothing is removed.
        if (currentDef != null) {
            ((List) currentDef.getPropertyValue(MDXSetAliasDefinition.PROP_SET_ALIAS_REFS)).remove(this);
        }
        // The definition property is set before the reference is registered with the new
        // definition. The two links are kept in step: this reference appears in the list of the
        // definition it points to.
        setPropertyValue(PROPERTY_SET_ALIAS_DEFINITION, setAliasDefinition);
        ((MDXSetAliasDefinition)setAliasDefinition).addSetAliasRef(this);
    }

    /**
     * Copy constructor logic (or deep copy):
     * copy logic for {@link MDXSetAliasReference}.
     * The properties - not the children - will be copied; the copy is
     * registered as a reference of the same definition.
     *
     * @param factory the IXQENodeFactory to use to create and initialize
     *        needed new objects
     * @param copyTarget the node object which had been newly created
     *        (and will be returned as the copy by the caller).
     */
    public void copyContentTo(final IXQENodeFactory factory,
                              final IXQEQueryNode copyTarget)
    {
        throwOnInvalidChildCategories();
        for (Iterator<String> keysIterator = getProperties().keySet().iterator();
             keysIterator.hasNext(); ) {
            String key = keysIterator.next();
            Object value = null;
            // Identity comparison is used against the interned key constant. The copy shares the
            // original definition rather than a copy of it, and is registered in that definition's
            // list, so the definition sees both references as uses.
            if (key == PROPERTY_SET_ALIAS_DEFINITION) {
                MDXSetAliasDefinition orgDefinition =
                        (MDXSetAliasDefinition) getPropertyValue(key);
                value = orgDefinition;
                orgDefinition.addSetAliasRef((MDXSetAliasReference)copyTarget);
            }
            else {
                value = getPropertyValue(key);
            }
            // Null values are skipped, so the target does not get keys whose value is null.
            if (value != null) {
                copyTarget.setPropertyValue(key, value);
            }
        }
    }


    /**
     * Get definition for this named set
     *
     * @return MDXSetAliasDefinition associated with this alias
     *         Returns null if no definition exists.
     */
    public MDXSetAliasDefinition getDefinition()
    {
        return (MDXSetAliasDefinition) getPropertyValue(PROPERTY_SET_ALIAS_DEFINITION);
    }

    /**
     * Get definition for this named set
     *
     * @return MDXSetAliasDefinition associated with this alias
     */
    public MDXSetAliasDefinition getSADefinition()
    {
        return getDefinition();
    }

    /**
     * Set the required flag to indicate whether the set alias reference
     * should be returned even if the definition has been removed.
     */
    public void setRequired()
    {
        setPropertyValue(PROPERTY_SET_ALIAS_REQUIRED, Boolean.TRUE);
    }

    /**
     * Get the type
     *
     * @return an int which represents the categorization of the class for 
     *         the purpose of grouping
     */
    public int getType()
    {
        return OLAPNodeTypeEnum.MDX_SET_ALIAS_REFERENCE;
    }


    /**
     * Dump extra information to XQETrace (the unique name, if a definition exists).
     *
     * @param trace trace object
     * @param includePlanningProperties whether or not to include the properties primarily used during planning
     */
    public void dumpExtraInfo(XQETrace trace, boolean includePlanningProperties)
    {
        MDXSetAliasDefinition calculatedMember = getDefinition();

        // The unique name is only written when a definition is set. getUniqueName would fail
        // without one.
        if (calculatedMember != null) {
            trace.attribute("uniqueName", getUniqueName());
        }

    }

    /**
     * Inquiry as to whether this MDX set alias reference belongs to a certain 
     *  category.
     * This node qualifies as a MDX named set alias,
     * in which case this method returns true; and if not,
     * the inherited logic is called.
     *
     * @param category the category to inquire for
     *
     * @return true if the node belongs to the category that was requested;
     *         false if the node does not belong to the category that was requested.
     */
    public boolean isOfCategory(int category)
    {
        if (category == OLAPNodeTypeEnum.MDX_SET_ALIAS_REFERENCE)
            return true;
        return super.isOfCategory(category);
    }

    /**
     * Get the unique name of this named set reference
     *
     * @return unique name of this named set reference
     */
    public String getUniqueName()
    {
        // This needs a definition. A reference with no definition fails here, and so does every
        // other method that calls getSADefinition.
        return getSADefinition().getUniqueName();
    }

    /**
     * Text representation of this node (subtree), written into a buffer
     *
     * @param buffer the StringBuilder which this node (subtree) is to be
     *             appended to.
     */
    public void writeFormattedText(StringBuilder buffer)
    {
        String nativeExpressionName = getUniqueName();
        buffer.append(nativeExpressionName);
    }

    /**
     * Dumps the unique name of this node as a <code>&lt;ci&gt;</code>
     * element to an XML formatted XML query.
     *
     * @param trace the XQETrace to write to
     */
    public void dumpFormattedXMLQuery(XQETrace trace)
    {
        trace.beginElement("ci", -1);
        trace.attribute("type", MDQUERY_VALUE_QS_SET_ALIAS);
        trace.data(getUniqueName());
        trace.endElement();
    }

    /**
     * Infer the internal hierarchy information. (To be used internally only)
     *
     * @return Value: MDXHierInfo
     */
    public MDXHierInfo getHierarchyInfo()
    {
        return getSADefinition().getHierarchyInfo();
    }

    /**
     * Get the level information. (To be called internally by this class only)
     *
     * @param hierarchy Type: IHierarchy
     *
     * @return Value: MDXLevelInfo
     */
    protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy)
    {
        return getSADefinition().getLevelInfo(hierarchy);
    }

    /**
     * Check whether this reference and its definition are part of the
     * same query.
     *
     * @return -1 if the reference and the definition belong to the same query,
     *         otherwise the ID of this node.
     */
    public int isValidPlannedQuery()
    {
        int status = getId();

        // Reference and defn has to be part of the same query
        IXQEQueryNode myParent = getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // This dereferences the definition without a check, so the reference must have one. The
        // two ancestor queries are compared by ID rather than by identity.
        IXQEQueryNode itsParent = getDefinition().getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY); 
        if (myParent != null && itsParent != null &&  myParent.getId().equals(itsParent.getId())) {
            status = -1;
        }
        return status;
    }
    
    /**
     * Get whether set is hierarchized or not.
     * Delegates to the definition.
     *
     * @return true if set is hierarchized.
     */
    public boolean isHierarchized()
    {
        return getSADefinition().isHierarchized();
    }

    /**
     * Get the tuple project info
     * Delegate to definition
     *
     * @param hierarchy 
     * @return true or false
     */
    public boolean projectsOnlyExplicitMembers(IHierarchy hierarchy)
    {
        throwOnInvalidChildCategories();
        return getSADefinition().projectsOnlyExplicitMembers(
                hierarchy);
    }
    
    /**
     * Get the tuple project info
     * Delegate to definition
     *
     * @param hierarchy 
     * @return true or false
     */
    public boolean projectsOnlyCalculatedMembers(IHierarchy hierarchy)
    {
        throwOnInvalidChildCategories();
        return getSADefinition().projectsOnlyCalculatedMembers(hierarchy);
    }

    /**
     * A set alias reference is never context dependent.
     *
     * @return false
     */
    protected boolean isContextDependent(AbstractMDXNode contextBoundary)
    {
        // A reference is treated as context independent no matter what its definition contains.
        return false;
    }

    /**
     * This implementation will forego all logic and return false in all cases.
     *
     * @return false
     */
    protected boolean isContextDependent(final IHierarchy hierarchy,
                                         final AbstractMDXNode contextBoundary)
    {
        return false;
    }

    /**
     * Get the tuple project info (calculated).
     * Delegate to definition
     * @return true or false
     */
    public boolean projectsCalculatedMember()
    {
        return getSADefinition().projectsCalculatedMember();
    }

    /**
     * Get the tuple project info (non calculated).
     * Delegate to definition
     * @return true or false
     */
    public boolean projectsNonCalculatedMember()
    {
        return getSADefinition().projectsNonCalculatedMember();
    }

    /**
     * Always answers false for a set alias reference.
     *
     * @return false
     */
    public boolean projectsOnlyAscendantsOrDescendantsOfCurrentMember(final boolean ignoreCalculatedMembersSetAliases)
    {
        // This is always false, even when the definition's child would answer true.
        return false;
    }

    /**
     * Can this set EVER resolve to the empty set?
     * Delegate to definition.
     *
     * @return true if this subtree can <b>evaluate</b> to the empty set,
     *         or false if not.
     */
    public boolean couldResolveToEmptySet(boolean crushTagConditionalOperators,
                                          boolean crushRaggedUnbalancedOperators,
                                          boolean crushNonEmptyOperator)
    {
        return getSADefinition().couldResolveToEmptySet(crushTagConditionalOperators, 
                crushRaggedUnbalancedOperators,
                crushNonEmptyOperator);
    }

    /**
     * Is set alias reference a filtering operator? 
     * Delegates to the definition, always including intersect and except.
     * 
     * @param includeMDXIntersectAndMDXExcept not used
     * @return true if it's a filtering operator
     */
    public boolean isFilteringOperator(boolean includeMDXIntersectAndMDXExcept)
    {
        // The caller's flag is ignored. The definition is always asked with true, so intersect and
        // except always count as filtering operators.
        return getSADefinition().isFilteringOperator(true);
    }

    /**
     * Is the set alias reference not replaceable with Hierarchize operator?
     * Delegate to definition
     *
     * @return true or false
     */
    public boolean isNotReplaceableWithHierarchize()
    {
        return getSADefinition().isNotReplaceableWithHierarchize();
    }

    /**
     * Get projects duplicates
     * Delegate to definition
     * 
     * @see AbstractMDXSet#projectsDuplicates()
     * @return true or false
     */
    public boolean projectsDuplicates()
    {
        return getSADefinition().projectsDuplicates();
    }

    /**
     * Projects at most one tuple.
     * Delegate to definition
     *
     * @return true or false
     */
    public boolean projectsAtMostOneTuple()
    {
        return getSADefinition().projectsAtMostOneTuple();
    }

    /**
     * Gets all referenced hierarchies of this node by delegating to the definition.
     * The visitedNodes set is passed on so that set alias definitions referring
     * to themselves do not end up in infinite recursion.
     *
     * @param set Will have a union of all referenced hierarchies added to it.
     * @param visitedNodes All encountered set alias definitions are added to this set.
     */
    public void getReferencedHierarchies(Set<IHierarchy> set, Set<AbstractMDXNode> visitedNodes)
    {
        getSADefinition().getReferencedHierarchies(set, visitedNodes);
        return;
   }
    
    
    /* (non-Javadoc)
     * @see com.norbevia.xqe.ast.olap.AbstractMDXMemberSet#isSameExpression(com.norbevia.xqe.ast.IXQEQueryNode, boolean)
     */
    public boolean isSameExpression(final IXQEQueryNode other, boolean compareCalcDefinition)
    {
        // The type is compared before the cast, so other kinds of node return false instead of
        // failing. Two references are the same expression when their definitions are, even if the
        // references are distinct objects.
        if (getType() != other.getType()) {
            return false;
        }
        return getDefinition().isSameExpression(((MDXSetAliasReference)other).getDefinition(), compareCalcDefinition);
    }
    
    /*
     * When set alias definitions are to be checked, the descendants
     * of the definition are included as well.
     */
    public List<AbstractMDXNode> getDescendantsOfTypes(final int[] types,
                                                       final boolean checkCMDefs,
                                                       final boolean checkNSDefs,
                                                       final boolean checkSADefs,
                                                       final boolean ignoreTNOps,
                                                       final boolean includeSelf)
    {
        List<AbstractMDXNode> result = super.getDescendantsOfTypes(
                types,
                checkCMDefs,
                checkNSDefs,
                checkSADefs,
                ignoreTNOps,
                includeSelf);
        if (checkSADefs) {
            // The definition's subtree is searched with includeSelf set to true, so the definition
            // node itself can also match. There is no visited set here, so a definition that
            // reaches itself through its own references would recurse.
            result.addAll(getSADefinition().
                    getDescendantsOfTypes(types, checkCMDefs, checkNSDefs, checkSADefs, ignoreTNOps, true));
        }
        return result;
    }

    public List<AbstractMDXNode> getDescendantsOfCategories(final int[] categories,
                                                            final boolean checkCMDefs,
                                                            final boolean checkNSDefs,
                                                            final boolean checkSADefs,
                                                            final boolean ignoreTNOps,
                                                            final boolean includeSelf)
    {
        List<AbstractMDXNode> result = super.getDescendantsOfCategories(
                categories,
                checkCMDefs,
                checkNSDefs,
                checkSADefs,
                ignoreTNOps,
                includeSelf);
        if (checkSADefs) {
            result.addAll(getSADefinition().
                    getDescendantsOfCategories(categories, checkCMDefs, checkNSDefs, checkSADefs, ignoreTNOps, true));
        }
        return result;
    }

    /**
     * <b>Projected descendant logic:</b><br/>
     * This method will determine whether <b>node</b> is either this very node
     * (in other words true),
     * or whether it is a projected descendant of the definition.
     *
     * @param node the node to search for
     *
     * @return true or false
     */
    public boolean isProjectedDescendant(AbstractMDXNode node)
    {
        if (node == this) {
            return true;
        }
        else {
            return getSADefinition().isProjectedDescendant(node);
        }
    }

    /**
     * Set subtree relation logic<br/>
     * (collection parameter implementation)<br/>
     * <br/>
     * <b>Logic:</b><br/>
     * Nodes will be transported from nodes to returnNodes if they are
     * this node or a projected descendant of the definition.
     *
     * @param nodes collection of nodes to check
     * @param returnNodes collection the matching nodes will be passed to
     */
    public void isProjectedDescendant(Collection<IXQEQueryNode> nodes, Collection<IXQEQueryNode> returnNodes)
    {
        // This node is moved out of the search collection first. The definition then only searches
        // for the nodes that remain, and is not asked at all when nothing is left.
        if (nodes.contains(this)) {
            returnNodes.add(this);
            nodes.remove(this);
        }
        if (nodes.size() > 0) {
            getSADefinition().isProjectedDescendant(nodes, returnNodes);
        }
    }


    /**
     * Whether project descendant logic needs to take ragged or unbalanced
     * hierarchies into account or not.
     *
     * @return true if it needs to take them into account,
     *         false if it doesn't need to take them into account.
     */
    public boolean isRaggedUnbalancedCompensationApplicable()
    {
        return getSADefinition().isRaggedUnbalancedCompensationApplicable();
    }

    /**
     * Both the check of whether the nodes are projected and the check for overlap are left to the
     * definition.
     */
    public boolean areIntersectingProjDescendants(AbstractMDXNode n1,
                                                  AbstractMDXNode n2)
    {
        return getSADefinition().areIntersectingProjDescendants(n1, n2);
    }
    
    /* (non-Javadoc)
     * @see com.norbevia.xqe.ast.olap.util.IProjectedCalculatedMembers#appendProjectedCalculatedMembers(java.util.List)
     */
    protected void appendProjectedCalculatedMembers(final List<MDXCalculatedMemberReference> calcMembers)
    {
        getSADefinition().appendProjectedCalculatedMembers(calcMembers);
    }
    
    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.ast.olap.AbstractMDXNode#computeOOM(com.norbevia.xqe.ast.olap.util.MDXOOMContext)
     */
    public MDXOOMInfo computeOOM(final MDXOOMContext context)
    {
        return getSADefinition().computeOOM(context);
    }
}
