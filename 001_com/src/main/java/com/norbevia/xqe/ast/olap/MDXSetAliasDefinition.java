package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.olap.util.MDXOOMContext;
import com.norbevia.xqe.ast.olap.util.MDXOOMInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Object class representing a set alias definition of the
 * <b>withSetClause</b> from a MDQuery.
 * Alias definitions can be referenced by multiple
 * MDXSetAliasReference objects throughout the MDQuery. The MDX language
 * defines an alias as a unique identifier for a set, defined in the
 * withSetClause. As such, a MDXSetAliasDefinition
 * will resolve to a member set, and can be valid wherever a member set
 * is used. <p>
 *
 * Valid children:
 * <ul>
 * <li>Must have exactly 1 child...
 * <li> ...and that child must be of the member-set category.
 * </ul>
 */
public class MDXSetAliasDefinition extends AbstractMDXSet
{
    /**
     * Key under which the alias name is stored. It is the only syntax property of the definition,
     * so it takes part in syntactic comparison and copying.
     */
    public static final String PROP_CUSTOM_EXPRESSION_UNIQUE_NAME = "uniqueName";

    /**
     * Property name to access the references to this alias.
     * The type of this property is List.
     * All the elements of this list are MDXSetAliasReference nodes.
     */
    public static final String PROP_SET_ALIAS_REFS = "setAliasRefs";
    
    /**
     * Expected tag of a setAlias. 
     */
    private static final String MDQUERY_ELEMENT_SET_ALIAS = "setAlias";

    /**
     * MDXSetAliasDefinition constructor.
     * Instantiates internal structures.
     */
    public MDXSetAliasDefinition()
    {
        super();
        // Each definition starts with its own empty reference list. addSetAliasRef and
        // MDXSetAliasReference.setDefinition change this list in place, so it must never be null
        // or shared between definitions.
        setPropertyValue(PROP_SET_ALIAS_REFS, new ArrayList<MDXSetAliasReference>());
    }

    /**
     * Get the type
     *
     * @return an int which represents the categorization of the class for 
     *         the purpose of grouping
     */
    public int getType()
    {
        return OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION;
    }

    /**
     * Inquiry as to whether this MDX Set Alias Definition belongs to a certain 
     *  category.
     * This node qualifies as a set alias definition,
     * in which case this method returns true; and if not,
     * the inherited logic is called.
     *
     * @param category is the category (type) of node to be asked
     *
     * @return true if the node belongs to the category that was requested;
     *         false if the node does not belong to the category that was requested.
     */
    public boolean isOfCategory(int category)
    {
        if (category == OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION)
            return true;

        return super.isOfCategory(category);
    }

    /**
     * Get the unique name of this named set alias definition
     *
     * @return unique name of this named set definition
     */
    public String getUniqueName()
    {
        return (String) getPropertyValue(PROP_CUSTOM_EXPRESSION_UNIQUE_NAME);
    }

    /**
     * Set the unique name of this named set alias definition
     *
     * @param externalName the unique name about to be set 
     */
    public void setUniqueName(final String externalName)
    {
        setPropertyValue(PROP_CUSTOM_EXPRESSION_UNIQUE_NAME, externalName);
    }

    /**
     * Text representation of this node (subtree), written into a buffer
     *
     * @param buffer the StringBuilder which this node (subtree) is to be
     *             appended to.
     */
    public void writeFormattedText(StringBuilder buffer)
    {
        // The child set comes first and the alias name after it, giving text such as "<set> AS
        // name ". The trailing space separates this from whatever follows.
        for (Iterator<IXQEQueryNode> childIterator = getChildrenIterator();
             childIterator.hasNext(); ) {
            childIterator.next().writeFormattedText(buffer);
        }
        buffer.append(" ");
        buffer.append("AS");
        buffer.append(" ");
        buffer.append(getUniqueName());
        buffer.append(" ");
    }

    /**
     * Dumps all information of this node (cargo and children)
     * to an XML formatted XML query.
     * The unique name follows the <setAlias> element.
     *
     * @param trace the XQETrace to write to
     */
    public void dumpFormattedXMLQuery(XQETrace trace)
    {
        trace.beginElement("apply", -1);
        // An empty setAlias element marks the operator. The name follows as a string constant, and
        // then the child set, all inside one apply element.
        trace.beginElement(MDQUERY_ELEMENT_SET_ALIAS, -1);
        trace.endElement();
        trace.beginElement("cn", -1);
        trace.attribute("type", "xsd:string");
        trace.data(getUniqueName());
        trace.endElement();
        for (Iterator<IXQEQueryNode> childIterator = getChildrenIterator();
             childIterator.hasNext(); )
        {
            childIterator.next().dumpFormattedXMLQuery(trace);
        }
        trace.endElement();
    }

