/*
 * Models an MDX tuple whose children are all members, at least one of them. Most queries walk the
 * children: hierarchy and level info are unions of each child's info, and the calculated-member
 * and emptiness checks ask each member in turn. The context methods add to the tuple's own
 * projections what the parent reports for this tuple, recursing up through getParent() until the
 * contextBoundary node or the root. addMemberToContext appends a copy of a member only when
 * neither the tuple nor its parent context already covers that member's hierarchy. Most methods
 * call throwOnInvalidChildCategories first, which backs the casts of children to
 * AbstractMDXMember.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.olap.util.MDXOOMContext;
import com.norbevia.xqe.ast.olap.util.MDXOOMInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MDXTuple
    extends AbstractMDXTuple
{

	public int getType() 
	{
		return OLAPNodeTypeEnum.MDX_TUPLE;
	}

	public boolean isOfCategory(int category) 
	{
		// A tuple answers for its own MDX_TUPLE type and for every category its superclass
		// accepts.
		if (category == OLAPNodeTypeEnum.MDX_TUPLE) 
		{
			return true;
		}

		return super.isOfCategory(category);
	}

	public String getMDXTextName() 
	{
		return "";
	}

	public void dumpFormattedXMLQuery(XQETrace trace) 
	{
        // Opens "apply" and writes an empty "tuple" element inside it, then each child's dump; the
        // last endElement closes "apply".
        trace.beginElement("apply", -1);
        trace.beginElement("tuple", -1);
        trace.endElement();
	    // render the operands
	    for (Iterator<IXQEQueryNode> childIterator = getChildrenIterator(); childIterator.hasNext();)
	    {
	        childIterator.next().dumpFormattedXMLQuery(trace);
	    }

        trace.endElement();
    }
	
	
	
	
	/**
	 * The index is ignored: every position requires a member, so the tuple can never hold a set or
	 * a value expression.
	 */
	public int[] getRequiredCategoriesForChildAtIndex(int index) 
	{
		return new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER };
	}

	
    /**
     * Appends each child's projected hierarchies in child order; for ([Gender].[All].[F],
     * [Measures].[Unit Sales]) the result projects the Gender hierarchy and the Measures
     * hierarchy.
     */
    public MDXHierInfo getHierarchyInfo() 
    {
    	throwOnInvalidChildCategories();
        // for a tuple, just union its operands children
        MDXHierInfo hierInfo = new MDXHierInfo();
        for(Iterator<IXQEQueryNode> opIterator = this.getChildrenIterator(); opIterator.hasNext(); )
        {
            IXQEQueryNode operand = opIterator.next();
            MDXHierInfo opInfo = ((AbstractMDXNode)operand).getHierarchyInfo();
            hierInfo.appendProjectedHierarchies(opInfo);
        }
        
        return hierInfo;        
    }

    /**
     * Same union as getHierarchyInfo, but it collects each child's level info for the given
     * hierarchy.
     */
    protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy)
    {
        throwOnInvalidChildCategories();
        MDXLevelInfo levelInfo = new MDXLevelInfo();
        for(Iterator<IXQEQueryNode> opIterator = this.getChildrenIterator(); opIterator.hasNext(); )
        {
            IXQEQueryNode operand = opIterator.next();
            
            MDXLevelInfo opInfo = ((AbstractMDXNode)operand).getLevelInfo(hierarchy);
            levelInfo.appendProjectedHierarchies(opInfo);
            
        }
        return levelInfo;
    }    
    
    
	/**
	 * Child validation requires at least one member.
	 */
	public int getMinimumNumberChildren() 
	{
		return 1;
	}
    
    
	/**
	 * Stops at the first calculated member child; otherwise the scan covers every child and
	 * returns false.
	 */
	public boolean containsCalculatedMember() 
	{
		// the tuple contains a calculated member if any of its
   		// member children is a calculated member
		throwOnInvalidChildCategories();
		int numberChildren = this.getNumberChildren();
		for (int i = 0; i < numberChildren; i++) 
		{
			if (((AbstractMDXMember)this.getChild(i)).isCalculatedMember()) 
			{
				return true;
			}
		}
		return false;
	}

    
    /**
     * Mirror of containsCalculatedMember: true at the first child that is not calculated.
     */
    public boolean containsNonCalculatedMember()
    {
		// the tuple contains a non calculated member if any of its
   		// member children is not a calculated member
		throwOnInvalidChildCategories();
		int numberChildren = this.getNumberChildren();
        for (int i = 0; i < numberChildren; i++) 
		{
			if (!(((AbstractMDXMember)this.getChild(i)).isCalculatedMember())) 
			{
				return true;
			}
		}
		return false;
    }
    
    

    /**
     * True only when every child that is checked is an ascendant or descendant of the current
     * member. With the flag set, calculated members are skipped, so a tuple made only of
     * calculated members returns true.
     */
    public boolean projectsOnlyAscendantsOrDescendantsOfCurrentMember(boolean ignoreCalculatedMembers)
    {
        throwOnInvalidChildCategories();
        
        for (Iterator<IXQEQueryNode> it = getChildrenIterator(); it.hasNext();)
        {
            AbstractMDXMember memberExpr = (AbstractMDXMember)it.next();            
            if (ignoreCalculatedMembers && memberExpr.isCalculatedMember())
            {
                // ignore
            } else if (!(memberExpr.isAscendantOrDescendantOfCurrentMember()))
            {
                return false;
            }
        }
        return true;
    }
    
    
    /**
     * Runs the superclass step first and then decides whether to append member to this tuple. It
     * stops when the tuple has a parent but is not a value expression operand, when the tuple
     * already projects hierarchy, or when the parent's context for this tuple projects it.
     * Example: for ([Gender].[All].[F]) and a [Store] member with no parent context covering
     * Store, a copy of the Store member is added as a second child.
     */
    protected void addMemberToContext(
                              IXQENodeFactory factory, 
                              IHierarchy hierarchy, 
                              AbstractMDXMember member,
                              boolean replaceUnresolvedCurrentMemberRefs,
                              AbstractMDXNode contextBoundary)
    {
        super.addMemberToContext(factory, hierarchy,
            member, replaceUnresolvedCurrentMemberRefs, contextBoundary);
        

        // A root tuple skips the operand test and goes straight to the hierarchy checks.
        if (getParent() != null)
        {
            // This check guards the cast to AbstractMDXNode in the context lookup below; any other
            // kind of parent ends planning with PLN_PlanFailed.
            if (!getParent().isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE))
            {
                // the parent of an MDXTuple must be a tuple set
                throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
            }
            if (!isValueExpressionOperand())
            {
                return;
            }
        }
        
        MDXHierInfo hierInfo;
        hierInfo = this.getHierarchyInfo();
        // Once a member for this hierarchy has been appended, later calls return here, so each
        // hierarchy is added at most once through this path.
        if (hierInfo.projectsHierarchy(hierarchy))
        {
            return;
        } 

        if (getParent() != null)
        {
            MDXHierInfo contextInfo = ((AbstractMDXNode)getParent()).getContextHierarchyInfoForChild(this, contextBoundary);
            if (contextInfo.projectsHierarchy(hierarchy))
            {
                return;
            }
        }
        
        // Either the hierarchy context diminsion is different than the passed in hierarchy,
        // or there is no context.
        // Add the new member to the tuple set.
        this.addChild(factory.deepCopyNode(member));
    }
    
    

    /**
     * True when the tuple has no children or when any member child reports
     * couldResolveToEmptyMember; only member children are expected, so the cast holds after
     * validation.
     */
    public boolean couldResolveToEmptyTuple()
    {
		// if you have no children, this set is always empty
        throwOnInvalidChildCategories();

        if (this.getNumberChildren() == 0)
        {
            return true;
        }
        
        // if any of your children are functions that always return an empty set (like EMPTY_TUPLE())
        // then you always are the empty set
        for (Iterator<IXQEQueryNode> it = this.getChildrenIterator(); it.hasNext();)
        {
            IXQEQueryNode child = it.next();
            AbstractMDXMember member = (AbstractMDXMember)child;
            if (member.couldResolveToEmptyMember()) return true;
        }
        return false;
    }

    
    /**
     * Ends with false at the first calculated measure reference or the first child that does not
     * project only explicit members. Because result is overwritten on each pass, the value
     * returned after a full loop comes from the last child. Example: ([Gender].[All].[F],
     * [Measures].[Unit Sales]) returns true when both members are explicit.
     */
    public boolean projectsOnlyNoneCalcMeasureExplicitMembers()
    {
        // false as soon as a child is a calculated measure or
        // does not project only explicit members
        throwOnInvalidChildCategories();

        boolean result = true;
        
        int numberChildren = this.getNumberChildren();
        for (int i = 0 ; i < numberChildren ; i++)
        {
            IXQEQueryNode child = this.getChild(i);

            if (child.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE && 
                ((AbstractMDXMember)child).getHierarchy().getDimension().isMeasuresDimension())
            {
                result = false;
                break;
            }
            
            result = ((AbstractMDXMember)child).projectsOnlyExplicitMembers(null);
            
            if (result == false) break;
        }
        
        return result;
    }




    /**
     * Starts from the superclass set and lets the shared static helper add entries derived from
     * this tuple's own hierarchy info and its position below contextBoundary.
     */
    public Set<MDXHierInfo> getContextDependentValueExpressionHierarchyInfo(AbstractMDXNode contextBoundary)
    {
		throwOnInvalidChildCategories();
    	
        Set<MDXHierInfo> result = super.getContextDependentValueExpressionHierarchyInfo(contextBoundary);
        
        AbstractMDXValueExpression.getContextDependentHierarchyInfoForValueExpressionOperand(this, this.getHierarchyInfo(), contextBoundary, result);
        
        return result;
    }
    
    
    public void getContextDependentValueExpressionLevelInfo(AbstractMDXNode contextBoundary, Set<MDXLevelInfo> result, IHierarchy hierarchy)
    {
		throwOnInvalidChildCategories();
    	
        super.getContextDependentValueExpressionLevelInfo(contextBoundary, result, hierarchy);

        // Only a non-boundary tuple with a parent, used as a value expression operand, adds its
        // own level info.
        if (this == contextBoundary || getParent() == null || isValueExpressionOperand() == false)
        {
            return;
        } 

        MDXLevelInfo levelInfo = this.getLevelInfo(hierarchy);
        
        // When no hierarchy was given or the children project no level for it, the parent's
        // context levels for this tuple fill the gap with projections the tuple lacks.
        if (hierarchy == null || levelInfo.isEmpty())
        {
            MDXLevelInfo contextLevelInfo = ((AbstractMDXNode)getParent()).getContextLevelInfoForChild(this, contextBoundary, hierarchy);
            levelInfo.appendNewProjectedHierarchies(contextLevelInfo);
        }
        
        result.add(levelInfo);
    }
    
    
    
    /************************
     * Returns true if a child that is neither a member reference
     * nor a calculated member reference projects a hierarchy
     * outside the measures dimension.
     */
    public boolean isNotReplaceableWithHierarchize()
    {
        boolean status = false;
        for(int i=0;i<this.getNumberChildren() && status == false;i++)
        {
            AbstractMDXNode mdxNode = (AbstractMDXNode)getChild(i);
            if(!(mdxNode.isOfCategory(OLAPNodeTypeEnum.MDX_CURRENTMEMBER) || 
                    mdxNode.isOfCategory(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE)))
            {
                status = !mdxNode.getHierarchyInfo().getProjectedHierarchy(0).getDimension().isMeasuresDimension();
            }
        }
        return status;
    }
    
    
    /**
     * Collects the calculated members of the siblings of child, leaving out child's own position,
     * and appends them to the list from the parent's context. Example: for (A, CM1, CM2), child A
     * yields the parent's list plus [CM1, CM2], and child CM1 yields the parent's list plus [CM2].
     */
    protected List<MDXCalculatedMemberReference> getCalculatedMembersInValueContextForChild(AbstractMDXNode child, AbstractMDXNode contextBoundary)
    {
        if (!validateChildCategories() || 
            !this.isParentOf(child))
        {
            throwInternalError("Query could not be planned.");
        }
        
        // A root tuple that is given a boundary other than itself means the boundary is not an
        // ancestor, so the walk up could never reach it.
        if(getParent()==null && contextBoundary!=null && this!=contextBoundary)
        {
        	throwInternalError("Query could not be planned.");
        }
        
        int childPos = this.getPositionOfChild(child);
        
        List<MDXCalculatedMemberReference> cmProjectedInSibiling = new ArrayList<MDXCalculatedMemberReference>();
        int numberChildren = getNumberChildren();
        for (int i = 0; i < numberChildren; i++) 
	    {
	        if (i != childPos && 
	            ((AbstractMDXMember)this.getChild(i)).isCalculatedMember())
	        {
	            cmProjectedInSibiling.add((MDXCalculatedMemberReference)getChild(i));
	        }
	    }
        
        List<MDXCalculatedMemberReference> cmInParentContext = null;
        // Recursion stops at contextBoundary or at the root, which supplies an empty list.
        if (getParent()!=null && this!=contextBoundary) 
	    {
        	if(getParent() != null && !getParent().isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE))
            {
            	// the parent of an MDXTuple must be a tuple set
                throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
            }
	        cmInParentContext = ((AbstractMDXNode)getParent()).getCalculatedMembersInValueContextForChild(this, contextBoundary);
	    } else 
	    {
	        cmInParentContext = new ArrayList<MDXCalculatedMemberReference>();
			
		}
        
        // The parent's entries come first and the siblings' entries follow; the list built from
        // the parent is extended and returned as is.
        cmInParentContext.addAll(cmProjectedInSibiling);
        return cmInParentContext;
    }
    
    
    /**
     * Returns the parent's value-context levels for this tuple, unioned with the level info of
     * every sibling of child. A root tuple, a boundary tuple, or a parent of another category gets
     * an empty MDXLevelInfo and no exception.
     */
    protected MDXLevelInfo getValueContextLevelInfoForChild(AbstractMDXNode child, AbstractMDXNode contextBoundary, IHierarchy hierarchy)
    {
        if (!validateChildCategories() || 
            !this.isParentOf(child))
        {
            throwInternalError("Query could not be planned.");
        }
        
        if(getParent()==null && contextBoundary!=null && this!=contextBoundary)
        {
        	throwInternalError("Query could not be planned.");
        }
        
        if (getParent()!=null && 
            this!=contextBoundary &&
            getParent().isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE))
        {
            MDXLevelInfo valueContextLevelInfo = ((AbstractMDXNode)getParent()).getValueContextLevelInfoForChild(this, contextBoundary, hierarchy);
                
            int childPos = this.getPositionOfChild(child);
            int numChildren = this.getNumberChildren();
            for (int i = 0; i < numChildren; i++) 
            {
                if (i != childPos) 
                {
                    MDXLevelInfo siblingLevelInfo = ((AbstractMDXNode)this.getChild(i)).getLevelInfo();
                    valueContextLevelInfo.unionProjectedHierarchies(siblingLevelInfo);
                }
            }
            
            return valueContextLevelInfo;
        } 
        
        // No value context is known at this point.
        return new MDXLevelInfo();
    }
    
    
	/**
	 * The result does not depend on context: a tuple always counts as one member, with no level
	 * given.
	 */
	public MDXOOMInfo computeOOM(MDXOOMContext context) 
    {
		return MDXOOMInfo.oneMemberFromLevel(null);
    } 
  



}
