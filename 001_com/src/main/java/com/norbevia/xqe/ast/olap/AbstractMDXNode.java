/*
 * Provides the shared base for MDX query tree nodes, keeping per-node settings such as the Essbase
 * property format, cached referenced hierarchies, rollup aggregate and hierarchy decoration in the
 * node's property map. Most analysis methods recurse down through the children, casting each child
 * to AbstractMDXNode, and combine their answers: referenced hierarchies, context dependence,
 * lowest and highest levels, descendant searches and pushing a member into context. Context
 * lookups go the other way, calling the parent's *ForChild method, which climbs until it meets the
 * boundary, a missing parent or a parent that is not an MDX node. Many of these methods first
 * check child categories, and validateChildCategories caches that check until the node is marked
 * changed again. Subclasses override the hooks to add their own contributions.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyDecoration;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfoCache;
import com.norbevia.xqe.ast.olap.util.MDXOOMContext;
import com.norbevia.xqe.ast.olap.util.MDXOOMInfo;
import com.norbevia.xqe.ast.v5Exp.V5RollupAggregateEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPColumn;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.ArrayUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Abstract base class for all MDX nodes.
 *
 */


public abstract class AbstractMDXNode extends XQEQueryNode
{
	/**
	 * Result codes for collectCogMDXGroupProjNodesForRules; the base implementation always answers
	 * PROJECTS_OTHER (0).
	 */
	public static final int		PROJECTS_ONLY_NONE_EXPLICIT_MEMBERS= -1;
	public static final int		PROJECTS_OTHER						= 0;
	public static final int		PROJECTS_ONLY_EXPLICIT_MEMBERS		= 1;
	
	/**
	 * Property key written only by setYukonHierarchyRelationshipsApplied and read by
	 * getYukonHierarchyRelationshipsApplied.
	 */
	protected static final String PROP_BOOLEAN_YUKON_HIERARCHY_RELATIONSHIPS_APPLIED = "yukonHierarchyRelationshipsApplied";
	/**
	 * The name of the essbase property format property.
	 */
	public static final String PROP_BOOLEAN_ESSBASE_PROPERTY_FORMAT = "essbasePropertyFormat";

	/**
	 * 	The name of the NODE_PROP_REFERENCED_HIERARCHIES property.
 	 */
	public static final String	PROP_REFERENCED_HIERARCHIES 		= "referencedHierarchies";
	
	public static final String OOM = "orderOfMagnitude";
	public AbstractMDXNode()
	{
	}

	

	/**
	 * Stored as a boolean node property; nothing is cached in a field.
	 */
	public void setUseEssbasePropertyFormat(boolean essbasePropertyFormat)
	{
		setPropertyValue(PROP_BOOLEAN_ESSBASE_PROPERTY_FORMAT,
				essbasePropertyFormat);
	}

	public boolean isUseEssbasePropertyFormat()
	{
		// Boolean.TRUE.equals makes an unset property read as false instead of failing on null.
		return Boolean.TRUE.equals(getPropertyValue(PROP_BOOLEAN_ESSBASE_PROPERTY_FORMAT));
	}

	/**
	 * Adds the ABSTRACT_MDX_NODE category and leaves every other category to the superclass; the
	 * parent walks below test this category before casting a parent to AbstractMDXNode.
	 */
	public boolean isOfCategory(int nCategory)
	{
		if (nCategory == OLAPNodeTypeEnum.ABSTRACT_MDX_NODE)
		{
			return true;
		}
		return super.isOfCategory(nCategory);
	}

	public int getType()
	{
		return OLAPNodeTypeEnum.ABSTRACT_MDX_NODE;
	}

	/**
	 * Opens an ERROR element and dumps every child before closing it, so the children's output
	 * nests inside the error element.
	 */
	public void dumpFormattedXMLQuery(XQETrace trace)
	{
		trace.beginElement("ERROR", -1);
		trace.attribute("message", "No MDQuery translation defined...");
		trace.attribute("node", getNodeTypeName());
		Iterator<IXQEQueryNode> i = getChildrenIterator();
		while (i.hasNext())
		{
			i.next().dumpFormattedXMLQuery(trace);
		}
		trace.endElement();
	}

	/**
	 * Produces name(child, child, ...); isFirst keeps the ", " separator off the first child.
	 * Example: two children A and B give "Name(A, B)", and no children give "Name()". It relies on
	 * getMDXTextName, which this base does not supply.
	 */
	public void writeFormattedText(StringBuilder buffer)
	{
		buffer.append(getMDXTextName());
		buffer.append("(");
		boolean isFirst = true;
		Iterator<IXQEQueryNode> i = getChildrenIterator();
		while (i.hasNext())
		{
			if (isFirst)
			{
				isFirst = false;
			}
			else
			{
				buffer.append(", ");
			}
			i.next().writeFormattedText(buffer);
		}
		buffer.append(")");
	}

	/*
	 * Note a more friendly name for the Algebra output Usually the node type
	 * name without the Cog prefix. No scope is guaranteed since the name is
	 * length dependent...
	 */

	public String getMDXTextName()
	{
		// Subclasses that are written as text supply their own name; this base version reports an
		// internal planning error.
		throwInternalError("Query could not be planned.");
		return null;
	}

	/**
	 * Returns a new empty object on each call in the base, which matters because
	 * getContextHierarchyInfoForCalculatedMemberDefinition appends hierarchies to the object it
	 * gets back.
	 */
	public MDXHierInfo getHierarchyInfo()
	{
		return new MDXHierInfo();
	}

	public MDXLevelInfo getLevelInfo()
	{
		return getLevelInfo(null);
	}

	/**
	 * The hierarchy argument is ignored at this level; overrides can use it to restrict the
	 * result.
	 */
	protected MDXLevelInfo getLevelInfo(IHierarchy h)
	{
		return new MDXLevelInfo();
	}

