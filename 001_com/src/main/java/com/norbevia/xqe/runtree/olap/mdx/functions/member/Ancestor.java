/*
 * Evaluates the MDX Ancestor function. For each pairing of a member with either a target level or
 * a step count, it climbs the member's parents and stores the result in an output Block. execute
 * casts the member argument to IMember and converts a scalar distance argument to int. A
 * BlockIterator then feeds paired values from both argument blocks into the private ancestor
 * method. When no ancestor can be found, for example with a negative count or a target level
 * deeper than the member, the result is a NullMember tied to the starting member.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.member;

import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.BlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Caster;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NullObject;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MemberOperations;
import com.norbevia.xqe.runtree.olap.mdx.metadata.NullMember;

public class Ancestor implements Function {

	private static final String ANCESTOR_FUNCTION_NAME = "Ancestor";

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getSubjectType()
	 */
	public Class<?> getSubjectType() {
		// A null subject type, unlike Lead's IMember, so the member arrives as parameter 0 and not
		// as a dot-notation subject.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getArguments()
	 */
	public Class<?>[][] getArguments() {
		// Two accepted signatures: a member with a target level, or a member with a numeric
		// distance.
		return new Class[][] { { IMember.class, Level.class },{ IMember.class, Double.class } };
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getMaxNumberOfArguments()
	 */
	public int getMaxNumberOfArguments() {
		return Integer.MAX_VALUE;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getReturnType()
	 */
	public Class<?> getReturnType() {
		return Level.class;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getName()
	 */
	public String getName() {
		return ANCESTOR_FUNCTION_NAME;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#execute(java.lang.Object, com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher)
	 */
	public Object execute(Object subject, ParameterFetcher parameterFetcher) throws InterpreterException {

		InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();

		Block memberParamB = (Block) parameterFetcher.getParameter(0);
		// The cast makes every element the loop reads usable as an IMember, including NullMember
		// entries.
		memberParamB = Caster.cast(memberParamB, IMember.class, interpreterContext);

		Block distanceParamB = (Block) parameterFetcher.getParameter(1);
		// Only the first element decides whether the block is cast to int, and a Level block
		// passes through unchanged. For example, Ancestor(m, 2.0) arrives as a Double and becomes
		// Integer 2 before the loop.
		Object firstObj = distanceParamB.first();

		// have to cast incoming values and nulls back to int
		if (firstObj instanceof Integer
		|| firstObj instanceof Double
		|| firstObj instanceof Boolean
		|| firstObj instanceof String
		|| firstObj instanceof NullObject
		|| firstObj instanceof Value) {
			distanceParamB = Caster.castToInt(distanceParamB, interpreterContext);
		}

		Block[] wrkBlocks = new Block[] {memberParamB, distanceParamB };
		// The output block is built over both inputs so that block.add(blockIter, ...) can place
		// each result at the position of the current argument combination.
		Block block = new Block(interpreterContext, wrkBlocks);

		BlockIterator blockIter = new BlockIterator(wrkBlocks);
		while (blockIter.hasNext()) {
			Object[] blockObj = (Object[]) blockIter.next();

			IMember ancestorMember = ancestor(blockObj[0], blockObj[1], interpreterContext);
			block.add(blockIter, ancestorMember);

		} // end while

		return block;
	}

	private IMember ancestor(
		Object memberParam,
		Object distanceParam,
		InterpreterContext interpreterContext
	) throws InterpreterException {

		// check for NullMember
		IMember member = (IMember) memberParam;
		// A NullMember input is returned as is, before any calculated-member resolution.
		if (member instanceof NullMember) {
			return member;
		}

		member = (IMember) MemberOperations.getOriginalCalculatedMember(member);

		// check for default value (null)
		if (distanceParam == null) {
			// turn it into an Integer zero
			distanceParam = 0;
		}

		IMember ancestor = member;

		if (distanceParam instanceof Level) {

			Level ancestorLevel = (Level) distanceParam;
			if (ancestorLevel.getHierarchy() != member.getHierarchy()) {
				throw new InterpreterException(
					"X01432",
					new String[] { ancestorLevel.getHierarchy().toString(), member.getHierarchy().toString()});
			}

			int levelIndex = ancestorLevel.getIndex();
			// A smaller level index is higher up. If the member already sits above the target
			// level, no ancestor exists: a member at index 1 with a target level at index 3 yields
			// NullMember.
			if (ancestor.getLevel().getIndex() < levelIndex) {
				ancestor = null;
			}
			// The loop climbs one parent at a time while the current member is deeper than the
			// target level. A step that lands above the target level without hitting it gives up
			// with null.
			while (
				ancestor != null
				&& !(ancestor instanceof NullMember)
				&& ancestor.getLevel().getIndex() > levelIndex
			) {
				ancestor = MemberOperations.getParentOp(ancestor.getParent(), false, interpreterContext);
				if (ancestor.getLevel().getIndex() < levelIndex) {
					ancestor = null;
				}
			}

		} else if (distanceParam instanceof Integer) {

			int distance = ((Integer) distanceParam).intValue();
			// The loop climbs at most distance parents and stops early at null or a NullMember.
			// For distance 2, it goes member, then parent, then grandparent.
			if (distance >= 0) {
				while (distance > 0 && ancestor != null && !(ancestor instanceof NullMember) ) {
					ancestor = MemberOperations.getParentOp(ancestor.getParent(), false, interpreterContext);
					distance--;
				}
			} else {
				ancestor = null;
			}

		} else if (distanceParam instanceof Value) {

			// A null Value counts as distance 0, so the member itself is returned.
			int distance = 0;
			Value v = (Value) distanceParam;
			if( !v.isNull()) {
				distance = ((Value) distanceParam).getInteger();
			}
			if (distance >= 0) {
				while (distance > 0 && ancestor != null && !(ancestor instanceof NullMember)) {
					ancestor = MemberOperations.getParentOp(ancestor.getParent(), false, interpreterContext);
					distance--;
				}
			} else {
				ancestor = null;
			}


		} else {

			// Any other argument type is rejected with X01434, and the message lists the accepted
			// types.
			throw new InterpreterException(
			"X01434",
			new String[] { distanceParam.toString(), "Level, Double" } );
		}

		// A missing result, or an extended calculated member with a formula, is replaced by a
		// NullMember of the resolved starting member.
		if (ancestor == null || ancestor.isExtendedCalculatedMemberWithFormula()) {
			ancestor = NullMember.getNullMember(member);
		}

		return ancestor;
	}
}
