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
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.Iterator;
import java.util.Set;

/**
 * An MDX item operator has the following syntax:
 * <code>
 * <setExpression>.ITEM( <index> ) 
 * </code>
 */

public final class MDXSetItem extends AbstractMDXTuple {
    
    /**
     * Node type code for the ITEM operator; isOfCategory and the factory call in
     * addMemberToContext use the same value.
     */
    public int getType() {
        return OLAPNodeTypeEnum.MDX_SETITEM;
    } // getType()

    public boolean isOfCategory(int nodeCategory){
        return (nodeCategory==OLAPNodeTypeEnum.MDX_SETITEM)? true : super.isOfCategory(nodeCategory);
    }

    /**
     * Emits "<set>.ITEM(<index>)", so child 0 must be the set and child 1 the index; a node with
     * fewer than two children fails here.
     */
    public void writeFormattedText(StringBuilder strBuilder) {
        ( getChild( 0 ) ).writeFormattedText( strBuilder ); // set expression
        strBuilder.append( "." );
        strBuilder.append( "ITEM" );
        strBuilder.append( "(" );
        ( getChild( 1 ) ).writeFormattedText( strBuilder );
        strBuilder.append( ")" );
    } // writeFormattedText( StringBuilder )

    /**
     * The "item" element is opened and closed empty before the children are dumped, so the
     * operands become siblings of it inside "apply", not nested in it.
     */
    public void dumpFormattedXMLQuery(XQETrace trace) {
        trace.beginElement("apply", -1);
        trace.beginElement("item", -1);
        trace.endElement();

        Iterator<IXQEQueryNode> itrQueryNode = getChildrenIterator();
        while (itrQueryNode.hasNext()) {
            itrQueryNode.next().dumpFormattedXMLQuery(trace);
        }
        
        trace.endElement();
    } // dumpFormattedXMLQuery

	/**
	 * Reports zero, so the two operands are not guaranteed by this count; the per-index categories
	 * below are what bind them.
	 */
	public int getMinimumNumberChildren() {
		return 0;
	} // getMinimumNumberChildren()