	/**
	 * Uses the set stored by setReferencedHierarchies when there is one; otherwise it rebuilds the
	 * set by recursion on every call, since the computed set is not written back to the property.
	 * The LinkedHashSet keeps hierarchies in the order they are first reached.
	 */
	public Set<IHierarchy> getReferencedHierarchies()
	{
		Set<IHierarchy> hiers = (Set<IHierarchy>) getPropertyValue(PROP_REFERENCED_HIERARCHIES);
		if (hiers == null)
		{
			throwOnInvalidChildCategories();
			hiers = new LinkedHashSet<IHierarchy>();
			// The visited-node set is passed along the recursion unchanged; this base never reads
			// it.
			HashSet<AbstractMDXNode> set = new HashSet<AbstractMDXNode>();
			this.getReferencedHierarchies(hiers, set);

		}
		return hiers;
	}

	public void setReferencedHierarchies(Set<IHierarchy> hierSet)
	{
		setPropertyValue(PROP_REFERENCED_HIERARCHIES, hierSet);
	}

	/**
	 * The base node adds no hierarchy of its own and only gathers what each child adds, in child
	 * order, into the shared set.
	 */
	public void getReferencedHierarchies(Set<IHierarchy> set,
			Set<AbstractMDXNode> nodeSet)
	{
		throwOnInvalidChildCategories();
		int child = getNumberChildren();
		for (int i = 0; i < child; i++)
		{
			((AbstractMDXNode) getChild(i)).getReferencedHierarchies(set,
					nodeSet);
		}
	}

	/**
	 * Maps each referenced hierarchy to its dimension; the HashSet collapses hierarchies that
	 * share a dimension, and the iteration order of the result is not kept.
	 */
	public Set<IDimension> getReferencedDimensions()
	{
		Set<IHierarchy> hiers = getReferencedHierarchies();
		HashSet<IDimension> dims = new HashSet<IDimension>();
		Iterator<IHierarchy> j = hiers.iterator();
		while (j.hasNext())
		{
			IHierarchy hier = j.next();
			dims.add(hier.getDimension());
		}
		return dims;
	}

	/**
	 * Pairwise test over the referenced hierarchies: a hierarchy is kept when some other hierarchy
	 * in the set has the same dimension. Example: {Time.Calendar, Time.Fiscal, Product} yields
	 * {Time.Calendar, Time.Fiscal}. The break stops the inner scan after the first match.
	 */
	public Set<IHierarchy> getReferencedMultipleHierarchies()
	{
		throwOnInvalidChildCategories();
		HashSet<IHierarchy> multipleHiers = new HashSet<IHierarchy>();
		Set<IHierarchy> hiers = getReferencedHierarchies();
		Iterator<IHierarchy> i = hiers.iterator();
		while (i.hasNext())
		{
			IHierarchy h1 = i.next();

			Iterator<IHierarchy> j = hiers.iterator();
			while (j.hasNext())
			{
				IHierarchy h2 = j.next();
				if (!h2.equals(h1) && h2.getDimension().equals(h1.getDimension()))
				{
					multipleHiers.add(h1);
					break;
				}
			}
		}
		return multipleHiers;

	}

	/**
	 * Hook called once per level while a context walk returns; the base adds nothing, and
	 * overrides append what this node contributes to child p's context.
	 */
	protected void appendContextHierarchyInfoForChild(AbstractMDXNode p,
			MDXHierInfo info)
	{
	}

