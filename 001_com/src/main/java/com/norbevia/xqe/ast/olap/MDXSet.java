/*
 * Models an MDX set literal whose children are members, tuples or nested sets, and renders it
 * either as a brace list or, when the mdxUnionAll property is set, as a UNION(..., ALL) call. Its
 * analysis methods (hierarchy and level info, emptiness, duplicates, calculated members, tuple
 * counts, OOM) fold one result over the children in order, recursing into nested sets. Most of
 * them call throwOnInvalidChildCategories before reading any child. Two Boolean flags,
 * doNotOptimize and mdxUnionAll, live in the node's property map rather than in fields.
 */
package com.norbevia.xqe.ast.olap;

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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Every child index accepts the same three categories (member, set, tuple).
 * getMinimumNumberChildren allows zero children, but isValidPlannedQuery still rejects an empty
 * set.
 */
public final class MDXSet extends AbstractMDXSetOperator {
	@Override
	public int getType() {
		return OLAPNodeTypeEnum.MDX_SET;
	}

	@Override
	public boolean isOfCategory(int category) {
		// Only MDX_SET is answered here; wider categories such as ABSTRACT_MDX_SET are left to the
		// superclass.
		if (category == OLAPNodeTypeEnum.MDX_SET) {
			return true;
		} else {
			return super.isOfCategory(category);
		}
	}

	@Override
	public void writeFormattedText(StringBuilder buffer) {
		IXQEQueryNode[] children = getChildren();
		int end = children.length;

		// Without union-all, children a, b, c render as "{a, b, c}". With union-all and two
		// children the text is "UNION({a}, {b}, ALL)". With three or more, the first child stands
		// alone and the rest form one list: a, b, c gives "UNION({a}, {b, c}, ALL)".
		if (!isMdxUnionAll()) { 

			writeFormattedText(buffer, 0, end);

		} else {
			
			buffer.append("UNION");
			buffer.append("(");

			
			// This is the same count as end, so the two-argument branch applies only when there
			// are exactly two children.
			if(this.getChildren().length==2){
				
				boolean isFirst = true;
				for (IXQEQueryNode child : children) {
					if (isFirst) {
						isFirst = false;
					} else {
						buffer.append(", ");
					}
					
					// Member and tuple children get braces so that each UNION argument is a set;
					// set children are already set expressions and write their own text.
					if (!child.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)) 
						buffer.append("{");
						
					child.writeFormattedText(buffer);
					
					if (!child.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET))
					    buffer.append("}");
				}
				buffer.append(", ");
				buffer.append("ALL");
				buffer.append(")");
			}
			else
			{
				
					// With a single child, the helper is called on the empty range 1..1 and emits
					// "{}", so the output is "UNION({a}, {}, ALL)".
					if (!children[0].isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)) 
						buffer.append("{");
						
					children[0].writeFormattedText(buffer);
					
