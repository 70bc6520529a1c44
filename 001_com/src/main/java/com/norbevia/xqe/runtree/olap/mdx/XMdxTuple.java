/*
 * Evaluates a parenthesised MDX expression in one of three modes, chosen by its keyword property:
 * a tuple, a member range, or a pass-through of child 0. The keyword comes from the captured XML
 * element or from the parser node. For a tuple, each child is executed into a Block, and results
 * that are neither members nor tuples are cast to members. A BlockIterator then walks every
 * combination of child values, and each combination becomes one Tuple in the result Block. For a
 * range, each pair of endpoint members yields a Set of single-member tuples, filtered by the
 * cube's security manager when there is one. On DMR cubes, an endpoint that resolved to a
 * NullMember is instead located level by level from the values in its composite child.
 */
package com.norbevia.xqe.runtree.olap.mdx;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.mdx.parser.ASTTuple;
import com.norbevia.xqe.ast.mdx.parser.MDXQueryNode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.data.values.CubicsValue;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRLevel;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.IDMRMember;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.BlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Caster;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Member;
import com.norbevia.xqe.runtree.olap.mdx.metadata.NullMember;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.IOrderedMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.dom4j.Element;

public class XMdxTuple extends XMdxNode {

	private static final long serialVersionUID = 1L;

	/**
	 * Serves both as the XML attribute name read in capture and as the property key that holds the
	 * keyword.
	 */
	private static final String ATTRIBUTE_KEYWORD = "keyword";

	private static final String KEYWORD_VALUE_TUPLE = "Tuple";

	private static final String KEYWORD_VALUE_MEMBERRANGE = "MemberRange";
	
	protected static final String STRING_TUPLECONTEXT = "tupleElement";