	/**
	 * Child 0 must be of category 1021 and child 1 of category 1062; any further index gets an
	 * empty array of allowed categories.
	 */
	public int[] getRequiredCategoriesForChildAtIndex(int idx) {
		int[] condition = null;
		if (idx == 0) { // set expression
			condition = new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_SET };
		} else if (idx == 1) { // index
			condition = new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_EXPRESSION };
		} else {
			condition = new int[0];
		}
		return condition;
	} // getRequiredCategoriesForChildAtIndex( int )
    
    /**
     * An item of a set projects the same hierarchies as the set it is taken from.
     */
    public MDXHierInfo getHierarchyInfo() {
    	throwOnInvalidChildCategories();

        // return what the source projects
        return ((AbstractMDXNode) getChild( 0 )).getHierarchyInfo();
    } // getHierarchyInfo()

    protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy) {
    	throwOnInvalidChildCategories();

        // return what the source projects
        return ((AbstractMDXNode) getChild( 0 )).getLevelInfo( hierarchy );
    } // getLevelInfo( IHierarchy )

    /**
     * Delegates to the set's projectsCalculatedMember, so child 0 must be an AbstractMDXSet or the
     * cast fails.
     */
    public boolean containsCalculatedMember() {
    	throwOnInvalidChildCategories();

    	// determine whether the set contains calculated members
    	boolean containsCalculatedMember = false;
    	AbstractMDXSet child = ( AbstractMDXSet ) getChild( 0 );
    	containsCalculatedMember = child.projectsCalculatedMember();
    	return containsCalculatedMember;
    } // containsCalculatedMember()

    public boolean containsNonCalculatedMember() {
    	throwOnInvalidChildCategories();

    	// determine whether the set contains non-calculated members
    	boolean containsNonCalculatedMember = false;
    	AbstractMDXSet child = ( AbstractMDXSet ) getChild( 0 );
    	containsNonCalculatedMember = child.projectsNonCalculatedMember();
    	return containsNonCalculatedMember;
    } // containsNonCalculatedMember()

    public boolean projectsOnlyAscendantsOrDescendantsOfCurrentMember(boolean allowsItemSelection) {
    	return false;
    } // projectsOnlyAscendantsOrDescendantsOfCurrentMember( boolean )

    /**
     * Always true: an index beyond the set's size yields an empty tuple.
     */
    public boolean couldResolveToEmptyTuple() {
        return true;
    } // couldResolveToEmptyTuple()

    public boolean projectsOnlyExplicitMembers(IHierarchy hierarchy) {
    	throwOnInvalidChildCategories();

    	// the set expression needs to project only explicit members
    	// if we project a hierarchy, so does the set expression
    	return ((AbstractMDXSet) getChild( 0 )).projectsOnlyExplicitMembers(hierarchy);
        
    } // projectsOnlyExplicitMembers( IHierarchy )

    public boolean projectsOnlyCalculatedMembers(IHierarchy hierarchy) {
    	throwOnInvalidChildCategories();

        // the set expression needs to project only calculated members
        // if we project a hierarchy, so does the set expression
    	return ((AbstractMDXSet) getChild( 0 )).projectsOnlyCalculatedMembers(hierarchy);
        
    } // projectsOnlyCalculatedMembers( IHierarchy )
    
	/**
	 * Wraps this node as ITEM(CROSSJOIN({this}, {newContext}), 0) when the hierarchy is not
	 * already supplied, so the member becomes part of the evaluated tuple.
	 */
	protected void addMemberToContext(
            IXQENodeFactory nodeFactory,
            IHierarchy hierarchy,
            AbstractMDXMember newContext,
            boolean replaceUnresolvedCurrentMemberRefs,
            AbstractMDXNode contextBoundary) {
        super.addMemberToContext(nodeFactory, hierarchy, newContext, replaceUnresolvedCurrentMemberRefs, contextBoundary);
        
        // detect local context
        if (getParent() != null) {
            // only accept certain parent
            if (!getParent().isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE)) {
                // Any non-null parent outside category 1001 is rejected as a planning failure.
                throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
            }
            // no local context if not value expression operand
            else if (!isValueExpressionOperand()) {
                // Outside a value expression operand there is no local context, so the tree is
                // left unchanged.
                return;
            }
        }
        
        // detect current context
        // ignore hierarchy that is already on the context
        MDXHierInfo hierInfo = getHierarchyInfo();
        // Nothing is added when this node or the parent's context already projects the hierarchy;
        // adding it twice would put the hierarchy into the crossjoin twice.
        if (hierInfo.projectsHierarchy(hierarchy))
            return;

        // detect current context
        // ignore hierarchy that is already on the context of the parent
        if (getParent() != null) {
            MDXHierInfo contextInfo = ((AbstractMDXNode) getParent()).getContextHierarchyInfoForChild(this, contextBoundary);
            if (contextInfo.projectsHierarchy(hierarchy))
                return;
        }
                
        // add new context member

        // append the current node to a new set 
        // append the new set to a crossjoin
        MDXSet mdxSet = (MDXSet) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET); 
        // Order matters: this node first gets the new set as its parent and that set gets the
        // crossjoin, so the crossjoin takes this node's original place in the tree.
        this.insertParent(mdxSet);
        MDXCrossjoin mdxCrossjoin = (MDXCrossjoin) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_CROSSJOIN);
        mdxSet.insertParent(mdxCrossjoin);
        
        // add a set to the crossjoin, contains new context member
        mdxSet = (MDXSet) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET); 
        // A deep copy is inserted so the caller's newContext node is not re-parented into this
        // tree.
        mdxSet.addChild(nodeFactory.deepCopyNode(newContext));
        mdxCrossjoin.addChild(mdxSet);
        
        // generate item expression node and insert it above the crossjoin
        MDXSetItem mdxSetitem = (MDXSetItem) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SETITEM);
        // The new ITEM goes above the crossjoin, taking its place; its index 0 is added as the
        // second child, after the crossjoin.
        mdxCrossjoin.insertParent(mdxSetitem);
        
        // set the index to be zero
        mdxSetitem.addChild(MDXBuilder.buildMDXNumericConstant(nodeFactory, 0));
    } // addMemberToContext
	
	public Set<MDXHierInfo> getContextDependentValueExpressionHierarchyInfo(AbstractMDXNode contextBoundary) {
    	throwOnInvalidChildCategories();

		Set<MDXHierInfo> result = super.getContextDependentValueExpressionHierarchyInfo(contextBoundary);

		// get context info from definition
		MDXHierInfo childHierInfo = ((AbstractMDXNode) getChild( 0 )).getHierarchyInfo();
		AbstractMDXValueExpression.getContextDependentHierarchyInfoForValueExpressionOperand(this, childHierInfo, contextBoundary, result);
		return result;
	} // getContextDependentValueExpressionHierarchyInfo(AbstractMDXNode)
	
	/**
	 * Only contributes when the item is an operand of a value expression with a parent; otherwise
	 * just the inherited result is kept.
	 */
	public void getContextDependentValueExpressionLevelInfo(AbstractMDXNode contextBoundary, Set<MDXLevelInfo> result, IHierarchy hierarchy) {
		super.getContextDependentValueExpressionLevelInfo(contextBoundary, result, hierarchy);
		
		// check whether the current node (item) is an argument of value expression
		if (getParent() == null || !isValueExpressionOperand())
		    return;

		// option 1: from definition
        MDXLevelInfo levelInfo = getLevelInfo(hierarchy);
        
        // option 2: from context
        MDXLevelInfo contextLevelInfo = ((AbstractMDXNode) getParent()).getContextLevelInfoForChild(this, contextBoundary, hierarchy);
        // replace projected hierarchies of option 2 by hierarchies of option 1
        contextLevelInfo.replaceProjectedHierarchies(levelInfo);
        result.add(contextLevelInfo);
	} // getContextDependentValueExpressionLevelInfo(AbstractMDXNode, Set, IHierarchy)

	/**
	 * Known size only when exactly one non-measure hierarchy with exactly one level is projected:
	 * then the result is one member of that level; otherwise unknown.
	 */
	public MDXOOMInfo computeOOM(MDXOOMContext context) {
		MDXLevelInfo lvlInfo = getLevelInfo();
		if (lvlInfo.getHierarchyInfo().getNumberOfNonMeasureHierarchiesProjected() == 1 && 
				lvlInfo.getNumProjectedLevels(lvlInfo.getHierarchyInfo().getProjectedHierarchy(0))==1)
		{
			return MDXOOMInfo.oneMemberFromLevel(lvlInfo.getProjectedLevels(lvlInfo.getHierarchyInfo().getProjectedHierarchy(0)).get(0));
		}
		else
			return MDXOOMInfo.unkownOOM();
	} // computeOOM()
}