					if (!children[0].isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET))
					    buffer.append("}");
				
					buffer.append(", ");
					
					writeFormattedText(buffer, 1, end);
					
					buffer.append(", ");
					buffer.append("ALL");
					buffer.append(")");
		    }
		}

	}

	
	/**
	 * Writes the children in the half-open range [first, last) as a comma-separated list inside
	 * braces; an empty range yields "{}".
	 */
	private void writeFormattedText(StringBuilder buffer, int first, int last) {
		IXQEQueryNode[] children = getChildren();
	 
		buffer.append("{");

		boolean isFirst = true;
		for (int i = first; i < last; i++) {
			IXQEQueryNode child = children[i];

			if (isFirst) {
				isFirst = false;
			} else {
				buffer.append(", ");
			}
			child.writeFormattedText(buffer);
		}
	
		buffer.append("}");
	}

	@Override
	public void dumpFormattedXMLQuery(XQETrace trace) {
		// Emits an apply element holding an empty set element that names the operator. The
		// children are dumped inside apply, and the final endElement closes apply.
		trace.beginElement("apply", -1);
		trace.beginElement("set", -1);
		trace.endElement();

		Iterator<IXQEQueryNode> childIterator = getChildrenIterator();
		while (childIterator.hasNext()) {
			IXQEQueryNode current = childIterator.next();
			current.dumpFormattedXMLQuery(trace);
		}
		
		trace.endElement();
	}

	
	
	
	@Override
	public int isValidPlannedQuery() {
		// An empty set is reported as invalid with -1 before the superclass checks run.
		if (getNumberChildren() == 0)
			return -1;
		else
			return super.isValidPlannedQuery();
	}

	@Override
	public int[] getRequiredCategoriesForChildAtIndex(int index) {
		int[] categories = { OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER, OLAPNodeTypeEnum.ABSTRACT_MDX_SET, OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE };
		return categories;
	}

	/**
	 * Keeps the first child's hierarchy info. A child projecting no hierarchies is ignored.
	 * Accumulated info with zero projected hierarchies is replaced by the next child's info. Two
	 * non-empty infos must compare equal, or PLN_InvalidHierarchies is thrown. When there are no
	 * children, a new empty MDXHierInfo is returned.
	 */
	@Override
	public MDXHierInfo getHierarchyInfo() {
		throwOnInvalidChildCategories();

		MDXHierInfo hierInfo = null;
		IHierarchy previousHierarchy = null; 

		for (IXQEQueryNode child : getChildren()) {
			if (child.getType() == OLAPNodeTypeEnum.MDX_BASE_MEMBER) {
				IHierarchy hierarchy = ((BaseMember) child).getHierarchy();
				// Only base members update previousHierarchy, so only runs of base members on one
				// hierarchy are skipped. For H, H, K, H the second member is skipped and the
				// fourth is checked again. A null hierarchy is never skipped.
				if (hierarchy != null && hierarchy.equals(previousHierarchy)) {
					continue;
				}
				
				previousHierarchy = hierarchy;
			}

			MDXHierInfo opInfo = ((AbstractMDXNode) child).getHierarchyInfo();
			if (hierInfo == null) {
				hierInfo = opInfo;
			} else {
				// This replacement means an empty nested set at the front does not fix the result;
				// the first child that projects hierarchies takes its place.
				if (hierInfo.getNumProjectedHierarchies() == 0) {
					hierInfo = opInfo;
				} else if (opInfo.getNumProjectedHierarchies() > 0) {
					if (!hierInfo.compareProjectedHierarchies(opInfo)) {
						throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidHierarchies);
					}
				}
			}
		}

		if (hierInfo != null) {
			return hierInfo;
		} else {
			return new MDXHierInfo();
		}
	}

	/**
	 * Uses the same adjacent-duplicate skip as getHierarchyInfo, but keyed on level. Compatible
	 * child infos are merged into the first one kept through unionProjectedHierarchies. A set with
	 * no children throws, because it reaches the end with noHierarchies false and no info. A set
	 * whose children all project nothing for the given hierarchy returns an empty MDXLevelInfo.
	 */
	@Override
	protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy) {
		throwOnInvalidChildCategories();

		MDXLevelInfo exprLevelInfo = null;
		Iterator<IXQEQueryNode> it = getChildrenIterator();
		boolean noHierarchies = false;
		ILevel previousLevel = null;
		while (it.hasNext()) {
			AbstractMDXNode childNode = (AbstractMDXNode) it.next();
			if (childNode.getType() == OLAPNodeTypeEnum.MDX_BASE_MEMBER) {
				ILevel level = ((BaseMember) childNode).getLevel();
				if (level != null && level.equals(previousLevel)) {
					continue; 
				}
				previousLevel = level;
			}

			MDXLevelInfo opInfo = childNode.getLevelInfo(hierarchy);

			// The outcome depends on order. For children [A, empty], A's info is returned because
			// the empty child is skipped after A is kept. For [empty, A], the flag is already set
			// when A arrives, so PLN_InvalidHierarchies is thrown.
			if (hierarchy != null && opInfo.getHierarchyInfo().getNumProjectedHierarchies() == 0) {
				noHierarchies = true;
				continue;
			}

			if (noHierarchies) {
				throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidHierarchies);
			}

			if (exprLevelInfo == null) {
				exprLevelInfo = opInfo;
			} else {
				if (exprLevelInfo.getHierarchyInfo().compareProjectedHierarchies(opInfo.getHierarchyInfo())) {
					exprLevelInfo.unionProjectedHierarchies(opInfo);
				} else {
					throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidHierarchies);
				}
			}
		}

		if (noHierarchies && exprLevelInfo == null) {
			return new MDXLevelInfo();
		} else {
			if (exprLevelInfo == null) {
				throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidHierarchies);
			}

			return exprLevelInfo;
		}
	}

	@Override
	public int getMinimumNumberChildren() {
		return 0;
	}
	
	
	/**
	 * Returns true only if every child is a base member and all external names are distinct by
	 * compareTo. The loop stops at the first non-member or repeated name; for names a, b, a it
	 * returns false on the third child.
	 */
	public boolean isListOfNonDuplicatedBaseMembers(){

		boolean status=true;
		List<String> retreivedMembers =new ArrayList<String>();
		String baseMemberName=null;
		int idx=0;
		boolean found=false;
		
		while(idx<this.getNumberChildren() && status==true) {
		
			if(this.getChild(idx).getType()==OLAPNodeTypeEnum.MDX_BASE_MEMBER) {
				baseMemberName=((BaseMember)(this.getChild(idx))).getExternalName();
				found=false;
				
				for(int idxName=0;idxName<retreivedMembers.size();idxName++) {
					if(baseMemberName.compareTo(retreivedMembers.get(idxName))==0) {
						found=true;
						break;
					}						
				}
				
				if(found==true) {
					status=false;
				} else {
					retreivedMembers.add(baseMemberName);		
				}
			}
			else {
				status=false;
			}
			
			idx=idx+1;
		}
		
		// idx stays 0 only when there are no children, because otherwise the loop body runs at
		// least once; an empty set therefore gives false.
		if(idx==0)
			status=false;
		
		return status;
	}

	/**
	 * Returns true only for a non-empty set in which every child has exactly the MDX_BASE_MEMBER
	 * type.
	 */
	public boolean isListOfBaseMembers() {
		if (getNumberChildren() == 0) {
			return false;
		}

		int numberChildren = getNumberChildren();
		for (int i = 0; i < numberChildren; i++) {
			if (getChild(i).getType() != OLAPNodeTypeEnum.MDX_BASE_MEMBER) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Any node in the member category qualifies, not only base members; an empty set gives false.
	 */
	public boolean isListOfAbstractMembers() {
		if (getNumberChildren() == 0) {
			return false;
		}

		int numberChildren = getNumberChildren();
		for (int i = 0; i < numberChildren; i++) {
			if (!getChild(i).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER)) {
				return false;
			}
		}

		return true;
	}

	public boolean isSingleTuple() {
		// Exactly one child, and that child must be a tuple; a single member or nested set gives
		// false.
		return (getNumberChildren() == 1 && getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE));
	}

	@Override
	public boolean projectsCalculatedMember() {
		throwOnInvalidChildCategories();

		int numberChildren = getNumberChildren();
		for (int i = 0; i < numberChildren; i++) {
			IXQEQueryNode child = getChild(i);
			if (child.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER) && ((AbstractMDXMember) child).isCalculatedMember()) {
				return true;
			} else if (child.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE) && ((AbstractMDXTuple) child).containsCalculatedMember()) {
				return true;
			} else if (child.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET) && ((AbstractMDXSet) child).projectsCalculatedMember()) {
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean projectsNonCalculatedMember() {
		throwOnInvalidChildCategories();

		int numberChildren = getNumberChildren();
		for (int i = 0; i < numberChildren; i++) {
			IXQEQueryNode child = getChild(i);
			if (child.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER) && !((AbstractMDXMember) child).isCalculatedMember()) {
				return true;
			} else if (child.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE) && ((AbstractMDXTuple) child).containsNonCalculatedMember()) {
				return true;
			} else if (child.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET) && ((AbstractMDXSet) child).projectsNonCalculatedMember()) {
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean projectsOnlyAscendantsOrDescendantsOfCurrentMember(boolean ignoreCalculatedMembers) {
		throwOnInvalidChildCategories();

		Iterator<IXQEQueryNode> it = getChildrenIterator();
		while (it.hasNext()) {
			IXQEQueryNode child = it.next();

			if (child.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)) {
				if (!((AbstractMDXSet) child).projectsOnlyAscendantsOrDescendantsOfCurrentMember(true)) {
					return false;
				}
			} else if (child.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE)) {
				if (!((AbstractMDXTuple) child)
					.projectsOnlyAscendantsOrDescendantsOfCurrentMember(ignoreCalculatedMembers)) {
					return false;
				}
			} else {
				if (!ignoreCalculatedMembers || !((AbstractMDXMember) child).isCalculatedMember()) {
					if (!((AbstractMDXMember) child).isAscendantOrDescendantOfCurrentMember()) {
						return false;
					}
				}
			}
		}

		return true;
	}

	@Override
	public boolean couldResolveToEmptySet(boolean ignoreTags, boolean ignoreRaggedUnbalanced, boolean ignoreNonEmpty) {
		throwOnInvalidChildCategories();

		Iterator<IXQEQueryNode> it = getChildrenIterator();
		while (it.hasNext()) {
			IXQEQueryNode child = it.next();

			if (child.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)) {
				if (!((AbstractMDXSet) child).couldResolveToEmptySet(true, ignoreRaggedUnbalanced, true)) {
					return couldResolveToEmptySetForProvider(ignoreNonEmpty);
				}
			} else if (child.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE)) {
				// With ignoreTags, a tuple that has a tag calculated-member reference among its
				// direct children is skipped, as if it could be empty.
				if (ignoreTags && child.getType() == OLAPNodeTypeEnum.MDX_TUPLE) {
					boolean tupleProjectsTag = false;

					for (int i = 0; i < child.getNumberChildren(); i++) {
						if (child.getChild(i).getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE && ((MDXCalculatedMemberReference)
								child.getChild(i)).isTag()) {
							tupleProjectsTag = true;
							break;
						}
					}

					if (tupleProjectsTag)
						continue;
				}

				if (!((AbstractMDXTuple) child).couldResolveToEmptyTuple()) {
					return couldResolveToEmptySetForProvider(ignoreNonEmpty);
				}
			} else {
				// A member is checked unless ignoreTags is on and it is a tag reference. The
				// short-circuit order makes sure the cast to MDXCalculatedMemberReference runs
				// only for nodes of that type.
				if (!ignoreTags || (child.getType() != OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE) || (
						!((MDXCalculatedMemberReference) child).isTag())) {
					if (!((AbstractMDXMember) child).couldResolveToEmptyMember()) {
						return couldResolveToEmptySetForProvider(ignoreNonEmpty);
					}
				}
			}
		}

		return true;
	}

	public boolean containsMemberOrTupleExpression() {
		int count = getNumberChildren();
		for(int i = 0; i < count; i++)
		{
			// Returns true as soon as any child is not a set, meaning it is a member or a tuple.
			if(!getChild(i).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET))
				return true;
		}
		
		return false;
	}
	
	public boolean containsSetExpression()
	{
		int numberChildren = getNumberChildren();
		for (int i = 0; i < numberChildren; i++) {
			if (getChild(i).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)) {
				return true;
			} 
		}
		
		return false;
	}
	
	@Override
	public boolean isHierarchized() {
		throwOnInvalidChildCategories();

		// Being hierarchized is treated as the same thing as projecting at most one tuple.
		return projectsAtMostOneTuple();
	}

	@Override
	public boolean projectsAtMostOneTuple() {
		throwOnInvalidChildCategories();

		// An empty set, including one made only of empty nested sets, gives true. A single member
		// or tuple gives true, and a single nested set is asked recursively. Two or more children
		// give false unless the set is empty overall.
		if (isEmpty())
			return true;
		else if (getNumberChildren() == 1) {
			if (getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)) {
				return ((AbstractMDXSet) getChild(0)).projectsAtMostOneTuple();
			} else {
				return true;
			}
		} else
			return false;
	}

	@Override
	public boolean projectsDuplicates() {
		throwOnInvalidChildCategories();

		
		
		// A list of distinct base members is answered false without computing any level info.
		if(this.isListOfNonDuplicatedBaseMembers()) {
			return false;
		}	
		
		Iterator<IXQEQueryNode> it = getChildrenIterator();
		// Levels from earlier children build up here. A child whose levels overlap those already
		// seen, or a nested set that projects duplicates itself, makes the answer true at once.
		MDXLevelInfo levelInfo = new MDXLevelInfo();
		while (it.hasNext()) {
			AbstractMDXNode node = (AbstractMDXNode) it.next();

			if (node.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET) && ((AbstractMDXSet) node).projectsDuplicates()) {
				return true;
			} else {
				MDXLevelInfo childLevelInfo = node.getLevelInfo();
				if (levelInfo.projectedLevelsOverlap(childLevelInfo)) {
					return true;
				}
				levelInfo.unionProjectedHierarchies(childLevelInfo);
			}
		}

		return false;
	}

	@Override
	public boolean isEmpty() {
		throwOnInvalidChildCategories();

		Iterator<IXQEQueryNode> it = getChildrenIterator();
		while (it.hasNext()) {
			AbstractMDXNode child = (AbstractMDXNode) it.next();
			// Any member or tuple child, or any non-empty nested set, makes the set non-empty; a
			// set with no children counts as empty.
			if (!child.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET) || !((AbstractMDXSet) child).isEmpty()) {
				return false;
			}
		}

		return true;
	}

	@Override
	public boolean projectsOnlyExplicitMembers(IHierarchy hierarchy) {
		throwOnInvalidChildCategories();

		boolean result = true;
		int numberChildren = getNumberChildren();
		for (int i = 0; i < numberChildren; i++) {
			// All children must satisfy the check; the loop stops at the first failure, and an
			// empty set gives true.
			if (!((AbstractMDXNode) getChild(i)).projectsOnlyExplicitMembers(hierarchy)) {
				result = false;
				break;
			}
		}

		return result;
	}
	
	@Override
	public boolean projectsOnlyCalculatedMembers(IHierarchy hierarchy)
	{
		throwOnInvalidChildCategories();

		boolean result = true;
		int numberChildren = getNumberChildren();
		for (int i = 0; i < numberChildren; i++) {
			if (!((AbstractMDXNode) getChild(i)).projectsOnlyCalculatedMembers(hierarchy)) {
				result = false;
				break;
			}
		}

		return result;
	}
	
	@Override
	public boolean isRaggedUnbalancedCompensationApplicable()
	{
		throwOnInvalidChildCategories();
		
		boolean isRaggedCompensationRequired = false;
		// Takes the first projected hierarchy of this whole set, and passes it to each child's
		// context-dependence check.
		IHierarchy hierarchy = this.getHierarchyInfo().getProjectedHierarchy(0);
		int [] memberFunTypes = {OLAPNodeTypeEnum.MDX_FIRSTLASTCHILD, OLAPNodeTypeEnum.MDX_COUSIN, OLAPNodeTypeEnum.MDX_ANCESTOR,
							     OLAPNodeTypeEnum.MDX_OPENINGCLOSINGPERIOD, OLAPNodeTypeEnum.MDX_PARALLELPERIOD, OLAPNodeTypeEnum.MDX_PARENT, OLAPNodeTypeEnum.MDX_RELATIVEMEMBER,
							     OLAPNodeTypeEnum.MDX_TUPLEITEM};
		int numberChildren = getNumberChildren();
		for(int i = 0; i < numberChildren; i++)
		{
			IXQEQueryNode child = getChild(i);
			if(child.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER))
			{
				AbstractMDXMember currChild = (AbstractMDXMember)child;
				// A CURRENTMEMBER child alone is enough for a true result. A member built by one
				// of the listed functions counts only if it has children, is not a value
				// expression, and is context dependent for that hierarchy.
				if(currChild.getType() == OLAPNodeTypeEnum.MDX_CURRENTMEMBER)
				{
					isRaggedCompensationRequired = true;
					break;
				}
				else if(currChild.isOfTypes(memberFunTypes))
				{
					int currNumberChildren = currChild.getNumberChildren();
					for(int j = 0; j < currNumberChildren; j++)
					{
						if(!child.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION) &&
						  ((AbstractMDXMember)child).isContextDependent(hierarchy, this))
						{
							isRaggedCompensationRequired = true;
							break;
						}
					}
				}
			}
			else if (child.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE))
			{
				if (!((AbstractMDXTuple) child).isContextDependent(hierarchy, this)) {
					isRaggedCompensationRequired = true;
					break;
				}
			}
			else if (!((AbstractMDXSet) child).isRaggedUnbalancedCompensationApplicable())
			{
				isRaggedCompensationRequired = true;
				break;
			}
		}
		
		return isRaggedCompensationRequired;
	}
	
	@Override
	public int getNumberOfProjectedTuples()
	{
		int numberOfTuples = 0;
	
		int numberChildren = getNumberChildren();
		for (int i = 0; i < numberChildren; i++) {
			IXQEQueryNode child = getChild(i);
			// Each member or tuple counts as one, and nested sets add their own counts. For
			// example, {a, (b, c), {d, e}} gives 1 + 1 + 2 = 4. A -1 from any nested set means the
			// count is unknown and is returned at once.
			if (child.isOfCategories(new int[]{OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER, OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE}))
			{
				++numberOfTuples;
			}
			else if (child.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET))
			{
				int childNumber = ((AbstractMDXSet)child).getNumberOfProjectedTuples();
				if (childNumber == -1)
				{
					return -1;
				}
				else
				{
					numberOfTuples += childNumber;
				}
			}
		}

		return numberOfTuples;
	}
	
	@Override
	public boolean isNotReplaceableWithHierarchize()
	{
		boolean status=false;
		
		// The loop stops at the first child that yields true. Current-member,
		// calculated-member-reference and TNODE tuple children leave the status unchanged.
		for(int i=0;i<getNumberChildren() && status==false;i++)
		{
			AbstractMDXNode mdxNode = (AbstractMDXNode)getChild(i);
			
			if (mdxNode.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET))
			{
				status =((AbstractMDXSet)mdxNode).isNotReplaceableWithHierarchize();
			}
			else if (mdxNode.isOfCategory(OLAPNodeTypeEnum.MDX_TUPLE))
			{
				status =((MDXTuple)mdxNode).isNotReplaceableWithHierarchize();
			}
			else
			if(mdxNode.isOfCategory (OLAPNodeTypeEnum.MDX_CURRENTMEMBER) 
					||mdxNode.isOfCategory (OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE)
					||mdxNode.isOfCategory(OLAPNodeTypeEnum.TNODE_ABSTRACT_MDX_TUPLE))				
			{
				//do nothing
			}			
			else
			{
				// Any other child counts as true when its first projected hierarchy is not in the
				// measures dimension, so a list of measures gives false.
				status =!mdxNode.getHierarchyInfo().getProjectedHierarchy(0).getDimension().isMeasuresDimension();
			}			
		}
		
		return status;
	}

	@Override
	public boolean areIntersectingProjDescendants(AbstractMDXNode node1, AbstractMDXNode node2) {

		// An empty set gives false before any category check or null check runs.
		if (getNumberChildren() == 0) {
			return false;
		}

		throwOnInvalidChildCategories();

		boolean result;

		if ((node1 == null) || (node2 == null)) {
			throwInternalError("node1 == null || node2 == null");
		}

		// Both nodes must be projected descendants. If they are the same node, that alone is
		// enough.
		result = isProjectedDescendant(node1) && isProjectedDescendant(node2);
		if (result && (node1 == node2)) {
			return true; // exit early
		}

		if (result) {
			result = false;
			// Looks for one child that holds both nodes: a tuple in which getPositionOfChild finds
			// each node, or a nested set that answers true recursively. Member children never
			// qualify, and the loop ends at the first match.
			for (int i = 0; i < this.getChildren().length && !result; i++) {
				if (this.getChild(i).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER)) {
					result = false;
				} else if (this.getChild(i).isOfCategory(OLAPNodeTypeEnum.MDX_TUPLE)) {
					result =
							(((AbstractMDXTuple) this.getChild(i)).getPositionOfChild(node1) != -1
									&& ((AbstractMDXTuple) this.getChild(i)).getPositionOfChild(node2) != -1);
				} else {
					result =
							((AbstractMDXSet) this.getChild(i))
									.areIntersectingProjDescendants(node1, node2);
				}
			}
		}

		return result;
	}
	
	@Override
	public boolean onlyProjectsLevelsFromDifferentHierarchies()
	{
		throwOnInvalidChildCategories();
		
		boolean result = true;
		int numberChildren = getNumberChildren();
		for (int i = 0; i < numberChildren; i++) {
			// Every child must project only levels from different hierarchies; an empty set gives
			// true.
			if (!((AbstractMDXNode) getChild(i)).onlyProjectsLevelsFromDifferentHierarchies()) {
				result = false;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Property-map key for the flag read and written by the two methods below.
	 */
	public static final String PROP_STRING_DO_NOT_OPTIMIZE = "doNotOptimize";

	public boolean doNotOptimizeMDXSetWithinMDXSet() {
		// The getter is true only when Boolean.TRUE is stored; a missing property reads as false.
		Boolean propertyValue = (Boolean) getPropertyValue(PROP_STRING_DO_NOT_OPTIMIZE);
		if (propertyValue == null) {
			return false;
		}

		return propertyValue.equals(Boolean.TRUE);
	}

	public void setDoNotOptimizeMDXSetWithinMDXSet(boolean propertyValue) {

		// Passing false stores nothing, so a TRUE stored earlier is kept. setMdxUnionAll works
		// differently and removes its property.
		if (propertyValue) {
			setPropertyValue(PROP_STRING_DO_NOT_OPTIMIZE, Boolean.TRUE);
		}
	}

	@Override
	protected void appendProjectedCalculatedMembers(List<MDXCalculatedMemberReference> calcMembers) {
		// Collects calculated-member references in depth-first child order, recursing into nested
		// sets. References inside tuples or other member expressions are not collected, and
		// repeated references are appended each time they are found.
		for (IXQEQueryNode child : getChildren()) {
			if (child.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)) {
				((AbstractMDXSet) child).appendProjectedCalculatedMembers(calcMembers);
			}
			else if (child.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE) {
				calcMembers.add((MDXCalculatedMemberReference) child);
			}
		}
	}

    
    
    /**
     * Property-map key for the union-all flag; when it is set, writeFormattedText switches to the
     * UNION(..., ALL) form.
     */
    public static final String PROP_STRING_MDX_UNION_ALL = "mdxUnionAll";

    public boolean isMdxUnionAll()
    {
        Boolean propertyValue = (Boolean) getPropertyValue(PROP_STRING_MDX_UNION_ALL);
        if (propertyValue == null) 
        {
            return false;
        }

        return propertyValue.equals(Boolean.TRUE);
    }

    public void setMdxUnionAll(boolean mdxUnionAll)
    {	
        // Removing the property, rather than storing FALSE, makes isMdxUnionAll fall back to its
        // missing-property default.
        if (!mdxUnionAll)
        {
            removeProperty(PROP_STRING_MDX_UNION_ALL);	
        }
        else
        {
            setPropertyValue(PROP_STRING_MDX_UNION_ALL, Boolean.TRUE);
        }
    }
	
  @Override
  public MDXOOMInfo computeOOM(MDXOOMContext context) {
    
    // Starts from MDXOOMInfo.unkownOOM() and folds each child in the ABSTRACT_MDX_NODE category
    // into it with unionSet, in child order. A set with no such children returns the starting
    // value.
    MDXOOMInfo ret = MDXOOMInfo.unkownOOM();
    IXQEQueryNode[] children = getChildrenOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE);
    for (IXQEQueryNode c : children) {
      MDXOOMInfo r = ((AbstractMDXNode) c).computeOOM(context);
      ret = MDXOOMInfo.unionSet(ret, r);
    }
    return ret;
    
  }
   
}
