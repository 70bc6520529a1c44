package com.norbevia.xqe.runtree.olap.mdx.functions.set;

import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.BlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Caster;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;

/**
 * Implementation of Union MDX Mdx Function. Takes two sets and an optional ALL flag and returns a set.
 */


public class Union implements Function {

        /** The name of the function: "Union". */
        private static final String UNION_FUNCTION_NAME = "Union";

        /**
         * @see Function#getSubjectType()
         */
        @Override
        public Class<?> getSubjectType() {
		return null;
	}

	/**
	 * @see Function#getArguments()
	 */
	@Override
	public Class<?>[][] getArguments() {
		return new Class[][] { { Set.class, Set.class } };
	}

	/**
	 * @see Function#getMaxNumberOfArguments()
	 */
	@Override
	public int getMaxNumberOfArguments() {
		return Integer.MAX_VALUE;
	}


	/**
	 * @see Function#getReturnType()
	 */
	@Override
	public Class<?> getReturnType() {
		return Set.class;
	}

	/**
	 * @see Function#getName()
	 */
	@Override
	public String getName() {
		return UNION_FUNCTION_NAME;
	}

	/**
	 * @see Function#execute(Object, ParameterFetcher)
	 */
	@Override
	public Object execute(final Object subject,
	                      final ParameterFetcher parameterFetcher) throws InterpreterException {

		final InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();

		// Both arguments are cast to sets before iteration, so each iterated pair holds two Set
		// objects.
		Block b1 = (Block) parameterFetcher.getParameter(0);
		b1 = Caster.cast(b1, Set.class, interpreterContext);

		Block b2 = (Block) parameterFetcher.getParameter(1);
		b2 = Caster.cast(b2, Set.class, interpreterContext);

		// flag for supporting "Union(S1, S2, [ALL | DISTINCT])"
		boolean retainDuplicates = false;

		if (parameterFetcher.getParameterCount() > 2) {
			// get the ALL | DISTINCT parameter
			Block allParamB = (Block)parameterFetcher.getParameter(2);
			String strAllParam = ((Value)allParamB.first()).getString();
			// Only "ALL", ignoring case, keeps duplicates. Any other third argument, including
			// "DISTINCT", removes them.
			retainDuplicates = strAllParam.equalsIgnoreCase("ALL") ? true : false;
		}

		Block[] wrkBlocks = new Block[] { b1, b2 };
		Block block = new Block(interpreterContext, wrkBlocks);
		BlockIterator blockIter = new BlockIterator(wrkBlocks);

		while (blockIter.hasNext()) {
			Object[] blockObj = (Object[]) blockIter.next();

			// the retainDuplicates flag will define whether or not to perform duplicate removal prior to union
			Set unionedSet = Set.union(new Set[]{(Set)blockObj[0], (Set)blockObj[1]}, retainDuplicates);
			// Each union is stored against the iterator position of its pair of input sets.
			block.add(blockIter, unionedSet);
		}
		// Invalid tuples are removed only after every pair has been added.
		block.removeInvalidTuples();

		return block;

	}
}