    /**
     * Get the internal hierarchy information from the child.
     */
    public MDXHierInfo getHierarchyInfo()
    {
        // Like the other delegating methods, this relies on exactly one member-set child at index
        // 0. Methods that do not call throwOnInvalidChildCategories will fail with a cast or index
        // error if the child is wrong.
        return ((AbstractMDXSet)getChild(0)).getHierarchyInfo();
    }


    /**
     * Get internal level information.
     * To be called internally only.
     */
    protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy)
    {
        return ((AbstractMDXSet)getChild(0)).getLevelInfo(hierarchy);
    }

    /**
     * <b>Ruleset</b>:<br/>
     * Delegates to the child.
     */
    public boolean projectsDuplicates()
    {
        throwOnInvalidChildCategories();
        return ((AbstractMDXSet)getChild(0)).projectsDuplicates();
    }

    /**
     * Get whether set is hierarchized or not.
     *
     * @return true, iff set is hierarchized.
     */
    public boolean isHierarchized()
    {
        throwOnInvalidChildCategories();
        return ((AbstractMDXSet)getChild(0)).isHierarchized();
    }
    
    /**
     * projects at most one tuple.
     * 
     */
    public boolean projectsAtMostOneTuple()
    {
        throwOnInvalidChildCategories();
        return ((AbstractMDXSet)getChild(0)).projectsAtMostOneTuple();
    }
    
    /**
     * Returns an array of syntactically significant property keys for this
     * node.
     * Return value is never null.
     * The "uniqueName" property is significant.
     *
     * @return string array containing all syntactically significant
     *         property keys.
     */
    public String[] getSyntaxProperties()
    {
        return new String[] { PROP_CUSTOM_EXPRESSION_UNIQUE_NAME };
    }

    /**
     * Get the required list of categorizations that is permitted
     * for the argument in the nth location in a 0 based sequence.
     * @param index position of the child whose categories need to be found.
     * @return Valid categories for child.
     */
    public int[] getRequiredCategoriesForChildAtIndex(int index)
    {
        int[] categories = null;
        // Only index 0 may hold a child, and it must be of category 1021. Every other index is
        // given an empty category array.
        if (index == 0) {
            // member set category
            categories = new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_SET };
        }
        else {
            categories = new int[] {};
        }
        return categories;
    }

    /**
     * The minimum number of children.
     *
     * @return the minimum number of children.
     */
    public int getMinimumNumberChildren()
    {
        return 1;
    }

    /**
     * Copy constructor logic (or deep copy):
     * copy logic for {@link MDXSetAliasDefinition}.
     * The properties - not the children and not the references
     * to this alias - will be copied.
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
            // Identity comparison works here because the key is the same interned constant that
            // the constructor stores under. A copy gets no references carried over, because the
            // references point to this definition, not to the copy.
            if (key == PROP_SET_ALIAS_REFS) {
                // Skip this property because we don't need it on a copy.
                continue;
            }
            value = getPropertyValue(key);
            // The copy holds the same values, not cloned ones. If the target had no list of its
            // own, this would mean the copy's unique name, and any other property, refers to the
            // same objects as the original.
            copyTarget.setPropertyValue(key, value);            
        }
    }

    /**
     * Can this set resolve to the empty set?
     * Delegates to the child.
     *
     * @return true if this subtree can <b>evaluate</b> to the empty set,
     *         or false if not.
     */
    public boolean couldResolveToEmptySet(boolean crushTagConditionalOperators,
                                          boolean crushRaggedUnbalancedOperators,
                                          boolean crushNonEmptyOperator)
    {
        throwOnInvalidChildCategories();
        return ((AbstractMDXSet)getChild(0)).couldResolveToEmptySet(crushTagConditionalOperators,
                                                                    crushRaggedUnbalancedOperators,
                                                                    crushNonEmptyOperator);
    }

    /**
     * Whether project descendant logic needs to take ragged or unbalanced
     * hierarchies into account or not. Delegates to the child.
     */
    public boolean isRaggedUnbalancedCompensationApplicable()
    {
        return ((AbstractMDXSet)getChild(0)).isRaggedUnbalancedCompensationApplicable();
    }

    /**
     * <b>Ruleset</b>:<br/>
     *
     * @return true if this node projects only ascendants or descendants of the
     *              current member, false otherwise.
     *
     * <br/><b>Rules</b><br/>
     * <ul>
     * <li> returns true if and only if the child of the set alias definition
     *      projects only ascendants or descendants of the current member.
     * </li>
     * </ul>
     */
    public boolean projectsOnlyAscendantsOrDescendantsOfCurrentMember(boolean ignoreCalculatedMembersSetAliases)
    {
        throwOnInvalidChildCategories();
        return ((AbstractMDXSet)getChild(0)).projectsOnlyAscendantsOrDescendantsOfCurrentMember(ignoreCalculatedMembersSetAliases);
    }

    /**
     * Gets all referenced hierarchies of this node and all descendant nodes.
     *
     * @param set The set to which all referenced hierarchies are added.
     * @param visitedNodes All set alias definition nodes are added to this set. Set alias definition nodes are not examined more than once to avoid endless recursions.
     */
    public void getReferencedHierarchies(Set<IHierarchy> set, Set<AbstractMDXNode> visitedNodes)
    {
        // Set.add returns false when this definition was already visited. That stops endless
        // recursion when an alias is reached again through one of its own references.
        if (!visitedNodes.add(this)) {
            // We have already been.
            return;
        }
        else {
            super.getReferencedHierarchies(set, visitedNodes);
            return;
        }
    }

    /**
     * Can both nodes <b>evaluate</b> to an overlapping set of projected descendants?
     * Delegates to the first child.
     *
     * @param node1 the first node (not null)
     * @param node2 the second node (not null)
     *
     * @return true or false
     */
    public boolean areIntersectingProjDescendants(AbstractMDXNode node1,
                                                  AbstractMDXNode node2)
    {
        return areIntersectingProjDescendantsOfFirstChild(node1, node2);
    }

    /**
     * Whether or not this type of node does logic based on hierarchy usage
     * to introduce a filter at the given sub-select boundary as a view
     * to synthesize crossjoin to tuple.
     *
     * @return whether this logic is applicable for this type of node or not
     */
    public boolean isCrossJoinToTupleApplicable()
    {
        return false;
    }
    
    /**
     * Get context specific hier Info for the child node, which is 
     * a calculated member defn within a set alias definition.
     * @param child input node
     * @param memberRef calculated member node
     * @return MDXHierInfo object with context specific hierarchies
     */
    protected MDXHierInfo getContextHierarchyInfoForCalculatedMemberDefinition(
            AbstractMDXNode child, MDXCalculatedMemberReference memberRef)
    {
        // This must be a parent of set alias reference node and its defn
        MDXQuery mdxQuery = (MDXQuery)getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
       
        // The node must sit in a query, have valid children, be the parent of the child being
        // asked about, and have a parent of category 1001. Otherwise planning stops with an
        // internal error.
        if(mdxQuery == null || !validateChildCategories() || !isParentOf(child) ||
                (getParent() == null) || (!getParent().isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE)))
        {
            throwInternalError("Query could not be planned.");
        }
        
        MDXHierInfo resultHierInfo = super.getContextHierarchyInfoForCalculatedMemberDefinition(child, memberRef);
        
        // resultHierInfo is a combination of the calcNode hierInfo and that of all its set alias references
        List<MDXSetAliasReference> saRefs = getSetAliasRefs();
        // Each live reference adds the hierarchies it sees from its own position. The result
        // therefore covers every place where the alias is used, not only the place where it is
        // defined.
        for(Iterator<MDXSetAliasReference> itr = saRefs.iterator(); itr.hasNext();)
        {
            MDXSetAliasReference saRef = itr.next();
            // The call is made on the reference's parent, so that the parent's context applies.
            // References that are already detached from the tree were filtered out by
            // getSetAliasRefs, so getParent is not null here.
            MDXHierInfo tmpHierInfo = ((AbstractMDXNode)saRef.getParent()).getContextHierarchyInfoForCalculatedMemberDefinition(
                                                                saRef, memberRef);
            resultHierInfo.appendNewProjectedHierarchies(tmpHierInfo);
        }
               
        return resultHierInfo;
    }
    
    /**
     * Get context specific level Info for the child node, which is 
     * a calculated member defn within a set alias definition.
     * This also takes the crossjoin hierarchy into account for computing
     * the level info
     * @param child input node
     * @param memberRef calculated member node
     * @param crossjoinHier currently available crossjoin hierarchies
     * @return MDXLevelInfo object with context specific hierarchies
     */

    protected MDXLevelInfo getContextLevelInfoForCalculatedMemberDefinition(
            AbstractMDXNode child, MDXCalculatedMemberReference memberRef, IHierarchy crossjoinHier)
    {
        // This must be a parent of set alias reference node and its defn

        MDXQuery mdxQuery = (MDXQuery)getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        
        if(mdxQuery == null || !validateChildCategories() || !isParentOf(child) ||
                (getParent() == null) || (!getParent().isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE)))
        {
            throwInternalError("Query could not be planned.");
        }
        
        MDXLevelInfo resultLevelInfo = super.getContextLevelInfoForCalculatedMemberDefinition(
                                            child, memberRef, crossjoinHier);
        
        // resultLevelInfo is a combination of the calcNode levelInfo and that of all its set alias references
        List<MDXSetAliasReference> saRefs = getSetAliasRefs();
        // This works the same way as the hierarchy variant: the level info is widened with the
        // view of every live reference, and the crossjoin hierarchy is passed on unchanged.
        for(Iterator<MDXSetAliasReference> itr = saRefs.iterator(); itr.hasNext();)
        {
            MDXSetAliasReference saRef = itr.next();
            
            MDXLevelInfo tmpLevelInfo = ((AbstractMDXNode)saRef.getParent()).getContextLevelInfoForCalculatedMemberDefinition(
                                                                saRef, memberRef, crossjoinHier);
            
            resultLevelInfo.appendNewProjectedHierarchies(tmpLevelInfo);
        }
        return resultLevelInfo;
    }
    
    
    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.ast.olap.AbstractMDXNode#getChecksumProperties()
     */
    public String[] getChecksumProperties()
    {
        // No checksum properties are returned. In a checksum, aliases that differ only in name are
        // not told apart by this node's own properties.
        return new String [0];
    }

    /**
     * Register a reference to this aliased set definition
     *
     * @param setAliasRef the reference to register
     */
    public void addSetAliasRef(MDXSetAliasReference setAliasRef)
    {
        ((List)getPropertyValue(PROP_SET_ALIAS_REFS)).add(setAliasRef);
        // Registering a reference counts as a change to the tree. Any planning state that depends
        // on the tree's shape is marked as stale.
        setAliasRef.getPlanningEnvironment().setTreeHasBeenModified();
    }

    /**
     * Get all references to this alias that are still part of the tree
     *
     * @return List of MDXSetAliasReference representing this alias definition
     */
    @SuppressWarnings("unchecked")
    public List<MDXSetAliasReference> getSetAliasRefs()
    {
        List<MDXSetAliasReference> saRefs = (List<MDXSetAliasReference>) getPropertyValue(PROP_SET_ALIAS_REFS);
        List<MDXSetAliasReference> saRefsInTree = new ArrayList<MDXSetAliasReference>();

        // The stored list may still hold references that were detached or dropped from the node
        // index. Only those with a parent that can still be found by ID in the index are returned.
        // For example, of 3 registered references where 1 has been removed, the list has 2
        // entries.
        for (Iterator<MDXSetAliasReference> it = saRefs.iterator(); it.hasNext(); ) {
            MDXSetAliasReference next = it.next();
            if (next.getParent() != null) {
                // Having a parent is not enough: a reference can still have a parent after its
                // subtree has been removed from the index. So the reference must also be found by
                // its ID.
                if (next.getNodeIndex().getNodeByID(next.getId()) != null) {
                    saRefsInTree.add(next);
                }
            }
        }

        return saRefsInTree;
    }
    
    /* (non-Javadoc)
     * @see com.norbevia.xqe.ast.olap.util.IProjectedCalculatedMembers#appendProjectedCalculatedMembers(java.util.List)
     */
    protected void appendProjectedCalculatedMembers(final List<MDXCalculatedMemberReference> calcMembers)
    {
        ((AbstractMDXSet)getChild(0)).appendProjectedCalculatedMembers(calcMembers);
    }
    
    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.ast.olap.AbstractMDXNode#computeOOM(com.norbevia.xqe.ast.olap.util.MDXOOMContext)
     */
    public MDXOOMInfo computeOOM(final MDXOOMContext context)
    {
        return ((AbstractMDXSet)getChild(0)).computeOOM(context);
    }
}