	/**
	 * Climbs from this parent toward the boundary. At a non-null boundary it starts a fresh info;
	 * otherwise it asks its own parent, which must be an MDX node or PLN_PlanFailed is thrown.
	 * Because each level appends after its ancestors have returned, outer contributions come first
	 * in the result. A null boundary is never matched here, so the walk ends only at an override
	 * or fails at the top.
	 */
	protected MDXHierInfo getContextHierarchyInfoForChild(AbstractMDXNode p,
			AbstractMDXNode contextBoundary)
	{
		// Precondition: this node's children must pass category validation and p must be one of
		// its children.
		if (!validateChildCategories() || !isParentOf(p))
		{
			throwInternalError("Query could not be planned.");
		}
		MDXHierInfo hi = null;
		if (this == contextBoundary && null != contextBoundary)
		{
			hi = new MDXHierInfo();
		}
		else
		{
			if (getParent() == null || !getParent().isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE))
			{
				throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
			}
			hi = ((AbstractMDXNode) getParent())
					.getContextHierarchyInfoForChild(this, contextBoundary);
		}
		appendContextHierarchyInfoForChild(p, hi);
		return hi;
	}

	/**
	 * Context lookup starts at the parent with no boundary, so the caller must have a parent.
	 */
	public MDXHierInfo getContextHierarchyInfo()
	{
		if (getParent() == null)
		{
			throwInternalError("Query could not be planned.");
		}
		return ((AbstractMDXNode) getParent()).getContextHierarchyInfoForChild(
				this, null);
	}

	/**
	 * Same as the no-argument form, but the climb stops at the given boundary node.
	 */
	public MDXHierInfo getContextHierarchyInfo(AbstractMDXNode contextBoundary)
	{
		if (getParent() == null)
		{
			throwInternalError("Query could not be planned.");
		}
		return ((AbstractMDXNode) getParent()).getContextHierarchyInfoForChild(
				this, contextBoundary);
	}

	/**
	 * Level context starts at the parent with no boundary and no hierarchy restriction.
	 */
	public MDXLevelInfo getContextLevelInfo()
	{
		if (getParent() == null)
		{
			throwInternalError("Query could not be planned.");
		}
		return ((AbstractMDXNode) getParent()).getContextLevelInfoForChild(
				this, null, null);
	}

	/**
	 * Same as the no-argument form, but the climb stops at the given boundary node.
	 */
	public MDXLevelInfo getContextLevelInfo(AbstractMDXNode contextBoundary)
	{
		if (getParent() == null)
		{
			throwInternalError("Query could not be planned.");
		}
		return ((AbstractMDXNode) getParent()).getContextLevelInfoForChild(
				this, contextBoundary, null);
	}

	/**
	 * Unlike the hierarchy version, the base adds nothing on the way back: it returns an empty
	 * MDXLevelInfo at the top, at the boundary or below a non-MDX parent, and otherwise passes the
	 * request up unchanged, so any levels come from overrides.
	 */
	protected MDXLevelInfo getContextLevelInfoForChild(AbstractMDXNode p,
			AbstractMDXNode contextBoundary, IHierarchy hierarchy)
	{
		if (!validateChildCategories() || !isParentOf(p))
		{
			throwInternalError("Query could not be planned.");
		}
		// Reaching the root with a non-null boundary that was never met means the boundary is not
		// an ancestor on this chain.
		if (this.getParent() == null && contextBoundary != null
				&& this != contextBoundary)
		{
			throwInternalError("Query could not be planned.");
		}
		if (getParent() == null
				|| this == contextBoundary
				|| !getParent().isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE))
		{
			return new MDXLevelInfo();
		}
		return ((AbstractMDXNode) getParent()).getContextLevelInfoForChild(
				this, contextBoundary, hierarchy);
	}

	/**
	 * Recomputes only when the node is marked changed; otherwise it returns the stored result. A
	 * node is valid when it has at least the minimum child count and child i matches the
	 * categories required at index i. Example: with a minimum of 2 and one child it is invalid
	 * without any category check.
	 */
	public boolean validateChildCategories()
	{
		if (!isNodeChanged())
			return hasValidChildren();
		// The changed flag is cleared here and the result is stored below, so later calls reuse it
		// until the node changes again.
		setNodeChanged(false);
		boolean fValid = false;
		int nChildren = getNumberChildren();
		if (nChildren >= getMinimumNumberChildren())
		{
			fValid = true;
			for (int i = 0; i < nChildren; i++)
			{
				IXQEQueryNode p = getChild(i);
				if (!p.isOfCategories(getRequiredCategoriesForChildAtIndex(i)))
				{
					fValid = false;
					break;
				}
			}
		}
		setHasValidChildren(fValid);
		return fValid;
	}

	/**
	 * True only when the search below finds no offending node at any depth.
	 */
	public boolean validateDescendantCategories()
	{
		if (getInvalidDescendantNode() == null)
		{
			return true;
		}
		return false;
	}

	/**
	 * Does not use the cached validation. It returns this node when it has too few children, then
	 * the first direct child with a wrong category, and only then recurses into the children in
	 * order, so a bad direct child is reported before any deeper problem.
	 */
	public IXQEQueryNode getInvalidDescendantNode()
	{
		int nChildren = getNumberChildren();
		if (nChildren < getMinimumNumberChildren())
		{
			return this;
		}
		for (int i = 0; i < nChildren; i++)
		{
			IXQEQueryNode p = getChild(i);
			if (!p.isOfCategories(getRequiredCategoriesForChildAtIndex(i)))
			{
				return p;
			}
		}
		// try and offset the cost of looping of children n times for each child
		for (int i = 0; i < nChildren; i++)
		{
			IXQEQueryNode p = ((AbstractMDXNode) getChild(i)).getInvalidDescendantNode();
			if (p != null)
			{
				return p;
			}
		}
		return null;
	}

	/**
	 * Uses this node as its own context boundary.
	 */
	public final boolean isContextDependent(boolean onlyQueryHierarchies)
	{
		return isContextDependent(this, onlyQueryHierarchies);
	}
	
	
	/**
	 * When onlyQueryHierarchies is true, a set holding exactly one base member or calculated
	 * member reference counts as independent. Otherwise each hierarchy referenced by the enclosing
	 * MDXQuery is tested against the boundary. With no enclosing query, or with the flag false, it
	 * falls back to the general per-node test.
	 */
	public final boolean isContextDependent(AbstractMDXNode contextBoundary, boolean onlyQueryHierarchies)
	{
		if (onlyQueryHierarchies)
		{
			if ( getNodeType() == OLAPNodeTypeEnum.MDX_SET 
					&& getNumberChildren() == 1 )
			{
				IXQEQueryNode childNode = getChild(0);
				if (childNode.getType() == OLAPNodeTypeEnum.MDX_BASE_MEMBER || 
						childNode.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE )
				{
					return false;
				}
			}
			
			MDXQuery thisQuery = (MDXQuery) this
					.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
			if (thisQuery != null)
			{
				Set<IHierarchy> hierarchies = thisQuery
						.getReferencedHierarchies();
				Iterator<IHierarchy> i = hierarchies.iterator();
				while ( i.hasNext())
				{
					IHierarchy hierarchy = i.next();
					if ( this.isContextDependent(hierarchy, contextBoundary))
					{
						return true;
					}
				}
	
				// No hierarchy of the enclosing query made this node dependent.
				return false;
			}
		}
		return isContextDependent(contextBoundary);
	}

	/**
	 * Tests only the projected hierarchies at indices below the non-measure count and stops at the
	 * first dependent one.
	 */
	public final boolean isContextDependent(MDXHierInfo hierInfo, AbstractMDXNode contextBoundary)
	{
		for (int i =0; i < hierInfo.getNumberOfNonMeasureHierarchiesProjected(); i++)
		{
			if ( isContextDependent(hierInfo.getProjectedHierarchy(i), contextBoundary))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The base is dependent only through its children, so a node without children answers false.
	 */
	protected boolean isContextDependent(AbstractMDXNode contextBoundary)
	{
		throwOnInvalidChildCategories();
		int c = getNumberChildren();
		for (int i = 0; i < c; i++)
		{
			if (((AbstractMDXNode) getChild(i)).isContextDependent(contextBoundary))
			{
				return true;
			}
		}
		return false;
	}

	public final boolean isContextDependent(IHierarchy h)
	{
		return isContextDependent(h, this);
	}

	
	
	/**
	 * Per-hierarchy form of the same child-only rule; the boundary is passed down unchanged.
	 */
	protected boolean isContextDependent(IHierarchy h, AbstractMDXNode cb)
	{
		throwOnInvalidChildCategories();
		int c = getNumberChildren();
		for (int i = 0; i < c; i++)
		{
			if (((AbstractMDXNode) getChild(i)).isContextDependent(h, cb))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Requires a parent that is an MDX node with valid children; after that the answer depends
	 * only on this node's own value-expression category.
	 */
	public boolean isValueExpressionOperand()
	{
		if (getParent() == null
				|| !getParent().isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE)
				|| !getParent().validateChildCategories())
		{
			throwInternalError("Query could not be planned.");
		}
		return isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION);
	}

	/**
	 * Takes the member's first projected hierarchy, so the member's hierarchy info must project at
	 * least one, and uses this node as the boundary.
	 */
	public final void addMemberToContext(IXQENodeFactory cf, AbstractMDXMember m,
			boolean preserveUnresolvedCurrentMemberRefs)
	{
		MDXHierInfo qhi = m.getHierarchyInfo();
		IHierarchy h = qhi.getProjectedHierarchy(0);
		addMemberToContext(cf, h, m, preserveUnresolvedCurrentMemberRefs, this);
	}

	/**
	 * The base passes the member to every child with the same hierarchy, flag and boundary.
	 */
	protected void addMemberToContext(IXQENodeFactory cf, IHierarchy h,
			AbstractMDXMember m, boolean preserveUnresolvedCurrentMemberRefs, AbstractMDXNode contextBoundary)
	{
		// stop at contextBoundary for node that defines a new context
		throwOnInvalidChildCategories();
		int c = getNumberChildren();
		for (int i = 0; i < c; i++)
		{
			((AbstractMDXNode) getChild(i)).addMemberToContext(cf, h, m,
					preserveUnresolvedCurrentMemberRefs, contextBoundary);
		}
	}

	/**
	 * Base nodes are not transformation nodes; descendant searches use this answer to decide
	 * whether to follow only the first child.
	 */
	public boolean isTransformationNode()
	{
		return false;
	}

	/**
	 * Lowest means the greatest level index among the children's answers; nulls are skipped and a
	 * tie keeps the earlier child. Example: children reporting indices 1, 3 and 2 give the index-3
	 * level. A node without children returns null.
	 */
	public ILevel getLowestReferencedLevel(IHierarchy h)
	{
		ILevel lowestLevelReferenced = null;
		throwOnInvalidChildCategories();
		Iterator<IXQEQueryNode> iterator = getChildrenIterator();
		while (iterator.hasNext())
		{
			AbstractMDXNode node = ((AbstractMDXNode) iterator.next());
			ILevel level = node.getLowestReferencedLevel(h);
			if (level != null)
			{
				if (lowestLevelReferenced == null)
				{
					lowestLevelReferenced = level;
				}
				else
				{
					if (level.getIndex() > lowestLevelReferenced
							.getIndex())
					{
						lowestLevelReferenced = level;
					}
				}
			}
		}
		return lowestLevelReferenced;
	}

	/**
	 * A given h limits the result to that hierarchy, while null covers every referenced hierarchy;
	 * a hierarchy with no lowest level is left out rather than added empty.
	 */
	public MDXLevelInfo getLowestReferencedLevelInfo(IHierarchy h)
	{
		MDXLevelInfo lowestLevelInfoReferenced = new MDXLevelInfo();
		Set<IHierarchy> referencedHiers = null;
		if (h != null)
		{
			referencedHiers = new LinkedHashSet<IHierarchy>();
			referencedHiers.add(h);
		}
		else
			referencedHiers = this.getReferencedHierarchies();
		Iterator<IHierarchy> i = referencedHiers.iterator();
		while (i.hasNext())
		{
			IHierarchy thisHierarchy = i.next();
			ILevel level = getLowestReferencedLevel(thisHierarchy);
			if (level != null)
			{
				lowestLevelInfoReferenced.addProjectedHierarchy(level);
			}
		}

		return lowestLevelInfoReferenced;
	}

	 /**
	  * Highest means the smallest level index among the children's answers. Example: 3, 1 and 2
	  * give the index-1 level; nulls are skipped and a tie keeps the earlier child.
	  */
	 public ILevel getHighestReferencedLevel(IHierarchy h)
	  {
	    ILevel highestLevelReferenced = null;
	    throwOnInvalidChildCategories();
	    Iterator<IXQEQueryNode> iterator = getChildrenIterator();
	    while ( iterator.hasNext() )
	    	{
	    	AbstractMDXNode node = ((AbstractMDXNode) iterator.next());
	    	ILevel level = node.getHighestReferencedLevel(h);
	    	if ( level != null )
	    		{
	    		if ( highestLevelReferenced == null )
	    			{
	    			highestLevelReferenced = level;
	    			}
	    		else {
	    		    if (level.getIndex() < highestLevelReferenced.getIndex()) {
						highestLevelReferenced = level;
					}
	    		}
	    	}
	    }
	    return highestLevelReferenced;
	  }
	    
	 public boolean slicerOrMDFOnHigherlevelOnly(){
		 return false;		 	
	 }
	 
	/**
	 * Merges the children's sets into one LinkedHashSet, keeping the order in which entries first
	 * appear.
	 */
	public Set<MDXHierInfo> getContextDependentValueExpressionHierarchyInfo(AbstractMDXNode contextBoundary)
	{
		throwOnInvalidChildCategories();
		Set<MDXHierInfo> hierarchyInfo = new LinkedHashSet<MDXHierInfo>();
		Iterator<IXQEQueryNode> iterator = getChildrenIterator();
		while (iterator.hasNext())
		{
			AbstractMDXNode child = (AbstractMDXNode) iterator.next();
			hierarchyInfo.addAll(child
					.getContextDependentValueExpressionHierarchyInfo(contextBoundary));
		}
		return hierarchyInfo;
	}

	/**
	 * Ignores the boundary and runs no category check; the node must have at least one child,
	 * whose hierarchy info becomes the only element.
	 */
	public Set<MDXHierInfo> getHierarchyInfoFromFirstChild(
			AbstractMDXNode contextBoundary)
	{
		Set<MDXHierInfo> hierarchyInfo = new LinkedHashSet<MDXHierInfo>();
		MDXHierInfo childHierInfo = ((AbstractMDXNode) this.getChild(0)).getHierarchyInfo();

		hierarchyInfo.add(childHierInfo);
		return hierarchyInfo;
	}
	
	public Set<MDXLevelInfo> getContextDependentValueExpressionLevelInfo(
			AbstractMDXNode contextBoundary)
	{
		return getContextDependentValueExpressionLevelInfo(contextBoundary, null);
	}

	/**
	 * Fills a fresh ordered set through the accumulating overload.
	 */
	protected Set<MDXLevelInfo> getContextDependentValueExpressionLevelInfo(
			AbstractMDXNode contextBoundary, IHierarchy hierarchy)
	{
		throwOnInvalidChildCategories();
		Set<MDXLevelInfo> levelInfo = new LinkedHashSet<MDXLevelInfo>();
		getContextDependentValueExpressionLevelInfo(contextBoundary, levelInfo, hierarchy);
		return levelInfo;
	}

	/**
	 * Accumulating form: the base adds nothing itself and hands the same set to each child in
	 * order, so any entries come from overrides.
	 */
	public void getContextDependentValueExpressionLevelInfo(
			AbstractMDXNode contextBoundary, Set<MDXLevelInfo> setLevelInfo, IHierarchy hierarchy)
	{
		throwOnInvalidChildCategories();
		Iterator<IXQEQueryNode> iterator = getChildrenIterator();
		while (iterator.hasNext())
		{
			AbstractMDXNode child = (AbstractMDXNode) iterator.next();
			child.getContextDependentValueExpressionLevelInfo(contextBoundary,
					setLevelInfo,  hierarchy);
		}
	}

	public List<AbstractMDXNode> getDescendantsOfType(int nType,
			boolean onlyFilterSlicerTerms,
			boolean onlyValueContextCalculatedMembers,
			boolean preserveUnresolvedCurrentMemberRefs, boolean dontLookPast,
			boolean descendIntoDescendants)
	{
		int[] nTypes = new int[1];
		nTypes[0] = nType;
		return getDescendantsOfTypes(nTypes, onlyFilterSlicerTerms,
				onlyValueContextCalculatedMembers,
				preserveUnresolvedCurrentMemberRefs, dontLookPast,
				descendIntoDescendants);
	}

	/**
	 * Collects matches in pre-order. The starting node counts only when descendIntoDescendants is
	 * true, and the recursive calls always pass true, so that flag affects only the top call. A
	 * transformation node searches only its first child when dontLookPast is set. The three middle
	 * flags are passed through unchanged in the base.
	 */
	public List<AbstractMDXNode> getDescendantsOfTypes(int[] nTypes,
			boolean onlyFilterSlicerTerms,
			boolean onlyValueContextCalculatedMembers,
			boolean preserveUnresolvedCurrentMemberRefs, boolean dontLookPast,
			boolean descendIntoDescendants)
	{
		List<AbstractMDXNode> descendants = new ArrayList<AbstractMDXNode>();
		if ( descendIntoDescendants && ArrayUtil.contains(nTypes, getType()) )
		{
			descendants.add(this);
		}
		throwOnInvalidChildCategories();
		if (isTransformationNode() && dontLookPast)
		{
			if (getNumberChildren() > 0)
			{
				descendants.addAll(((AbstractMDXNode) getChild(0))
						.getDescendantsOfTypes(nTypes, onlyFilterSlicerTerms,
								onlyValueContextCalculatedMembers,
								preserveUnresolvedCurrentMemberRefs, dontLookPast,
								true));
			}
		}
		else
		{
			Iterator<IXQEQueryNode> iterator = getChildrenIterator();
			while (iterator.hasNext())
			{
				AbstractMDXNode child = (AbstractMDXNode) iterator.next();
				descendants.addAll(child.getDescendantsOfTypes(nTypes,
						onlyFilterSlicerTerms, onlyValueContextCalculatedMembers,
						preserveUnresolvedCurrentMemberRefs, dontLookPast,
						true));
			}
		}
		return descendants;
	}

	/**
	 * Same search as getDescendantsOfType, but by category; the single category is placed in the
	 * array that the plural form expects.
	 */
	public List<AbstractMDXNode> getDescendantsOfCategory(int nCategory,
			boolean onlyFilterSlicerTerms,
			boolean onlyValueContextCalculatedMembers,
			boolean preserveUnresolvedCurrentMemberRefs, boolean ignoreTransformationNode,
			boolean descendIntoDescendants)
	{
		int[] nTypes = new int[1];
		nTypes[0] = nCategory;
		return getDescendantsOfCategories(nTypes, onlyFilterSlicerTerms,
				onlyValueContextCalculatedMembers,
				preserveUnresolvedCurrentMemberRefs, ignoreTransformationNode,
				descendIntoDescendants);
	}

	/**
	 * Category twin of getDescendantsOfTypes: matches are tested with isOfCategories, and
	 * ignoreTransformationNode plays the role of dontLookPast.
	 */
	public List<AbstractMDXNode> getDescendantsOfCategories(int[] nTypes,
			boolean onlyFilterSlicerTerms,
			boolean onlyValueContextCalculatedMembers,
			boolean preserveUnresolvedCurrentMemberRefs, boolean ignoreTransformationNode,
			boolean descendIntoDescendants)
	{

		ArrayList<AbstractMDXNode> descendants = new ArrayList<AbstractMDXNode>();
		
		if (descendIntoDescendants && isOfCategories(nTypes))
		{
			descendants.add(this);
		}
		
		throwOnInvalidChildCategories();
		
		if (isTransformationNode() && ignoreTransformationNode)
		{
			if (getNumberChildren() > 0)
			{
				descendants.addAll(((AbstractMDXNode) getChild(0))
						.getDescendantsOfCategories(nTypes, onlyFilterSlicerTerms,
								onlyValueContextCalculatedMembers,
								preserveUnresolvedCurrentMemberRefs, ignoreTransformationNode,
								true));
			}
		}
		else
		{
				Iterator<IXQEQueryNode> iterator = getChildrenIterator();
			while (iterator.hasNext())
			{
				AbstractMDXNode child = (AbstractMDXNode) iterator.next();
				descendants.addAll(child.getDescendantsOfCategories(nTypes,
						onlyFilterSlicerTerms, onlyValueContextCalculatedMembers,
						preserveUnresolvedCurrentMemberRefs, ignoreTransformationNode,
						true));
			}
		}
		return descendants;
	}
	
	/**
	 * Base nodes report that they project no descendant.
	 */
	public boolean isProjectedDescendant(AbstractMDXNode target)
	{
		return false;
	}

	public void isProjectedDescendant(Collection<IXQEQueryNode> C1,
			Collection<IXQEQueryNode> C2)
	{
	}

	public boolean projectsOnlyExplicitMembers(IHierarchy h)
	{
		return false;
	}

	public boolean projectsOnlyCalculatedMembers(IHierarchy h)
	{
		return false;
	}
	
	/**
	 * The base adds nothing to projNodes and reports PROJECTS_OTHER.
	 */
	public int collectCogMDXGroupProjNodesForRules(IHierarchy targetHier, List<AbstractMDXNode> projNodes, AbstractMDXNode ancestor, AbstractOLAPColumn column)
	{
		return PROJECTS_OTHER;
	}
	
	public boolean noAncestorDescendantRelationshipAmongProjectedMembers()
		{
			return false;
		}
	/**
	 * True only when h is given, the node projects exactly one hierarchy and that hierarchy is not
	 * h. Example: a node projecting only Product with h = Time gives true; projecting Product and
	 * Time gives false.
	 */
	protected boolean projectsSingleDifferentHierarchy(IHierarchy h)
		{
		if(h != null && getHierarchyInfo().getNumProjectedHierarchies() == 1
				&& !getHierarchyInfo().getProjectedHierarchy(0).equals(h))
			return true;
		return false;	
		}
		
	public boolean onlyProjectsLevelsFromDifferentHierarchies()
	    {
	        return false;
	    }

	/**
	 * UNKNOWN is rejected with PLN_PlanFailed; other values are stored under the "rollupAggregate"
	 * key.
	 */
	public void setRollupAggregate(V5RollupAggregateEnum rollupAggregate)
	{
		if (rollupAggregate == V5RollupAggregateEnum.UNKNOWN) 
		{
			throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
		}
		setPropertyValue("rollupAggregate", rollupAggregate);
	}

	/**
	 * An unset value reads as UNDEFINED, which is distinct from the rejected UNKNOWN.
	 */
	public V5RollupAggregateEnum getRollupAggregate()
	{
		V5RollupAggregateEnum rollupAggregate = (V5RollupAggregateEnum) getPropertyValue("rollupAggregate");
		if (rollupAggregate == null)
		{
			rollupAggregate = V5RollupAggregateEnum.UNDEFINED;
		}		
		return rollupAggregate;
	}

	/**
	 * The flag can only be set to true here; no shown code clears it.
	 */
	public void setYukonHierarchyRelationshipsApplied()
		{
			setPropertyValue(PROP_BOOLEAN_YUKON_HIERARCHY_RELATIONSHIPS_APPLIED, Boolean.TRUE);
		}
	
	public boolean getYukonHierarchyRelationshipsApplied()
		{
			return getBooleanPropertyValue(PROP_BOOLEAN_YUKON_HIERARCHY_RELATIONSHIPS_APPLIED) == Boolean.TRUE;
		}
	
	/**
	 * Finds candidates by the search node's type, then matches by reference identity rather than
	 * equals.
	 */
	public boolean isDescendantNode(AbstractMDXNode searchNode,
			boolean onlyFilterSlicerTerms,
			boolean onlyValueContextCalculatedMembers,
			boolean preserveUnresolvedCurrentMemberRefs, boolean ignoreTransformationNode,
			boolean descendIntoDescendants)
	{
		List<AbstractMDXNode> descendants = getDescendantsOfType(
				searchNode.getType(), onlyFilterSlicerTerms,
				onlyValueContextCalculatedMembers,
				preserveUnresolvedCurrentMemberRefs, ignoreTransformationNode,
				descendIntoDescendants);
		Iterator<AbstractMDXNode> iterator = descendants.iterator();
		while (iterator.hasNext())
		{
			if (iterator.next() == searchNode)
			{
				return true;
			}

		}
		return false;
	}
	/**
	 * When p is not a value-expression operand and this node projects p, the question moves to the
	 * parent with this node as the child. Otherwise it starts from p's own hierarchy info and
	 * appends each context hierarchy that is not already projected, so p's hierarchies stay first.
	 */
	protected MDXHierInfo getContextHierarchyInfoForCalculatedMemberDefinition(
			AbstractMDXNode p, MDXCalculatedMemberReference calcRef)
	{
		if ( !validateChildCategories() || !isParentOf(p) || getParent() == null 
				|| !getParent().isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE))
		{
			throwInternalError("Query could not be planned.");
		}
		if ( !p.isValueExpressionOperand() &&
			isProjectedDescendant(p))
		{
			return ((AbstractMDXNode) getParent())
					.getContextHierarchyInfoForCalculatedMemberDefinition(this, calcRef );
		}
		MDXHierInfo childHier = p.getHierarchyInfo();
		MDXHierInfo contextHier = p.getContextHierarchyInfo();
	    Iterator<IHierarchy> iterator = contextHier.getProjectedHierarchies().iterator();
	    while (iterator.hasNext()) {
	    	IHierarchy h = iterator.next();
	    	if (!childHier.projectsHierarchy(h)) {
	    		childHier.appendProjectedHierarchy(h);
	    	}
	    }
	    return childHier;
	}

	/**
	 * Starts from p's level info and, for each calculated member reference under p, may merge the
	 * level info of that reference's definition. Example: calcRef with solve order 1 on Measures
	 * and r with solve order 5 on Time merges r. If r were on Measures, the nested-calculation
	 * test below decides instead. Finally the ordinary context from p's parent is appended.
	 */
	protected MDXLevelInfo getContextLevelInfoForCalculatedMemberDefinition(
			AbstractMDXNode p, MDXCalculatedMemberReference calcRef,
			IHierarchy hierarchy)
	{
		if ( !validateChildCategories() || !isParentOf(p) || getParent() == null 
				|| !getParent().isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE))
		{
			throwInternalError("Query could not be planned.");
		}
		if ( !p.isValueExpressionOperand() &&
			isProjectedDescendant(p))
		{
			return ((AbstractMDXNode) getParent())
					.getContextLevelInfoForCalculatedMemberDefinition(this, calcRef, hierarchy );
		}

		MDXLevelInfo li = p.getLevelInfo(hierarchy);
		// Only calculated member references found under p are considered, in list order.
		List<IXQEQueryNode> calcRefs = p.getDescendantsOfTypeOrdered(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, false);
		for (int i = 0; i < calcRefs.size(); i++)
		{
			MDXCalculatedMemberReference r = (MDXCalculatedMemberReference)calcRefs.get(i);
			boolean solveOrderCondition = false;
			boolean giveUpForThisCalc = false;
			if (r.getSolveOrder() > calcRef.getSolveOrder() &&
				!r.getHierarchy().equals(calcRef.getHierarchy()))
			{
				solveOrderCondition = true;
			}
			
			else //solve order of calcRef and r are checked against those of any nested calc
			{
				
				// The nested-calculation set comes from the level info cache held by the planning
				// environment, so it is shared across nodes rather than kept per node.
				Set<MDXCalculatedMemberDefinition> nestedCalcs = this.getLevelInfoCache().getNestedCalculation();
				for (Iterator iterator = nestedCalcs.iterator(); iterator.hasNext();)
				{
			        MDXCalculatedMemberDefinition nestedCalc = (MDXCalculatedMemberDefinition) iterator.next();

			        //there is an nested calc and caldRef and r is not in the same hier, this will almost give up to get correct projected hiers so set the levelInfo empty and hierarchy if exists
			        if ((r.getSolveOrder() > nestedCalc.getSolveOrder()) &&
			        	!nestedCalc.getHierarchy().equals(calcRef.getHierarchy()) &&
			        	!r.getHierarchy().equals(nestedCalc.getHierarchy())&&
			        	   !r.getHierarchy().equals(calcRef.getHierarchy()))
			        {
			        	solveOrderCondition = true;
			        	giveUpForThisCalc = true;
			        	break;
			        }
				}
			}			
			// Tags are skipped, and only references that p projects can add level info.
			if (solveOrderCondition && !r.isTag() && p.isProjectedDescendant(r))
			{
			    MDXCalculatedMemberDefinition calcDef = r.getDefinition();
				Set<MDXLevelInfo> calcDefVELevelInfo = null;
				
				// In the give-up case the merged info holds only the requested hierarchy, or
				// nothing when none was given, and that result is cached for the definition.
				if(giveUpForThisCalc)
				{
					MDXLevelInfo careedLevelInfo = new MDXLevelInfo();
					if (hierarchy != null) //if there is levelInfo as a context
						careedLevelInfo.addProjectedHierarchy(hierarchy);
					calcDefVELevelInfo = new LinkedHashSet<MDXLevelInfo>();
					calcDefVELevelInfo.add(careedLevelInfo);
					getLevelInfoCache().addVELevelInfoCache(calcDef, hierarchy, calcDefVELevelInfo);
				}
				else			
				{
					calcDefVELevelInfo = this.getLevelInfoCache().getVELevelInfoCache(calcDef, hierarchy);
				}
					
				// On a cache miss the definition is evaluated with no boundary, and the result is
				// cached under the definition and hierarchy.
				if (calcDefVELevelInfo == null)
					{
					calcDefVELevelInfo = calcDef.getContextDependentValueExpressionLevelInfo(null, hierarchy);
						this.getLevelInfoCache().addVELevelInfoCache(calcDef, hierarchy, calcDefVELevelInfo);
					}
				Iterator<MDXLevelInfo> iterator = calcDefVELevelInfo.iterator();
			    for ( ; iterator.hasNext(); )
			    	{
			    	    MDXLevelInfo eachCalcDefVELevelInfo = iterator.next();
						li.unionProjectedHierarchies(eachCalcDefVELevelInfo);
			     	}
			    }
		}
		//Do this to retrieve the phantom ancestor 
		MDXLevelInfo contextLevelInfo =((AbstractMDXNode) p.getParent())
				.getContextLevelInfoForChild(p, null, hierarchy);
		// Only hierarchies not already present are appended, so the calculated-member results keep
		// priority.
		li.appendNewProjectedHierarchies(contextLevelInfo);
		return li;
	}
	
	/**
	 * Value-context lookup starts at the parent with no boundary and no hierarchy.
	 */
	public MDXLevelInfo getValueContextLevelInfo()
	{
		if (getParent() == null)
		{
			throwInternalError("Query could not be planned.");
		}
		return ((AbstractMDXNode) getParent()).getValueContextLevelInfoForChild(
				this, null, null);
	}

	/**
	 * Same as the no-argument form, with a boundary for the climb and a hierarchy restriction.
	 */
	public MDXLevelInfo getValueContextLevelInfo(AbstractMDXNode contextBoundary, IHierarchy h)
	{
		if (getParent() == null)
		{
			throwInternalError("Query could not be planned.");
		}
		return ((AbstractMDXNode) getParent()).getValueContextLevelInfoForChild(
				this, contextBoundary,h);
	}
	
	
	/**
	 * At each level it unions the parent's ordinary context for this node into the parent's value
	 * context, then returns. The recursion bottoms out with an empty info at the top, at the
	 * boundary or below a non-MDX parent.
	 */
	protected MDXLevelInfo getValueContextLevelInfoForChild(AbstractMDXNode p,
			AbstractMDXNode contextBoundary, IHierarchy hierarchy
			)
	{
		if (!validateChildCategories() || !isParentOf(p))
		{
			throwInternalError("Query could not be planned.");
		}
		if (this.getParent() == null && contextBoundary != null
				&& this != contextBoundary)
		{
			throwInternalError("Query could not be planned.");
		}
		if (getParent() == null
				|| this == contextBoundary
				|| !getParent().isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE))
		{
			return new MDXLevelInfo();
		}
		MDXLevelInfo set =((AbstractMDXNode) getParent()).getContextLevelInfoForChild(
				this, contextBoundary,hierarchy);
		MDXLevelInfo levelInfos =((AbstractMDXNode) getParent()).getValueContextLevelInfoForChild(
				this, contextBoundary,hierarchy);
		
		levelInfos.unionProjectedHierarchies(set);
		return levelInfos;
	}
	
	/**
	 * Climbs from the parent with no boundary; any references come from overrides along the way.
	 */
	public List<MDXCalculatedMemberReference> getCalculatedMembersInValueContext()
	{
		if (getParent() == null)
		{
			throwInternalError("Query could not be planned.");
		}
		return ((AbstractMDXNode) getParent())
				.getCalculatedMembersInValueContextForChild(this, null);
	}
	
	/**
	 * The base returns an empty list at the top, at the boundary or below a non-MDX parent, and
	 * otherwise passes the request up unchanged.
	 */
	protected List<MDXCalculatedMemberReference> getCalculatedMembersInValueContextForChild(AbstractMDXNode p,
			AbstractMDXNode contextBoundary
			)
	{
		if (!validateChildCategories() || !isParentOf(p))
		{
			throwInternalError("Query could not be planned.");
		}
		if (this.getParent() == null && contextBoundary != null
				&& this != contextBoundary)
		{
			throwInternalError("Query could not be planned.");
		}
		if (getParent() == null
				|| this == contextBoundary
				|| !getParent().isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE))
		{
			return new ArrayList<MDXCalculatedMemberReference>();
		}
		return ((AbstractMDXNode) getParent()).getCalculatedMembersInValueContextForChild(this, contextBoundary);
	}

	public boolean isCustomMemberQuery() {
        return false;
    }
	
	/**
	 * False when no enclosing MDXQuery is found; otherwise it follows that query's local
	 * processing flag.
	 */
	public boolean isLocalQueryProcessing() {
        boolean isLocalQueryProcessing = false;
        // Find out the MDXQuery node for the current query/sub-query
        MDXQuery cogMDXQueryNode = (MDXQuery)getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        if (cogMDXQueryNode != null && cogMDXQueryNode.getUseLocalQueryProcessing()) {
            isLocalQueryProcessing = true;
        }

        return isLocalQueryProcessing;
    }
	
	protected MDXLevelInfoCache getLevelInfoCache()
	{
		// The level info cache belongs to the planning environment, which must be a
		// PlanningEnvironment for this cast to succeed.
		return ((PlanningEnvironment)getPlanningEnvironment()).getLevelInfoCache();
	}

	public MDXOOMInfo computeOOM(MDXOOMContext context) {
	    // Base nodes give no order-of-magnitude estimate.
	    return MDXOOMInfo.unkownOOM();
    }

	/**
	 * The hierarchy decoration of the edge rowset this node projects, or null.
	 */
	public OLAPHierarchyDecoration getOLAPHierarchyDecorationProperty()
	{
		// Reads and writes use the key defined on CogMDXGroup, so both classes see the same
		// property entry.
		return (OLAPHierarchyDecoration) getPropertyValue(CogMDXGroup.PROPERTY_REF_OLAP_DECORATION);
	}

	public void setOLAPHierarchyDecorationProperty(OLAPHierarchyDecoration deco)
	{
		setPropertyValue(CogMDXGroup.PROPERTY_REF_OLAP_DECORATION, deco);
	}
}
