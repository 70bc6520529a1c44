/*
 * Evaluates the MDX Cousin function for each pairing of a member with an ancestor member, and
 * delegates the actual lookup to MemberOperations.cousin. execute requires exactly two arguments
 * and casts both to IMember. It reads the data source's ragged-time-hierarchy capability once per
 * call, then iterates every argument combination through cousin. Before delegating, cousin screens
 * out calculated-member cases, rejects ragged or unbalanced hierarchies unless the flag is forced,
 * and fails on mismatched hierarchies.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.member;

import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.BlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Caster;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MemberOperations;
import com.norbevia.xqe.runtree.olap.mdx.metadata.NullMember;

public class Cousin implements Function {

	private static final String COUSIN_FUNCTION_NAME = "Cousin";

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getSubjectType()
	 */
	public Class<?> getSubjectType() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getName()
	 */
	public String getName() {
		return COUSIN_FUNCTION_NAME;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getReturnType()
	 */
	public Class<?> getReturnType() {
		return IMember.class;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getArguments()
	 */
	public Class<?>[][] getArguments() {
		return new Class[][] { { IMember.class, IMember.class } };
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getMaxNumberOfArguments()
	 */
	public int getMaxNumberOfArguments() {
		return 2;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#execute(java.lang.Object, com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher)
	 */
	public Object execute(Object subject, ParameterFetcher parameterFetcher) throws InterpreterException {

		int paramCount = parameterFetcher.getParameterCount();
		// Both fewer and more than two arguments are rejected here, and the error reports the
		// expected count 2.
		if (paramCount != 2) {
			throw new InterpreterException("X01517", new String[] {"2", getName()});
		}

		InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();

		Block memberParamB = (Block) parameterFetcher.getParameter(0);
		memberParamB = Caster.cast(memberParamB, IMember.class, interpreterContext);

		Block ancestorParamB = (Block) parameterFetcher.getParameter(1);
		ancestorParamB = Caster.cast(ancestorParamB, IMember.class, interpreterContext);

		// The flag stays false when there is no data context, environment or data source. Only the
		// exact capability string "true" enables it.
		boolean forceOperationOnRaggedUnbalanced = false;
		IDataSource dataSource = null; 
        if (interpreterContext.getXDataContext() != null &&
        	interpreterContext.getXDataContext().getEnvironment() != null) {
			dataSource = interpreterContext.getXDataContext().getEnvironment().getDataSource();
	    }
        if (dataSource != null) {
   			forceOperationOnRaggedUnbalanced = dataSource.getCapabilities().getStringValue("engine.forceOperationsOnRaggedTimeHierarchies", "false").equals("true");
        }

		Block[] wrkBlocks = new Block[] {memberParamB, ancestorParamB };
		Block block = new Block(interpreterContext, wrkBlocks);

		BlockIterator blockIter = new BlockIterator(wrkBlocks);
		while (blockIter.hasNext()) {
			Object[] blockObj = (Object[]) blockIter.next();

			// Each combination of member and ancestor produces one result, stored at the
			// iterator's current position.
			IMember cousinMember = cousin((IMember)blockObj[0], (IMember)blockObj[1], interpreterContext, forceOperationOnRaggedUnbalanced);
			block.add(blockIter, cousinMember);

		} // end while

		return block;
	}

	private IMember cousin(IMember member, IMember ancestor, InterpreterContext interpreterContext, boolean forceOperationOnRaggedUnbalanced) throws InterpreterException {

		member = (IMember) MemberOperations.getOriginalCalculatedMember(member);
		ancestor = (IMember) MemberOperations.getOriginalCalculatedMember(ancestor);

		// Mixing an extended calculated member with a non-extended one yields NullMember instead
		// of an error.
		if ( member.isExtendedCalculatedMember() != ancestor.isExtendedCalculatedMember() ) {
			return NullMember.getNullMember(member);
		}

		// If either side is an extended calculated member of parent type, the result is
		// NullMember.
		if (MemberOperations.isExtendedCalculatedMemberTypeParent(member)
				|| MemberOperations.isExtendedCalculatedMemberTypeParent(ancestor)) {
			return NullMember.getNullMember(member);
		}

		// ragged or unbalanced hierarchies are only allowed when forced by the data source
		boolean mayContainFillers = member.getHierarchy().isRagged() || member.getHierarchy().isUnbalanced();
		// This check runs before the NullMember test, so even a NullMember input from a ragged or
		// unbalanced hierarchy raises X01460 unless the flag is set.
		if (mayContainFillers && !forceOperationOnRaggedUnbalanced) {
			throw new InterpreterException("X01460", new String[]{getName()});
		}

		// A regular calculated member as the first argument yields NullMember.
		if (MemberOperations.isRegularCalculatedMember(member)) {
			return NullMember.getNullMember(member);
		}

		// check for NullMember
		if (member instanceof NullMember) {
			return member;
		}

		// fail if hierarchies differ
		if (member.getHierarchy() != ancestor.getHierarchy()) {
			throw new InterpreterException(
					"X01432",
					new String[] { ancestor.getClass().toString(),
							member.getClass().toString() });
		}

		return MemberOperations.cousin(member, ancestor, interpreterContext);
	}
}
