/*
 * Evaluates the MDX Lead function, which is reachable only through dot-notation on a member. It
 * steps forward through next members, or backward through previous members when the count is
 * negative. execute requires one argument, casts the subject to IMember and the argument to int,
 * and pairs the two blocks through a BlockIterator. doExecute turns the count into a step count
 * and a direction, and lead performs the steps. Both doExecute and lead are public, so other code
 * can call them directly.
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
import com.norbevia.xqe.runtree.olap.mdx.metadata.MemberOperations;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.NullMember;

public class Lead implements Function {

	private static final String LEAD_FUNCTION_NAME = "Lead";

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getSubjectType()
	 */
	public Class<?> getSubjectType() {
		// The IMember subject type means the member comes from the left side of dot-notation, not
		// from the argument list.
		return IMember.class;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getArguments()
	 */
	public Class<?>[][] getArguments() {
		return new Class[][] { { Double.class } };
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
		return IMember.class;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getName()
	 */
	public String getName() {
		return LEAD_FUNCTION_NAME;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#execute(java.lang.Object, com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher)
	 */
	public Object execute(Object subject, ParameterFetcher parameterFetcher) throws InterpreterException {

		int paramCount = parameterFetcher.getParameterCount();
		// Exactly one argument, the count, is accepted.
		if ( paramCount != 1) {
			throw new InterpreterException("X01517", new String[] {"1", getName()});
		}

		InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();

		// lead function can be called from dot-notation only. Cast subject to IMember
		Block memberParamB = (Block) subject;
		memberParamB = Caster.cast(memberParamB, IMember.class, interpreterContext);

		Block indexParamB = (Block) parameterFetcher.getParameter(0);
		indexParamB.getValues(interpreterContext);
		indexParamB = Caster.castToInt(indexParamB, interpreterContext);

		Block[] wrkBlocks = new Block[] {memberParamB, indexParamB };
		Block block = new Block(interpreterContext, wrkBlocks);

		BlockIterator blockIter = new BlockIterator(wrkBlocks);
		while (blockIter.hasNext()) {
			Object[] blockObj = (Object[]) blockIter.next();

			IMember leadMember = doExecute((IMember)blockObj[0],blockObj[1], interpreterContext);
			block.add(blockIter, leadMember);

		} // end while

		return block;
	}

	/**
	 * Resolves the count and moves forward, or backward for a negative count.
	 *
	 * @param member
	 * @param count
	 * @param interpreterContext
	 * @return <code>IMember</code>
	 * @throws InterpreterException
	 */
	public IMember doExecute(
			 IMember member,
			 Object count,
			 InterpreterContext interpreterContext

	) throws InterpreterException {

		// A null Value, or any type other than Integer or Value, leaves the count at 0, so the
		// resolved member is returned unchanged.
		int cnt = 0;
		if (count instanceof Integer) {
			cnt = (Integer)count;
		} else if (count instanceof Value) {
			Value v = (Value) count;
			if (!v.isNull()) {
				cnt = v.getInteger();
			}
		}

		boolean lagged = false;
		// A negative count reverses direction. For example, -3 becomes three previous-member steps
		// with lagged set to true.
		if (cnt < 0) {
			lagged = true;
			cnt = -cnt;
		}

		return lead(member, cnt, lagged, interpreterContext);
	}

	public IMember lead(
		IMember member,
		int count,
		boolean lagged,
		InterpreterContext interpreterContext
	) throws InterpreterException {

		member = (IMember) MemberOperations.getOriginalCalculatedMember(member);

		// filler members are only navigated for extended calculated members
		boolean includeFillerMembers = false;
		// Filler members are navigated only when starting from an extended calculated member.
		if (member != null
		&& member.isExtendedCalculatedMember()) {
			includeFillerMembers = true;
		}

		IMember resultMember = member;

		// The loop stops early once it reaches null or a NullMember, so a NullMember produced by
		// the operations is returned as is.
		for (int j = 0; j < count && resultMember != null && !(resultMember instanceof NullMember); j++) {
			try {
				if (lagged) {
					resultMember = MemberOperations.getPreviousMemberOp(resultMember, includeFillerMembers, interpreterContext);
				} else {
					resultMember = MemberOperations.getNextMemberOp(resultMember, includeFillerMembers, interpreterContext);
				}
			} catch (MetadataException e) {
				// A metadata failure is rethrown as X01495, naming the function and the member
				// reached before the failing step.
				throw new InterpreterException("X01495", new String[] {getName(), resultMember.getName()}, e);
			}
		} // end for

		// Running off the end, where the result is null, becomes a NullMember of the resolved
		// starting member.
		if (resultMember == null && member != null) {
			resultMember = NullMember.getNullMember(member);
		}

		return resultMember;
	}
}