	@Override
	public int getType() {
		return XNodeTypeEnum.XMDXTUPLE;
	}

	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {
		super.capture(env, inputNode);
		// The keyword is stored only when the attribute is present; without it, executeImpl takes
		// the pass-through branch and returns child 0's Block unchanged.
		String keyword = inputNode.attributeValue(ATTRIBUTE_KEYWORD);
		if (keyword != null) {
			setPropertyValue(ATTRIBUTE_KEYWORD, keyword);
		}
	}

	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		super.dumpExtraInfo(trace, includeRuntimeSpecifics);
		if (getPropertyValue(ATTRIBUTE_KEYWORD) != null)
			dumpProperty(trace, ATTRIBUTE_KEYWORD);

	}

	@Override
	public void setParserNode(MDXQueryNode node) {
		super.setParserNode(node);
		ASTTuple tuple = (ASTTuple) node;
		String keyword = tuple.getKeyword();
		if (keyword != null) {
			setPropertyValue(ATTRIBUTE_KEYWORD, keyword);
		}
	}

	@Override
	protected IValue executeImpl(XDataContext context) {
		Object result = null;

		try {
			if (isMemberTuple()) {
				result = processTuple(context);
			} else if (isMemberRange()) {
				result = processMemberRange(context);
			} else {
				// this is just pass through returning the contents of the
				// parenthesis
				Block block = (Block) executeXMdxChildNode(0, context);
				result = block;

			}
		} catch (InterpreterException e) {
			throw new MDXEngineException(e);
		}
		return new CubicsValue(result);
	}

	/**
	 * Builds a Block whose entries are Tuples, one for each combination of the child blocks'
	 * values, flattening nested tuples into a single member list.
	 */
	private Object processTuple(XDataContext context)
			throws InterpreterException {
		InterpreterContext interpreterContext = context
				.getInterpreterContext();
		Block retBlock;
		BlockIterator blockIter;

		int childCount = getNumberChildren();

		String keyword = getKeyword();

		ICube cube = interpreterContext.getCube();
		boolean isTMRCube = cube != null
				&& cube.getType() == ICube.CubeTypeEnum.TMR;

		Block[] tupleMemBlock = new Block[childCount];
		for (int i = 0; i < childCount; i++) {
			XMdxNode mdxNode = (XMdxNode) getChild(i);
			// On TMR cubes this tuple's keyword is copied onto nested XMdxTuple children before
			// they execute, so a nested parenthesis is also evaluated as a tuple rather than
			// passed through.
			if (keyword != null && mdxNode != null
					&& mdxNode instanceof XMdxTuple && isTMRCube) {

				mdxNode.setPropertyValue(ATTRIBUTE_KEYWORD, keyword);
			}
			tupleMemBlock[i] = (Block) executeXMdxChildNode(i,
					context);
			
			// Only the first value of each child block decides whether the whole block is cast.
			Object blockObj = tupleMemBlock[i].first();
			// a set with one child is a valid tuple
			if (childCount == 1 && blockObj instanceof Set)
				return tupleMemBlock[i];
			if (!(blockObj instanceof IMember || blockObj instanceof ITuple)) {
				// Any other value type is cast to Member; if the cast fails, error X01461 reports
				// the value's class code.
				try {
					tupleMemBlock[i] = Caster.cast(tupleMemBlock[i],
							Member.class, interpreterContext);
				} catch (Exception e) {
					String classCode = getClassNameCode(blockObj.getClass().getSimpleName());
					throw new MDXEngineException("X01461", e,new String[] {classCode, "CMP_TYPETUPLE, CMP_TYPEMEMBER"});
				}
			}
		}

		// The iterator yields one Object[] per combination, with one entry per child block, and
		// retBlock.add stores each result at the iterator's current position.
		retBlock = new Block(interpreterContext, tupleMemBlock);
		blockIter = new BlockIterator(tupleMemBlock);

		while (blockIter.hasNext()) {
			Object[] blockObj = (Object[]) blockIter.next();

			ArrayList<IMember> tupleMems = new ArrayList<IMember>();
			// For example, a member A in child 0 and a tuple (B, C) in child 1 give Tuple (A, B,
			// C); null entries are skipped, so the tuple comes out shorter.
			for (int i = 0; i < tupleMemBlock.length; i++) {
				if (blockObj[i] instanceof IMember) {
					tupleMems.add((IMember) blockObj[i]);
				} else if (blockObj[i] instanceof ITuple) {
					ITuple tuple = (ITuple) blockObj[i];
					for (int j = 0; j < tuple.size(); j++)
						tupleMems.add(tuple.getMember(j));
				} else if (blockObj[i] != null) {
					String classCode = getClassNameCode(blockObj[i].getClass().getSimpleName());
					throw new MDXEngineException("X01461",new String[] {classCode, "CMP_TYPEMEMBER, CMP_TYPETUPLE"});
				}
			}
			Tuple t = new Tuple(tupleMems.toArray(new IMember[tupleMems.size()]),interpreterContext.getCube());
			retBlock.add(blockIter, t);
		}

		return retBlock;
	}

	/**
	 * Children 0 and 1 are the range endpoints; each combination of their values yields one Set in
	 * the returned Block.
	 */
	private Object processMemberRange(XDataContext context)
			throws InterpreterException {

		InterpreterContext interpreterContext = context
				.getInterpreterContext();

		Block b1 = (Block) executeXMdxChildNode(0, context);
		b1 = Caster.cast(b1, IMember.class, interpreterContext);

		Block b2 = (Block) executeXMdxChildNode(1, context);
		b2 = Caster.cast(b2, IMember.class, interpreterContext);

		Block[] childBlocks = { b1, b2 };
		Block retBlock = new Block(interpreterContext, childBlocks);
		BlockIterator blockIter = new BlockIterator(childBlocks);
		while (blockIter.hasNext()) {
			Object[] blockObj = (Object[]) blockIter.next();
			IMember member1 = (IMember) blockObj[0];
			IMember member2 = (IMember) blockObj[1];

			Level level = null;

			boolean member1MemberNotFound = false;
			boolean member2MemberNotFound = false;

			// An endpoint is invalid either when it is absent (null) or when its name did not
			// resolve (NullMember); the two cases are treated differently below.
			boolean member1Missing = (member1 == null);
			boolean member2Missing = (member2 == null);

			if (member1 instanceof NullMember) {
				member1MemberNotFound = true;
			}
			if (member2 instanceof NullMember) {
				member2MemberNotFound = true;
			}

			boolean member1Valid = !member1MemberNotFound && !member1Missing;
			boolean member2Valid = !member2MemberNotFound && !member2Missing;

			List<Tuple> setTuples = null;

			// On DMR cubes, an unresolved name goes to the filtered path, which rebuilds the
			// endpoint from the name values in its composite child.
			if (interpreterContext.getCube().isDMR()
					&& (member1MemberNotFound || member2MemberNotFound)) {
				setTuples = processFilteredMemberRange(member1, member2);
				
			} else if (member1Valid || member2Valid) {

				if (member1Valid) {
					level = (Level) member1.getLevel();
				} else if (member2Valid) {
					level = (Level) member2.getLevel();
				}
				// An invalid endpoint is replaced by an end of the level; for example, with 12
				// members and member2 missing, member2 becomes getMember(11).
				if (!member1Valid) {
					member1 = level.getMember(0);
				} else if (!member2Valid) {
					int idx = level.getMemberCount()-1;
					member2 = level.getMember(idx);
				}
				// Both endpoints given but on different levels raises X01430 with both level
				// names.
				if (member1Valid && member2Valid
						&& member1.getLevel() != member2.getLevel())
					throw new MDXEngineException("X01430",new String[] {member1.getLevel().getName(),member2.getLevel().getName()});
				IMember firstMember;
				IMember lastMember;
				// Endpoints are ordered by their index in the level, so member indices 7 and 3
				// still walk forward from 3 to 7.
				if (level.getMemberIndex(member1) <= level.getMemberIndex(member2)) {
					firstMember = member1;
					lastMember = member2;
				} else {
					firstMember = member2;
					lastMember = member1;
				}

				setTuples = new ArrayList<Tuple>();
				IMember memberInRange;
				// The walk follows getNextMember and compares by identity; if the chain ends
				// before lastMember, the range holds only the members walked.
				for (memberInRange = firstMember; memberInRange != null
						&& memberInRange != lastMember; memberInRange = ((IMemberCubics) memberInRange)
						.getNextMember()) {
					setTuples.add(new Tuple(memberInRange));
				}

				if (memberInRange == lastMember) {
					setTuples.add(new Tuple(lastMember));
				}
			}
			ISet memRangeSet = null;
			if (setTuples == null) {
				// if either member cannot be found use an empty set
				memRangeSet = new Set(new Tuple[0]);
			} else {

				memRangeSet = new Set(setTuples.toArray(new Tuple[0]));

				// Security filtering applies only to sets built from a range; the empty-set case
				// is not filtered. The first output set replaces the unfiltered one.
				if (interpreterContext.getCube() != null) {
					SecurityManagerInterface sec = ((Cube) interpreterContext
							.getCube()).getSecurityManager(interpreterContext.getProvider());
					if (sec != null) {

						Set[] input = { (Set) memRangeSet };
						ISet[] output = sec.applySecurity(input,
								interpreterContext);
						memRangeSet = output[0];
					}
				}

			}

			retBlock.add(blockIter, memRangeSet);

		}
		return retBlock;
	}

	/**
	 * Resolves a DMR range with at least one NullMember endpoint, returning the members of the
	 * target level from the start to the end match, both included.
	 */
	private List<Tuple> processFilteredMemberRange(IMember member1,
			IMember member2) {

		IHierarchy hierarchy = null;
		Level level = null;

		String[] startValues = null;
		String[] endValues = null;

		IMember startMember = null;
		IMember endMember = null;

		if (member1 != null) {
			if (member1 instanceof NullMember) {
				startValues = getMemberNameValuesFromComposite(0);
				hierarchy = member1.getHierarchy();
				// The number of name values picks the target level: three values select
				// hierarchy.getLevel(3), and value i is matched at level i+1.
				level = (Level) hierarchy.getLevel(startValues.length);
			} else {
				hierarchy = member1.getHierarchy();
				level = (Level) member1.getLevel();
				startMember = member1;
			}
		}

		if (member2 != null) {
			DMRLevel level2 = null;

			if (member2 instanceof NullMember) {
				endValues = getMemberNameValuesFromComposite(1);
				hierarchy = member2.getHierarchy();
				level2 = (DMRLevel) hierarchy.getLevel(endValues.length);
			} else {
				hierarchy = member2.getHierarchy();
				level2 = (DMRLevel) member2.getLevel();
				endMember = member2;
			}

			// With member1 null the level comes from member2; if both endpoints are present, their
			// level indices must agree or X01430 is raised.
			if (level == null) {
				// member1 is null
				level = level2;
			} else if (level.getIndex() != level2.getIndex()) {
				throw new MDXEngineException("X01430",new String[] {level.getName(), level2.getName()});
			}

		}

		List<Tuple> setTuples = new ArrayList<Tuple>();

		IMember startParentMember = null;
		IMember endParentMember = null;

		boolean startParentPartialMatch = false;
		boolean endParentPartialMatch = false;
		// Walks the levels from the top down to the target level, narrowing each endpoint under
		// the member matched for it at the level above.
		for (int i = 0; i < level.getIndex(); i++) {
			DMRLevel currentLevel = (DMRLevel) hierarchy.getLevel(i + 1);

			IDataType keyDataType = currentLevel.getBusinessKeyQueryItem()
					.getDataType();

			// The array keeps the ordered map's order, which findMemberInLevel relies on for both
			// its binary search and its scan of a parent's children.
			List<IMember> memberList = currentLevel.getMembersOrderedMap()
					.getList();
			IMember[] members = memberList.toArray(new IMember[memberList
					.size()]);
			currentLevel.getDataType();

			// if there is a startValue to filter the first member range
			// member
			if (startValues != null) {

				IMember match = null;
				// Once an ancestor was resolved by key search instead of by label, each lower
				// level takes the first child of that ancestor and ignores the remaining values.
				if (startParentPartialMatch) {
					match = ((IMemberCubics) startParentMember)
							.getChildrenOrderedMap().get(0);
				} else {

					// Only levels above the target are tried by label; the target level is always
					// matched by business key.
					if (i + 1 < level.getIndex()) {
						// find the member based on unique label
						match = getMemberInLevel(currentLevel, startParentMember, startValues[i]);
					}
					if (match == null){
						// The string is converted to the level's business key type, so matching
						// follows key order rather than text order.
						Value businessKey = (Value)keyDataType.createValue();
						businessKey.set(startValues[i]);
						match = findMemberInLevel(members, startParentMember, businessKey, true);
						if (i + 1 < level.getIndex() && match!=null)
							startParentPartialMatch = true;
					}
				}

				// Without a start match, the whole range is empty.
				if (match == null) {
					// if first start member is not found rest of members will
					// not be found
					return setTuples;
				}

				if (i + 1 == level.getIndex()) {
					startMember = match;

				} else {
					startParentMember = match;
				}
			}

			// if endValue string provided then filter the last member range
			// member
			if (endValues != null && (i == 0 || endParentMember != null)) {

				IMember match = null;
				if (endParentPartialMatch) {
					IOrderedMap<IMember> children = ((IMemberCubics) endParentMember)
							.getChildrenOrderedMap();
					// The end side mirrors the start side by taking the last child of a
					// key-matched ancestor.
					match = children.get(children.size() - 1);
				} else {

					if (i + 1 < level.getIndex()) {
						// find the member based on unique label
						match = getMemberInLevel(currentLevel, endParentMember, endValues[i]);
					}
					if (match == null) {
						Value businessKey = (Value)keyDataType.createValue();
						businessKey.set(endValues[i]);
						match = findMemberInLevel(members, endParentMember, businessKey, false);
						if (i + 1 < level.getIndex() && match!=null)
							endParentPartialMatch = true;
					}
				}

				if (match == null) {
					// if match not found no other members at this level will
					// be found
					return setTuples;
				}

				// if this is the leaf level
				if (i + 1 == level.getIndex()) {
					endMember = match;
				} else {

					endParentMember = match;

				}
			}

		}

		int idx = 0;
		List<IMember> members = level.getMembers();

		//if member range didn't start with a null member
		//look for it
		if (member1 != null) {
			for (;; idx++) {
				if (idx >= members.size()) {
					break;
				}
				IMember mme = members.get(idx);

				if (mme == startMember) {
					break;
				}
			}
		}
		
		// Adds members up to and including endMember; when endMember is null, every member to the
		// end of the level is added.
		for (; idx < members.size(); idx++) {
			IMember member = members.get(idx);
			setTuples.add(new Tuple(member));

			if (member == endMember) {
				break;
			}

		}
		return setTuples;
	}

	/**
	 * return non member name value elements
	 * 
	 * @param index index of the composite child
	 * @return the values of the composite's children after the first three
	 */
	String[] getMemberNameValuesFromComposite(int index) {
		// Each child from the fourth onward must be an XMdxElement; for example, a composite with
		// five children gives two values.
		List<String> values = new ArrayList<String>();

		IXQEQueryNode[] compositeChildren = getChild(index)
				.getChildren();

		// the first three children are skipped
		for (int i = 3; i < compositeChildren.length; i++) {
			IXQEQueryNode compositeChild = compositeChildren[i];
			XMdxElement element = (XMdxElement) compositeChild;
			values.add(element.getValue());
		}
		return values.toArray(new String[values.size()]);
	}
	
	/**
	 * Finds a member by label; when a parent is given, the match must be its child by identity,
	 * and members sharing the same label are searched for one that is.
	 */
	private IMember getMemberInLevel(Level level, IMember parentMember, String value) {
		IMember match = null;
		match = level.getMember(value);
		if (match == null)
			return null;
		
		if (parentMember == null)
			return match;
		
		if (match.getParent() == parentMember)
			return match;
		
		List<IMember> dupMatches = level.getMembersOrderedMap().getDuplicates(value);
		for (IMember dupMatch : dupMatches) {
			if (dupMatch.getParent() == parentMember)
				return dupMatch;
		}
		
		return null;
	}

	/**
	 * Returns the member whose business key equals the value; otherwise, for a start it returns
	 * the first member after the value, and for an end the last member before it.
	 */
	private IMember findMemberInLevel(IMember[] members, IMember parentMember, Value value, boolean start) {
		int idx = -1;
		MemberKeyComparator comparator = new MemberKeyComparator();
		if (parentMember != null) {
			boolean parentFound = false;

			// With a parent, only that parent's contiguous block of children is scanned, in key
			// order, and the scan stops at the first key greater than the value.
			for (idx = 0; idx < members.length; idx++) {
				boolean childOfParent = (members[idx].getParent() == parentMember);
				if (parentFound) {
					if (!childOfParent) {
						// Parent loop discovery found the parent's child bounds
						break;
					}
				} else if (childOfParent) {
					// Parent loop found first child of parent
					parentFound = true;
				}
			
				if (parentFound) {
					//check if match in member list
					int result =comparator.compare(members[idx], value);
					if (result == 0) {
						// Found exact match, return immediately
						return members[idx];
					} else if (result > 0) {
						// Past potential match, done looking
						break;
					}
				}
			}
			// An IllegalStateException is thrown when no member of the level has the given parent.
			if (!parentFound) {
				// Since we have a member in the previous level we
				// expect to always find a parent
				throw new IllegalStateException("Expected to find parent in level");
			}
		} else {
			// Find the position in the sorted list of members.
			idx = Arrays.binarySearch(members, value, comparator);
			if (idx >= 0) {
				return members[idx];
			}
			// A miss returns minus the insertion point minus one; for example, -4 gives insertion
			// point 3, so a start returns members[3] and an end returns members[2].
			idx = Math.abs(idx) - 1;
		}
		if (start) {
			if (idx < members.length) {
				// Didn't find an exact match. If we're starting, return
				// the first member past the start point. 
				return members[idx];
			}
		} else if (idx > 0) {
			// If we're ending, return the member before the end point.
			return members[idx-1];
		}

		// If we're starting or ending past the end of the level,
		// return null.
		return null;
	}
	
	/**
	 * Swaps any IDMRMember for its business key value before comparing, so a member can be
	 * compared with a bare key Value during binary search.
	 */
	private class MemberKeyComparator implements Comparator<IValue> {

		MemberKeyComparator() {

		}

		@Override
		public int compare(IValue v1, IValue v2) {

			if (v1 instanceof IDMRMember) {
				v1 = ((IDMRMember) v1).getBusinessKeyValue();
			}

			if (v2 instanceof IDMRMember) {
				v2 = ((IDMRMember) v2).getBusinessKeyValue();
			}

			int result = v1.compareTo(v2);
			return result;
		}
	}

	
	private String getKeyword() {
		return (String) getPropertyValue(ATTRIBUTE_KEYWORD);
	}

	/**
	 * The match ignores case, and a null keyword is neither a tuple nor a range.
	 */
	public boolean isMemberTuple() {
		return KEYWORD_VALUE_TUPLE.equalsIgnoreCase(getKeyword());
	}

	public boolean isMemberRange() {
		return KEYWORD_VALUE_MEMBERRANGE.equalsIgnoreCase(getKeyword());
	}

	@Override
	public String[] getSyntaxProperties() {
		return new String[] { ATTRIBUTE_KEYWORD };
	}

}
